package za.co.lannelor.domain;

import nl.siegmann.epublib.domain.Resource;

/**
 * One line of an ePub's table of contents: the title (indented by level), the href it points at
 * and its resource's index in the spine.
 */
public class TocEntry {
    private String title;
    private String href;
    private int position;

    public TocEntry(String title, String href, Resource resource, int spineIndex) {
        this.title = title;
        this.href = href;
        this.position = spineIndex;
    }

    public String getTitle() {
        return title;
    }

    public String getHref() {
        return href;
    }

    /**
     * The spine index of the entry's resource.
     */
    public int getPosition() {
        return position;
    }
}
