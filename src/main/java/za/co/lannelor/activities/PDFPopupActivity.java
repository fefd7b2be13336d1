/*
 * Shows one embedded object from a PDF page annotation in a popup window whose size and position
 * come from intent extras. Video and audio objects are wrapped in generated HTML holding a video
 * tag and loaded into a WebView. That WebView's chrome client can move the player into a
 * full-screen container and back again. Web and image objects load their URL straight into a
 * WebView. resizeDialogSize sets the popup geometry, resizeFullScreen replaces it while a custom
 * view is shown, and onHideCustomView restores it. finish blanks the WebView and stops any
 * VideoView before closing.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

import ru.denivip.android.video.MediaController;
import ru.denivip.android.video.VideoView;

import za.co.lannelor.R;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.util.AnnotationTraverser;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.util.LocalFileContentProvider;

/*
 * PDFPopupActivity, class processes the popups on the current page of the pdf document
 */
@SuppressWarnings("deprecation")
public class PDFPopupActivity extends Activity {

	/**
	 * Holds the full-screen view passed in by the chrome client. It is non-null only while that
	 * view is shown, which also blocks a second one from being shown.
	 */
	private View 							mCustomView;
	private RelativeLayout 					mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * Replaced by whichever WebView builder runs. onBackPressed uses it to leave full screen.
	 */
	private WebChromeClient 				webChromeClient;
	private WebView  						webView;
	private VideoView   					videoView;
	private String 							url;
	private String 							annotationEmbeddedObjectType;

	/**
	 * Popup size, clamped to the display.
	 */
	private int 							width;
	private int 							height;
	/**
	 * Top-left window offset. It is zero on any axis where the requested size does not fit the
	 * display.
	 */
	private int 							xCoord, yCoord;
	private RelativeLayout 					layout;
	private LayoutInflater 					inflater;

	@Override
	public void finish() {
		if (webView != null) {	
			// Replacing the page with a blank one stops any media or script still running in it
			// before the activity closes.
			webView.loadUrl("about:blank");
			webView = null;
		}

		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}

