/*
 * Opens the PDF whose path arrives in the intent. When the standard security handler alone cannot
 * open it, the document is unlocked with a stored or freshly requested licence key. loadPdf then
 * hands the document to the view, fills the outline and jumps to the saved page.
 * updateEmbeddedCtrls keeps a layer of web views over the page's tagged link annotations; the
 * layer is rebuilt when the page changes and repositioned on every call. currentPage is static, so
 * it keeps the value from the last viewer instance. The page on screen is written to PDFItem on
 * each pause.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import pdftron.PDF.Annot;
import pdftron.PDF.Bookmark;
import pdftron.PDF.Page;
import pdftron.PDF.PageIterator;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

import za.co.lannelor.R;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.AnnotationTraverser;
import za.co.lannelor.util.LannelorWebViewClient;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.LannelorPDFViewCtrl;

/**
 * Shows a downloaded PDF (or a .snap book's content.pdf) with its outline, link popups and the
 * embedded objects AnnotationTraverser tags, and keeps the last page read in PDFItem.
 */
public class ViewPDFCtrlActivity extends Activity {

	/** The page on screen, 1-based. */
	public static int currentPage = 1;

	private LannelorPDFViewCtrl mPDFView;
	private PDFDoc doc;
	private ContentsTabbedDialog notesIndexDialog;
	private RelativeLayout embeddedCtrlsLayout;
	/**
	 * Parallel to embeddedCtrlRects: the view at index i sits over the rectangle at index i. Both
	 * are filled and cleared together.
	 */
	private ArrayList<View> embeddedCtrls = new ArrayList<View>();
	private ArrayList<Rect> embeddedCtrlRects = new ArrayList<Rect>();
	/**
	 * 0 means no controls are built. Pages are 1-based, so after a reset the next update always
	 * rebuilds.
	 */
	private int embeddedCtrlsPage = 0;

	private String pdfUrl;
	private String productId;
	private int productIntId;
	/**
	 * Stored only in a newly created PDFItem; an existing record keeps its own flag.
	 */
	private boolean encrypted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keys AssetManager.finishLoadingPdf puts
		pdfUrl = getIntent().getExtras().getString("pdfUrl");
		productId = getIntent().getExtras().getString("productId");
		// Numeric product id; it is sent with the licence key request.
		productIntId = getIntent().getExtras().getInt("productIntId");

		setTitle(getIntent().getExtras().getString("title"));
		setContentView(R.layout.view_pdf);

		mPDFView = (LannelorPDFViewCtrl) findViewById(R.id.pdf_view_ctrl);
		mPDFView.setViewPDFCtrlActivity(this);
		mPDFView.setPdfUrl(pdfUrl);

