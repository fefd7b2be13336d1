/*
 * Shows the URL carried in the launching intent's data in a full-screen WebView. TabMain starts it
 * for website and RSS tabs, passing the configured tab URL as that data. onCreate removes the
 * title bar, sets zoom according to API level, turns on JavaScript, DOM storage and caching, and
 * keeps every clicked link inside the same view.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import za.co.lannelor.R;

/**
 * This class is used to view web content in an embedded web view
 *
 */
public class LannelorWebActivity extends Activity {

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView below; Android throws if a window
		// feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.lannelor_web_view);
		
		WebView myWebView = (WebView) findViewById(R.id.mainView);
		myWebView.setId(1);
		// The value is a percentage, so 100 opens pages at their natural scale.
		myWebView.setInitialScale(100);

		WebSettings settings = myWebView.getSettings(); 

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;		
		// setDisplayZoomControls exists only from Honeycomb (API 11), so older devices get zoom
		// turned off entirely instead of visible controls.
		if(currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){ 
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true); 
			settings.setDisplayZoomControls(false);						
			settings.setDefaultZoom(ZoomDensity.FAR);     
			settings.setUseWideViewPort(true);
		} else { 
			settings.setSupportZoom(false); 
			settings.setUseWideViewPort(false); 
			settings.setBuiltInZoomControls(false);	
		}		
		settings.setLoadWithOverviewMode(true);
		settings.setPluginState(PluginState.ON);
		settings.setJavaScriptEnabled(true); 
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setAllowFileAccess(true);  
		settings.setSavePassword(false);
		settings.setSupportMultipleWindows(false);
		settings.setAppCacheEnabled(true);
		// LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired, so a page can stay
		// stale until the cache is cleared.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// These setters exist only from Jelly Bean (API 16). Here file URLs may neither read other
		// files nor reach other origins.
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN)
		{
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		
		// Loading the URL and returning true keeps navigation in this view instead of handing it
		// to an external browser.
		myWebView.setWebViewClient(new WebViewClient() {  
			@Override  
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				view.loadUrl(url);  
				return true;  
			}
		});		
		// With no intent data, getDataString returns null.
		myWebView.loadUrl(getIntent().getDataString());
	}
}
