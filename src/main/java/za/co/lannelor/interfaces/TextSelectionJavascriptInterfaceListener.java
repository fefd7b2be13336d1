package za.co.lannelor.interfaces;

public interface TextSelectionJavascriptInterfaceListener {
	public void tsjiJSError(String message);
	public void tsjiSetContentWidth(float width);
	public void tsjiStartSelectionMode();
	/**
	 * The serialized range, the selected text with the text just before and after it, the handle
	 * and menu bounds as JSON, and the selection's start and end offsets in the page's text.
	 */
	public void tsjiSelectionChanged(String range, String text,
			String preText, String postText, String handleBounds,
			String menuBounds, int start, int end);
	public void tsjiEndSelectionMode();
}
