package net.nightwhistler.pageturner.view.bookview;

import nl.siegmann.epublib.domain.Book;

/*
 * Stand-in for PageTurner's BookViewListener: the reading events the reader activity implements.
 */
public interface BookViewListener {

	void bookOpened(Book book);

	void errorOnBookOpening(String errorMessage);

	boolean onLeftEdgeSlide(int value);

	boolean onRightEdgeSlide(int value);

	void onScreenTap();

	void onWordLongPressed(CharSequence word);

	void parseEntryComplete(int entry, String name);

	void parseEntryStart(int entry);

	void progressUpdate(int progressPercentage, int pageNumber, int totalPages);

	void readingFile();

	void renderingText();

	boolean onSwipeDown();

	boolean onSwipeLeft();

	boolean onSwipeRight();

	boolean onSwipeUp();

	boolean onTapBottomEdge();

	boolean onTapLeftEdge();

	boolean onTapRightEdge();

	boolean onTapTopEdge();
}
