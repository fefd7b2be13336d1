package nl.siegmann.epublib.domain;

/*
 * Stand-in for epublib's Book, as this app's modified copy is called: the parts of a book that
 * EpubReader read from its unpacked folder (resources, spine, guide, table of contents).
 */
public class Book {

	private final Resources resources;
	private final Spine spine;
	private final Guide guide;
	private final TableOfContents tableOfContents;

	public Book(Resources resources, Spine spine, Guide guide, TableOfContents tableOfContents) {
		this.resources = resources;
		this.spine = spine;
		this.guide = guide;
		this.tableOfContents = tableOfContents;
	}

	public Resources getResources() {
		return resources;
	}

	public Spine getSpine() {
		return spine;
	}

	public Guide getGuide() {
		return guide;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	/**
	 * The page the guide names as the cover, or null when it names none.
	 */
	public Resource getCoverPage() {
		for (GuideReference reference : guide.getGuideReferencesByType("cover")) {
			return reference.getResource();
		}
		return null;
	}
}
