package za.co.lannelor.interfaces;

public interface TextSelectionJavascriptInterfaceListener {
	public void tsjiJSError(String message);
	public void tsjiSetContentWidth(float width);
	public void tsjiStartSelectionMode();
	/**
	 * Node offsets arrive as strings, and the selection's left and right edges arrive as ints.
	 */
	public void tsjiSelectionChanged(String text, String startNodePath,
			String startOffset, String endNodePath, String endOffset,
			String contentHtml, int selectionLeft, int selectionRight);
	public void tsjiEndSelectionMode();
}
