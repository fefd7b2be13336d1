package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import net.nightwhistler.pageturner.epub.PageTurnerSpine;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;
import net.nightwhistler.pageturner.view.bookview.ReversedSeekBar;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.adapter.FixedLayoutSearchResultAdapter;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.domain.User;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.tasks.FixedLayoutSearchTextTask;
import za.co.lannelor.tasks.FixedLayoutSearchTextTask.SearchResult;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.LannelorScreenshot;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.PanAndZoomListener;
import za.co.lannelor.view.ScaleLinearLayout;
import za.co.lannelor.view.LannelorProgressDialog;
import za.co.lannelor.view.LannelorWebView;

/**
 * Reader activity that also serves as the BookViewListener for gesture and progress callbacks;
 * most of those callbacks are empty here, and the swipe and tap ones drive page turning.
 */
@SuppressLint("NewApi")
public class EpubReaderActivity extends Activity implements BookViewListener {

	// Debugging
	private final static Logger LOG = LoggerFactory.getLogger(EpubReaderActivity.class);

	// Fixed layout
	private ReversedSeekBar progressBar;
	private Button showToc;
	private Button searchText;
	private Button toggleBookmark;
	private Button takeScreenshot;
	private Button backToLibrary;
	private Button increaseFontSize;
	private Button decreaseFontSize;
	private RelativeLayout titleBarLayout;
	private RelativeLayout customMenuLayout;
	private RelativeLayout scrollViewVertical;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient webChromeClient;
	private WebChromeClient webChromeClientSecondPage;
	private RelativeLayout innerContent;
	private ScaleLinearLayout webViewHolder;
	private LinearLayout webViewSecondPageHolder;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	// General
	private int productIntId = 0;
	/**
	 * Saved highlights for this product, loaded only when a user is signed in; it stays null
	 * otherwise, and applyHighlights then draws nothing.
	 */
	private List<LannelorHighlight> highlights;
	/**
	 * Paths of the encrypted entries in the book, set by GetEncryptedFilesListTask; it stays null
	 * for unencrypted books or when reading the list fails, so no file counts as encrypted.
	 */
	private List<String> encryptedFilesList;
	/**
	 * Starts as the path of the .epub file; loadEpub strips the extension after unzipping, so
	 * later code sees the unpacked directory path.
	 */
	private String fileName;
	private String title;
	private String productId;
	/**
	 * Stack of spine indices pushed by readTo when markIndex is true and popped by onBackPressed,
	 * so Back returns through followed links before it closes the reader.
	 */
	private List<Integer> linksHistory;
	/**
	 * Directory of the unpacked book content as returned by getResourcePath; updatePageLinks and
	 * shouldInterceptRequest build file paths from it.
	 */
	private String fileDir;
	private PageTurnerSpine spine;
	/**
	 * Page sizes from the viewport meta tag or the JavaScript interface; the first object is for
	 * webView and the second for webViewSecondPage, and both keep old values until new ones
	 * overwrite them.
	 */
	private WebViewDimension webViewDimension;
	private WebViewDimension webViewSecondPageDimension;
	private ProgressTask progressTask;
	private LannelorWebView webView;
	private LannelorWebView webViewSecondPage;
	private Book book;
	/**
	 * Link target without its fragment, set before readTo from links and contents entries;
	 * readForward and readBackward clear it together with currentAnchor.
	 */
	private String currentHref;
	/**
	 * Fragment after '#' of the followed link; when it is set, loadResources appends it to the
	 * base URL so the page opens at that anchor.
	 */
	private String currentAnchor;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	/**
	 * Key bytes, key spec and cipher set by applyLicenceKey; the cipher is shared by decryptFile,
	 * shouldInterceptRequest, the search task and the book parser, and it stays null for
	 * unencrypted books.
	 */
	private byte[] password;
	private SecretKeySpec keySpec;
	private Cipher cipher;
	private PanAndZoomListener panAndZoomListener;
	private GetEncryptedFilesListTask getEncryptedFilesListTask;
	private AlertDialog searchDialog;
	private SearchResult searchResult;

	// General Fixed layout Variables
	private Resource currentResource;
	private String chapter;
	/**
	 * Href of the spine's table-of-contents resource, set only when loadFirstResource starts from
	 * index 0; readForward and readBackward step over this resource.
	 */
	private String tocResourceHref;
	/**
	 * Paging state for reflowable books: injectReflowable stores the page count, current page and
	 * offset, and the swipe handlers compare currentPage with numPages before turning to another
	 * spine document.
	 */
	private int offSet = 0;
	private int currentPage = 0;
	private int numPages = 0;
	/**
	 * Spine index loaded in webView. In fixed layout it is moved to the start of a pair: even
	 * indices are stepped down by one, so pairs are (-1, 0), (1, 2), (3, 4) and so on, and -1
	 * means the cover shows alone in the second view.
	 */
	private int resourceIndex = 0;
	/**
	 * Always resourceIndex + 1 after loadResources, the document loaded into the second view.
	 */
	private int resourceIndexSecondPage = 0;
	/**
	 * Set after a reflowable backward turn and cleared by injectReflowable; other code reads it
	 * through isPreviousPage.
	 */
	private boolean previousPage = false;
	private boolean redirect;
	/**
	 * Cleared by onPageStarted and set by onPageFinished, so highlights and resizing follow only a
	 * finished load.
	 */
	private boolean loadingFinished;
	/**
	 * Whether the current spine reference is linear; loadResources updates it only for indices
	 * above 0.
	 */
	private boolean linear = true;
	private boolean encrypted;
	private boolean fixedLayout;
	/**
	 * In fixed-layout portrait, true when the second page of the pair is the one showing;
	 * resizeWebViewPortrait reads it to choose which view to make visible.
	 */
	private boolean secondPage;

	/**
	 * Text zoom bounds in percent for reflowable books; the font buttons step by 20, so from 100
	 * the zoom can rise through 120, 140 and so on up to 300.
	 */
	private static final int FONT_SIZE_MAX = 300;
	private static final int FONT_SIZE_MIN = 100;

