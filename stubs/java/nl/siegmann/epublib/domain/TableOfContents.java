package nl.siegmann.epublib.domain;

import java.util.List;

/*
 * Stand-in for epublib's TableOfContents, as this app's modified copy is called: the top-level
 * entries of the book's NCX or EPUB 3 navigation document.
 */
public class TableOfContents {

	private final List<TOCReference> tocReferences;

	public TableOfContents(List<TOCReference> tocReferences) {
		this.tocReferences = tocReferences;
	}

	public List<TOCReference> getTocReferences() {
		return tocReferences;
	}
}
