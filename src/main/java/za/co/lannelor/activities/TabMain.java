package za.co.lannelor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.BottomToolBarItem;
import za.co.lannelor.domain.BottomToolBarItem.TabIcon;
import za.co.lannelor.domain.BottomToolBarItem.TabType;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.util.LannelorDiscovery;

/**
 * This class is used to render the various tabs, the fixed ones and those
 * configured locally through bottom_toolbar.json
 *
 */
public class TabMain extends TabActivity {	
	/**
	 * The analytics fields are set only if analytics was enabled and the network was available in
	 * onCreate; otherwise they stay null.
	 */
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	private Dialog mSplashDialog;
	private boolean updateOrientationOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Google Analytics
		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
		{
			mGaInstance = GoogleAnalytics.getInstance(this);			
			mGaTracker = mGaInstance.getTracker(SettingsHelper.getGoogleAnalyticsTrackingId()); 	
		}	

		setContentView(R.layout.tab_main);

		// The splash screen locks portrait and must come before the tabs are built.
		showSplashScreen();

		// Static tabs go first so that the library tab is index 0, the store or discover tab is
		// index 1, configured tabs follow, and help is last.
		setTabs();

		//Pause downloads
		LannelorApplication.getInstance().getDownloadManager().pauseDownloads(); 
	}

	public void userSignIn()
	{
		LannelorApplication.getInstance().getUserManager().userSignIn(this);
	}

	private void setTabs() {
		setStaticTabs();
		setDynamicTabs();
	}

	/**
	 * This function removes the splash screen layout
	 */
	protected void removeSplashScreen() 
	{
		// The null check makes repeated calls harmless: after the first one, a call only
		// re-applies the orientation and the sign-in check.
		if(mSplashDialog != null) 
		{
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}
		// Release the portrait lock, and let onResume re-apply the user orientation from now on.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);	
		updateOrientationOnResume = true;

		// Reader builds ask for sign-in once the splash is gone.
		if(SettingsHelper.isReader() && 
				!LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			userSignIn();
		}
	}

	/**
	 * This function displays the splash screen layout
	 */
	protected void showSplashScreen() 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				// Until the splash is removed, onResume must not undo the portrait lock.
				updateOrientationOnResume = false;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				mSplashDialog = new Dialog(TabMain.this, R.style.SplashScreen); // Splash screen

				mSplashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 

				mSplashDialog.setContentView(R.layout.splashscreen);
				mSplashDialog.setCancelable(false);
				mSplashDialog.show();
			}
		});

		// Set Runnable to remove splash screen just in case
		final Handler handler = new Handler();
		// The handler belongs to the thread that called this (the UI thread in onCreate), so
		// removal runs there after 5000 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				removeSplashScreen();
			}
		}, 5000); 
	}

	/**
	 * Set the hard coded tabs
	 */
	private void setStaticTabs() {
		// This tab must be added first, since tab 0 is used as the default and as the fallback in
		// onPrepareOptionsMenu.
		addTab("library", getString(R.string.libraryTab), null, 
				TabType.TAB_TYPE_LIBRARY, TabIcon.TAB_ICON_LIBRARY);		
			
		if(SettingsHelper.isStore()) {
			addTab("store", getString(R.string.storeTab), null, 
					BottomToolBarItem.TabType.TAB_TYPE_STORE, TabIcon.TAB_ICON_STORE);			
		}
		else {
			// Discover uses the store type and icon, so it opens LannelorMainActivity, and the
			// icon lookup picks the discover drawable.
			addTab("discover", getString(R.string.discoverTab), null, 
					BottomToolBarItem.TabType.TAB_TYPE_STORE, TabIcon.TAB_ICON_STORE);			
		}
		
		//set default tab to Library tab
		getTabHost().setCurrentTab(0);		
	}

	/**
	 * Set the dynamic bottom bar tabs configured from the client
	 */
	private void setDynamicTabs() {
		//load bottom tab items from local assets file
		loadBottomTabBar();
	}

	/**
	 * Map to activity class for tab type
	 * @param tabType 
	 * @return Class of activity corresponding to the tab type
	 */
	private Class<?> activityClassForTabType(TabType tabType) {
		// Stays null for unsupported types, and addTab then skips the tab.
		Class<?> activityClass = null;

		switch (tabType) {
		case TAB_TYPE_STORE:
			activityClass = LannelorMainActivity.class;
			break;
		case TAB_TYPE_LIBRARY:
			activityClass = LannelorLibraryActivity.class;
			break;
		case TAB_TYPE_HELP:
			activityClass = HelpActivity.class;
			break;
		case TAB_TYPE_WEBSITE:
			activityClass = LannelorWebActivity.class;
			break;
		case TAB_TYPE_EMAIL:
			activityClass = LannelorEmailActivity.class;
			break;
		// RSS tabs reuse the web activity, with the feed URL passed as intent data.
		case TAB_TYPE_RSS:
			activityClass = LannelorWebActivity.class;
			break;
		default:
			System.out.println("tab type not supported");
			break;
		}

		return activityClass;
	}

	/**
	 * Map to drawable id for tab icon type
	 * @param tabIcon
	 * @return drawable id of the icon for the tab icon type
	 */
	private int tabIconTypeDrawableIdForTabIcon(TabIcon tabIcon) {
		// Unsupported icons fall back to the news drawable.
		int drawableId = R.drawable.tab_news;

		switch (tabIcon) {
		case TAB_ICON_STORE:
			drawableId = SettingsHelper.isStore() ? R.drawable.tab_store : R.drawable.tab_discover;
			break;
		case TAB_ICON_NEWS:
			drawableId = R.drawable.tab_news;
			break;
		case TAB_ICON_BUY:
			drawableId = R.drawable.tab_buy;
			break;
		case TAB_ICON_TWITTER:
			drawableId = R.drawable.tab_twitter;
			break;
		case TAB_ICON_WEBSITE:
			drawableId = R.drawable.tab_website;
			break;
		case TAB_ICON_HELP:
			drawableId = R.drawable.tab_help;
			break;
		case TAB_ICON_FACEBOOK:
			drawableId = R.drawable.tab_facebook;
			break;
		case TAB_ICON_EMAIL:
			drawableId = R.drawable.tab_contact;
			break;
		case TAB_ICON_LIBRARY:
			drawableId = R.drawable.tab_library;
			break;
		default:
			System.out.println("tab icon not supported");
			break;
		}

		return drawableId;
	}

	/**
	 * A helper function to add a tab simply by supplying a BottomToolBarItem
	 * @param bottomToolBarItem
	 */
	private void addTab(BottomToolBarItem bottomToolBarItem) {
		addTab(bottomToolBarItem.getId(), bottomToolBarItem.getLabel(), bottomToolBarItem.getTabUrl(), bottomToolBarItem.getTabType(), bottomToolBarItem.getTabIcon());
	}

	/**
	 * Add a tab
	 * @param tabItemId
	 * @param tabItemlabel
	 * @param linkURL
	 * @param tabType
	 * @param tabIcon
	 */
	private void addTab(String tabItemId, String tabItemlabel, String linkURL, TabType tabType, TabIcon tabIcon) {
		Class<?> tabActivityClass = activityClassForTabType(tabType);
		// A tab whose type has no activity is left out without notice.
		if (tabActivityClass != null) { 
			int tabIconTypeDrawableId = tabIconTypeDrawableIdForTabIcon(tabIcon);

			TabHost tabHost = getTabHost();    
			TabHost.TabSpec spec = tabHost.newTabSpec("tab_" + tabItemId);

			// Inflating against the tab widget without attaching gives the indicator the widget's
			// layout params.
			View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
			spec.setIndicator(tabIndicator);

			TextView title = (TextView) tabIndicator.findViewById(R.id.title);
			title.setText(tabItemlabel);

			ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
			icon.setImageResource(tabIconTypeDrawableId);

			Intent tabIntent = new Intent(this, tabActivityClass); 

			// Only configured tabs carry a URL; static tabs pass null, so their intent has no
			// data.
			if (linkURL != null)
				tabIntent.setData(Uri.parse(linkURL));

			spec.setContent(tabIntent); 
			tabHost.addTab(spec); 

			// Each call replaces the previous listener; they are all the same, so the last one set
			// is in effect.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { 
				public void onTabChanged(String tabId) {
					Activity currentActivity = getCurrentActivity();
					currentActivity.invalidateOptionsMenu();	

					// The library reloads its artifacts on every switch. The store reloads only
					// when Product.hasChanges is set.
					if(currentActivity.getClass() == LannelorLibraryActivity.class ) {

						//Must set the menu variable in LannelorLibraryActivity
						if(LannelorApplication.getInstance().getActivityMenu() != null)
						{
							((LannelorLibraryActivity)currentActivity).onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu()); 	
						}
						((LannelorLibraryActivity)currentActivity).loadArtifacts(); 	
					}
					else if(currentActivity.getClass() == LannelorMainActivity.class ) {
						//Must set the menu variable in LannelorMainActivity
						if(LannelorApplication.getInstance().getActivityMenu() != null)
						{
							((LannelorMainActivity)currentActivity).onPrepareOptionsMenu(LannelorApplication.getInstance().getActivityMenu());
						}
						// Clear the flag before reloading, so each change triggers one reload.
						if(Product.hasChanges) {
							Product.hasChanges = false;
							((LannelorMainActivity)currentActivity).loadArtifacts();
						}
					}				    
				}    
			});
		}
	}

	/**
	 * Load the bottom tab bar items from the asset file - bottom_toolbar.json
	 */
	private void loadBottomTabBar() {
		try{				
			// A missing or malformed asset throws into the catch below, and then the help tab is
			// not added either.
			InputStream bottomToolBarStream = getResources().getAssets().open("json/bottom_toolbar.json");
			String bottomToolBarItemsJSONString = IOUtils.toString(bottomToolBarStream, "UTF-8");
			bottomToolBarStream.close();
			if (bottomToolBarItemsJSONString != null) {	

				JSONObject jsonObject = new JSONObject(bottomToolBarItemsJSONString);			
				setBottomTabBar(PlatformApiHelper.parseBottomToolBarJSON(jsonObject));
			}

			// Help is always added after the configured tabs, so it is the last tab.
			addTab("help", getString(R.string.helpTab), null, 
					TabType.TAB_TYPE_HELP, TabIcon.TAB_ICON_HELP);

		} catch (Exception e)
		{
			// Log.e rejects a null message, so only non-blank messages are logged.
			if(!StringUtils.isBlank(e.getMessage()))
				Log.e("TabMain", e.getMessage());
		}
	}

	/**
	 * Add bottom tabs
	 * @param bottomToolBarItems
	 */
	public void setBottomTabBar(ArrayList<BottomToolBarItem> bottomToolBarItems) 
	{	
		// Tabs are added in the order they are listed in the file.
		for(BottomToolBarItem bottomToolBarItem : bottomToolBarItems)
		{
			addTab(bottomToolBarItem);
		}
	}

	/** 
	 * These functions below call their counterpart overridden functions in the
	 * invisible activities. This needed to correctly be able to manage menus over
	 * multiple activities (tabs) 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			

		//save menu to global object
		LannelorApplication.getInstance().setActivityMenu(menu);

		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null)
		{
			// Only the store and library activities build their own menus. Other tabs get the
			// default menu.
			if (currentActivity.getClass() != LannelorMainActivity.class  && currentActivity.getClass() != LannelorLibraryActivity.class)
			{
				return super.onCreateOptionsMenu(menu); 
			}	        	
			return currentActivity.onCreateOptionsMenu(menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//If current tab is neither Library nor Store, switch to the first tab
		Activity myCurrentActivity = getCurrentActivity();
		if(myCurrentActivity != null && myCurrentActivity.getClass() != LannelorLibraryActivity.class && myCurrentActivity.getClass() != LannelorMainActivity.class)
		{ 
			getTabHost().setCurrentTab(0);
		}

		// Read again, because setCurrentTab above may have changed the current activity.
		Activity currentActivity = getCurrentActivity();
		if (currentActivity != null)
		{
			if (currentActivity.getClass() != LannelorMainActivity.class && currentActivity.getClass() != LannelorLibraryActivity.class)
			{
				return super.onPrepareOptionsMenu(menu); 
			}	        	
			return currentActivity.onPrepareOptionsMenu(menu);
		}

		return super.onPrepareOptionsMenu(menu);  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    

		Activity currentActivity = getCurrentActivity();
		if (currentActivity.getClass() != LannelorMainActivity.class && currentActivity.getClass() != LannelorLibraryActivity.class)
			return super.onOptionsItemSelected(item); 	 
		else
			return getCurrentActivity().onOptionsItemSelected(item);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/* Pass configuration changes on to the help tab */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Activity currentActivity = getCurrentActivity();
		// Only the help tab is passed configuration changes.
		if (currentActivity instanceof HelpActivity) {
			currentActivity.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Google Analytics helper
	 */
	@Override
	protected void onStart() {
		super.onStart();	

		// Send view.
		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable()
				&& mGaTracker != null)
		{
			mGaTracker.sendView("Loading View");
		}

		//check if LannelorDiscovery thread needs to be started
		LannelorDiscovery.start();
	}

	/**
	 * Google Analytics helper
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(LannelorApplication.getInstance().isGoogleAnalyticsEnabled() && LannelorApplication.getInstance().isNetworkAvailable())
		{
			// Stop the tracker when it is no longer needed.
			EasyTracker.getInstance().activityStop(this);
		}

		//stop the LannelorDiscovery thread
		LannelorApplication.getInstance().getLannelorDiscovery().stop();
	}

	@Override
	protected void onResume() {
		super.onResume();	
		// Only after the splash is removed; before that, the portrait lock must hold.
		if(updateOrientationOnResume) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Pause downloads
		LannelorApplication.getInstance().getDownloadManager().pauseDownloads(); 

		//stop the discoverer thread and release resources
		LannelorApplication.getInstance().getLannelorDiscovery().stop();
	}
}