	/**
	 * Sets up a full-screen portrait window, reads the book details from the intent extras, builds
	 * the views, then either starts the licence path for an encrypted book or loads the book
	 * directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Orientation stays locked to portrait while the book loads; loadFirstResource sets it
		// back to unspecified once a book is ready.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.epub_reader);

		// The tracker is created only when analytics is enabled and the network is up, so every
		// later event call also checks mGaTracker for null.
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(SettingsHelper.getGoogleAnalyticsTrackingId());
		}

		// get links history
		linksHistory = new ArrayList<Integer>();

		// get the file name, last page visited
		fileName = getIntent().getExtras().getString("epub");
		// Spine index stored by saveLastPageNumber; it may be -1 for the fixed-layout cover, which
		// loadFirstResource clamps to 0.
		resourceIndex = getIntent().getExtras().getInt("lastPageNumber");
		productId = getIntent().getExtras().getString("productId");
		title = getIntent().getExtras().getString("title");
		productIntId = getIntent().getExtras().getInt("productIntId");
		encrypted = getIntent().getExtras().getBoolean("encrypted");
		fixedLayout = getIntent().getExtras().getBoolean("fixedLayout");

		// Must run before any loading, because loadResources and the web view client use the views
		// and dimension objects created here.
		initialiseView();

		// If encrypted
		if (encrypted && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			// Show sign-in error
			Dialog alert = new AlertDialog.Builder(this).setTitle(getString(R.string.user_sign_in_encrypt))
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).create();

			alert.show();
		}

		// If encrypted
		if (encrypted && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			try {
				// A licence key already stored for this asset is applied at once; otherwise
				// GetLicenceKey fetches one in the background.
				LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
				if (licenceKey != null) {
					// Apply Licence Key
					applyLicenceKey(licenceKey);
				} else {
					final GetLicenceKey getLicenceKey = new GetLicenceKey(this, null, productId, true, true, false, false);

					getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productIntId);

					// The fetch gets 20 seconds (postDelayed takes milliseconds); if it is still
					// running then, it is cancelled with interruption.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
								getLicenceKey.cancel(true);
							}
						}
					}, 20 * 1000);
				}

			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		} else {
			// If not encrypted
			loadEpub();
		}

	}

	/**
	 * Runs because orientation changes are handled here instead of recreating the activity, and
	 * only once a book is loaded. Fixed layout resizes for portrait (single page) or reloads the
	 * pair for landscape; reflowable hides the second page and reloads the current document so it
	 * repaginates at the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (book != null) {
			if (fixedLayout) {
				panAndZoomListener.getPanZoomCalculator().reset();

				Display mDisplay = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				mDisplay.getSize(point);

				// Worked example for portrait: a device width of 800 and a page of 600 by 800 give
				// ratio 800 / 600 = 1.333, so the view becomes 800 by 1066 and keeps the page's
				// aspect ratio.
				int deviceWidth = point.x;

				// Checks the orientation of the screen
				int orientation = newConfig.orientation;

				if (orientation == Configuration.ORIENTATION_PORTRAIT) {

					setOrientationParams();

					webViewSecondPageHolder.setVisibility(View.GONE);

					// Reload the resources
					if (resourceIndex < 0 || resourceIndex >= book.getSpine().size()) {
						// An index outside the spine, including the cover state -1, is reset to 0
						// and reloaded; readTo turns 0 back into the pair (-1, 0) in fixed layout.
						resourceIndex = 0;
						readTo(resourceIndex, false);
					}

					// Get ratio
					double ratio = Double.valueOf(deviceWidth) / Double.valueOf(webViewDimension.getWidth());
					double webViewHeight = Double.valueOf(webViewDimension.getHeight()) * ratio;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
					params.width = deviceWidth;
					params.height = (int) webViewHeight;

					// Set params
					webView.setLayoutParams(params);
					webView.invalidate();

					// Load second page
					if (fixedLayout) {
						// Set params
						LinearLayout.LayoutParams paramsSecondPage = (LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
						paramsSecondPage.width = deviceWidth;
						paramsSecondPage.height = (int) webViewHeight;
						webViewSecondPage.setLayoutParams(paramsSecondPage);
						webViewSecondPage.invalidate();

						LinearLayout.LayoutParams paramsSecondPageHolder = (LinearLayout.LayoutParams) webViewSecondPageHolder.getLayoutParams();
						paramsSecondPageHolder.width = deviceWidth;
						paramsSecondPageHolder.height = (int) webViewHeight;
						webViewSecondPageHolder.setLayoutParams(paramsSecondPageHolder);
						webViewSecondPageHolder.invalidate();
					}

				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

					setOrientationParams();

					webView.setVisibility(View.VISIBLE);
					webViewSecondPageHolder.setVisibility(View.VISIBLE);

					// The pair reload runs 100 ms later, after this callback has returned.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							readTo(resourceIndex, false);
						}
					}, 100);

				}

				// Runs for both orientations; resizeWebView recomputes the sizes from the current
				// configuration, then restore puts the scaled holder back to its base state.
				resizeWebView();
				webViewHolder.restore();
			} else {
				webViewSecondPageHolder.setVisibility(View.GONE);

				// Resize the web view
				resizeWebView();
				readTo(resourceIndex, false);
			}
		}
	}

	/**
	 * Derives the key bytes from the licence key, builds an AES cipher in decrypt mode, then
	 * starts loading the list of encrypted files, whose task calls loadEpub when it ends. Any
	 * failure is only logged, and in that case the book is not loaded by this path.
	 */
	public void applyLicenceKey(LicenceKey licenceKey) {
		try {
			password = EncryptionUtils.getEpubLicenceKey(licenceKey);
			keySpec = new SecretKeySpec(password, "AES");
			cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			loadEncryptedFilesList();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * On API 11 and above the task runs on the thread pool executor, so it does not wait behind
	 * other AsyncTasks on the serial default executor.
	 */
	public void loadEncryptedFilesList() {

		getEncryptedFilesListTask = new GetEncryptedFilesListTask(this);
		if (Build.VERSION.SDK_INT >= 11) {
			getEncryptedFilesListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			getEncryptedFilesListTask.execute();
		}
	}

	/**
	 * Loads the book: highlights first, then the cached Book for this productId if there is one.
	 * Otherwise an .epub path is unzipped next to itself and parsed: reflowable books on the
	 * calling thread through getEpub, fixed-layout books in ProgressTask.
	 */
	public void loadEpub() {

		// Load highlights
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			// Fetched before loading so onPageFinished can draw highlights on the first page.
			highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
		}

		// Check if the book has been previously loaded
		book = CacheManager.cacheManager().getFromCache(productId);
		// The cache is keyed by productId, so a book reopened in the same process skips unzipping
		// and parsing.
		if (book == null) {
			if (StringUtils.contains(fileName, ".epub")) {
				try {
					// Unzip the epub into destination
					LannelorApplication.getInstance().getDownloadManager().doUnzip(fileName, fileName.substring(0, fileName.lastIndexOf(".epub")));

					// After unzipping, fileName names the directory; for example "/x/book.epub"
					// becomes "/x/book".
					fileName = fileName.substring(0, fileName.lastIndexOf(".epub"));

				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				}
			}

			// The background task is created and started from a runnable on the UI thread, where
			// AsyncTask expects execute to be called.
			if (!fixedLayout) {
				// Get the book
				getEpub();
			} else {
				// Get the book on the background thread
				runOnUiThread(new Runnable() {
					public void run() {

						progressTask = new ProgressTask(EpubReaderActivity.this, fileName);
						progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});

			}
		} else {
			// For a cached book only the spine wrapper and content directory are rebuilt; the
			// cached path still ends in .epub, so replace turns "/x/book.epub" into "/x/book/".
			spine = new PageTurnerSpine(book);
			fileDir = fileName.replace(".epub", "/");
			fileDir = getResourcePath(fileDir);

			// Load the resources
			loadFirstResource();
		}
	}

	/**
	 * Compares only the last path segment of each encrypted entry with the view's chapter href.
	 * For example the entry "OEBPS/page1.xhtml" matches chapter "page1.xhtml" but not
	 * "Text/page1.xhtml"; an unencrypted book or a null list always gives false.
	 */
	public boolean isFileEncrypted(LannelorWebView webView) {
		boolean isFileEncrypted = false;
		if (encrypted && encryptedFilesList != null) {
			for (String encryptedFile : encryptedFilesList) {

				// Get the text after the last / if it exists
				if (StringUtils.contains(encryptedFile, "/")) {
					encryptedFile = StringUtils.substringAfterLast(encryptedFile, "/");
				}

				if (StringUtils.equals(encryptedFile, webView.getChapter())) {
					isFileEncrypted = true;
					break;
				}
			}
		}
		return isFileEncrypted;
	}

	/**
	 * Exact, case-sensitive match of the whole path against the list, used by
	 * shouldInterceptRequest with paths relative to the unzip root; this overload does not check
	 * the encrypted flag.
	 */
	public boolean isFileEncrypted(String file) {

		if (encryptedFilesList != null) {
			for (String encryptedFile : encryptedFilesList) {
				if (StringUtils.equals(encryptedFile, file)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Decrypts the whole buffer in one doFinal call and decodes it as UTF-8; any failure is logged
	 * and the method returns null.
	 */
	public String decryptFile(byte[] file) {
		String displayString = null;
		try {
			byte[] decodedFile = cipher.doFinal(file);
			displayString = new String(decodedFile, "UTF-8");

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
		return displayString;
	}

	/**
	 * Configures one page view. Fixed layout enables zoom, wide viewport and overview mode so a
	 * page with its own size fits the screen; reflowable turns them off. The view also gets the
	 * HTMLOUT JavaScript bridge, a client that routes links and decrypts requests, a chrome client
	 * for full-screen video, and finally a blank page sized to the screen.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initialiseWebView(final LannelorWebView webView, boolean isSecondPage) {

		WebSettings s = webView.getSettings();
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		if (fixedLayout) {
			s.setSupportZoom(true);
			s.setBuiltInZoomControls(true);
			s.setDisplayZoomControls(false);
			s.setUseWideViewPort(true);
			s.setLoadWithOverviewMode(true);
		} else {
			s.setSupportZoom(false);
			s.setUseWideViewPort(false);
			s.setLoadWithOverviewMode(false);
		}

		s.setJavaScriptEnabled(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setDomStorageEnabled(true);
		s.setLoadsImagesAutomatically(true);
		s.setAllowFileAccess(true);
		s.setSupportMultipleWindows(false);
		s.setDatabaseEnabled(true);
		s.setAppCacheEnabled(true);
		s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// File URL access settings exist only from Jelly Bean on; scripts may read the book's
		// local files but not content from other origins.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// Allow Javascript to read EPUB files
			s.setAllowFileAccessFromFileURLs(true);
			// Keep Javascript from reading content of other domains
			s.setAllowUniversalAccessFromFileURLs(false);
		}

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Setup
		webView.setSecondPage(isSecondPage);

		// Add javascript interface
		webView.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

		// Draw cache
		webView.setDrawingCacheEnabled(false);
		webView.setScrollbarFadingEnabled(false);

		// Link routing: spine documents load through readTo, highlight links open the highlight
		// menu, and any other URL goes to handleExternalWebViewIntent.
		webView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("EpubReader", url);

				boolean overriding = true;

				// Returning true stops the WebView from loading the URL itself; only a document
				// that is not in the spine is left to the WebView.
				if (isEpubComponent(url)) {
					int spineIndex = getSpineIndexByUrl(url);
					if (spineIndex >= 0) {
						// Splits the link into the decoded href and the fragment; loadResources
						// appends the fragment to the base URL, and markIndex true records the
						// current index for Back.
						currentHref = URLDecoder.decode(StringUtil.substringBefore(url, '#'));
						currentAnchor = StringUtil.substringAfterLast(url, '#');
						readTo(spineIndex, true);
					} else {
						// In case references cannot be found in the spine, let the web view handle them
						overriding = false;
					}
				} else if (isHighlightComponent(url)) {
					// The highlight id is the text after the last "highlight-", for example "12"
					// from "...highlight-12".
					String highlight = StringUtils.substringAfterLast(url, "highlight-");
					((LannelorWebView) view).showContextMenu(null, true, highlight);
				} else {
					handleExternalWebViewIntent(url);
				}

				return overriding;
			}

			// Serves encrypted book files decrypted. The URL is percent-decoded first, so names
			// with escaped characters match the encrypted list; a file loaded in the book as a
			// resource is returned as HTML, one found only on disk gets a MIME type from its
			// extension, and every other request goes to the default handling.
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				try {

					String basepath = "file://" + fileName.replace(".epub", "/");

					url = URLDecoder.decode(url, "UTF-8");
					// getResourcePath yields a directory like "/x/book//OEBPS/", so removing
					// basepath plus "/" leaves a path such as "OEBPS/Text/a.xhtml" relative to the
					// unzip root, the form compared with the encrypted list.
					String clean = url.replace(basepath + "/", "");

					try {
						if (StringUtils.startsWith(url, basepath)) {
							if (isFileEncrypted(clean)) {

								// Removing the content directory leaves a path relative to it,
								// such as "Text/a.xhtml", which is the form Book resource hrefs
								// use.
								String docPath = url.replace("file://" + fileDir, "");
								Resource res = book.getResources().getByHref(docPath);

								File checkFile = new File(fileDir + docPath);

								if (res != null) {
									byte[] in = res.getData();

									// The whole file is decrypted in memory with the shared
									// cipher; a decryption or I/O failure is logged below and the
									// request falls through to the default handling.
									return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(cipher.doFinal(in)));
								} else if (checkFile.exists()) {
									MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
									String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));

									byte[] in = FileUtils.readFileToByteArray(checkFile);

									return new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(cipher.doFinal(in)));
								}
							}
						}

					} catch (FileNotFoundException e) {
						Log.e("EpubReader", "Could not decrypt", e);
					} catch (IOException e) {
						Log.e("EpubReader", "Could not decrypt", e);
					} catch (BadPaddingException e) {
						Log.e("EpubReader", "Could not decrypt", e);
					} catch (IllegalBlockSizeException e) {
						Log.e("EpubReader", "Could not decrypt", e);
					}

				} catch (IOException e) {
					Log.e("EpubReader", "Could parse URL", e);
				}

				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
			}

			// Once a load has finished, hides the selection cursor, draws saved highlights and any
			// search hit, resets pan and zoom for fixed landscape pairs, and resizes the views.
			// These run after the load because the JavaScript functions they call come from the
			// scripts that appendJavascript injects.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {

					((LannelorWebView) view).hideCursor();
					applyHighlights((LannelorWebView) view);
					applySearchResultHighlight((LannelorWebView) view);

					if (fixedLayout && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						// Reset the layout
						panAndZoomListener.getPanZoomCalculator().reset();
						webViewHolder.restore();
					}

					resizeWebView();

				} else {
					redirect = false;
				}
			}

			// Both page views take the new scale whichever one changed, so the pair stays at one
			// zoom level.
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);

				EpubReaderActivity.this.webView.setmCurrentScale(newScale);
				webViewSecondPage.setmCurrentScale(newScale);

				view.invalidate();
			}

			public int getSpineIndexByUrl(String url) {
				for (int i = 0; i < book.getSpine().size(); i++) {
					if (StringUtils.containsIgnoreCase(book.getSpine().getResource(i).getHref(), url)) {
						return i;
					} else if (StringUtils.containsIgnoreCase(url, book.getSpine().getResource(i).getHref())) {
						return i;
					}
				}

				return -1;
			}

			// Counts position in the iteration order of getAllHrefs and returns the first href
			// containing the URL, ignoring case, or -1.
			public int getResourceIndexByUrl(String url) {
				int index = 0;
				Collection<String> resources = book.getResources().getAllHrefs();
				for (String resourceHref : resources) {
					if (StringUtils.containsIgnoreCase(resourceHref, url)) {
						return index;
					}
					index++;
				}
				return -1;
			}

			public void handleExternalWebViewIntent(String url) {
				if (SettingsHelper.isOpenLinksInApp()) {
					if (StringUtils.contains(url, "http://")) {
						Intent myIntent = new Intent(EpubReaderActivity.this, ViewEmbeddedWebPageActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("za.co.lannelor.FileOpenWebPage", url);
						myIntent.putExtras(bundle);
						setResult(RESULT_OK, myIntent);
						startActivityForResult(myIntent, 5);
					} else if (StringUtils.contains(url, "https://")) {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}

			// .xhtml and .html count anywhere in the URL, so fragments and queries still match,
			// but .htm counts only at the very end.
			public boolean isEpubComponent(String url) {
				boolean isEpub = false;
				if (StringUtils.containsIgnoreCase(url, ".xhtml") || StringUtils.containsIgnoreCase(url, ".html") || StringUtils.endsWithIgnoreCase(url, ".htm")) {
					isEpub = true;
				}
				return isEpub;
			}

			public boolean isHighlightComponent(String url) {
				boolean isHighlight = false;
				if (StringUtils.contains(url, "highlight-")) {
					isHighlight = true;
				}
				return isHighlight;
			}
		});

		// One chrome client is made per page view. onJsAlert returning false keeps the default
		// alert dialog, and the custom-view methods swap the pages for a full-screen video
		// container.
		WebChromeClient webChromeClient = new WebChromeClient() {
			private Bitmap mDefaultVideoPoster;
			private View mVideoProgressView;

			@Override
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
				return false;
			}

			@Override
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				EpubReaderActivity.this.webView.setVisibility(View.GONE);
				webViewSecondPageHolder.setVisibility(View.GONE);

				// If a view already exists then immediately terminate the new one
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mCustomViewContainer.addView(view);
				mCustomView = view;
				mCustomViewCallback = callback;
				mCustomViewContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onHideCustomView() {

				// Both chrome clients may be asked to hide; the shared mCustomView check makes the
				// second call return early.
				if (mCustomView == null)
					return;

				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				mCustomView = null;
				mCustomViewContainer.setVisibility(View.GONE);

				mCustomViewCallback.onCustomViewHidden();

				EpubReaderActivity.this.webView.setVisibility(View.VISIBLE);
				webViewSecondPageHolder.setVisibility(View.VISIBLE);
			}

			// Show loader on url load
			public void onProgressChanged(WebView view, int progress) {

				// Window progress runs from 0 to 10000, so the WebView's 0 to 100 is multiplied by
				// 100; 50 percent becomes 5000.
				EpubReaderActivity.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);

			}

			@Override
			public Bitmap getDefaultVideoPoster() {
				// The poster bitmap and the progress view are created on first request and reused
				// afterwards.
				if (mDefaultVideoPoster == null) {
					mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
				}
				return mDefaultVideoPoster;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getVideoLoadingProgressView() {
				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(EpubReaderActivity.this);
					mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
				}
				return mVideoProgressView;
			}

			public boolean onConsoleMessage(ConsoleMessage cm) {
				return super.onConsoleMessage(cm);
			}
		};

		// The chrome client is kept in a field so onBackPressed and onKeyDown can call
		// onHideCustomView on it.
		if (!isSecondPage) {
			this.webChromeClient = webChromeClient;
			webView.setWebChromeClient(this.webChromeClient);
		} else {
			webChromeClientSecondPage = webChromeClient;
			webView.setWebChromeClient(webChromeClientSecondPage);
		}

		// A blank page at screen size is shown until the first document loads.
		webView.loadDataWithBaseURL("fake-url", getBlankHtml(), "text/html", "UTF-8", null);

	}

	/**
	 * Finds and sets up the page views, dimension holders, layouts and toolbar buttons, attaches
	 * the pan and zoom listener to the content area, and wires the buttons and seek bar.
	 * Fixed-layout books hide the font buttons, since text zoom is meant for reflowable text.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initialiseView() {

		// Fixed Layout
		webView = (LannelorWebView) findViewById(R.id.webview);
		webView.setup(this);

		webViewSecondPage = (LannelorWebView) findViewById(R.id.webviewSecondPage);
		webViewSecondPage.setup(this);

		webViewSecondPageHolder = (LinearLayout) findViewById(R.id.webviewSecondPageHolder);

		// Constants
		webViewDimension = new WebViewDimension();
		webViewSecondPageDimension = new WebViewDimension();

		// Initialise web views
		initialiseWebView(webView, false);
		initialiseWebView(webViewSecondPage, true);

		// Full screen layout
		mCustomViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
		titleBarLayout = (RelativeLayout) findViewById(R.id.myTitleBarLayout);
		customMenuLayout = (RelativeLayout) findViewById(R.id.customMenuLayout);
		scrollViewVertical = (RelativeLayout) findViewById(R.id.scrollViewVertical);
		innerContent = (RelativeLayout) findViewById(R.id.content);

		webViewHolder = (ScaleLinearLayout) findViewById(R.id.webViewHolder);
		webViewHolder.setup(this);
		panAndZoomListener = new PanAndZoomListener(innerContent, webViewHolder, PanAndZoomListener.Anchor.CENTER);
		innerContent.setOnTouchListener(panAndZoomListener);

		progressBar = (ReversedSeekBar) findViewById(R.id.titleProgress);
		showToc = (Button) findViewById(R.id.fixed_toc);
		searchText = (Button) findViewById(R.id.fixed_text_search);
		toggleBookmark = (Button) findViewById(R.id.fixed_bookmark);
		takeScreenshot = (Button) findViewById(R.id.fixed_screenshot);
		backToLibrary = (Button) findViewById(R.id.fixed_library);
		increaseFontSize = (Button) findViewById(R.id.fixed_increase_text_size);
		decreaseFontSize = (Button) findViewById(R.id.fixed_reduce_text_size);

		if (fixedLayout) {
			increaseFontSize.setVisibility(View.GONE);
			decreaseFontSize.setVisibility(View.GONE);
		}

		scrollViewVertical.setDrawingCacheEnabled(false);

		webViewHolder.setDrawingCacheEnabled(false);

		// If not logged in, hide the bookmark button
		if (!LannelorApplication.getInstance().getUserManager().isUserSignedIn() || !SettingsHelper.isReader()) {
			// The bookmark button also gets zero width, so neighbouring views laid out against it
			// close the gap.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleBookmark.getLayoutParams();
			params.width = 0;
			toggleBookmark.setLayoutParams(params);
			toggleBookmark.setVisibility(View.GONE);
		}

		// Click Listeners
		showToc.setOnClickListener(new View.OnClickListener() {
			// Highlights and bookmarks are synced before the bookmarks are read for the dialog;
			// the highlights passed in are the ones loaded when the book opened and may be null.
			public void onClick(View v) {

				// Sync highlights and bookmarks
				LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
				LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);

				List<LannelorBookmark> bookmarks = LannelorBookmark.findBookmarksForProductByDeleted(productIntId, false);
				List<TocEntry> tocList = getTableOfContents();

				final ContentsTabbedDialog contentsTabbedDialog = new ContentsTabbedDialog(EpubReaderActivity.this);

				// Initialise tabbed contents
				contentsTabbedDialog.init(EpubReaderActivity.this, null, null, tocList, null, highlights, bookmarks, null);

				contentsTabbedDialog.show();
			}
		});

		searchText.setOnClickListener(new View.OnClickListener() {
			// After one search the results dialog is kept, so the button reopens it; its New
			// Search button starts a fresh query.
			public void onClick(View v) {
				if (searchDialog != null) {
					searchDialog.show();
				} else {
					onSearchClick();
				}
			}
		});

		toggleBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBookmark();
			}
		});

		takeScreenshot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The bars are hidden before the capture so the screenshot shows only the page
				// holder.
				if (titleBarLayout.getVisibility() == View.VISIBLE) {
					titleBarLayout.setVisibility(View.GONE);
					customMenuLayout.setVisibility(View.GONE);
				}

				LannelorScreenshot.takeScreenshot(webViewHolder, EpubReaderActivity.this, title);
			}
		});

		backToLibrary.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		increaseFontSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				increaseFontSizeReflowable(webView);
			}
		});

		decreaseFontSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				decreaseFontSizeReflowable(webView);
			}
		});

		progressBar.setFocusable(true);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			private int seekValue;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				readTo(seekValue, false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// nothing

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Maps the bar's 0 to 100 onto spine indices 0 to size - 1; with 21 documents,
					// 50 gives 0.5 * 20 = 10. Only the last value is used, when the touch ends.
					Double val = (Double.valueOf(progress) / 100) * Double.valueOf(book.getSpine().size() - 1);
					seekValue = val.intValue();
				}

			}

		});

	}

	/**
	 * Clears margins, translations and the layer type of the page holder and scroll area, so
	 * resizing starts from an unshifted layout after panning.
	 */
	public void resetLayout() {
		if (fixedLayout) {
			RelativeLayout.LayoutParams paramsHolder = (RelativeLayout.LayoutParams) webViewHolder.getLayoutParams();
			paramsHolder.topMargin = 0;
			paramsHolder.leftMargin = 0;

			webViewHolder.setLayoutParams(paramsHolder);

			webViewHolder.setGravity(Gravity.CENTER);
			webViewHolder.setTop(0);
			webViewHolder.setLeft(0);
		}

		scrollViewVertical.setX(0);
		scrollViewVertical.setY(0);

		webViewHolder.setX(0);
		webViewHolder.setY(0);

		webViewHolder.setViewLayerType(View.LAYER_TYPE_NONE);
	}

	/**
	 * Fixed layout sets the holder to the screen size and hands off to the portrait or landscape
	 * sizing. Reflowable fills the parent with 25 px padding, makes the page view the screen minus
	 * 50 in each direction (1080 by 1920 gives 1030 by 1870) and shrinks the second page and its
	 * holder to zero.
	 */
	public void resizeWebView() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		mDisplay.getSize(point);

		int deviceWidth = point.x;
		int deviceHeight = point.y;

		resetLayout();

		if (fixedLayout) {
			// set layout dimensions
			RelativeLayout.LayoutParams paramsHolder = new RelativeLayout.LayoutParams(deviceWidth, deviceHeight);
			webViewHolder.setLayoutParams(paramsHolder);
			webViewHolder.setGravity(Gravity.CENTER);

			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				resizeWebViewPortrait();
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				resizeWebViewLandscape();
			}

		} else {
			RelativeLayout.LayoutParams paramsHolder = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			webViewHolder.setLayoutParams(paramsHolder);
			webViewHolder.setGravity(Gravity.CENTER);

			webViewHolder.setPadding(25, 25, 25, 25);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
			params.gravity = Gravity.CENTER;

			params.width = deviceWidth - 50;
			params.height = deviceHeight - 50;

			webView.setLayoutParams(params);

			LinearLayout.LayoutParams paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
			paramsSecondPage.gravity = Gravity.CENTER;
			paramsSecondPage.height = 0;
			paramsSecondPage.width = 0;

			webViewSecondPage.setLayoutParams(paramsSecondPage);

			LinearLayout.LayoutParams paramsSecondPageHolder = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
			paramsSecondPageHolder.gravity = Gravity.CENTER;
			paramsSecondPageHolder.height = 0;
			paramsSecondPageHolder.width = 0;

			webViewSecondPageHolder.setLayoutParams(paramsSecondPageHolder);

		}

	}

	/**
	 * Hides both pages, then 500 ms later scales the pages to the screen width using the sizes
	 * present at that time, and shows the first or the second page according to secondPage.
	 */
	private void resizeWebViewPortrait() {
		webView.setVisibility(View.GONE);
		webViewSecondPageHolder.setVisibility(View.GONE);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					Display mDisplay = getWindowManager().getDefaultDisplay();
					Point point = new Point();
					mDisplay.getSize(point);

					int deviceWidth = point.x;

					// The first page's size is used unless it is 0, as in the cover pair (-1, 0)
					// where only the second view is loaded; then the second page's size is used.
					int viewWidth = webViewDimension.getWidth() > 0 ? webViewDimension.getWidth() : webViewSecondPageDimension.getWidth();
					int viewHeight = webViewDimension.getHeight() > 0 ? webViewDimension.getHeight() : webViewSecondPageDimension.getHeight();

					// Get ratio
					double ratio = Double.valueOf(deviceWidth) / Double.valueOf(viewWidth);
					double webViewHeight = Double.valueOf(viewHeight) * ratio;
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
					params.gravity = Gravity.CENTER;
					params.width = deviceWidth;
					params.height = (int) webViewHeight;
					webView.setLayoutParams(params);
					webView.setLeft(0);
					webView.invalidate();

					// Reflowable books always end with only the first view visible here; in fixed
					// layout secondPage swaps which one shows.
					int webViewVisibility = View.VISIBLE;
					int webViewSecondPageVisibility = View.GONE;

					if (fixedLayout) {
						// Set params
						LinearLayout.LayoutParams paramsSecondPage = (LinearLayout.LayoutParams) webViewSecondPage.getLayoutParams();
						paramsSecondPage.gravity = Gravity.CENTER;
						paramsSecondPage.width = deviceWidth;
						paramsSecondPage.height = (int) webViewHeight;

						webViewSecondPage.setLayoutParams(paramsSecondPage);
						webViewSecondPage.setLeft(0);
						webViewSecondPage.invalidate();

						LinearLayout.LayoutParams paramsSecondPageHolder = (LinearLayout.LayoutParams) webViewSecondPageHolder.getLayoutParams();
						paramsSecondPageHolder.gravity = Gravity.CENTER;
						paramsSecondPageHolder.width = deviceWidth;
						paramsSecondPageHolder.height = (int) webViewHeight;

						webViewSecondPageHolder.setLayoutParams(paramsSecondPageHolder);
						webViewSecondPageHolder.setLeft(0);
						webViewSecondPageHolder.invalidate();

						if (secondPage) {
							webViewVisibility = View.GONE;
							webViewSecondPageVisibility = View.VISIBLE;
						}
					}

					webView.setVisibility(webViewVisibility);
					webViewSecondPageHolder.setVisibility(webViewSecondPageVisibility);

				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				}

			}
		}, 500);

	}

	/**
	 * Sizes each page of the pair to fit the screen width, then clamps the height to the screen
	 * height while keeping the aspect ratio. Example: screen 1920 by 1080 and a page of 768 by
	 * 1024 give ratio 2.5, height 2560 and width-to-height 0.75, so the page becomes 810 by 1080.
	 */
	private void resizeWebViewLandscape() {
		webView.setVisibility(View.GONE);
		webViewSecondPageHolder.setVisibility(View.GONE);

		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		mDisplay.getSize(point);

		int deviceWidth = point.x;
		int deviceHeight = point.y;

		int viewWidth = webViewDimension.getWidth() > 0 ? webViewDimension.getWidth() : webViewSecondPageDimension.getWidth();
		int viewHeight = webViewDimension.getHeight() > 0 ? webViewDimension.getHeight() : webViewSecondPageDimension.getHeight();

		// Get ratio
		double ratio = Double.valueOf(deviceWidth) / Double.valueOf(viewWidth);
		double webViewHeight = Double.valueOf(viewHeight) * ratio;
		double widthHeightRatio = Double.valueOf(deviceWidth) / Double.valueOf(webViewHeight);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deviceWidth, webView.getLayoutParams().height);
		params.width = (int) Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
		params.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		params.gravity = Gravity.CENTER;

		webView.setLayoutParams(params);
		webView.invalidate();

		// The second page and its holder are sized from the second page's own dimensions, so pages
		// of different sizes each keep their own shape.
		ratio = Double.valueOf(deviceWidth) / Double.valueOf(webViewSecondPageDimension.getWidth());
		webViewHeight = Double.valueOf(webViewSecondPageDimension.getHeight()) * ratio;
		widthHeightRatio = Double.valueOf(deviceWidth) / Double.valueOf(webViewHeight);
		LinearLayout.LayoutParams paramsSecondPage = new LinearLayout.LayoutParams(deviceWidth, webViewSecondPage.getLayoutParams().height);
		paramsSecondPage.width = (int) Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
		paramsSecondPage.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		paramsSecondPage.gravity = Gravity.CENTER;

		webViewSecondPage.setLayoutParams(paramsSecondPage);
		webViewSecondPage.invalidate();

		LinearLayout.LayoutParams paramsSecondPageHolder = new LinearLayout.LayoutParams(deviceWidth, webViewSecondPageHolder.getLayoutParams().height);
		paramsSecondPageHolder.width = (int) Math.round(Math.min(webViewHeight, deviceHeight) * widthHeightRatio);
		paramsSecondPageHolder.height = (int) Math.round(Math.min(webViewHeight, deviceHeight));
		paramsSecondPageHolder.gravity = Gravity.CENTER;

		webViewSecondPageHolder.setLayoutParams(paramsSecondPageHolder);
		webViewSecondPageHolder.invalidate();

		webView.setVisibility(View.VISIBLE);
		if (fixedLayout) {
			webViewSecondPageHolder.setVisibility(View.VISIBLE);
		}

	}

