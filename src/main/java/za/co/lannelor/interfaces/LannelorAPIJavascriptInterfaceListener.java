package za.co.lannelor.interfaces;

/**
 * Callbacks behind LannelorAPIJavascriptInterface. They run on the JavaScript bridge thread, so
 * view changes must be posted to the UI thread.
 */
public interface LannelorAPIJavascriptInterfaceListener {
	public void iNextPage();
	
	public void iPreviousPage();
	
	public void iToggleToolBar();
		
	public void iToggleZoom();
	
	public void iInjectReflowable(int pageCount, int currentPage, int offSet);
	
	public void iJSError(String message);
	
	public int iGetScreenWidth();
	
	public int iGetScreenHeight();
	
	public boolean iIsPreviousPage();
	
	public String iGetJavascriptInitData();
	
	public int iGetCurrentPage();
	
	public boolean iIsFixedLayout();
	
	public int iGetOrientation();
	
	public int iGetPageCount();
	
	public boolean isLinear();
}