		// Places the embedded objects again once the view has its width, and after a rotation
		mPDFView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a width change, such as the first layout or a rotation, triggers this.
				// Posting defers the update until layout finishes, so page-to-screen conversion
				// uses the new size.
				if (right - left != oldRight - oldLeft) {
					mPDFView.post(new Runnable() {
						public void run() {
							updateEmbeddedCtrls();
						}
					});
				}
			}
		});

		embeddedCtrlsLayout = (RelativeLayout) findViewById(R.id.pdf_embedded_ctrls);

		Button showContents = (Button) findViewById(R.id.pdf_contents);
		showContents.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContentsTabbedDialog contentsTabbedDialog = new ContentsTabbedDialog(ViewPDFCtrlActivity.this);

				// Opens on the sections tab when the document has an outline
				contentsTabbedDialog.init(null, ViewPDFCtrlActivity.this, null, null, mPDFView.getBookmarkList(), null, null, null);
				contentsTabbedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Closing the contents dialog removes any highlights left in the view.
						mPDFView.clearHighlightsIndex();
					}
				});
				setNotesIndexDialog(contentsTabbedDialog);

				contentsTabbedDialog.show();
			}
		});

		try {
			// If opening or any later step throws, the error is logged and the activity stays open
			// with no document; updateEmbeddedCtrls then returns early.
			doc = new PDFDoc(pdfUrl);
			encrypted = doc.isEncrypted();

			// initSecurityHandler returning false means a password is needed. A stored licence key
			// is tried first; otherwise one is requested.
			if (encrypted && !doc.initSecurityHandler()) {
				LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(productId);
				if (licenceKey != null) {
					// Apply Licence Key
					applyLicenceKey(licenceKey);
				} else {
					final GetLicenceKey getLicenceKey = new GetLicenceKey(this, null, productId, true, true, false, false);

					// The request runs on the thread pool, while the 20-second timer below is set
					// on the UI thread.
					getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productIntId);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							// After 20 seconds (20 * 1000 ms), a still-running request is
							// cancelled with interruption. A task that has already finished or
							// never started is left alone.
							if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
								getLicenceKey.cancel(true);
							}
						}
					}, 20 * 1000);
				}
			} else {
				loadPdf();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Opens the document with the asset's licence key as its password.
	 */
	public void applyLicenceKey(LicenceKey licenceKey) {
		try {
			String password = EncryptionUtils.getAssetLicenceKey(licenceKey);

			// A rejected password shows an alert whose OK button closes the viewer; the document
			// is never loaded.
			if (doc.initStdSecurityHandler(password)) {
				loadPdf();
			} else {
				Dialog alert = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.alert_dialog_cannot_get_licence_key_title)
					.setMessage(R.string.alert_dialog_cannot_get_licence_key)
					.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.create();
				alert.show();
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	private void loadPdf() {
		try {
			// Runs before setDoc so the tags that addEmbeddedCtrls reads are already in the
			// annotations when the first page is built.
			AnnotationTraverser.processAnnotations(doc, this, pdfUrl);

			mPDFView.setDoc(doc);

			// populateBookmarkList adds to this list
			mPDFView.setBookmarkList(new ArrayList<Bookmark>());
			mPDFView.populateBookmarkList();

			// Go to the last page read
			PDFItem pdfItem = PDFItem.findItemByProductId(productId);
			// A saved page of 0 or less counts as none, and the view stays on its own starting
			// page.
			if (pdfItem != null && pdfItem.getLastPageNumber() > 0) {
				mPDFView.setCurrentPage(pdfItem.getLastPageNumber());
			}

			// Builds the controls for the page first shown; after that, the layout listener and
			// other callers keep them current.
			updateEmbeddedCtrls();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	public LannelorPDFViewCtrl getmPDFView() {
		return mPDFView;
	}

	public void setNotesIndexDialog(ContentsTabbedDialog notesIndexDialog) {
		this.notesIndexDialog = notesIndexDialog;
	}

	/**
	 * Keeps currentPage and the embedded objects of the page on screen up to date: when the page
	 * changes they are built for the new page, and each is placed over its link.
	 */
	public void updateEmbeddedCtrls() {
		// Does nothing until loadPdf has set the document, including when opening failed.
		if (mPDFView.getDoc() == null) return;

		currentPage = mPDFView.getCurrentPage();

		try {
			// Moving from page 3 to page 4 drops page 3's controls and builds page 4's. A call on
			// the same page only repositions the existing ones.
			if (currentPage != embeddedCtrlsPage) {
				removeEmbeddedCtrls();
				addEmbeddedCtrls(currentPage);
				embeddedCtrlsPage = currentPage;
			}

			for (int i = 0; i < embeddedCtrls.size(); i++) {
				Rect rect = embeddedCtrlRects.get(i);

				// Top left and bottom right corners of the link on screen
				double[] clientPts1 = mPDFView.convPagePtToScreenPt(rect.getX1(), rect.getY2(), currentPage);
				double[] clientPts2 = mPDFView.convPagePtToScreenPt(rect.getX2(), rect.getY1(), currentPage);

				// Screen points (100, 200) and (400, 350) give a 300 by 150 control at left 100,
				// top 200.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (clientPts2[0] - clientPts1[0]), (int) (clientPts2[1] - clientPts1[1]));
				params.leftMargin = (int) clientPts1[0];
				params.topMargin = (int) clientPts1[1];
				embeddedCtrls.get(i).setLayoutParams(params);
			}
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	/**
	 * Adds a control for every link AnnotationTraverser tagged as an embedded (not popup) object
	 * on the page.
	 */
	private void addEmbeddedCtrls(int pageNumber) throws Exception {
		int pageNum = 1;
		// Walks pages from 1 up to pageNumber and stops after that page. A number past the last
		// page adds nothing.
		PageIterator itr = doc.getPageIterator();

		while (itr.hasNext()) {
			Page page = (Page) itr.next();

			if (pageNum == pageNumber) {
				for (int i = 0; i < page.getNumAnnots(); ++i) {
					Annot annot = page.getAnnot(i);

					if (annot.isValid() && annot.getType() == Annot.e_Link) {
						Obj objectType = annot.getSDFObj().findObj(AnnotationTraverser.ANNOT_OBJECT_TYPE);

						// A link without the type tag, or with a negative value, is skipped.
						if (objectType != null && objectType.getNumber() >= 0.0) {
							AnnotationTraverser.AnnotationEmbeddedObjectType annotationEmbeddedObjectType =
								AnnotationTraverser.AnnotationEmbeddedObjectTypeFromOrdinalValue((int) objectType.getNumber());

							String url = annot.getSDFObj().findObj(AnnotationTraverser.ANNOT_URL).getName();

							View embeddedCtrl = null;

							switch (annotationEmbeddedObjectType) {
								case AUDIO_OBJECT_ANNOT :
								case VIDEO_OBJECT_ANNOT :
									embeddedCtrl = getVideoWebView(url);
									break;

								case YOUTUBE_OBJECT_ANNOT :
								case IMAGE_OBJECT_ANNOT :
								case WEB_OBJECT_ANNOT :
									embeddedCtrl = getWebView(url);
									break;

								default :
									// Popups open on a tap, in PDFPopupActivity
									break;
							}

							// Only audio, video, YouTube, image and web objects produce a control,
							// and only those are tracked for placement.
							if (embeddedCtrl != null) {
								embeddedCtrlsLayout.addView(embeddedCtrl);
								embeddedCtrls.add(embeddedCtrl);
								embeddedCtrlRects.add(annot.getRect());
							}
						}
					}
				}
				break;
			}
			pageNum++;
		}
	}

	/**
	 * Loading a blank page stops any media still playing before a control is dropped.
	 */
	private void removeEmbeddedCtrls() {
		// Every control built here is a WebView, so the cast holds for all entries.
		for (View embeddedCtrl : embeddedCtrls) {
			((WebView) embeddedCtrl).loadUrl("about:blank");
		}
		embeddedCtrlsLayout.removeAllViews();
		embeddedCtrls.clear();
		embeddedCtrlRects.clear();
		// Reset so the next updateEmbeddedCtrls rebuilds even if the page is unchanged.
		embeddedCtrlsPage = 0;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView getWebView(String url) {
		WebView webView = new WebView(this);
		webView.setWebViewClient(new LannelorWebViewClient(this));

		WebSettings webSettings = webView.getSettings();
		// Script and file access are enabled so embedded pages and local files can load inside the
		// control.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		webView.loadUrl(url);

		return webView;
	}

	/**
	 * Audio and video play through an HTML5 video page, local files through the application's
	 * content provider.
	 */
	private WebView getVideoWebView(String url) {
		WebView webView = getWebView("about:blank");

		String mediaFile;
		if (url.contains("http")) {
			mediaFile = url;
		} else {
			mediaFile = "content://" + SettingsHelper.getApplicationId() + url.replace("file://", "");
		}

		// htmlEncode escapes quotes and angle brackets, so the path cannot end the src attribute
		// early.
		String html = "<!doctype html>" +
				"<html><head><meta charset='utf-8'></head>" +
				"<body style=\"padding:0; margin:0;\">" +
				"<video controls='controls' style=\"width:100%; height:100%;\"><source src='" + TextUtils.htmlEncode(mediaFile) + "' /></video>" +
				"</body></html>";

		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

		return webView;
	}

	public void saveLastPageNumber() {
		// A product without a record gets a new one; only that new record takes the encrypted
		// flag.
		PDFItem pdfItem = PDFItem.findItemByProductId(productId);

		if (pdfItem == null) {
			pdfItem = new PDFItem();
			pdfItem.setProductId(productId);
			pdfItem.setEncrypted(encrypted);
		}

		pdfItem.setLastPageNumber(mPDFView.getCurrentPage());
		PDFItem.addItem(pdfItem, true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves only when a document was loaded, so a failed open leaves the stored page
		// unchanged.
		if (mPDFView.getDoc() != null) {
			saveLastPageNumber();
		}
	}

	@Override
	public void finish() {
		// Blanking each control first stops any media that is still playing before the activity
		// closes.
		removeEmbeddedCtrls();

		super.finish();
	}
}