	private void supportWebViewZoom(boolean zoom) {
		// Build the web settings
		webView.getSettings().setSupportZoom(zoom);
		webViewSecondPage.getSettings().setSupportZoom(zoom);
	}

	private void supportChildClipping(boolean clip) {

		webViewHolder.setClipChildren(clip);
		innerContent.setClipChildren(clip);

	}

	/**
	 * Portrait turns on child clipping and web view zoom, and landscape turns both off, to match
	 * how the pan and zoom layout works in each orientation.
	 */
	private void setOrientationParams() {
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Child clipping active allows for panning beyond scaled boundaries
			supportChildClipping(true);

			// Web view zooming active, or the web view won't resize properly
			supportWebViewZoom(true);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			supportChildClipping(false);
			supportWebViewZoom(false);
		}

	}

	/**
	 * Returns the directory plus the first subdirectory that is not META-INF, in listFiles order;
	 * "/x/book/" holding META-INF and OEBPS gives "/x/book//OEBPS/". A missing directory is
	 * returned unchanged.
	 */
	public String getResourcePath(String fileDir) {
		File homeDir = new File(fileDir);
		if (homeDir.exists()) {
			for (File child : homeDir.listFiles()) {
				if (child.isDirectory() && !StringUtils.equalsIgnoreCase(child.getName(), "META-INF")) {
					fileDir = fileDir + "/" + child.getName() + "/";
					break;
				}
			}
		}

		return fileDir;
	}

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	/**
	 * Book opening, error, word press, parse and render callbacks of the listener are empty, as
	 * loading is driven by this activity itself.
	 */
	public void bookOpened(Book book) {

	}

	public void errorOnBookOpening(String errorMessage) {

	}

	public boolean onLeftEdgeSlide(int value) {
		return true;
	}

	public boolean onRightEdgeSlide(int value) {
		return true;
	}

	/**
	 * A tap on the page shows or hides the title bar and menu.
	 */
	public void onScreenTap() {
		toggleTitleBar();
	}

	public void onWordLongPressed(CharSequence word) {

	}

	public void parseEntryComplete(int entry, String name) {

	}

	public void parseEntryStart(int entry) {

	}

	/**
	 * Values outside 0 to 100 are ignored, so the -10 that progressUpdate() computes for the cover
	 * index -1 leaves the bar as it was.
	 */
	public void progressUpdate(int progressPercentage, int pageNumber, int totalPages) {
		if (progressPercentage >= 0 && progressPercentage <= 100) {
			progressBar.setProgress(progressPercentage);
			progressBar.setMax(100);
		}
	}

	public void readingFile() {

	}

	public void renderingText() {

	}

	public boolean onSwipeDown() {
		return false;
	}

	/**
	 * For a reflowable book with pages left in the document, turns one page inside it through
	 * JavaScript. Otherwise, unless the holder is being panned, it turns to the next spine page,
	 * or the previous one for right-to-left books. A zoomed fixed-layout page first has to be
	 * panned to its right edge.
	 */
	public boolean onSwipeLeft() {
		boolean result = false;

		if (!fixedLayout && numPages > 0 && currentPage < (numPages - 1)) {
			injectPageForwardJavascript(webView);
		} else if (!webViewHolder.isScrolling()) {

			webView.hideCursor();
			webViewSecondPage.hideCursor();

			// Distance from the visible right edge to the right edge of the scaled page; below -5
			// means more page lies to the right. With a 600 px page at scale 2 (1200) in an 800 px
			// view, scrollX 0 gives -400 and no turn, while scrollX 400 gives 0 and a turn.
			if (!fixedLayout || !(webView.getScrollX() + webView.getWidth() - Math.floor(webViewDimension.getWidth() * webView.getScale()) < -5)) {
				if (!spine.isRightToLeft()) {
					readForward();
				} else {
					readBackward();
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Mirror of onSwipeLeft: a reflowable book pages back through JavaScript, otherwise the spine
	 * turns backward (forward for right-to-left books). In fixed layout this happens only when the
	 * page is panned fully left, checked on the holder for landscape pairs and on both views in
	 * portrait.
	 */
	public boolean onSwipeRight() {
		boolean result = false;

		if (!fixedLayout && numPages > 0 && currentPage > 0) {
			injectPageBackwardJavascript(webView);
		} else if (!webViewHolder.isScrolling()) {
			webView.hideCursor();
			webViewSecondPage.hideCursor();

			if (isDoublePage()) {
				if (!fixedLayout || !(webViewHolder.getScrollX() > 0)) {
					if (!spine.isRightToLeft()) {
						readBackward();
					} else {
						readForward();
					}
					result = true;
				}
			} else if (!fixedLayout || (!(webView.getScrollX() > 0) && !(webViewSecondPage.getScrollX() > 0))) {
				if (!spine.isRightToLeft()) {
					readBackward();
				} else {
					readForward();
				}
				result = true;
			}
		}

		return result;
	}

	public boolean onSwipeUp() {
		return false;
	}

	/**
	 * Top and bottom edge taps are reported as handled and do nothing else; side taps act like
	 * swipes toward the other side.
	 */
	public boolean onTapBottomEdge() {
		return true;
	}

	public boolean onTapLeftEdge() {
		return onSwipeRight();
	}

	public boolean onTapRightEdge() {
		return onSwipeLeft();
	}

	public boolean onTapTopEdge() {
		return true;
	}

	public List<Integer> getLinksHistory() {
		return linksHistory;
	}

	public void setLinksHistory(List<Integer> linksHistory) {
		this.linksHistory = linksHistory;
	}

	public LannelorWebView getWebViewSecondPage() {
		return webViewSecondPage;
	}

	public void setWebViewSecondPage(LannelorWebView webViewSecondPage) {
		this.webViewSecondPage = webViewSecondPage;
	}

	public LinearLayout getWebViewSecondPageHolder() {
		return webViewSecondPageHolder;
	}

	public void setWebViewSecondPageHolder(LinearLayout webViewSecondPageHolder) {
		this.webViewSecondPageHolder = webViewSecondPageHolder;
	}

	public ScaleLinearLayout getWebViewHolder() {
		return webViewHolder;
	}

	public void setWebViewHolder(ScaleLinearLayout webViewHolder) {
		this.webViewHolder = webViewHolder;
	}

	public void setWebView(LannelorWebView webView) {
		this.webView = webView;
	}

	/**
	 * The progress bar is reversed for right-to-left books when the bar is shown; nothing here
	 * sets it back.
	 */
	public void toggleTitleBar() {
		if (titleBarLayout.getVisibility() == View.VISIBLE) {
			titleBarLayout.setVisibility(View.GONE);
			customMenuLayout.setVisibility(View.GONE);
		} else {
			if (spine.isRightToLeft()) {
				progressBar.setReverse(true);
			}
			titleBarLayout.setVisibility(View.VISIBLE);
			customMenuLayout.setVisibility(View.VISIBLE);
		}
	}

	public void resizeLayout() {
		innerContent.setScaleX(1);
		innerContent.setScaleY(1);
	}

	/**
	 * Compares the scale, as a percent, with the percent at which the content height fits the
	 * view. A 1000 px view with 2000 px content fits at 50, so scale 0.6 (60) counts as zoomed.
	 * Content height 0 makes the fit value the largest int, so the result is false.
	 */
	public boolean isZoomed() {
		boolean isZoomed = false;

		int contentHeight = webView.getContentHeight();
		int viewHeight = webView.getHeight();

		float scale = webView.getScale();

		int fitPercent = (int) (((float) viewHeight / (float) contentHeight) * 100);

		if (fitPercent < (int) (scale * 100))
			isZoomed = true;

		return isZoomed;
	}

	/**
	 * Loads the current document into webView (skipped in fixed layout for indices 0 and below,
	 * the cover pair) and the next document's size, plus its HTML in fixed layout, for the second
	 * view. It then updates progress, resets scaling, saves the last page and refreshes the
	 * bookmark icon.
	 */
	public void loadResources() throws IOException {
		String displayString = "";
		String displayStringSecondPage = "";

		// Index 0 and below keep the previous linear value.
		if (resourceIndex > 0) {
			SpineReference spineReference = book.getSpine().getSpineReferences().get(resourceIndex);
			if (spineReference != null && !spineReference.isLinear()) {
				linear = spineReference.isLinear();
			} else {
				linear = true;
			}
		}

		if ((isFixedLayout() && resourceIndex > 0) || !isFixedLayout()) {

			currentResource = book.getSpine().getResource(resourceIndex);

			// The chapter must be set before the encryption check, which compares against it.
			webView.setChapter(book.getSpine().getResource(resourceIndex).getHref());

			boolean isFileEncrypted = isFileEncrypted(webView);

			if (isFileEncrypted) {
				displayString = decryptFile(book.getSpine().getResource(resourceIndex).getData());
			} else {
				displayString = new String(book.getSpine().getResource(resourceIndex).getData());
			}

			// replace all links
			displayString = updatePageLinks(displayString, book.getSpine().getResource(resourceIndex).getPath());

			// get web view dimensions
			getWebViewDimensions(displayString, webViewDimension);

			// prepare page html
			displayString = preparePageHtml(displayString);

			String url = book.getSpine().getResource(resourceIndex).getPath();

			// With an anchor, a seconds timestamp query goes before the fragment, so each jump
			// gets a base URL different from the last one.
			long unixTime = System.currentTimeMillis() / 1000L;

			if (!StringUtils.isEmpty(currentAnchor)) {
				url += "?_" + unixTime;
				url += "#" + currentAnchor;
			}

			Log.d("EpubReader", "Loading webview: " + url);

			// The resource path is the base URL, so relative links, images and the anchor resolve
			// against the document's own location.
			webView.loadDataWithBaseURL(url, displayString, "text/html", "utf-8", "");

		}

		// Sizes come from the second page even for reflowable books; its HTML is loaded into the
		// view only in fixed layout, and nothing is loaded past the end of the spine.
		resourceIndexSecondPage = resourceIndex + 1;
		if (resourceIndexSecondPage < book.getSpine().size()) {
			webViewSecondPage.setChapter(book.getSpine().getResource(resourceIndexSecondPage).getHref());
			boolean isSecondFileEncrypted = isFileEncrypted(webViewSecondPage);

			if (isSecondFileEncrypted) {
				displayStringSecondPage = decryptFile(book.getSpine().getResource(resourceIndexSecondPage).getData());
			} else {
				displayStringSecondPage = new String(book.getSpine().getResource(resourceIndexSecondPage).getData());
			}
		}

		if (resourceIndexSecondPage < book.getSpine().size()) {
			// replace all links
			displayStringSecondPage = updatePageLinks(displayStringSecondPage, book.getSpine().getResource(resourceIndexSecondPage).getPath());
		}

		if (resourceIndexSecondPage < book.getSpine().size()) {
			// get web view dimensions
			getWebViewDimensions(displayStringSecondPage, webViewSecondPageDimension);
		}

		if (resourceIndexSecondPage < book.getSpine().size()) {
			// prepare page html
			displayStringSecondPage = preparePageHtml(displayStringSecondPage);
		}

		if (fixedLayout && resourceIndexSecondPage < book.getSpine().size()) {
			webViewSecondPage.loadDataWithBaseURL(book.getSpine().getResource(resourceIndexSecondPage).getPath(), displayStringSecondPage, "text/html", "utf-8", "");

		}

		progressUpdate();

		resizeLayout();

		saveLastPageNumber();

		updateBookmark();

		// The cover pair (-1, 0) shows its only page in the second view when one page is visible
		// at a time.
		if (resourceIndex < 0 && fixedLayout && !isDoublePage() && !secondPage) {
			setSecondPageVisible();
		}

	}

	/**
	 * Moves forward one spine document for reflowable books or one pair for fixed layout. In
	 * portrait the first page of a pair flips to its second page without loading; at the end of
	 * the book only a Book Finished event is sent.
	 */
	private void readForward() {

		// clear current hrefs
		currentHref = "";
		currentAnchor = "";

		// The last showing index is resourceIndex + 1 when the pair's second page is visible. With
		// 10 documents in portrait, pair (7, 8) on page 7 first flips to 8, then loads (9, 10),
		// where index 10 does not exist; at 9 nothing follows, so the book counts as finished.
		try {
			// Increase the index while a page follows the last one showing (a fixed layout's second page, when it shows)
			if (resourceIndex + (fixedLayout && (isDoublePage() || secondPage) ? 1 : 0) < book.getSpine().size() - 1) {
				currentPage = 0;

				if (fixedLayout && !isDoublePage() && !secondPage) {
					setSecondPageVisible();
				} else {
					// Set the web views to blank
					clearWebView();

					// Blank the second page
					clearWebViewSecondPage();

					if (fixedLayout) {
						// Increase by 2
						for (int i = 0; i < 2; i++) {
							// The bound keeps the index from passing the spine size.
							if (resourceIndex < book.getSpine().size()) {
								resourceIndex++;
							}
						}
					} else {
						resourceIndex++;
					}

					// Incase there's a toc resource, skip over it
					if (resourceIndex < (book.getSpine().size() - 1) && StringUtils.equals(book.getSpine().getResource(resourceIndex).getHref(), tocResourceHref)) {
						// Skips the contents resource unless it is the last document.
						resourceIndex++;
					}

					currentResource = book.getSpine().getResource(resourceIndex);

					// Load the resources
					loadResources();

					// A newly loaded pair opens on its first page.
					secondPage = false;
				}

			} else {
				if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
					mGaTracker.sendEvent("Asset Actions", "Book Finished", title, null);
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Moves back one document or one pair. In fixed portrait, the second page of a pair flips to
	 * its first page without loading. Otherwise the index falls by 2 (fixed) or 1, stopping at -1,
	 * the contents resource is skipped, and secondPage is set so a portrait pair opens on its
	 * second page once resizeWebViewPortrait runs.
	 */
	private void readBackward() {

		// clear current hrefs
		currentHref = "";
		currentAnchor = "";

		try {
			// Decrease the index
			if ((resourceIndex > 0) || (resourceIndex == 0 && secondPage)) {
				currentPage = 0;

				if (fixedLayout && !isDoublePage() && secondPage) {
					setFirstPageVisible();
				} else {
					// Set the web views to blank
					clearWebView();

					// Blank the second page
					clearWebViewSecondPage();

					if (fixedLayout) {
						// Decrease by 2
						for (int i = 0; i < 2; i++) {
							// From 1 this reaches -1, the cover pair; from 0 it also stops at -1.
							if (resourceIndex >= 0) {
								resourceIndex--;
							}
						}
					} else {
						resourceIndex--;
					}

					// A lookup failure, such as one at index -1, is swallowed here so
					// loadResources still runs for the new index.
					try {
						// Incase there's a toc resource, skip over it
						if (StringUtils.equals(book.getSpine().getResource(resourceIndex).getHref(), tocResourceHref)) {
							resourceIndex--;
						}

						// Get the resource
						currentResource = book.getSpine().getResource(resourceIndex);
					} catch (Exception e) {
						// If error occurs, just catch at book beginning
					}

					// Load the resources
					loadResources();

					// Only reflowable books record the backward turn; injectReflowable clears it.
					if (!fixedLayout) {
						previousPage = true;
					}

					// Also set for reflowable books, where portrait sizing does not read it.
					secondPage = true;
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Splits the entry's href into decoded path and anchor before jumping to its spine position.
	 */
	public void readTo(TocEntry entry, boolean markIndex) {
		currentHref = URLDecoder.decode(StringUtil.substringBefore(entry.getHref(), '#'));
		currentAnchor = StringUtil.substringAfterLast(entry.getHref(), '#');
		readTo(entry.getPosition(), markIndex);
	}

	/**
	 * Jumps to a spine index; an index at or past the end is ignored. In fixed layout an even
	 * index is stepped down to its pair start and the second page is shown, so 4 loads pair (3, 4)
	 * showing 4, and 0 loads (-1, 0). With markIndex true the old index is pushed for Back only
	 * when it differs from the new one.
	 */
	public void readTo(int resourceIndex, boolean markIndex) {
		try {
			if (resourceIndex < book.getSpine().size()) {

				boolean isEvenPage = isEvenPage(resourceIndex);

				// If fixed layout, then we need to display the first page instead of the second page
				if (isFixedLayout() && isEvenPage) {
					resourceIndex--;
				}

				// Set the web views to blank
				clearWebView();

				// Blank the second page
				clearWebViewSecondPage();

				currentResource = book.getSpine().getResource(resourceIndex);

				if (markIndex) {
					if (this.resourceIndex != resourceIndex) {
						currentPage = 0;
						linksHistory.add(this.resourceIndex);
					}
				}

				this.resourceIndex = resourceIndex;

				// Load the resources
				loadResources();

				// A jump to an odd index shows the pair's first page; a redraw of the pair with
				// markIndex false keeps whichever page was showing.
				if (isFixedLayout() && isEvenPage) {
					setSecondPageVisible();
				} else if (isFixedLayout() && !isDoublePage() && markIndex && resourceIndex > 0) {
					// A jump to an odd index shows the pair's first page; a redraw of the pair (markIndex false) keeps the page showing
					setFirstPageVisible();
				}
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Opens the book at the saved index, or at index 0 looks for a start page: the guide's title
	 * page, then the book's cover page, then the spine document itself. It also sends the Book
	 * Opened event, unlocks orientation and applies the orientation settings before loading.
	 */
	public void loadFirstResource() {
		try {
			currentPage = 0;

			if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
				mGaTracker.sendEvent("Asset Actions", "Book Opened", title, (long) resourceIndex);
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			setOrientationParams();

			// A saved -1 (the cover state) or an index beyond a shorter spine starts from 0.
			if (resourceIndex < 0 || resourceIndex >= book.getSpine().size()) {
				resourceIndex = 0;
			}

			// If the resource has been saved, load it
			if (resourceIndex > 0) {
				currentResource = book.getSpine().getResource(resourceIndex);
			} else {

				// Get the TOC reference
				if (book.getSpine().getTocResource() != null) {
					tocResourceHref = book.getSpine().getTocResource().getHref();
				}

				Resource coverPage = null;

				try {
					// With no title-page reference get(0) throws; the exception is logged and the
					// cover page is tried next.
					coverPage = book.getGuide().getGuideReferencesByType(GuideReference.TITLE_PAGE).get(0).getResource();

					if (coverPage != null) {
						resourceIndex = book.getSpine().getResourceIndex(coverPage.getHref());
					}

				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				}

				if (coverPage == null) {
					coverPage = book.getCoverPage();

					if (coverPage != null) {
						resourceIndex = book.getSpine().getResourceIndex(coverPage.getHref());
					}
				}

				if (coverPage == null) {
					coverPage = book.getSpine().getResource(resourceIndex);
				}

				currentResource = coverPage;
			}

			boolean isEvenPage = isEvenPage(resourceIndex);

			// If fixed layout, then we need to display the first page instead of the second page
			if (isFixedLayout() && isEvenPage) {
				// Same pairing rule as readTo: an even start index becomes the pair start, for
				// example 0 becomes -1.
				resourceIndex--;
			}

			// Load the resources
			loadResources();
		} catch (IOException e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	public String updatePageLinks(String displayString, String resourcePath) {

		// Directory of the document, for example "OEBPS/Text/" from "OEBPS/Text/ch1.xhtml", used
		// for media paths written without "../".
		String path = StringUtils.substringBeforeLast(resourcePath, "/") + "/";

		displayString = displayString.replace("../Video/", "content://" + SettingsHelper.getApplicationId() + fileDir + "Video/");
		displayString = displayString.replace("../video/", "content://" + SettingsHelper.getApplicationId() + fileDir + "video/");
		displayString = displayString.replace("../Audio/", "content://" + SettingsHelper.getApplicationId() + fileDir + "Audio/");
		displayString = displayString.replace("../audio/", "content://" + SettingsHelper.getApplicationId() + fileDir + "audio/");
		displayString = displayString.replace("src='Video/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "Video/");
		displayString = displayString.replace("src='video/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "video/");
		displayString = displayString.replace("src='Audio/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "Audio/");
		displayString = displayString.replace("src='audio/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "audio/");
		displayString = displayString.replace("src='sound/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "sound/");
		displayString = displayString.replace("src='system/", "src='" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "system/");
		displayString = displayString.replace("src=\"sound/", "src=\"" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "sound/");
		displayString = displayString.replace("src=\"system/", "src=\"" + "content://" + SettingsHelper.getApplicationId() + path.replace("file://", "") + "system/");
		displayString = displayString.replace("../", "file://" + fileDir);

		return displayString;
	}

	/**
	 * Reads the page size from meta tags that have content. For the content "width=768,
	 * height=1024" the split on commas and quotes yields tokens like "width=768" and "
	 * height=1024", whose digits give 768 and 1024.
	 */
	private void getWebViewDimensions(String displayString, WebViewDimension webViewDimension) {

		try {
			// Get the meta tags
			Document doc = Jsoup.parse(displayString);
			Elements meta = doc.select("meta[content]");

			// Loop through each meta element
			for (Element e : meta) {
				// A token holding "width" or "height" but no digits, such as "width=device-width",
				// makes Integer.valueOf throw; the catch then ends parsing and skips the fallback
				// below.
				String[] tags = e.toString().split("[,\"]");
				for (String att : tags) {
					if (StringUtils.contains(att, "width")) {
						webViewDimension.setWidth(Integer.valueOf(att.substring((att.indexOf("=") + 1)).replaceAll("[^0-9]", "")));
					} else if (StringUtils.contains(att, "height")) {
						webViewDimension.setHeight(Integer.valueOf(att.substring((att.indexOf("=") + 1)).replaceAll("[^0-9]", "")));
					}
				}
			}

			// in case values not set, fall back to the screen size
			if (webViewDimension.getWidth() == 0 && webViewDimension.getHeight() == 0) {
				// Falls back to the screen size only when both values are still 0; since the
				// object is reused, values from an earlier page otherwise stay.
				Display mDisplay = getWindowManager().getDefaultDisplay();
				Point point = new Point();
				mDisplay.getSize(point);
				webViewDimension.setWidth(point.x);
				webViewDimension.setHeight(point.y);
			}

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}

	}

	public Resource getCurrentResource() {
		return currentResource;
	}

	public void setCurrentResource(Resource currentResource) {
		this.currentResource = currentResource;
	}

	/**
	 * Shows the selected icon when a bookmark exists for this product at the current spine index.
	 */
	public void updateBookmark() {
		LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId, resourceIndex);

		if (bookmark == null) {
			toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark);

		} else {
			toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark_selected);

		}

	}

	/**
	 * Marks an existing bookmark deleted rather than removing it, or creates one for the current
	 * index with a new empty User, chapter 0 and version 1, then updates the icon to match.
	 */
	private void toggleBookmark() {
		try {
			LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(productIntId, getResourceIndex());
			boolean isBookmarked = bookmark != null;

			if (isBookmarked) {
				// Remove bookmark
				bookmark.setDeleted(true);
				LannelorBookmark.updateLannelorBookmark(bookmark);
				toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark);
			} else {
				// Set Bookmark
				Product product = Product.findProductById(productIntId);
				LannelorBookmark newBookmark = new LannelorBookmark();
				newBookmark.setAsset(product);
				newBookmark.setCreatedBy(new User());
				newBookmark.setPage(getResourceIndex());
				newBookmark.setCreatedDate(new Date());
				newBookmark.setUpdatedDate(new Date());
				newBookmark.setFile("");
				newBookmark.setVersion(1);
				newBookmark.setChapter(0);
				LannelorBookmark.addBookmark(newBookmark);
				toggleBookmark.setBackgroundResource(R.drawable.icon_bookmark_selected);
			}

		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}

	}

	/**
	 * Returns null before a book is loaded; otherwise the whole contents tree flattened
	 * depth-first into one list.
	 */
	public List<TocEntry> getTableOfContents() {
		if (book == null) {
			return null;
		}

		List<TocEntry> result = new ArrayList<TocEntry>();
		flatten(book.getTableOfContents().getTocReferences(), result, 0);

		return result;
	}

	/**
	 * Each level adds one tab to the title, so a grandchild entry starts with two tabs.
	 */
	private void flatten(List<TOCReference> refs, List<TocEntry> entries, int level) {
		if (refs == null || refs.isEmpty()) {
			return;
		}

		for (TOCReference ref : refs) {

			String title = "";
			for (int i = 0; i < level; i++) {
				title = title + "\t";
			}

			title = title + ref.getTitle();

			// Entries without a resource are left out, but their children are still visited.
			if (ref.getResource() != null) {
				entries.add(new TocEntry(title, spine.resolveTocHref(ref.getCompleteHref()), ref.getResource(), book.getSpine().getResourceIndex(ref.getResource())));
			}
			flatten(ref.getChildren(), entries, level + 1);
		}
	}

	/**
	 * Builds a progress dialog, a query dialog and a search task, then starts the task from the Go
	 * button or the keyboard's Done or Enter. The task searches the book with the encrypted list
	 * and cipher, reports progress as it goes, and on completion shows the sorted results or a
	 * no-matches message.
	 */
	private void onSearchClick() {

		final ProgressDialog searchProgress = new ProgressDialog(this);
		searchProgress.setOwnerActivity(this);
		searchProgress.setCancelable(true);
		searchProgress.setMax(100);
		searchProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		AlertDialog.Builder searchInputDialogBuilder = new AlertDialog.Builder(this);

		searchInputDialogBuilder.setTitle(R.string.search);
		searchInputDialogBuilder.setMessage(R.string.enter_query);

		// A new task is made for each query dialog because an AsyncTask can be executed only once;
		// i counts the reported results that have display text.
		final FixedLayoutSearchTextTask task = new FixedLayoutSearchTextTask(book, getEncryptedFilesList(), cipher) {
			int i;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				i = 0;

				// display search progress
				searchProgress.setTitle(R.string.search_wait);
				searchProgress.show();

				// Hides the soft keyboard when the search starts.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); // hide the keyboard
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			}

			@Override
			protected void onProgressUpdate(SearchResult... values) {
				super.onProgressUpdate(values);

				LOG.debug("Found match at index=" + values[0].getIndex() + ", offset=" + values[0].getStart() + " with context " + values[0].getDisplay());

				SearchResult res = values[0];
				// Progress reports without display text only move the percentage, not the hit
				// count.
				if (res.getDisplay() != null) {
					i++;
					String update = String.format(getString(R.string.search_hits), i);
					searchProgress.setTitle(update);
				}
				searchProgress.setProgress(res.getPercentage());
			}

			@Override
			protected void onCancelled() {
				Toast.makeText(EpubReaderActivity.this, R.string.search_cancelled, Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onPostExecute(List<SearchResult> result) {
				searchProgress.dismiss();
				Collections.sort(result);

				if (!isCancelled()) {
					if (result.size() > 0) {
						showSearchResultDialog(result);
					} else {
						Toast.makeText(EpubReaderActivity.this, R.string.search_no_matches, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		searchInputDialogBuilder.setView(input);

		searchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Backing out of the progress dialog cancels the task with interruption;
				// onCancelled then shows a toast and the result dialog is skipped.
				task.cancel(true);
			}
		});

		searchInputDialogBuilder.setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				task.execute(new String[] { input.getText().toString() });
			}
		});

		searchInputDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// canceled.
			}
		});

		final AlertDialog searchInputDialog = searchInputDialogBuilder.show();

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean consumed = false;

				// A null event comes from a soft keyboard action, where only Done starts the
				// search; a hardware Enter arrives as IME_NULL with key events, and only the down
				// event starts it, though both are consumed.
				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						task.execute(new String[] { input.getText().toString() });
						searchInputDialog.dismiss();
						consumed = true;
					}
				} else {
					if (actionId == EditorInfo.IME_NULL) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							task.execute(new String[] { input.getText().toString() });
							searchInputDialog.dismiss();
						}
						consumed = true;
					}
				}

				return consumed;
			}
		});

	}

	/**
	 * The adapter is both the list source and the item click listener. The dialog is kept in
	 * searchDialog so the toolbar button can reopen the last results, and its New Search button
	 * opens a fresh query dialog.
	 */
	private void showSearchResultDialog(List<SearchResult> results) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.search_results);

		final FixedLayoutSearchResultAdapter adapter = new FixedLayoutSearchResultAdapter(EpubReaderActivity.this, results, fileDir);

		builder.setAdapter(adapter, adapter); // clicking on an item works, provides the item index

		searchDialog = builder.create();

		searchDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "New Search", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSearchClick();
			}
		});

		searchDialog.setOwnerActivity(EpubReaderActivity.this);
		searchDialog.show();

	}

	public int getResourceIndex() {
		return resourceIndex;
	}

	public void setResourceIndex(int resourceIndex) {
		this.resourceIndex = resourceIndex;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	/**
	 * Progress is resourceIndex / (size - 1) as a percent: index 5 of 11 documents gives 50. A
	 * one-document spine gives 0 / 0, NaN, whose intValue is 0.
	 */
	public void progressUpdate() {
		Double progressInPart = Double.valueOf(resourceIndex) / Double.valueOf(book.getSpine().size() - 1);
		int progress = Double.valueOf(progressInPart * 100).intValue();
		// Only exactly -1 is filtered here, for example index -1 of 101 documents; other negative
		// values are ignored by the bar update.
		if (progress != -1) {
			progressUpdate(progress, resourceIndex, book.getSpine().size() - 1);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Drops references to views and book data after the activity is destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		clearObjects();
		Runtime.getRuntime().gc();
	}

	/**
	 * Blanks the first page in fixed layout only; the load is posted to the UI thread so the
	 * method can be called from any thread.
	 */
	private void clearWebView() {
		// If fixed layout, blank the web view
		if (fixedLayout) {
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadDataWithBaseURL("", getBlankHtml(), "text/html", "utf-8", "");
				}
			});
		}
	}

	private void clearWebViewSecondPage() {
		if (fixedLayout) {
			runOnUiThread(new Runnable() {
				public void run() {
					webViewSecondPage.loadDataWithBaseURL("", getBlankHtml(), "text/html", "utf-8", "");
				}
			});
		}
	}

	/**
	 * Builds an empty XHTML page whose viewport, body and inner div match the screen; landscape
	 * fixed layout halves the width, so 1920 by 1080 gives 960 by 1080, one page of the pair.
	 */
	private String getBlankHtml() {

		Display mDisplay = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		mDisplay.getSize(point);

		int deviceWidth = point.x;
		int deviceHeight = point.y;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && fixedLayout) {
			deviceWidth = deviceWidth / 2;
		}

		return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?> " + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\"> "
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"> " + "\t\t<head> " + "\t\t\t<meta content=\"width=" + deviceWidth + ", height=" + deviceHeight
				+ "\" name=\"viewport\"></meta> " + "\t\t\t<meta content=\"text/html; charset=UTF-8\" />" + " \t\t</head> " + "\t\t<body id=\"blank\" style=\"width:"
				+ deviceWidth + "px; height:" + deviceHeight + "px;\">" + "\t\t<div style=\"width:" + deviceWidth + "px; height:" + deviceHeight + "px;\">" + "&nbsp;"
				+ "</div> " + "\t\t</body> </html>";
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void clearObjects() {

		// Setting variables to null to aid recycling
		webView = null;
		titleBarLayout = null;
		customMenuLayout = null;
		innerContent = null;
		progressBar = null;
		book = null;
		currentResource = null;
		spine = null;
		progressTask = null;
		linksHistory = null;
		tocResourceHref = null;
		fileDir = null;
		fileName = null;
	}

	/**
	 * Updates the stored item's last page, or creates one with the layout and encryption flags;
	 * the stored value can be -1 for the fixed-layout cover.
	 */
	public void saveLastPageNumber() {

		EpubItem epubItem = EpubItem.findItemByProductId(productId);

		if (epubItem != null) {
			epubItem.setLastPageNumber(resourceIndex);
			EpubItem.addItem(epubItem, true);
		} else {
			try {
				epubItem = new EpubItem();
				epubItem.setProductId(productId);
				epubItem.setLastPageNumber(resourceIndex);
				epubItem.setFixedLayout(fixedLayout);
				epubItem.setEncrypted(encrypted);

				EpubItem.addItem(epubItem, true);
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Back first closes full-screen video, then returns to the last index in the link history,
	 * then hides the bars. Only when none applies does it blank the pages, save the last page,
	 * sync highlights and bookmarks, send the Book Closed event and close the activity.
	 */
	public void onBackPressed() {

		if (mCustomView != null) {

			if (webChromeClient != null) {
				webChromeClient.onHideCustomView();
			}

			if (webChromeClientSecondPage != null) {
				webChromeClientSecondPage.onHideCustomView();
			}

			return;
		} else if (linksHistory.size() > 0) {

			// Jumps with markIndex false, so going back does not push onto the history again.
			int index = linksHistory.get(linksHistory.size() - 1);
			linksHistory.remove(linksHistory.size() - 1);
			readTo(index, false);
		} else if (titleBarLayout.getVisibility() == View.VISIBLE) {
			toggleTitleBar();
		} else {
			clearWebView();
			clearWebViewSecondPage();
			try {

				saveLastPageNumber();

				// Sync highlights and bookmarks
				LannelorApplication.getInstance().getUserManager().syncAssetHighlights(productId, productIntId);
				LannelorApplication.getInstance().getUserManager().syncAssetBookmarks(productId, productIntId);

				if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
					mGaTracker.sendEvent("Asset Actions", "Book Closed", title, (long) resourceIndex);
				}
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
			super.onBackPressed();
		}
	}

	/**
	 * Page size in pixels; both fields stay 0 until set.
	 */
	class WebViewDimension {

		int width;
		int height;

		/**
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * @param width
		 *            the width to set
		 */
		public void setWidth(int width) {
			this.width = width;
		}

		/**
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * @param height
		 *            the height to set
		 */
		public void setHeight(int height) {
			this.height = height;
		}

	}

	/**
	 * Parses the book in the background with the media types below loaded lazily, and sets the
	 * book, spine wrapper and content directory on the activity. onPostExecute then dismisses the
	 * progress dialog, caches the book under productId and opens the first resource.
	 */
	public class ProgressTask extends AsyncTask<Void, Void, Book> {

		private LannelorProgressDialog progress;
		private EpubReaderActivity activity;

		private String fileName;

		public ProgressTask(EpubReaderActivity activity, String file) {
			this.activity = activity;
			this.fileName = file;
		}

		public void onPreExecute() {
			// Show progress dialog
			progress = LannelorProgressDialog.show(this.activity, null, null, true, false);
		}

		public Book doInBackground(Void... args) {

			try {
				if (!StringUtils.isBlank(fileName)) {

					MediaType[] lazyTypes = { MediatypeService.CSS, MediatypeService.GIF, MediatypeService.JPG, MediatypeService.PNG, MediatypeService.SVG, MediatypeService.OPENTYPE,
							MediatypeService.TTF, MediatypeService.XPGT, MediatypeService.M4V, MediatypeService.OGG, MediatypeService.MP3, MediatypeService.MP4, MediatypeService.SMIL,
							MediatypeService.XPGT, MediatypeService.PLS };

					// The shared cipher and encrypted flag are passed to the parser so it can
					// handle encrypted entries.
					book = (new EpubReader()).readEpubLazyFixedLayout(fileName, "UTF-8", Arrays.asList(lazyTypes), cipher, encrypted);

					spine = new PageTurnerSpine(book);

					fileDir = fileName.replace(".epub", "/");
					fileDir = getResourcePath(fileDir);

					return book;
				}

			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}

			return null;
		}

		public void onPostExecute(Book book) {

			try {

				if (progress != null)
					progress.dismiss();

				// Failures after dismissing the dialog, including a null book from a failed parse,
				// are logged only.
				activity.setBook(book);
				CacheManager.cacheManager().addToCache(productId, book);
				activity.loadFirstResource();
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the list of encrypted entries from the book in the background; on the UI thread it
	 * stores the list, dismisses the progress dialog and calls loadEpub. A failed read leaves the
	 * list null.
	 */
	public class GetEncryptedFilesListTask extends AsyncTask<Void, Void, List<String>> {

		private LannelorProgressDialog progress;
		private EpubReaderActivity activity;

		public GetEncryptedFilesListTask(EpubReaderActivity activity) {
			this.activity = activity;
		}

		public void onPreExecute() {
			// Show progress dialog
			progress = LannelorProgressDialog.show(activity, null, null, true, false);
		}

		public List<String> doInBackground(Void... args) {
			List<String> encryptedFilesList = null;
			try {
				new ArrayList<String>();
				encryptedFilesList = (new EpubReader()).getEncryptedFilesList(fileName, "UTF-8");
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
			return encryptedFilesList;
		}

		public void onPostExecute(List<String> encryptedFilesList) {
			super.onPreExecute();

			try {
				activity.setEncryptedFilesList(encryptedFilesList);
				progress.dismiss();
				activity.loadEpub();
			} catch (Exception e) {
				if (!StringUtils.isBlank(e.getMessage())) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Memory pressure at the moderate level or above empties the book cache, and background level
	 * or above halves it; for example a cache of size 8 is trimmed to 4.
	 */
	@Override
	public void onTrimMemory(int level) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			if (level >= TRIM_MEMORY_MODERATE) {
				// Clear the cache
				CacheManager.cacheManager().getCache().evictAll();
			} else if (level >= TRIM_MEMORY_BACKGROUND) {
				CacheManager.cacheManager().trimCacheToSize(CacheManager.cacheManager().getCache().size() / 2);
			}
		}
	}

	// When the reader enters the application or is retrieved from the background
	@Override
	protected void onStart() {
		// Sends a screen view each time the activity starts, when tracking is on.
		super.onStart();

		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable() && mGaTracker != null) {
			// Report app starts and resumes
			mGaTracker.sendView("Asset View");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
			// Stop the analytics tracking
			EasyTracker.getInstance().activityStop(this);
		}
	}

	/**
	 * Back with full-screen video open hides it and consumes the key; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && mCustomView != null) {

			if (webChromeClient != null) {
				webChromeClient.onHideCustomView();
			}

			if (webChromeClientSecondPage != null) {
				webChromeClientSecondPage.onHideCustomView();
			}

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public LannelorWebView getWebView() {
		return webView;
	}

	public String getChapter() {
		return chapter;
	}

	public int getProductIntId() {
		return productIntId;
	}

	public void setProductIntId(int productIntId) {
		this.productIntId = productIntId;
	}

	/**
	 * For each saved highlight whose location's file name (the last path segment) equals the
	 * view's chapter, calls the page's drawhighlight function with the id, colour, start, end and
	 * whether the highlight has notes. A failure for one highlight is logged and the rest are
	 * still drawn.
	 */
	public void applyHighlights(LannelorWebView view) {

		String chapter = view.getChapter();

		if (highlights != null) {
			for (LannelorHighlight highlight : highlights) {
				try {

					Location location = highlight.getLocation();

					String file = location.getFile();

					// Get the text after the last / if it exists
					if (StringUtils.contains(file, "/")) {
						file = StringUtils.substringAfterLast(file, "/");
					}

					if (StringUtils.equals(chapter, file)) {
						List<Note> notes = Note.findNotesByHighlightId(highlight.getId());
						boolean hasNotes = notes.size() > 0;

						// call window.drawhighlight on page load
						view.loadUrl("javascript:window.drawhighlight(\"" + highlight.getId() + "\", \"" + highlight.getColor() + "\", " + location.getStart() + ", " + location.getEnd() + ", "
								+ hasNotes + ");");
					}
				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e(getClass().getSimpleName(), e.getMessage());
					}
				}
			}
		}

	}

	public void applySearchResultHighlight(LannelorWebView view) {
		if (getSearchResult() != null) {
			// Escape the text so it stays inside the javascript string literal
			String text = StringUtils.replace(StringUtils.replace(getSearchResult().getText(), "\\", "\\\\"), "\"", "\\\"");
			view.loadUrl("javascript:window.highlightsearchresult(\"" + text + "\", \"FFFF00\");");
		}

	}

	/**
	 * Reloads the highlight list from storage; it does nothing when no user is signed in.
	 */
	public void loadHighlights() {

		// Load highlights
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, false);
		}
	}

	public List<LannelorHighlight> getHighlights() {
		return highlights;
	}

	/**
	 * Expands self-closing iframes, so <iframe src="x"/> becomes <iframe src="x"></iframe>, then
	 * injects the reader's stylesheet and scripts.
	 */
	public String preparePageHtml(String html) {
		// Turns self closing iframe tags e.g. <iframe ... /> into <iframe ... ></iframe>
		html = html.replaceAll("(<iframe[^>]*)(\\s*/>)", "$1></iframe>");

		return appendJavascript(html);
	}

	/**
	 * Builds the stylesheet link, a full-size no-scroll style for fixed layout, and the script
	 * tags ending with a jQuery noConflict alias, and puts them in place of "</head>". Every
	 * "</head>" is replaced, and a page without one gets nothing.
	 */
	private String appendJavascript(String displayString) {
		String javascriptFiles = " <link rel=\"stylesheet\" href=\"file:///android_asset/shared-js/lannelor.css\">";

		if (fixedLayout) {
			// Apply dimensions to the web view
			javascriptFiles += "<style type=\"text/css\">body, html { min-width: 100%; min-height:100%; overflow: hidden; }</style>";
		}

		javascriptFiles += " <script src=\"file:///android_asset/shared-js/vendor/jquery/jquery-2.1.1.min.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-core.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-serializer.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/shared-js/vendor/rangy/rangy-cssclassapplier.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/shared-js/lannelor.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/shared-js/os/android.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/js/highlight-selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script>"
				+ " <script src=\"file:///android_asset/js/android.selection.js\" type=\"text/javascript\" charset=\"utf-8\"></script>" + " <script>var $j = jQuery.noConflict();</script></head>";

		return displayString.replace("</head>", javascriptFiles);

	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public int getResourceIndexSecondPage() {
		return resourceIndexSecondPage;
	}

	public void setResourceIndexSecondPage(int resourceIndexSecondPage) {
		this.resourceIndexSecondPage = resourceIndexSecondPage;
	}

	public PageTurnerSpine getSpine() {
		return spine;
	}

	public void setSpine(PageTurnerSpine spine) {
		this.spine = spine;
	}

	public void setEncryptedFilesList(List<String> encryptedFilesList) {
		this.encryptedFilesList = encryptedFilesList;
	}

	public List<String> getEncryptedFilesList() {
		return encryptedFilesList;
	}

	public boolean isFixedLayout() {
		return fixedLayout;
	}

	public void setFixedLayout(boolean fixedLayout) {
		this.fixedLayout = fixedLayout;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Index 0 counts as even and -1 as odd, since -1 % 2 is -1 in Java.
	 */
	public boolean isEvenPage(int resourceIndex) {
		return (resourceIndex % 2 == 0);
	}

	public void injectPageForwardJavascript(WebView view) {
		currentPage++;
		// The page number moves first, then the page scrolls to it.
		view.loadUrl("javascript:Lannelor.pageTo(" + currentPage + ");");
	}

	public void injectPageBackwardJavascript(WebView view) {
		currentPage--;
		view.loadUrl("javascript:Lannelor.pageTo(" + currentPage + ");");
	}

	public void injectScrollToCurrentPositionJavascript(WebView view) {
		view.loadUrl("javascript:Lannelor.pageTo(" + currentPage + ");");
	}

	/**
	 * Builds the JSON start-up data for the page scripts: platform and API level, application id
	 * and title, and the view size in density-independent units. The values are inserted without
	 * escaping.
	 */
	public String getJavascriptInitData() {

		return "{" + "    \"platform\" : {" + "        \"id\"      : \"Android " + android.os.Build.VERSION.SDK_INT + "\"," + "        \"name\"    : \"Android\"," + "        \"version\" : \""
				+ android.os.Build.VERSION.RELEASE + "\"" + "    }," + "    \"application\" : {" + "        \"id\"      : \"" + SettingsHelper.getApplicationId() + "\","
				+ "        \"name\"    : \"" + SettingsHelper.getApplicationTitle() + "\"" + "    }," + "    \"browser\" : {" + "        \"id\"      : \"Unknown\","
				+ "        \"name\"    : \"WebView\"," + "        \"version\" : \"1.0\" " + "    }," + "    \"viewWidth\": " + getScreenWidth() + "," + "    \"viewHeight\": "
				+ getScreenHeight() + "" + "}";

	}

	/**
	 * Stores the paging state reported for a reflowable document; the swipe handlers use numPages
	 * and currentPage to decide between paging inside the document and changing documents.
	 */
	public void injectReflowable(int pageCount, int currentPage, int offSet) {
		this.numPages = pageCount;
		this.offSet = offSet;
		this.currentPage = currentPage;
		this.previousPage = false;
	}

	public int getScreenWidth() {
		// Converts the view's pixel size through the web view's density conversion for the
		// JavaScript side.
		return (int) webView.getDensityIndependentValue(webView.getWidth(), webView.getContext());
	}

	public int getScreenHeight() {
		return (int) webView.getDensityIndependentValue(webView.getHeight(), webView.getContext());
	}

	public boolean isPreviousPage() {
		return previousPage;
	}

	public void increaseFontSizeReflowable(WebView webView) {

		// Raises text zoom by 20 while it is below the maximum, then reloads the document so it
		// repaginates at the new size.
		if (webView.getSettings().getTextZoom() < FONT_SIZE_MAX) {
			webView.getSettings().setTextZoom(webView.getSettings().getTextZoom() + 20);

			// Reset canvases
			readTo(resourceIndex, false);
		}
	}

	public void decreaseFontSizeReflowable(WebView webView) {
		if (webView.getSettings().getTextZoom() > FONT_SIZE_MIN) {
			webView.getSettings().setTextZoom(webView.getSettings().getTextZoom() - 20);

			// Reset canvases
			readTo(resourceIndex, false);
		}
	}

	/**
	 * Same parsing as ProgressTask but on the calling thread; after setting and caching the book
	 * it opens the first resource. Failures are logged only.
	 */
	public void getEpub() {
		try {
			if (!StringUtils.isBlank(fileName)) {

				MediaType[] lazyTypes = { MediatypeService.CSS, MediatypeService.GIF, MediatypeService.JPG, MediatypeService.PNG, MediatypeService.SVG, MediatypeService.OPENTYPE,
						MediatypeService.TTF, MediatypeService.XPGT, MediatypeService.M4V, MediatypeService.OGG, MediatypeService.MP3, MediatypeService.MP4, MediatypeService.SMIL,
						MediatypeService.XPGT, MediatypeService.PLS };

				book = (new EpubReader()).readEpubLazyFixedLayout(fileName, "UTF-8", Arrays.asList(lazyTypes), cipher, encrypted);

				spine = new PageTurnerSpine(book);

				fileDir = fileName.replace(".epub", "/");
				fileDir = getResourcePath(fileDir);

				setBook(book);
				CacheManager.cacheManager().addToCache(productId, book);

				// Load the resources
				loadFirstResource();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	public int getPageCount() {
		return numPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getOffSet() {
		return offSet;
	}

	public void setOffSet(int offSet) {
		this.offSet = offSet;
	}

	/**
	 * Landscape always means two pages side by side.
	 */
	public boolean isDoublePage() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isLinear() {
		return linear;
	}

	public boolean isSecondPage() {
		return secondPage;
	}

	public void setSecondPage(boolean secondPage) {
		this.secondPage = secondPage;
	}

	public RelativeLayout getInnerContent() {
		return innerContent;
	}

	public void setInnerContent(RelativeLayout innerContent) {
		this.innerContent = innerContent;
	}

	public PanAndZoomListener getPanAndZoomListener() {
		return panAndZoomListener;
	}

	public void setPanAndZoomListener(PanAndZoomListener panAndZoomListener) {
		this.panAndZoomListener = panAndZoomListener;
	}

	/**
	 * Methods exposed to page scripts as HTMLOUT. They run on a JavaScript bridge thread, keep
	 * only the digits of the reported value ("768px" gives 768) and store the size for the
	 * matching page; a value with no digits makes parseInt throw.
	 */
	class JavaScriptInterface {

		@JavascriptInterface
		public void getContentWidth(String html) {
			if (html != null) {
				webViewDimension.setWidth(Integer.parseInt(html.replaceAll("[^0-9]", "")));
			}
		}

		@JavascriptInterface
		public void getContentHeight(String html) {
			if (html != null) {
				webViewDimension.setHeight(Integer.parseInt(html.replaceAll("[^0-9]", "")));
			}
		}

		@JavascriptInterface
		public void getContentSecondPageWidth(String html) {
			if (html != null) {
				webViewSecondPageDimension.setWidth(Integer.parseInt(html.replaceAll("[^0-9]", "")));
			}
		}

		@JavascriptInterface
		public void getContentSecondPageHeight(String html) {
			if (html != null) {
				webViewSecondPageDimension.setHeight(Integer.parseInt(html.replaceAll("[^0-9]", "")));
			}
		}

	}

	/**
	 * Shows the pair's first page, hides the second and records the choice.
	 */
	private void setFirstPageVisible() {
		webView.setVisibility(View.VISIBLE);
		webViewSecondPageHolder.setVisibility(View.GONE);
		secondPage = false;
	}

	/**
	 * Shows the pair's second page, hides the first and records the choice.
	 */
	private void setSecondPageVisible() {
		webView.setVisibility(View.GONE);
		webViewSecondPageHolder.setVisibility(View.VISIBLE);
		secondPage = true;
	}

}
