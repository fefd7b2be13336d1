package net.nightwhistler.pageturner.epub;

import nl.siegmann.epublib.domain.Book;

/*
 * Stand-in for PageTurner's PageTurnerSpine, as the reader activity calls it: the reading
 * direction of a book and its table of contents hrefs.
 */
public class PageTurnerSpine {

	private final Book book;

	public PageTurnerSpine(Book book) {
		this.book = book;
	}

	/**
	 * True when the spine's page progression direction is right to left.
	 */
	public boolean isRightToLeft() {
		return book.getSpine().isRightToLeft();
	}

	/**
	 * The href of a table of contents entry, relative to the package document's folder as the
	 * spine's hrefs are. The epublib stand-in's EpubReader already resolves the entries against
	 * the NCX or navigation document they come from, so the href is returned as it is.
	 */
	public String resolveTocHref(String href) {
		return href;
	}
}
