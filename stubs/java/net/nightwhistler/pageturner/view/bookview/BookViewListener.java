package net.nightwhistler.pageturner.view.bookview;

/*
 * Stand-in for PageTurner's BookViewListener: the type the reader activity implements for a book
 * view's reading events. The app has no book view that sends them, so nothing is called through it.
 */
public interface BookViewListener {
}
