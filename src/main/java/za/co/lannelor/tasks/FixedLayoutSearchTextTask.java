package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;

/**
 * Background search of an ePub's text. Every spine file is read (the listed encrypted files are
 * decrypted with the cipher first), its text is searched for the query regardless of case, and
 * each hit is published as it is found. After each file a result without display text reports how
 * far the search has come. The result is the list of hits.
 */
public class FixedLayoutSearchTextTask extends AsyncTask<String, FixedLayoutSearchTextTask.SearchResult, List<FixedLayoutSearchTextTask.SearchResult>> {

	// Characters of text shown either side of a hit
	private static final int CONTEXT_LENGTH = 40;

	private Book book;
	private List<String> encryptedFiles;
	private Cipher cipher;

	public FixedLayoutSearchTextTask(Book book, List<String> encryptedFiles, Cipher cipher) {
		this.book = book;
		this.encryptedFiles = encryptedFiles;
		this.cipher = cipher;
	}

	@Override
	protected List<SearchResult> doInBackground(String... params) {

		List<SearchResult> results = new ArrayList<SearchResult>();

		String query = params[0];
		if (StringUtils.isBlank(query)) {
			return results;
		}

		Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		int size = book.getSpine().size();

		for (int index = 0; index < size && !isCancelled(); index++) {
			Resource resource = book.getSpine().getResource(index);
			int percentage = (index * 100) / size;

			try {
				byte[] data = resource.getData();
				if (isEncrypted(resource)) {
					data = cipher.doFinal(data);
				}

				String text = Jsoup.parse(new String(data, "UTF-8")).text();

				Matcher matcher = pattern.matcher(text);
				while (matcher.find()) {
					String display = text.substring(Math.max(0, matcher.start() - CONTEXT_LENGTH), Math.min(text.length(), matcher.end() + CONTEXT_LENGTH));

					SearchResult result = new SearchResult(matcher.group(), display, index, matcher.start(), percentage, resource);
					results.add(result);
					publishProgress(result);
				}

			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}

			publishProgress(new SearchResult(query, null, index, 0, ((index + 1) * 100) / size, resource));
		}

		return results;
	}

	/**
	 * Files are matched by name: the part after the last '/' of the listed path and of the
	 * resource's href.
	 */
	private boolean isEncrypted(Resource resource) {
		if (encryptedFiles != null) {
			String name = resource.getHref();
			if (StringUtils.contains(name, "/")) {
				name = StringUtils.substringAfterLast(name, "/");
			}

			for (String encryptedFile : encryptedFiles) {
				if (StringUtils.contains(encryptedFile, "/")) {
					encryptedFile = StringUtils.substringAfterLast(encryptedFile, "/");
				}

				if (StringUtils.equals(encryptedFile, name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * One hit: the text as found, the text around it, the spine index of its file, its offset in
	 * that file's text, how far through the book the file is (0 to 100) and the file. Hits sort by
	 * file, then by offset.
	 */
	public static class SearchResult implements Comparable<SearchResult> {
		private String text;
		private String display;
		private int index;
		private int start;
		private int percentage;
		private Resource resource;

		public SearchResult(String text, String display, int index, int start, int percentage, Resource resource) {
			this.text = text;
			this.display = display;
			this.index = index;
			this.start = start;
			this.percentage = percentage;
			this.resource = resource;
		}

		public String getText() {
			return text;
		}

		public String getDisplay() {
			return display;
		}

		public int getIndex() {
			return index;
		}

		public int getStart() {
			return start;
		}

		public int getPercentage() {
			return percentage;
		}

		public Resource getResource() {
			return resource;
		}

		@Override
		public int compareTo(SearchResult other) {
			if (index != other.index) {
				return index < other.index ? -1 : 1;
			}
			return start < other.start ? -1 : (start == other.start ? 0 : 1);
		}
	}
}
