package za.co.lannelor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import za.co.lannelor.R;

/**
 * Loads links in the web view itself, and hands mailto links over to a mail application.
 */
public class LannelorWebViewClient extends WebViewClient {

	private Activity activity;

	public LannelorWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("mailto:")) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.pdf_send_email_in)));
		} else {
			view.loadUrl(url);
		}

		return true;
	}
}
