package nl.siegmann.epublib.util;

/*
 * Stand-in for epublib's StringUtil, as this app's modified copy is called: splitting an href at
 * its '#'.
 */
public class StringUtil {

	/**
	 * The text before the first separator, or the whole text when there is none.
	 */
	public static String substringBefore(String text, char separator) {
		int index = text.indexOf(separator);
		return index < 0 ? text : text.substring(0, index);
	}

	/**
	 * The text after the last separator, or "" when there is none.
	 */
	public static String substringAfterLast(String text, char separator) {
		int index = text.lastIndexOf(separator);
		return index < 0 ? "" : text.substring(index + 1);
	}
}
