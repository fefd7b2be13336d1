package net.nightwhistler.pageturner.view.bookview;

import net.nightwhistler.pageturner.tasks.SearchTextTask;

/*
 * Stand-in for PageTurner's BookView: the navigation the contents dialog asks of a reading
 * fragment's view. The app has no such view; a host that has one implements this.
 */
public interface BookView {

	void navigateTo(String href);

	void navigateBySearchResult(SearchTextTask.SearchResult searchResult);
}
