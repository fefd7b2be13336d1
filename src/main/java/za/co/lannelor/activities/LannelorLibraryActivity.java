/*
 * Shows the user's downloaded reading assets in a grid and lets them open or delete them, sign in
 * or out, and reach settings. loadArtifacts builds the list in pdfFiles: it drops assets whose
 * licence has expired (deleting their files), assets without a local file and assets that are not
 * user downloads. It then calls updateActivityGridView, which binds an adapter to the grid and a
 * click handler. The handler either opens the item or, while the delete flag is set, asks before
 * deleting it. Local broadcasts for finished downloads, sign-in changes and expired licences
 * trigger a reload, and the options menu is rebuilt from the delete flag and the sign-in state.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.notification.DownloadCompleteNotification;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * The scroll listener is registered on the grid in onCreate, but both callbacks are empty.
 */
public class LannelorLibraryActivity extends Activity implements
		AbsListView.OnScrollListener {

	/**
	 * Looked up from the inflated layout in onCreate and then given the view id 1.
	 */
	private GridView gridView;

	/**
	 * Action handled by mSignInMessageReceiver; it only acts while this activity is in front and
	 * the application holds a menu.
	 */
	public static final String LIBRARY_SIGNIN_COMPLETE = "com.lannelor.library.signin.complete";

	/**
	 * Set in onBackPressed and exposed through accessors; nothing in this class reads it.
	 */
	private boolean backPressed = false;

	public static final String DOWNLOAD_PROGRESS_COMPLETE = "com.lannelor.download.complete";

	/**
	 * Rows shown in the grid. loadArtifacts replaces this list on every reload, and the click
	 * handler indexes it by the item id. It is null after onDestroy.
	 */
	private ArrayList<LannelorAsset> pdfFiles = null;

	private LayoutInflater inflater;

	/**
	 * Only the accessors touch this list here; onDestroy nulls it.
	 */
	private ArrayList<String> downloadList = new ArrayList<String>();

	/**
	 * When true, a tap asks to delete the item instead of opening it. It is cleared whenever the
	 * library turns out empty.
	 */
	private boolean delete = false;

	/**
	 * True between onResume and onPause; the receivers and the delete menu item check it before
	 * rebuilding the menu.
	 */
	private boolean frontActivity;

	private GoogleAnalytics mGaInstance;

	private Tracker mGaTracker;

	/**
	 * Set by openFile for epub assets before the asset manager opens them.
	 */
	private LannelorAsset loadedEpub = null;

	private RelativeLayout layout;

	/**
	 * Non-null only while the placeholder is attached, so removeLibraryEmptyView removes it at
	 * most once.
	 */
	private View libraryEmptyView = null;

	private PowerManager.WakeLock wakeLock;
	
	public ArrayList<LannelorAsset> getPdfFiles() {
		return pdfFiles;
	}

	public void setPdfFiles(ArrayList<LannelorAsset> pdfFiles) {
		this.pdfFiles = pdfFiles;
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public ArrayList<String> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(ArrayList<String> downloadList) {
		this.downloadList = downloadList;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isBackPressed() {
		return backPressed;
	}

	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}

	// for pre-2.3 phones
	private void disableConnectionReuseIfNecessary() {
		// This is a system property, so on such devices it affects every HTTP connection in the
		// process, not only this activity's.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	// receiver triggered when download or sync for a asset blob completes
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// loadArtifacts rebinds the grid itself, so no separate grid update is needed here.
			if (intent.getAction() == DOWNLOAD_PROGRESS_COMPLETE) {
				loadArtifacts();
			}
		}
	};

	// receiver triggered when user is signed in/out
	private BroadcastReceiver mSignInMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() == LIBRARY_SIGNIN_COMPLETE) {
				// A sign-in change that arrives while the activity is in the background is ignored
				// here.
				if (isFrontActivity()) {
					if (LannelorApplication.getInstance().getActivityMenu() != null) {
						loadArtifacts();
						onPrepareOptionsMenu(LannelorApplication
							.getInstance().getActivityMenu());
						
						// In reader mode, an unsigned state sends the user back to sign-in through
						// the hosting tab. The exact class comparison means only a TabMain parent
						// is matched.
						if (SettingsHelper.isReader() && 
								!LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
							Activity parent = getParent();
							if (parent != null && parent.getClass() == TabMain.class) {
								((TabMain)parent).userSignIn();
							}
						}
					}
				}
			}
		}
	};

	private BroadcastReceiver licenceExpiredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The asset id from the extra is looked up only among the assets currently listed, so
			// an asset that is not shown is left alone.
			if (intent.getAction() == "licence.key.expired") {
				String assetId =  intent.getStringExtra("licence.key.expired.asset.id");
				LannelorAsset asset = LannelorApplication
						.getInstance()
						.getAssetManager()
						.findAssetById(assetId, getPdfFiles());
				if (asset != null) {
					LannelorApplication.getInstance().getAssetManager()
					.deleteFile(asset, LannelorLibraryActivity.this);
					// Reloading after the delete drops the asset from pdfFiles before the grid is
					// rebound.
					loadArtifacts();
					updateActivityGridView();
				}
			}
		}
	};

	protected Boolean isUserSignedIn() {
		return LannelorApplication.getInstance().getUserManager().isUserSignedIn();
	}
	
	private void userSignOut() {
		LannelorApplication.getInstance().getUserManager().userSignOut(this);
	}
	
	private void userSignIn() {
		LannelorApplication.getInstance().getUserManager().userSignIn(this);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The tracker is created only if analytics is enabled and the network is up at creation
		// time; otherwise mGaTracker stays null and onStart skips the view hit.
		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
		{	
			mGaInstance = GoogleAnalytics.getInstance(this);
			mGaTracker = mGaInstance.getTracker(SettingsHelper.getGoogleAnalyticsTrackingId());
		}						

		// keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		disableConnectionReuseIfNecessary();
		
		try {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			int gridLayoutResource;
			
			// Tablets get the larger entry layout; both layouts must contain R.id.gridview and a
			// RelativeLayout root.
			if (DeviceType.isTabletDevice(this)) {
				gridLayoutResource = R.layout.file_entry_large;
			} else {
				gridLayoutResource = R.layout.file_entry;
			}
			
			layout = (RelativeLayout) inflater.inflate(gridLayoutResource, null);
			setContentView(layout);

			gridView = (GridView) findViewById(R.id.gridview);
			gridView.setId(1);
			gridView.setOnScrollListener(this);
			
			// populate selected rows
			loadArtifacts();
	
			// register for notices
			LocalBroadcastManager.getInstance(
					LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mMessageReceiver,
							new IntentFilter(DOWNLOAD_PROGRESS_COMPLETE));
			// The receivers are registered on the application context's LocalBroadcastManager
			// after the first load, and onDestroy unregisters all three.
			LocalBroadcastManager.getInstance(
					LannelorApplication.getInstance().getApplicationContext()).registerReceiver(mSignInMessageReceiver,
							new IntentFilter(LIBRARY_SIGNIN_COMPLETE));
			LocalBroadcastManager.getInstance(
					LannelorApplication.getInstance().getApplicationContext()).registerReceiver(licenceExpiredReceiver,
							new IntentFilter("licence.key.expired"));
		} catch(Exception e) {
			// Any setup failure is only logged, and messages that are blank are not logged at all.
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
	
	/**
	 * Detaches the grid's adapter and lays a full-size placeholder over the layout. The image
	 * depends on reader or store mode, and any other mode keeps the layout's default image.
	 */
	@SuppressLint("InflateParams")
	private void showLibraryEmptyView() {
		/*
		 * Clear the grid view because library is empty
		 */
		getGridView().setAdapter(null);
		
		// The view is inflated without a parent, so its layout params are set after it is added to
		// the layout.
		libraryEmptyView = getInflater().inflate(R.layout.library_empty, null);
		
		libraryEmptyView.setId(2);
		
		ImageView image = (ImageView) libraryEmptyView.findViewById(R.id.library_empty_image);
		if (SettingsHelper.isReader()) {
			image.setImageResource(R.drawable.library_empty_reader);
		} else if (SettingsHelper.isStore()) {
			image.setImageResource(R.drawable.library_empty_store);
		}
		
		layout.addView(libraryEmptyView);
		RelativeLayout.LayoutParams libraryEmptyViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		libraryEmptyView.setLayoutParams(libraryEmptyViewParams);
	}

	/**
	 * Safe to call repeatedly: the null check plus the reset make a second call a no-op.
	 */
	private void removeLibraryEmptyView() {
		if (libraryEmptyView != null) {
			layout.removeView(libraryEmptyView);
			libraryEmptyView = null;
		}
	}
	
	/**
	 * Binds a fresh adapter over pdfFiles and installs the tap handler. When pdfFiles is null
	 * nothing changes, and errors are logged. The handler reads the delete flag and pdfFiles at
	 * tap time, not at bind time.
	 */
	public void updateActivityGridView() {

		try{
		
		// use the buffered asset file list to load the grid view. The call loadArtifacts updates 
		// the list if required. 
		if (pdfFiles != null) {

			// The phone entry layout is passed even on tablets.
			getGridView().setAdapter(new FileAdapter(this, R.layout.file_entry,
					getInflater(), pdfFiles));

			getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, final int position,
						long id) {

					// Delete mode shows a Yes/No dialog; only the positive button does anything.
					if (delete) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:

									// The bounds are checked again at confirm time because a
									// broadcast may have replaced pdfFiles while the dialog was
									// open.
									if (pdfFiles.size() > 0) {
										if ((id >= 0) && (id < pdfFiles.size())) {
											LannelorAsset pdf = pdfFiles.get((int) id);
											if (pdf.getAssetFile() != null) {
												// delete the assets User Download
												LannelorApplication.getInstance().getUserManager().deleteUserDownload(pdf.getProduct_id());
												// The download record is always removed. The file
												// itself is deleted only when canDeleteAsset allows
												// it, and otherwise deleted stays true so the
												// success toast still shows.
												boolean deleted = true;
												if (LannelorApplication.getInstance().getUserManager().canDeleteAsset(pdf.getProduct_id())) {
													deleted = LannelorApplication
													.getInstance()
													.getAssetManager()
													.deleteFile(
															pdfFiles.get((int) id),
															LannelorLibraryActivity.this);
												}
												if (deleted) {
													// the product licences are marked as changed
													Product.hasChanges = true;
													String msg = String
															.format(getString(R.string.alert_dialog_delete_complete),
																	pdfFiles.get(
																			(int) id)
																			.getTitle());
													Toast toast = Toast.makeText(
															LannelorLibraryActivity.this,
															msg, Toast.LENGTH_LONG);
													toast.show();
												} else {
													String msg = String
															.format(getString(R.string.alert_dialog_cannot_delete),
																	pdfFiles.get(
																			(int) id)
																			.getTitle());

													Dialog alert = new AlertDialog.Builder(
															LannelorLibraryActivity.this)
													.setIcon(
															android.R.drawable.ic_dialog_alert)
													.setTitle(msg)
													.setNeutralButton(
															R.string.alert_dialog_ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																}
															}).create();
													alert.show();
												}
											}
										}
									}

									// The list is reloaded and the grid rebound after a confirmed
									// delete, whether or not the file deletion succeeded.
									loadArtifacts();

									updateActivityGridView();
									break;
								
								default:
									break;
								}
							}
						};

						String msg = getString(R.string.alert_dialog_delete_prompt)
								+ " "
								+ pdfFiles.get((int) id).getTitle() + "?";

						AlertDialog.Builder builder = new AlertDialog.Builder(
								LannelorLibraryActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.alert_dialog_delete_prompt_title)
						.setMessage(msg)
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();

					} else {

						// In normal mode, only entries that have a local asset file open.
						if (pdfFiles.size() > 0) {
							if ((id >= 0) && (id < pdfFiles.size())) {
								LannelorAsset pdf = pdfFiles.get((int) id);
								if (pdf.getAssetFile() != null) {
									openFile(pdfFiles.get((int) id));
								}
							}
						}
					}
				}
			});

		}
		}
		catch (Exception e){
			Log.e("LannelorLibActivity", "UI error", e);
		}
	}

	/**
	 * Signed-in users see the sign-in item relabelled here; onPrepareOptionsMenu then rebuilds the
	 * whole menu anyway.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reading_menu, menu);
		
		if (isUserSignedIn())
			menu.findItem(R.id.sign_in).setTitle("Sign Out");

		return true;
	}

	/**
	 * Clears and re-inflates the menu on every call. This lets the receivers and
	 * onOptionsItemSelected call it directly with the menu the application stores.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.reading_menu, menu);

		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_out);
			menu.findItem(R.id.sign_in).setIcon(R.drawable.signout_dark);
		} else {
			menu.findItem(R.id.sign_in).setTitle(R.string.library_menu_sign_in);
			menu.findItem(R.id.sign_in).setIcon(R.drawable.signin_dark);	
		}
		
		menu.findItem(R.id.sign_in).setVisible(true);

		// The delete item's title reflects whether delete mode is on, so the same item also turns
		// the mode off.
		if (delete) {
			menu.findItem(R.id.delete).setTitle(R.string.menu_delete_complete);
		} else {
			menu.findItem(R.id.delete).setTitle(R.string.menu_delete);
		}

		// Account management shows only for a signed-in user when settings enable it.
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()
				&& SettingsHelper.isDisplayAccountManagement()) {
			
			menu.findItem(R.id.manage_account).setVisible(true);
		} else {
			menu.findItem(R.id.manage_account).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {

		// Every selection, handled or not, returns true.
		switch (menu_item.getItemId()) {
		case R.id.snappbox: {
			// Display Manage Snappbox IP Address dialog
			LannelorApplication.getInstance().getUserManager().displayManageSnappboxIpAddressDialog(this);
			break;
		}
		// Toggles the sign-in state, refreshes the menu label, then replaces the StoreManager so
		// store data is rebuilt for the new state.
		case R.id.sign_in: {
			if (!isUserSignedIn()) {
				 userSignIn();
			} else {
				 userSignOut();
			}
            // This updates the title of the sign in option to sign in or sign out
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
		case R.id.app_settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			// Sets this activity's own result for its caller, then starts settings with request
			// code 99.
			setResult(RESULT_OK, intent);

			startActivityForResult(intent, 99);
			break;
		}
		// Flips delete mode and refreshes the menu title only while the activity is in front.
		case R.id.delete: {
			if (delete) {
				delete = false;
			} else {
				delete = true;
			}

			// update the menu title
			if (isFrontActivity()) {
				if (LannelorApplication.getInstance().getActivityMenu() != null) {
					onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
				}
			}

			updateActivityGridView();

			break;
		}
		}

		return true;

	}

	/**
	 * Chooses how to open an asset from the text after the last dot of its asset URL, ignoring
	 * case. For example, "x/book.EPUB" gives "EPUB" and opens as epub. A URL with no dot yields
	 * the whole URL and falls through to the media player.
	 */
	protected void openFile(LannelorAsset file) {

		if (file == null) {
			// A null asset only sets a cancelled result; nothing is opened.
			setResult(RESULT_CANCELED);
		} else {
			LannelorApplication.getInstance().getUserManager().setCurrentAsset(file);

			String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);

			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
				setLoadedEpub(file);

				// The epub opens only when an EpubItem exists for the product id; otherwise only
				// the current and loaded asset are recorded.
				EpubItem item = EpubItem.findItemByProductId(file.getProduct_id());
				if (item != null) {
					LannelorApplication.getInstance().getAssetManager().openEpub(this, item, getLoadedEpub());
				}
			} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				String pdfUrl = file.getAssetFile().getAbsolutePath();

				LannelorApplication.getInstance()
				.getAssetManager()
				.openPdf(this, pdfUrl, file);

			} else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
				String pdfUrl;

				// A snap asset's PDF lives in a folder named after the file without its extension.
				// For example, ".../book.snap" becomes ".../book/" followed by CONTENT_PDF; a path
				// without that suffix is used as the folder as is.
				if (StringUtils.endsWith(file.getAssetFile().getAbsolutePath(), "." + fileExt)) {
					pdfUrl = StringUtils.substringBeforeLast(file.getAssetFile().getAbsolutePath(), "." + fileExt) + File.separator + LANNELOR_CONSTANTS.CONTENT_PDF;
				} else {
					pdfUrl = file.getAssetFile().getAbsolutePath() + File.separator + LANNELOR_CONSTANTS.CONTENT_PDF;
				}
				LannelorApplication.getInstance().getAssetManager().openPdf(this, pdfUrl, file);

			} else {

				LannelorApplication.getInstance()
				.getAssetManager()
				.openMediaFile(this, file);

			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Marks the activity as not in front, so the receivers stop rebuilding the menu.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setFrontActivity(false);
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch(Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the three receivers, then nulls the held objects; a failure part-way is only
		// logged.
		super.onDestroy();
		
		try {
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(mSignInMessageReceiver);
			LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).unregisterReceiver(licenceExpiredReceiver);
			clearObjects();
			
			Runtime.getRuntime().gc();
		} catch(Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e("LannelorLibraryActivity", e.getMessage());
			}
		}
	}
	
	/**
	 * Drops references to the list, views and inflater once the activity is destroyed.
	 */
	private void clearObjects() {
		pdfFiles = null;
		downloadList = null;
		gridView = null;
		inflater = null;
		loadedEpub = null;
		wakeLock = null;
		layout = null;
		libraryEmptyView = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The analytics conditions are evaluated again at stop time rather than reusing the state
		// from onCreate.
		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
			EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// The flag is recorded before the default handling finishes the activity.
		backPressed = true;
		
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		setFrontActivity(true);
	
		DownloadCompleteNotification.NEW_DOWNLOADS = 1;
		
		// The keep-screen-on flag is re-added on every resume as well as in onCreate.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public LannelorAsset getLoadedEpub() {
		return loadedEpub;
	}

	public void setLoadedEpub(LannelorAsset loadedEpub) {
		this.loadedEpub = loadedEpub;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// populate gridview
	public void loadArtifacts() {
		// Rebuilds pdfFiles from the asset manager's reading assets and rebinds the grid. Errors
		// are only logged and can leave pdfFiles as the empty list set at the start.
		try {
			
			// clear the library empty view
			removeLibraryEmptyView();
			
			// prepare a new list to repopulate
			setPdfFiles(new ArrayList<LannelorAsset>());

			// grab the assets
			List<LannelorAsset> allAssets = LannelorApplication
					.getInstance()
					.getAssetManager()
					.getReadingAssets();

			// Titles of assets deleted here for licence expiry, reported together in one dialog.
			List<String> expiredAssets = new ArrayList<String>();

			if (allAssets != null && allAssets.size() > 0) {
				
				ArrayList<LannelorAsset> assets = new ArrayList<LannelorAsset>();
				
				List<LicenceKey> licenceKeys = LicenceKey.findAllLicenceKeys();
				
				for (LannelorAsset asset : allAssets) {
					
					boolean expired = false;
					
					// Only the first licence key whose asset id matches is checked. A blank expiry
					// counts as not expired.
					for (LicenceKey licenceKey : licenceKeys) {
						
						if (StringUtils.equals(licenceKey.getAssetId(), asset.getProduct_id())) {
							
							if (!StringUtils.isBlank(licenceKey.getExpires())) {
								
								expired = LicenceKey.isAssetExpired(licenceKey);
								
								if (expired) {
									expiredAssets.add(asset.getTitle());
									LannelorApplication.getInstance().getAssetManager().deleteFile(asset, this);
								}
							}
							
							break;
						}
					}
					
					// An asset is kept only if its licence has not expired, it has a local file
					// and the user manager records it as a download.
					if (!expired) {
						File assetFile = asset.getAssetFile();
						
						if (assetFile != null) {
							
							boolean isDownload = LannelorApplication
									.getInstance()
									.getUserManager()
									.isUserDownload(asset.getProduct_id());
							
							if (isDownload) {
								assets.add(asset);
							}
						}
					}
				}
				
				// An empty result shows the placeholder and turns delete mode off, since nothing
				// is left to delete.
				if (assets == null || assets.size() == 0) {
					showLibraryEmptyView();
					// disable the delete button
					delete = false;
				}

				setPdfFiles(assets);
			} else {
				showLibraryEmptyView();
				// disable the delete button
				delete = false;
			}

			// The grid is rebound even when empty, so it holds an empty adapter under the
			// placeholder.
			updateActivityGridView();
			
			if (expiredAssets.size() > 0) {
				// Titles are joined by commas with no space; for example, "A" and "B" give "A,B".
				String deletedItems = StringUtils.join(expiredAssets, ",");
				String expiredItemsMessage = String.format(getString(R.string.drm_multiple_licence_expired), deletedItems);
				
				Dialog alert = new AlertDialog.Builder(this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.drm_licence_expired_title)
							.setMessage(expiredItemsMessage)
							.setNeutralButton(R.string.alert_dialog_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
														}
													})
						.create();
				alert.show();
			}
			
		} catch (Exception e) {			
			Log.e("LannelorLibActivity", "" + e.getMessage());
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Sends a view hit only if the tracker was created in onCreate and analytics is still enabled
	 * with network.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()
				&& mGaTracker != null) 
		{
			mGaTracker.sendView("Library View");
		}
				
	}

	public boolean isFrontActivity() {
		return frontActivity;
	}

	public void setFrontActivity(boolean frontActivity) {
		this.frontActivity = frontActivity;
	}
}