		super.finish();
	}

	@Override
	public void onBackPressed() {
		// Leaves full-screen playback first, so the container and callback are released before the
		// default back handling finishes the activity.
		if (mCustomView != null && webChromeClient != null) {
			webChromeClient.onHideCustomView();
		}

		super.onBackPressed();
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This must run before setContentView, which the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = (RelativeLayout) inflater.inflate(R.layout.pdf_popup, null);
		setContentView(layout);

		mCustomViewContainer = (RelativeLayout) findViewById(R.id.fullscreen_custom_content);
		webChromeClient = new WebChromeClient();

		// The starting intent must carry extras: the type and url strings, plus the integer width,
		// height, xCoord and yCoord. A missing integer reads as 0.
		annotationEmbeddedObjectType = getIntent().getExtras().getString("annotationEmbeddedObjectType");
		url = getIntent().getExtras().getString("url");

		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		mDisplay.getSize(point);
		int deviceWidth = point.x;
		int deviceHeight = point.y;

		// Example: on a 1280x800 display, a requested 1500x600 popup gets width 1280 and height
		// 600. xCoord becomes 0 because 1280 is not greater than 1500, while yCoord keeps its
		// requested value because 800 is greater than 600.
		width  = Math.min(getIntent().getExtras().getInt("width"), deviceWidth);
		height = Math.min(getIntent().getExtras().getInt("height"), deviceHeight);

		xCoord = deviceWidth>getIntent().getExtras().getInt("width") ? getIntent().getExtras().getInt("xCoord") : 0;
		yCoord = deviceHeight>getIntent().getExtras().getInt("height") ? getIntent().getExtras().getInt("yCoord") : 0;

		// An exception during resizing is only logged, so the popup still opens without the custom
		// geometry.
		try{
			resizeDialogSize();
		}
		catch(Exception e){

			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("PDFPopupActivity", e.getMessage());

		}


		// Types are matched against the enum constants' string names. Any other type, or a missing
		// one, leaves the layout with no object view.
		if(StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP.toString()) || 
				StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP.toString())){
			layout.setGravity(Gravity.CENTER);
			layout.addView(getVideoWebView(url));
		}
		else if(StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP.toString()) ||
				StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP.toString())){
			layout.addView(getWebView(url));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected WebView getWebView(final String  url){

		webView = new WebView(this);

		webView.setWebViewClient(new WebViewClient() {

			// Loading the URL here and returning true keeps every navigation inside this WebView
			// instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		// Replaces the client created in onCreate. Progress is scaled by 100 because the window
		// progress feature runs from 0 to 10000, while WebView reports 0 to 100.
		webChromeClient = new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				PDFPopupActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
			}
		};

		webView.setWebChromeClient(webChromeClient);

		WebSettings webSettings= webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport makes the page start zoomed out to fit its
		// width.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// The web or image page fills its parent, unlike the player WebView, which uses the
		// clamped popup size.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(layoutParams);
		webView.loadUrl(url);

		return webView;

	}

	@SuppressLint("SetJavaScriptEnabled")
	protected WebView getVideoWebView(final String  url){

		webView = new WebView(this);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		webChromeClient = new WebChromeClient()
		{
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {

				// Only one custom view is held at a time. A second request is refused at once
				// through its own callback.
				webView.setVisibility(View.GONE);

				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);

				// Full-screen sizing is applied only after the view is attached and recorded.
				resizeFullScreen();
			}

			@Override
			public void onHideCustomView() {
				// Has no effect unless a custom view is showing, so both the back key and the
				// framework can call it.
				if (mCustomView == null)
					return;		
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;	
				mCustomViewContainer.setVisibility(View.GONE);
				// The callback is told only after the view is removed. The inline player is then
				// shown again and the popup geometry is restored.
				mCustomViewCallback.onCustomViewHidden();
				webView.setVisibility(View.VISIBLE);

				resizeDialogSize();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				PDFPopupActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
			}
		};

		webView.setWebChromeClient(webChromeClient);

		WebSettings webSettings= webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

		webView.setLayoutParams(layoutParams);

		String mediaFile = null	;

		// Any URL containing http, including https, is played from the network as given.
		if (url.contains("http")) {
			mediaFile = url;
		} 

		else 
		{

			// local files are served through the application's content provider
			String fileName = url.replace("file://", "");
			fileName = "content://" + SettingsHelper.getApplicationId()+ fileName;
			mediaFile = fileName;

		}

		// The viewport, body and video tag all use the same width and height. The media address is
		// HTML-escaped before it is placed in the source attribute.
		String html = "<!doctype html>" +
				"\t<head>" +
				"\t\t<meta charset='utf-8'>" +
				"\t\t<meta name=\"viewport\" content=\"width="+width+", height="+height+"\" />" +
				"\t</head>" +
				"\t<body style=\"padding:0; margin:0 auto; width:"+width+"px; height:"+height+"px; background-color:#737373;\">" +
				"\t\t<video id='video' controls='controls' autoplay='autoplay' height="+height+" width="+width+"><source src='" +TextUtils.htmlEncode(mediaFile) +"' /></video>" +
				"\t</body>" +
				"</html>" ;

		// The generated page is loaded as data rather than fetched from a URL.
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

		return webView;

	}

	/**
	 * Builds a native VideoView player. Network URLs are set as a URI, and other URLs are opened
	 * read-only through LocalFileContentProvider and played from the file descriptor. A failure
	 * there is logged, and the view is returned without a source.
	 */
	protected VideoView getVideoView(String url){
		videoView = new VideoView(this);

		if(StringUtils.contains(url,"http")) {

			Uri video = Uri.parse(url);
			videoView.setVideoURI(video);

		}
		else{

			try{

				Uri video = Uri.parse(url);

				LocalFileContentProvider provider = new LocalFileContentProvider();
				ParcelFileDescriptor parcel = provider.openFile(video, "r");

				videoView.setVideoFD(parcel.getFileDescriptor());

			}
			catch(Exception e){

				if (!StringUtils.isBlank(e.getMessage()))
					Log.e("PDFPopupActivity", e.getMessage());

			}

		}

		videoView.requestFocus();

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		videoView.setLayoutParams(layoutParams);
		// Playback starts before the listeners are attached. The media controller is added only
		// once the player reports a video size, and it is anchored to this view.
		videoView.start();


		videoView.setOnPreparedListener(
				new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.setOnVideoSizeChangedListener(
								new MediaPlayer.OnVideoSizeChangedListener() {
									public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {					
										MediaController mediaController = new MediaController(PDFPopupActivity.this);				
										mediaController.setAnchorView(videoView);
										videoView.setMediaController(mediaController);					
									}
								});
					}
				});	

		return videoView;

	}

	/**
	 * Reads the whole response of a URL line by line into one string, dropping the line breaks. On
	 * any failure it logs the message and returns null.
	 */
	private String getHtmlString(String url){

		URL pageUrl;

		try {

			StringBuilder  htmlCode = new StringBuilder ();

			pageUrl =new URL(url);

			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							pageUrl.openStream()
							)
					);

			String inputLine;
			while ((inputLine = in.readLine()) != null)
				htmlCode.append(inputLine);

			in.close();

			return htmlCode.toString();

		}
		catch (Exception e) {

			if (!StringUtils.isBlank(e.getMessage()))
				Log.e("PDFPopupActivity", e.getMessage());

			return null;

		} 	
	}

	/**
	 * Anchors the window at its top-left corner at xCoord, yCoord and makes it 24 px taller than
	 * the content. On tablets the width grows by 12 for video or audio, or by 24 for web or image,
	 * and the content is pinned to width by height. On phones the content fills the window.
	 * Example: a 400x300 video on a tablet gives a 412x324 window.
	 */
	private void resizeDialogSize(){

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Copying the current attributes keeps every window setting that is not overridden below.
		layoutParams.copyFrom(getWindow().getAttributes());  
		layoutParams.gravity = (Gravity.TOP | Gravity.LEFT);

		layoutParams.width = width;
		layoutParams.height = height+24;

		if(DeviceType.isTabletDevice(this)){

			if(StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP.toString()) || 
					StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP.toString())){
				layoutParams.width = width+12;
			}
			else if(StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP.toString()) ||
					StringUtils.equals(annotationEmbeddedObjectType, AnnotationTraverser.AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP.toString())){
				layoutParams.width = width+24;
			}

			FrameLayout.LayoutParams webLayout = new FrameLayout.LayoutParams(width, height);
			layout.setLayoutParams(webLayout);

		}
		else{

			FrameLayout.LayoutParams webLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(webLayout);
		}

		layoutParams.x = xCoord;
		layoutParams.y = yCoord;

		getWindow().setAttributes(layoutParams);

	}

	/**
	 * Stretches the window and content to match the parent and sets the full-screen flag.
	 * resizeDialogSize is what restores the popup size afterwards.
	 */
	private void resizeFullScreen(){

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout.LayoutParams webLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(webLayout);
	}
}
