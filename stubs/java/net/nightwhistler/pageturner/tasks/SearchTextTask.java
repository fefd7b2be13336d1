package net.nightwhistler.pageturner.tasks;

import za.co.lannelor.domain.LannelorHighlight;

/*
 * Stand-in for PageTurner's SearchTextTask, as the contents dialog uses it: only its SearchResult,
 * a place in the book (as a percentage) holding a highlight, ordered by that place.
 */
public class SearchTextTask {

	public static class SearchResult implements Comparable<SearchResult> {

		private final LannelorHighlight highlight;
		private final int percentage;

		public SearchResult(LannelorHighlight highlight, int percentage) {
			this.highlight = highlight;
			this.percentage = percentage;
		}

		public LannelorHighlight getHighlight() {
			return highlight;
		}

		public int getPercentage() {
			return percentage;
		}

		@Override
		public int compareTo(SearchResult other) {
			return percentage - other.percentage;
		}
	}
}
