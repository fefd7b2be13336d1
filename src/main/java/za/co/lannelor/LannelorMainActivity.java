/*
 * The store screen lists the catalogue in a grid and turns a tap into the right download, open or
 * purchase step for that asset. loadArtifacts fetches the listing page by page on a pool thread,
 * saves the whole catalogue as XML, and falls back to the saved file when any request fails. Its
 * onPostExecute replaces assetList and rebuilds the adapter and listeners through
 * updateActivityGridView. State shared across callbacks: collectionName narrows the next listing,
 * autoDownload (set by the sign-in and voucher receivers) makes the next listing call
 * downloadEntitledAssets, and downloadsResumed lets resumeDownloads run once. Receivers and the
 * UserManager delegate are registered in onCreate and removed in onDestroy.
 */
package za.co.lannelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONObject;

import za.co.lannelor.activities.TabMain;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.domain.Collection;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.tasks.RequestJSONTask;
import za.co.lannelor.tasks.VerifyAuthToken;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.util.JSONResponse;
import za.co.lannelor.util.LANNELOR_CONSTANTS;
import za.co.lannelor.view.LannelorProgressDialog;

/**
 * Store screen (discover in a reader build): a grid of the catalogue, listed from the platform page
 * by page and optionally narrowed to one collection. A tap opens a downloaded asset, pauses or
 * resumes its download, or downloads it; a paid asset not yet bought is refused; a long press
 * cancels a download. The full listing is saved as the XML that AssetManager reads back, and
 * shown from there when the platform cannot be reached.
 */
