/*
 * Lets page JavaScript in a WebView call into the app by forwarding each bridged call to a
 * listener. Every @JavascriptInterface method hands its call to the matching listener method. When
 * no listener is set, as with the one-argument constructor, actions do nothing and queries return
 * fixed defaults: 0 for numbers, false for isPreviousPage, an empty string for the init data, and
 * true for isFixedLayout and isLinear.
 */
package za.co.lannelor.interfaces;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class LannelorAPIJavascriptInterface {
	/**
	 * Both constructors store the context, but no method in this class reads it.
	 */
	Context mContext;
	
	/**
	 * getInterfaceName returns this. The name used when adding the object to a WebView must match
	 * the name page scripts call, here LannelorAPI.
	 */
	private final String interfaceName = "LannelorAPI";
	 
	/**
	 * Stays null with the one-argument constructor and has no setter, so it can only be supplied
	 * at construction.
	 */
	private LannelorAPIJavascriptInterfaceListener listener;
	
	/** Instantiate the interface and set the context */
	public LannelorAPIJavascriptInterface(Context c) {
	   mContext = c;
	}
	
	/** Instantiate the interface and set the context */
	public LannelorAPIJavascriptInterface(Context c, LannelorAPIJavascriptInterfaceListener listener) {
	   mContext = c;
	   
	   this.listener = listener;
	}
	
	/**
	 * @return the interfaceName
	 */
	public String getInterfaceName() {
		return interfaceName;
	}
	
	/**
	 * Only methods with this annotation can be called from page scripts; getInterfaceName has
	 * none, so it is for Java callers only.
	 */
	@JavascriptInterface
	public void nextPage() {
		if (listener != null) {
			listener.iNextPage();
		}
	}
	
	@JavascriptInterface
	public void previousPage() {
		if (listener != null) {
			listener.iPreviousPage();
		}
	}
	
	@JavascriptInterface
	public void toggleToolBar() {
		if (listener != null) {
			listener.iToggleToolBar();
		}
	}
	
	@JavascriptInterface
	public void toggleZoom() {
		if (listener != null) {
			listener.iToggleZoom();
		}
	}
	
	/**
	 * The page script reports the chapter's page count, the current page and its offset.
	 */
	@JavascriptInterface
	public void injectReflowable(int pageCount, int currentPage, int offSet) {
		if (listener != null) {
			listener.iInjectReflowable(pageCount, currentPage, offSet);
		}
	}
	
	@JavascriptInterface
	public void jsError(String message) {
		if (listener != null) {
			listener.iJSError(message);
		}
	}
    
    @JavascriptInterface
    public int getScreenWidth() {
    	if (listener != null) {
			return listener.iGetScreenWidth();
		}
		
		return 0;
    }
    
    @JavascriptInterface
    public int getScreenHeight() {
    	if (listener != null) {
			return listener.iGetScreenHeight();
		}
		
		return 0;
    }
    
    @JavascriptInterface
    public boolean isPreviousPage() {
    	if (listener != null) {
			return listener.iIsPreviousPage();
		}
		
		return false;
    }
    
    @JavascriptInterface
    public String getJavascriptInitData() {
    	if (listener != null) {
			return listener.iGetJavascriptInitData();
		}
		
		return "";
    }
    
    @JavascriptInterface
    public int getCurrentPage() {
    	if (listener != null) {
			return listener.iGetCurrentPage();
		}
		
		return 0;
    }
    
    /**
     * With no listener the page is told the book is fixed layout, the same fallback that isLinear
     * gives.
     */
    @JavascriptInterface
    public boolean isFixedLayout() {
    	if (listener != null) {
			return listener.iIsFixedLayout();
		}
		
		return true;
    }
    
    @JavascriptInterface
    public int getOrientation() {
    	if (listener != null) {
			return listener.iGetOrientation();
		}
		
		return 0;
    }
    
    @JavascriptInterface
    public int getPageCount() {
    	if (listener != null) {
			return listener.iGetPageCount();
		}
		
		return 0;
    }
    
    @JavascriptInterface
    public boolean isLinear() {
    	if (listener != null) {
			return listener.isLinear();
		}
		
		return true;
    }
}
