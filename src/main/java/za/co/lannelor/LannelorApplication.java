/*
 * Acts as the process-wide holder for the app's managers, preference files and database helpers,
 * reached from anywhere through the static getInstance. onCreate publishes the instance first,
 * then opens two private preference files and builds the managers and the shared database helper.
 * It opens a per-user database only when a user is already signed in. Callers must not use
 * getInstance before onCreate has run, since it returns null until then. The other methods are
 * accessors plus small helpers for storage paths, network state, the install UUID, a stored IP
 * address and the user-agent string.
 */
package za.co.lannelor;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.view.Menu;

import java.util.UUID;

import za.co.lannelor.helpers.DatabaseHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.helpers.UserDatabaseHelper;
import za.co.lannelor.managers.AssetManager;
import za.co.lannelor.managers.DownloadManager;
import za.co.lannelor.managers.StoreManager;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.util.LANNELOR_CONSTANTS;
import za.co.lannelor.util.LannelorDiscovery;

public class LannelorApplication extends Application
{

	private UserManager mUserManager;
	private StoreManager mStoreManager;
	private SharedPreferences mSettings;
	private SharedPreferences snappboxSettings;
	private DatabaseHelper mDatabaseHelper;
	private UserDatabaseHelper mUserDatabaseHelper;
	private AssetManager assetManager;
	private DownloadManager downloadManager;
	private LannelorDiscovery lannelorDiscovery;

	private Menu activityMenu;

	private static LannelorApplication sInstance;

	public static LannelorApplication getInstance()
	{
		return sInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Init application instances
		sInstance = this;
		// initializeInstance runs after sInstance is set but before any manager or preference file
		// exists, so a subclass override cannot reach them yet.
		sInstance.initializeInstance();

		mSettings = this.getSharedPreferences("lannelor_prefs", MODE_PRIVATE);
		snappboxSettings = getSharedPreferences("snappbox_prefs", MODE_PRIVATE);
		mUserManager = new UserManager();
		mStoreManager = new StoreManager();
		assetManager = new AssetManager();
		downloadManager = new DownloadManager();
		mDatabaseHelper = new DatabaseHelper(this);

		lannelorDiscovery = new LannelorDiscovery();

		// Must come after the user manager is created; initialiseUserDatabase reads the user id
		// back through getInstance, which works only because sInstance was assigned above.
		if (getUserManager().isUserSignedIn())
			initialiseUserDatabase(getUserManager().getUserId());
	}

	protected void initializeInstance()
	{
		// Hook for subclasses
	}

	public String getApplicationVersion()
	{
		// Stays empty when the package manager cannot find this package, so callers get an empty
		// version rather than an exception.
		String v = "";
		try
		{
			PackageInfo pi;
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			v = pi.versionName;
		} catch (final PackageManager.NameNotFoundException e)
		{
		}
		return v;
	}

	public String getApplicationInstallationUUID()
	{
		// Generated on the first call and committed synchronously, so every later call and later
		// launch reads back the same value until the app's data is cleared.
		String applicationInstallationUUID = getSettings().getString("application_uuid", null);
		if (applicationInstallationUUID == null)
		{
			applicationInstallationUUID = UUID.randomUUID().toString();
			setApplicationInstallationUUID(applicationInstallationUUID);
		}

		return applicationInstallationUUID;
	}

	public void setApplicationInstallationUUID(String applicationInstallationUUID)
	{
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putString("application_uuid", applicationInstallationUUID);
		editor.commit();
	}

	public String getInternalFilesDir()
	{
		// Only builds the path string; neither this nor the other directory helpers create the
		// directory.
		return getApplicationContext().getFilesDir() + "/Downloads/PDFs";
	}

	public String getExternalEpubsDir()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Lannelor/ePubs";
	}

	public String getJsonFilesDir()
	{
		return getApplicationContext().getFilesDir() + "/Downloads/Json";
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true whenever the system reports an active network, without checking its
		// connected state.
		return activeNetworkInfo != null;
	}

	public void initialiseUserDatabase(int userId)
	{
		// The database name is a fixed prefix followed by the signed-in user's id from the user
		// manager, so each user id gets its own database file.
		mUserDatabaseHelper = new UserDatabaseHelper(this, "5n@ppl1fy_U5er_" + LannelorApplication.getInstance().getUserManager().getUserId(), null, LANNELOR_CONSTANTS.USER_DATABASE_VERSION);
	}

	public SharedPreferences getSettings()
	{
		return mSettings;
	}

	public SharedPreferences getSnappboxSettings()
	{
		return snappboxSettings;
	}

	public UserManager getUserManager()
	{
		return mUserManager;
	}

	public DatabaseHelper getDatabaseHelper()
	{
		return mDatabaseHelper;
	}

	public UserDatabaseHelper getUserDatabaseHelper()
	{
		return mUserDatabaseHelper;
	}

	public void setUserDatabaseHelper(UserDatabaseHelper mUserDatabaseHelper)
	{
		this.mUserDatabaseHelper = mUserDatabaseHelper;
	}

	public StoreManager getStoreManager()
	{
		return mStoreManager;
	}

	public void setStoreManager(StoreManager mStoreManager)
	{
		this.mStoreManager = mStoreManager;
	}

	public AssetManager getAssetManager()
	{
		return assetManager;
	}

	public DownloadManager getDownloadManager()
	{
		return downloadManager;
	}

	public boolean isGoogleAnalyticsEnabled()
	{
		return false;
	}

	public Menu getActivityMenu()
	{
		return activityMenu;
	}

	public void setActivityMenu(final Menu activityMenu)
	{
		this.activityMenu = activityMenu;
	}

	public LannelorDiscovery getLannelorDiscovery()
	{
		return lannelorDiscovery;
	}

	public void setLannelorDiscovery(LannelorDiscovery lannelorDiscovery)
	{
		this.lannelorDiscovery = lannelorDiscovery;
	}

	public String getSnappboxIpAddress()
	{
		// Returns null when no address has been stored, or after removeSnappboxIpAddress has
		// deleted the key.
		return getInstance().getSnappboxSettings().getString("snappbox", null);
	}

	public void setSnappboxIpAddress(String ipAddress)
	{

		SharedPreferences.Editor snappboxEditor = getInstance().getSnappboxSettings().edit();
		snappboxEditor.putString("snappbox", ipAddress);
		// commit writes synchronously, so a get right after this call sees the new value.
		snappboxEditor.commit();
	}

	public void removeSnappboxIpAddress()
	{
		SharedPreferences.Editor snappboxEditor = getInstance().getSnappboxSettings().edit();
		snappboxEditor.remove("snappbox");
		snappboxEditor.commit();
	}

	public String getUserAgent()
	{
		// With a title of Reader, version 2.1, SDK 30 and release 11, this yields Reader 2.1,
		// Android SDK 30 (11).
		StringBuilder userAgent = new StringBuilder();
		userAgent.append(SettingsHelper.getApplicationTitle());
		userAgent.append(" ");
		userAgent.append(getApplicationVersion());
		userAgent.append(", Android SDK ");
		userAgent.append(Build.VERSION.SDK_INT);
		userAgent.append(" (");
		userAgent.append(Build.VERSION.RELEASE);
		userAgent.append(")");
		return userAgent.toString();
	}
}