public class LannelorMainActivity extends Activity implements
		UserManager.UserManagerDelegate {

	/**
	 * Action the sign-in receiver filters on; onReceive compares it with equals, so a sender must
	 * use this exact string.
	 */
	public static final String USER_SIGNIN_COMPLETE = "com.lannelor.user.signin.complete";

	/**
	 * Action the voucher receiver filters on; it must match the sender's action exactly.
	 */
	public static final String REDEEM_VOUCHER_COMPLETE = "com.lannelor.redeem.voucher.complete";

	/**
	 * Looked up in onCreate after setContentView; stays null if setup threw before that point.
	 */
	private GridView gridView;

	/**
	 * Only ever set to true, in onBackPressed, and read through isBackPressed.
	 */
	private boolean backPressed = false;

	/**
	 * Null until the first listing task finishes. After that it is never null, because
	 * onPostExecute turns a null result into an empty list. The click handlers index into it when
	 * a click happens.
	 */
	private ArrayList<LannelorAsset> assetList = null;

	/**
	 * The system layout inflater, used for the content view and handed to each new FileAdapter.
	 */
	private LayoutInflater inflater;

	// Downloaders add and remove product ids from their own threads.
	private List<String> downloadList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * True between onResume and onPause; the sign-in receiver reloads the listing only while this
	 * is set.
	 */
	private boolean frontActivity;

	/**
	 * Created only when analytics is enabled and the network is up during onCreate; otherwise it
	 * stays null.
	 */
	private GoogleAnalytics mGaInstance;

	/**
	 * Null under the same conditions as mGaInstance, which is why onStart checks it before sending
	 * a view.
	 */
	private Tracker mGaTracker;

	// The collection the listing is narrowed to; null lists the whole catalogue.
	private String collectionName = null;

	// Set when entitlements may have changed, so the next listing downloads the newly entitled assets.
	private boolean autoDownload = false;

	/**
	 * Keeps resumeDownloads to the first listing of this activity instance rather than every
	 * reload.
	 */
	private boolean downloadsResumed = false;

	/**
	 * Returns null until the first listing has completed.
	 */
	public ArrayList<LannelorAsset> getAssetList() {
		return assetList;
	}

	public GridView getGridView() {
		return gridView;
	}

	/**
	 * Returns the synchronized list itself. Iterating it must be done while synchronized on the
	 * list, as Collections.synchronizedList requires.
	 */
	public List<String> getDownloadList() {
		return downloadList;
	}

	public boolean isBackPressed() {
		return backPressed;
	}

	// for pre-2.3 phones
	private void disableConnectionReuseIfNecessary() {
		// http.keepAlive is a process-wide system property, so below API 9 connection reuse is
		// turned off for every HttpURLConnection in the app, not only this screen's.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	// receiver triggered when user is signed in/out: the listing and the entitlements may change
	private BroadcastReceiver mSignInMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (USER_SIGNIN_COMPLETE.equals(intent.getAction())) {
				// Set even when the screen is in the background, so whichever loadArtifacts runs
				// next downloads newly entitled assets.
				autoDownload = true;
				// Otherwise TabMain reloads this screen when its tab is shown, if a sign-in set
				// Product.hasChanges; a sign-out sets nothing, so the listing stays until the next load.
				if (frontActivity) {
					loadArtifacts();
					// The application's menu may be null if no options menu was created yet. When
					// present, it is rebuilt so the sign-in item reflects the new state.
					if (LannelorApplication.getInstance().getActivityMenu() != null) {
						onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
					}

					// In the reader build, a user signed out here is sent to sign-in through the
					// TabMain parent, as the library does.
					if (SettingsHelper.isReader() && !isUserSignedIn() && getParent() instanceof TabMain) {
						((TabMain) getParent()).userSignIn();
					}
				}
			}
		}
	};

	// receiver triggered when a voucher has granted entitlements
	private BroadcastReceiver mRedeemVoucherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (REDEEM_VOUCHER_COMPLETE.equals(intent.getAction())) {
				// Unlike the sign-in receiver, this reloads whether or not the screen is in front.
				autoDownload = true;
				loadArtifacts();
			}
		}
	};

	/**
	 * Every menu and tap decision in this screen asks UserManager through this method rather than
	 * caching the state.
	 */
	protected Boolean isUserSignedIn() {
		return LannelorApplication.getInstance().getUserManager().isUserSignedIn();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both conditions are checked only once, here. If the network was down at creation, no
		// tracker exists for the life of this activity.
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()) {
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(SettingsHelper.getGoogleAnalyticsTrackingId());
		}

		// keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs before loadArtifacts and the token check so that their requests already see the
		// property.
		disableConnectionReuseIfNecessary();

		// All setup steps share this one try. An exception in any step skips every later step,
		// including receiver registration and the first listing, and is only logged.
		try {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			int gridLayoutResource;

			// Tablets get a larger grid layout. Both layouts must contain R.id.gridview for the
			// lookup below.
			if (DeviceType.isTabletDevice(this)) {
				gridLayoutResource = R.layout.file_entry_large;
			} else {
				gridLayoutResource = R.layout.file_entry;
			}

			setContentView(inflater.inflate(gridLayoutResource, null));

			gridView = (GridView) findViewById(R.id.gridview);

			// Registered so that productEntitled receives the answer to verifyEntitlement calls
			// made from selectAsset.
			LannelorApplication.getInstance().getUserManager().addUserManagerDelegate(this);

			// register for notices
			LocalBroadcastManager.getInstance(
					LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mSignInMessageReceiver,
							new IntentFilter(USER_SIGNIN_COMPLETE));
			// Both receivers use the application-context LocalBroadcastManager; onDestroy must
			// unregister them from that same manager.
			LocalBroadcastManager.getInstance(
					LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mRedeemVoucherReceiver,
							new IntentFilter(REDEEM_VOUCHER_COMPLETE));

			// populate the grid
			loadArtifacts();

			// A stored token is checked with the platform; the answer goes to processVerifyAuthToken.
			if (isUserSignedIn()) {
				String apiUrl = SettingsHelper.getAuthenticationApiEndpoint();
				// The query carries the stored auth token, the installation UUID, the application
				// id and version, and appType=android.
				String verifyUrl = apiUrl + "/VerifyAuthToken?authToken=" + LannelorApplication.getInstance().getUserManager().getAuthToken() + "&uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + "&appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&appType=android";

				VerifyAuthToken verifyAuthToken = new VerifyAuthToken(this);
				// executeOnExecutor with THREAD_POOL_EXECUTOR runs the check in parallel rather
				// than queued behind the listing task on AsyncTask's serial executor.
				verifyAuthToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verifyUrl);
			}
		} catch (Exception e) {
			// Exceptions with a blank or null message are dropped without any log line.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	/**
	 * The stored token was checked: a valid one is processed as a sign-in (entitlements, purchase
	 * sync), a refused one as a failed sign-in. Null means the platform could not be reached, and
	 * the user stays signed in.
	 */
	public void processVerifyAuthToken(AuthenticatedUser authenticatedUser) {
		if (authenticatedUser != null) {
			LannelorApplication.getInstance().getUserManager().processAuthenticatedUser(authenticatedUser, this);
		}
	}

	/**
	 * Builds a new adapter from assetList on every call, so each reload replaces the whole grid.
	 * Calling it while assetList is null does nothing.
	 */
	public void updateActivityGridView() {

		try {

			if (assetList != null) {

				getGridView().setAdapter(new FileAdapter(this, R.layout.file_entry,
						inflater, assetList));

				getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View v, final int position,
							long id) {

						// The item id is used as the index into assetList, which relies on the
						// adapter's ids matching list positions. Ids out of range are ignored.
						if ((id >= 0) && (id < assetList.size())) {
							selectAsset(assetList.get((int) id));
						}
					}
				});

				// A long press on a running or paused download offers to cancel it.
				getGridView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
						if ((id >= 0) && (id < assetList.size())
								&& LannelorApplication.getInstance().getDownloadManager().isDownloading(assetList.get((int) id))) {
							confirmCancelDownload(assetList.get((int) id));
							// Returning true consumes the long press, so no item click follows it.
							// Returning false lets a normal click handling proceed.
							return true;
						}
						return false;
					}
				});
			}
		} catch (Exception e) {
			Log.e("LannelorMainActivity", "UI error", e);
		}
	}

	/**
	 * The order of checks decides the action. A running download is paused first, even for an
	 * asset already owned. A paused download of a priced asset is not resumed; it falls through,
	 * and unless the file is already a user download, it ends at the unpaid alert.
	 */
	private void selectAsset(LannelorAsset asset) {
		if (LannelorApplication.getInstance().getDownloadManager().isDownloadInProgress(asset)) {
			LannelorApplication.getInstance().getDownloadManager().pauseDownload(asset);
		} else if (LannelorApplication.getInstance().getDownloadManager().isPausedDownload(asset) && !asset.isShowPrice()) {
			// Resuming a paused download goes through the same prepareDownload path as a fresh
			// download.
			LannelorApplication.getInstance().getDownloadManager().prepareDownload(this, asset);
		} else if (asset.getAssetFile() != null
				&& LannelorApplication.getInstance().getUserManager().isUserDownload(asset.getProduct_id())) {
			// Opens only when a local file exists and UserManager records the product as this
			// user's download; a file alone is not enough.
			openFile(asset);
		} else if (asset.isShowPrice()) {
			// The purchase is answered by the store: the product has not been paid for.
			String msg = String.format(getString(R.string.store_purchase_unpaid), asset.getTitle());
			showAlert(R.string.store_purchase_title, msg);
		} else if (SettingsHelper.isValidateEntitlements()) {
			// productEntitled downloads it once the platform confirms the entitlement.
			LannelorApplication.getInstance().getUserManager().verifyEntitlement(Product.createProductFromLannelorAsset(asset));
		} else {
			// With entitlement validation off, a free asset that is not downloaded starts
			// downloading at once.
			LannelorApplication.getInstance().getDownloadManager().prepareDownload(this, asset);
		}
	}

	/**
	 * The asset is captured final, so Yes cancels the asset that was pressed even if the grid
	 * reloads while the dialog is open.
	 */
	private void confirmCancelDownload(final LannelorAsset asset) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.store_cancel_download_title)
				.setMessage(String.format(getString(R.string.store_cancel_download_prompt), asset.getTitle()))
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LannelorApplication.getInstance().getDownloadManager().cancelDownload(asset);
					}
				})
				.setNegativeButton(R.string.alert_dialog_no, null).show();
	}

	@Override
	public void productEntitled(Product product, boolean isEntitled, boolean success) {
		// The callback can arrive before any listing exists; it is then ignored.
		if (assetList == null) {
			return;
		}

		// The product's name is matched against the listing's asset ids. If a reload has dropped
		// the asset, the result is discarded without telling the user.
		LannelorAsset asset = LannelorApplication.getInstance().getAssetManager().findAssetById(product.getName(), assetList);
		if (asset == null) {
			return;
		}

		// Three outcomes: entitled starts the download; a completed check without entitlement
		// shows the not-entitled alert; a failed check shows the check-failed alert.
		if (isEntitled) {
			LannelorApplication.getInstance().getDownloadManager().prepareDownload(this, asset);
		} else if (success) {
			showAlert(R.string.store_purchase_title, String.format(getString(R.string.store_not_entitled), asset.getTitle()));
		} else {
			showAlert(R.string.store_purchase_title, String.format(getString(R.string.store_entitlement_check_failed), asset.getTitle()));
		}
	}

	/**
	 * The OK listener is empty because the dialog dismisses itself when any of its buttons is
	 * pressed.
	 */
	private void showAlert(int titleId, String message) {
		Dialog alert = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(titleId)
				.setMessage(message)
				.setNeutralButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
		alert.show();
	}

	protected void openFile(LannelorAsset file) {

		// Stored on UserManager before any viewer opens, so the viewer code can look up which
		// asset is open.
		LannelorApplication.getInstance().getUserManager().setCurrentAsset(file);

		// The type is the text after the last dot of the asset URL, so ".../book.EPUB" yields
		// "EPUB" and takes the epub branch. A URL with no dot gives lastIndexOf -1, so the whole
		// URL is compared and it falls to openMediaFile.
		String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);

		if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
			EpubItem item = EpubItem.findItemByProductId(file.getProduct_id());
			// An epub with no EpubItem record opens nothing and shows no message.
			if (item != null) {
				LannelorApplication.getInstance().getAssetManager().openEpub(this, item, file);
			}
		} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
			LannelorApplication.getInstance().getAssetManager().openPdf(this, file.getAssetFile().getAbsolutePath(), file);
		} else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
			String pdfUrl;

			// A .snap asset is a folder holding content.pdf.
			if (StringUtils.endsWith(file.getAssetFile().getAbsolutePath(), "." + fileExt)) {
				// A local path such as "/x/books/123.snap" loses its ".snap" and becomes
				// "/x/books/123/" followed by CONTENT_PDF.
				pdfUrl = StringUtils.substringBeforeLast(file.getAssetFile().getAbsolutePath(), "." + fileExt) + File.separator + LANNELOR_CONSTANTS.CONTENT_PDF;
			} else {
				// A path without the extension is treated as the folder itself.
				pdfUrl = file.getAssetFile().getAbsolutePath() + File.separator + LANNELOR_CONSTANTS.CONTENT_PDF;
			}
			LannelorApplication.getInstance().getAssetManager().openPdf(this, pdfUrl, file);
		} else {
			// Every other extension is handed to the media player path.
			LannelorApplication.getInstance().getAssetManager().openMediaFile(this, file);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only the title is set here. onPrepareOptionsMenu runs before each display, clears the
		// menu and sets every item again.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_menu, menu);

		if (isUserSignedIn())
			menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_out);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Also called from receivers and TabMain with the shared application menu, so the menu is
		// cleared and re-inflated.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.store_menu, menu);

		if (isUserSignedIn()) {
			menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_out);
			menu.findItem(R.id.sign_in).setIcon(R.drawable.signout_dark);
		} else {
			menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_in);
			menu.findItem(R.id.sign_in).setIcon(R.drawable.signin_dark);
		}

		menu.findItem(R.id.redeem_voucher).setVisible(SettingsHelper.isDisplayRedeemVoucher());
		menu.findItem(R.id.snappbox).setVisible(SettingsHelper.isDisplaySnappbox());

		// Account management is shown only to a signed-in user, and only when the setting allows
		// it.
		if (isUserSignedIn() && SettingsHelper.isDisplayAccountManagement()) {
			menu.findItem(R.id.manage_account).setVisible(true);
		} else {
			menu.findItem(R.id.manage_account).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {

		// Every id, including unknown ones, ends with a return of true, so no item is passed on to
		// the superclass.
		switch (menu_item.getItemId()) {
		case R.id.collections: {
			loadCollections();
			break;
		}
		case R.id.redeem_voucher: {
			LannelorApplication.getInstance().getUserManager().displayRedeemVoucherDialog(this);
			break;
		}
		case R.id.snappbox: {
			LannelorApplication.getInstance().getUserManager().displayManageSnappboxIpAddressDialog(this);
			break;
		}
		case R.id.sign_in: {
			// Sign-in and sign-out are started here; the menu is rebuilt straight away from
			// whatever state isUserSignedIn reports at this point.
			if (!isUserSignedIn()) {
				LannelorApplication.getInstance().getUserManager().userSignIn(this);
			} else {
				LannelorApplication.getInstance().getUserManager().userSignOut(this);
			}
			if (LannelorApplication.getInstance().getActivityMenu() != null) {
				onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
			}
			// flush the store
			LannelorApplication.getInstance().setStoreManager(new StoreManager());
			break;
		}
		case R.id.manage_account: {
			LannelorApplication.getInstance().getUserManager().manageAccount(this);
			break;
		}
		}

		return true;
	}

	/**
	 * Lists the collections and lets the user narrow the listing to one of them, or to all.
	 */
	private void loadCollections() {
		// The request runs on a pool thread; the dialog is built in onPostExecute on the UI
		// thread.
		new RequestJSONTask<Void, Void, ArrayList<Collection>>() {
			@Override
			protected ArrayList<Collection> doInBackground(Void... params) {
				JSONResponse jsonResponse = retrieveJSON(PlatformApiHelper.generateRetrieveCollectionsUrl(), LANNELOR_CONSTANTS.TIMEOUT_REQUEST_ASSETS);

				// A failed request and a parse error both end as null, which onPostExecute reports
				// with a toast.
				if (jsonResponse != null && jsonResponse.getSuccess()) {
					try {
						return PlatformApiHelper.parseCollectionsJSON(new JSONObject(jsonResponse.getResponseString()));
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage())) {
							Log.e("LannelorMainActivity", e.getMessage());
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(final ArrayList<Collection> collections) {
				if (collections == null) {
					Toast.makeText(LannelorMainActivity.this, R.string.store_collections_unavailable, Toast.LENGTH_LONG).show();
					return;
				}

				// Row 0 is the all-collections choice, so dialog row which maps to
				// collections.get(which - 1). For example, three collections make four rows, and
				// tapping row 2 picks collections.get(1).
				String[] names = new String[collections.size() + 1];
				names[0] = getString(R.string.store_collections_all);
				for (int i = 0; i < collections.size(); i++) {
					names[i + 1] = collections.get(i).getDisplayName();
				}

				new AlertDialog.Builder(LannelorMainActivity.this)
						.setTitle(R.string.store_menu_collections)
						.setItems(names, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choosing row 0 sets collectionName to null, which lists and
								// saves the whole catalogue again.
								collectionName = (which == 0) ? null : collections.get(which - 1).getCollectionName();
								loadArtifacts();
							}
						}).show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// populate gridview
	public void loadArtifacts() {
		// Captured before the task starts, so a collection chosen while paging is running changes
		// neither the URLs of later pages nor the decision whether to save.
		final String listedCollectionName = collectionName;

		new RequestJSONTask<Void, Void, ArrayList<LannelorAsset>>() {

			private LannelorProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = LannelorProgressDialog.show(LannelorMainActivity.this, null, null, true, false);
			}

			@Override
			protected ArrayList<LannelorAsset> doInBackground(Void... params) {
				ArrayList<LannelorAsset> assets = new ArrayList<LannelorAsset>();

				try {
					// Pages of ASSET_LIMIT are requested until one comes back short.
					int start = 0;
					while (true) {
						// The third argument is true only when a collection is chosen; start is
						// the offset of the page to request.
						String url = PlatformApiHelper.generateRetrieveAssetsUrl(listedCollectionName, null, listedCollectionName != null, start, null);
						JSONResponse jsonResponse = retrieveJSONPost(url, LANNELOR_CONSTANTS.TIMEOUT_REQUEST_ASSETS);

						// One failed page discards the pages already fetched, so a partial listing
						// is neither shown nor saved.
						if (jsonResponse == null || !jsonResponse.getSuccess()) {
							assets = null;
							break;
						}

						// parseAssetsJSON appends to assets, so the page size is the growth since
						// this count. With a limit of 20, pages adding 20, 20 and then 7 stop at
						// 47 assets. An exact 40 needs a third request that adds nothing.
						int listed = assets.size();
						PlatformApiHelper.parseAssetsJSON(new JSONObject(jsonResponse.getResponseString()), assets);

						if (assets.size() - listed < PlatformApiHelper.ASSET_LIMIT) {
							break;
						}
						start += PlatformApiHelper.ASSET_LIMIT;
					}
				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("LannelorMainActivity", e.getMessage());
					}
					assets = null;
				}

				// A chosen collection that cannot be fetched falls back to the saved whole
				// catalogue, not to that collection.
				if (assets == null) {
					// offline: the last saved listing
					return LannelorApplication.getInstance().getAssetManager().getLibraryAssets();
				}

				// Only the whole catalogue is saved: the library of a signed-out user is read from it.
				if (listedCollectionName == null) {
					// The file is written on the background thread, before the grid is updated.
					saveAssets(assets);
				}

				return assets;
			}

			@Override
			protected void onPostExecute(ArrayList<LannelorAsset> assets) {
				// Dismissing can throw if the activity's window is already gone. It is caught so
				// the grid still updates.
				try {
					if (progress != null) {
						progress.dismiss();
					}
				} catch (Exception e) {
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e("LannelorMainActivity", e.getMessage());
					}
				}

				assetList = assets != null ? assets : new ArrayList<LannelorAsset>();
				updateActivityGridView();

				// Downloads paused when the app started go on once their assets are listed.
				if (!downloadsResumed) {
					downloadsResumed = true;
					LannelorApplication.getInstance().getDownloadManager().resumeDownloads(LannelorMainActivity.this);
				}

				if (autoDownload) {
					// Cleared before the downloads start, so a later reload does not repeat them
					// unless another broadcast sets the flag again.
					autoDownload = false;
					downloadEntitledAssets();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Downloads the listed assets the user is entitled to and has not downloaded yet.
	 */
	private void downloadEntitledAssets() {
		// Entitlements belong to a signed-in user; signed out, nothing is downloaded.
		if (!isUserSignedIn()) {
			return;
		}

		List<String> entitledProductIds = LannelorApplication.getInstance().getUserManager().getEntitledProductIds();
		List<LannelorAsset> assets = new ArrayList<LannelorAsset>();

		// Only the assets in the current listing are checked. After a collection listing, entitled
		// assets outside that collection are not downloaded here.
		for (LannelorAsset asset : assetList) {
			if (entitledProductIds.contains(asset.getProduct_id())
					&& !LannelorApplication.getInstance().getUserManager().isUserDownload(asset.getProduct_id())
					&& !LannelorApplication.getInstance().getDownloadManager().isDownloading(asset)) {
				assets.add(asset);
			}
		}

		// downloadAssets is called only when at least one asset qualifies.
		if (assets.size() > 0) {
			LannelorApplication.getInstance().getDownloadManager().downloadAssets(this, assets);
		}
	}

	/**
	 * Writes the listing as the PDF elements AssetManager.getLibraryAssets reads back.
	 */
	private void saveAssets(ArrayList<LannelorAsset> assets) {
		try {
			// The root is PDFs with one PDF child per asset. The tag names must match what
			// getLibraryAssets reads.
			Element pdfsElement = new Element("PDFs");

			for (LannelorAsset asset : assets) {
				Element pdfElement = new Element("PDF");
				// Numbers and booleans go through String.valueOf and are never null, so these
				// children are always written. String fields may be left out.
				addChild(pdfElement, "id", String.valueOf(asset.getId()));
				addChild(pdfElement, "product_id", asset.getProduct_id());
				addChild(pdfElement, "title", asset.getTitle());
				addChild(pdfElement, "asset_url", asset.getAsset_url());
				addChild(pdfElement, "asset_file_size", asset.getAsset_file_size());
				addChild(pdfElement, "product_reference_code", asset.getProduct_reference_code());
				addChild(pdfElement, "asset_sha256", asset.getAsset_sha256());
				addChild(pdfElement, "jacket_image", asset.getJacket_image());
				addChild(pdfElement, "preview_url", asset.getPreview_url());
				addChild(pdfElement, "preview_jacket_image", asset.getPreview_jacket_image());
				addChild(pdfElement, "authors", asset.getAuthors());
				addChild(pdfElement, "category", asset.getCategory());
				addChild(pdfElement, "language", asset.getLanguage());
				addChild(pdfElement, "edition", asset.getEdition());
				addChild(pdfElement, "publisher", asset.getPublisher());
				addChild(pdfElement, "print_length", asset.getPrint_length());
				addChild(pdfElement, "copyright", asset.getCopyright());
				addChild(pdfElement, "paid_product", String.valueOf(asset.isPaidProduct()));
				addChild(pdfElement, "google_price", String.valueOf(asset.getGoogle_price()));
				addChild(pdfElement, "iap_id", asset.getIapId());
				addChild(pdfElement, "double_page_mode_on_first_page", String.valueOf(asset.isDouble_page_mode_on_first_page()));
				addChild(pdfElement, "search_enabled", String.valueOf(asset.isSearch_enabled()));
				addChild(pdfElement, "magazine_type", asset.getMagazine_type());
				addChild(pdfElement, "description", asset.getDescription());
				pdfsElement.addContent(pdfElement);
			}

			File jsonXmlDir = new File(LannelorApplication.getInstance().getJsonFilesDir());
			// mkdirs creates missing parent folders and is harmless when the folder already
			// exists.
			jsonXmlDir.mkdirs();
			File jsonXmlFile = new File(jsonXmlDir, LannelorApplication.getInstance().getAssetManager().getSavedAssetsFileName());

			// Opening the stream truncates the file, so each save replaces the previous listing
			// completely.
			FileOutputStream out = new FileOutputStream(jsonXmlFile);
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(pdfsElement), out);
			out.close();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	// A missing value is left out, so it reads back as null.
	private void addChild(Element parent, String name, String value) {
		if (value != null) {
			parent.addContent(new Element(name).setText(value));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// From here on the sign-in receiver only sets autoDownload and leaves the reload to a
		// later loadArtifacts.
		frontActivity = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		frontActivity = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Each step matches a registration made in onCreate. An exception here is logged and
			// skips the unregistering steps after it.
			LannelorApplication.getInstance().getUserManager().removeUserManagerDelegate(this);
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mSignInMessageReceiver);
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mRedeemVoucherReceiver);
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorMainActivity", e.getMessage());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()
				&& mGaTracker != null) {
			// Sends a view only when the tracker was created in onCreate and both conditions still
			// hold.
			mGaTracker.sendView("Store View");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
			EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Set before super, so running downloads see it at once.
		backPressed = true;

		// Set before super, so code that reads isBackPressed while the activity is finishing sees
		// true.
		super.onBackPressed();
	}
}
