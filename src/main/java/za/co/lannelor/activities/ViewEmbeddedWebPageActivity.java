/*
 * Opens a page path given in an intent extra in a full-screen WebView, or passes mailto links to
 * LannelorWebViewClient. onCreate reads the extra, configures settings, attaches the client, then
 * either loads the page, sending PDF paths through the Google Docs viewer, or calls the client's
 * shouldOverrideUrlLoading directly. Unlike LannelorWebActivity, it lets file URLs read other
 * files on Jelly Bean and later.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.util.LannelorWebViewClient;

/**
 * This class is used to view a web page in an embedded web view
 *
 */
public class ViewEmbeddedWebPageActivity extends Activity {	

	/**
	 * Kept in a field because the mailto branch calls it directly as well as installing it on the
	 * view.
	 */
	private LannelorWebViewClient webViewClient;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The page path is read from the "za.co.lannelor.FileOpenWebPage" extra, which callers
		// must supply.
		Bundle extras = getIntent().getExtras(); 
		// getExtras returns null when no extras were attached, and there is no fallback for a
		// missing bundle or key.
		String myWebPagePath = extras.getString("za.co.lannelor.FileOpenWebPage"); 

		setContentView(R.layout.web_view);

		WebView myWebView = (WebView) findViewById(R.id.WebView);
		WebSettings settings = myWebView.getSettings();

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		if(currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){ 
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true); 
			settings.setDisplayZoomControls(false);
		} else { 
			settings.setSupportZoom(false); 
			settings.setUseWideViewPort(false); 
			settings.setBuiltInZoomControls(false);	
		}

		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true); 
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setSupportMultipleWindows(false);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Jelly Bean guard for API 16 setters. Allowing file-to-file access lets a local HTML page
		// load sibling files, while other origins stay blocked.
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN)
		{
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		webViewClient = new LannelorWebViewClient(this);
		myWebView.setWebViewClient(webViewClient);

		// The test is contains, not startsWith, so any path with "mailto:" anywhere in it goes to
		// the client.
		if(!myWebPagePath.contains("mailto:"))
		{
			// PDFs are shown through the Google Docs viewer
			if(StringUtils.endsWithIgnoreCase(myWebPagePath, ".pdf"))
				myWebPagePath = "https://docs.google.com/gview?embedded=true&url=" + myWebPagePath;	

			myWebView.getSettings().setJavaScriptEnabled(true);
			// For example "guide.PDF" matches case-insensitively and is loaded as the viewer URL
			// with "guide.PDF" appended, not URL-encoded.
			myWebView.loadUrl(myWebPagePath);
		}
		else
		{
			// The WebView never navigates to the mailto URL. The client's hook handles it, and its
			// return value is ignored.
			webViewClient.shouldOverrideUrlLoading(myWebView, myWebPagePath);
		}
	}
}
