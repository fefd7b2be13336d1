package za.co.lannelor.interfaces;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Bridge object for the text selection script (js/android.selection.js) in a WebView. Every call
 * is forwarded to the listener. With no listener, the calls do nothing.
 */
public class TextSelectionJavascriptInterface {
	Context mContext;
	
	/**
	 * getInterfaceName returns this. The name used when adding the object to a WebView must match
	 * the name page scripts call, here TextSelection.
	 */
	private final String interfaceName = "TextSelection";
	
	private TextSelectionJavascriptInterfaceListener listener;
	
	/** Instantiate the interface and set the context */
	public TextSelectionJavascriptInterface(Context c, TextSelectionJavascriptInterfaceListener listener) {
	   mContext = c;
	   
	   this.listener = listener;
	}
	
	/**
	 * @return the interfaceName
	 */
	public String getInterfaceName() {
		return interfaceName;
	}
	
	@JavascriptInterface
	public void jsError(String error) {
		if (listener != null) {
			listener.tsjiJSError(error);
		}
	}
	
	/**
	 * The width is the page's content width in page units.
	 */
	@JavascriptInterface
	public void setContentWidth(float width) {
		if (listener != null) {
			listener.tsjiSetContentWidth(width);
		}
	}
	
	/**
	 * The page sends the serialized range, the selected text, the text just before and after it,
	 * the handle and menu bounds as JSON ({left, top, right, bottom} in page units) and the
	 * selection's start and end as character offsets in the page's text.
	 */
	@JavascriptInterface
	public void selectionChanged(String range, String text, String preText, String postText,
			String handleBounds, String menuBounds, int start, int end) {
		if (listener != null) {
			listener.tsjiSelectionChanged(range, text, preText, postText, handleBounds, menuBounds, start, end);
		}
	}
	
	@JavascriptInterface
	public void endSelectionMode() {
		if (listener != null) {
			listener.tsjiEndSelectionMode();
		}
	}
}
