/*
 * Keeps the signed-in user's state in the application settings: auth token, user id and user name,
 * plus the entitled product ids cached as a JSON array string. Downloaded product ids are stored
 * per user in the download manager's settings, keyed by the user id as a string, so the signed-out
 * id 0 has its own list. Sign-in runs through processAuthenticatedUser, which stores the id and
 * then the token; setAuthToken then starts a background entitlement fetch whose result replaces
 * the cache and is announced by local broadcasts. Highlight, bookmark and purchase tasks start on
 * the thread pool, and a Handler cancels each one if it is still running after a deadline.
 * Single-product entitlement checks report to the registered UserManagerDelegate listeners.
 */
package za.co.lannelor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.security.KeyPair;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.ManageAccountDialog;
import za.co.lannelor.dialogs.ManageSnappboxIpAddressDialog;
import za.co.lannelor.dialogs.RedeemVoucherDialog;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.domain.Product;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.RequestJSONTask;
import za.co.lannelor.tasks.SyncPurchases;
import za.co.lannelor.tasks.highlights.GetAllBookmarks;
import za.co.lannelor.tasks.highlights.GetAllHighlights;
import za.co.lannelor.tasks.highlights.GetAssetBookmarks;
import za.co.lannelor.tasks.highlights.GetAssetHighlights;
import za.co.lannelor.tasks.highlights.SyncAllBookmarks;
import za.co.lannelor.tasks.highlights.SyncAllHighlights;
import za.co.lannelor.tasks.highlights.SyncAssetBookmarks;
import za.co.lannelor.tasks.highlights.SyncAssetHighlights;
import za.co.lannelor.util.JSONResponse;

/**
 *         <p/>
 *         This is the manager class for the user.
 */
@SuppressWarnings("UnusedDeclaration")
public class UserManager {


    /**
     * Sent through LocalBroadcastManager by userEntitlementsUpdated on every call to
     * setEntitledProductIds, whether the list was replaced or cleared, so receivers must re-read
     * getEntitledProductIds rather than expect data in the intent.
     */
    public static final String ENTITLEMENTS_UPDATED_ACTION = "com.lannelor.usermanager.entitlements_updated";

    /**
     * Settings key for the cached JSON array of entitled ids. setEntitledProductIds and the parse
     * in loadEntitledProducts use the same key as a literal string, so renaming it means changing
     * every one of those places together.
     */
    private static String entitledProductIdsSettingName = "entitled_product_ids";

    /**
     * In-memory copy of the entitled ids. The getter hands out this live list, so a caller that
     * edits it changes the cache without writing it to the settings.
     */
    private ArrayList<String> mEntitledProductIds = new ArrayList<String>();
    /**
     * Download ids for the current user id only. Most download methods reload it from the settings
     * first, so the settings, not this list, hold the lasting state.
     */
    private ArrayList<String> mDownloadProductIds = new ArrayList<String>();
    /**
     * Listeners told about each verifyEntitlement result. ArrayList allows the same delegate to be
     * added twice, and remove drops only its first occurrence.
     */
    private ArrayList<UserManagerDelegate> mUserManagerDelegates = new ArrayList<UserManagerDelegate>();

    /**
     * Reset to null by signOut so no asset from the previous user stays selected.
     */
    private LannelorAsset currentAsset;

    /**
     * Loads the cached entitlements first so ids are available at once, then, only if a non-empty
     * token is already stored, starts an asynchronous refresh from the server that will replace
     * them.
     */
    public UserManager() {
        loadEntitledProducts();

        if (isUserSignedIn()) {
            retrieveUserEntitlements();
        }
    }

    /**
     * True only for the reader build with a signed-in user. It asks the application's user
     * manager, not necessarily this instance, about the sign-in state.
     */
    public boolean showEntitlementsOnly(){
        return SettingsHelper.isReader() && LannelorApplication.getInstance().getUserManager().isUserSignedIn();
    }

    /**
     * A missing key leaves the list empty. If the stored JSON fails to parse partway through, the
     * error is logged and the list keeps the ids read before it; for example a stored ["a","b"]
     * gives [a, b].
     */
    private void loadEntitledProducts() {
        String entitledProductIdsString = LannelorApplication.getInstance().getSettings().getString(entitledProductIdsSettingName, null);

        // Replaced rather than cleared, so a list handed out earlier by getEntitledProductIds
        // keeps its old contents.
        mEntitledProductIds = new ArrayList<String>();

        if (entitledProductIdsString != null) {
            try {
                JSONArray entitledProductArray = new JSONArray(LannelorApplication.getInstance().getSettings().getString("entitled_product_ids", ""));
                for (int i = 0; i < entitledProductArray.length(); i++) {
                    mEntitledProductIds.add(entitledProductArray.getString(i));
                }
            } catch (JSONException ex) {
                if (!StringUtils.isBlank(ex.getMessage())) {
                    Log.e("UserManager", ex.getMessage());
                }
            }
        }
    }

    public ArrayList<String> getEntitledProductIds() {
        return mEntitledProductIds;
    }

    /**
     * A non-null list is kept by reference and written as a JSON array, so [p1, p2] is stored as
     * ["p1","p2"]. Null empties the cache and removes the key. Both paths end with the
     * entitlements broadcast.
     */
    public void setEntitledProductIds(ArrayList<String> entitledProductIds) {
        if (entitledProductIds != null) {
            mEntitledProductIds = entitledProductIds;

            // commit writes synchronously, so the value is on disk before the broadcast goes out.
            LannelorApplication.getInstance().getSettings().edit().putString("entitled_product_ids", new JSONArray(entitledProductIds).toString()).commit();
        } else {
            mEntitledProductIds = new ArrayList<String>();

            LannelorApplication.getInstance().getSettings().edit().remove("entitled_product_ids").commit();
        }

        userEntitlementsUpdated();
    }

    public ArrayList<String> getDownloadProductIds() {
        return mDownloadProductIds;
    }

    /**
     * The key is the user id as a decimal string: user 42 reads "42", and a signed-out user (id 0)
     * reads "0". If there is no entry, the empty default fails to parse, the error is logged and
     * the list stays empty.
     */
    public void loadDownloadProductIds() {
        String downloadedProductsIds = LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().getString("" + getUserId(), "");

        mDownloadProductIds = new ArrayList<String>();

        if (downloadedProductsIds != null) {
            try {
                JSONArray downloadedProductsArray = new JSONArray(downloadedProductsIds);
                for (int i = 0; i < downloadedProductsArray.length(); i++) {
                    mDownloadProductIds.add(downloadedProductsArray.getString(i));
                }
            } catch (JSONException ex) {
                if (!StringUtils.isBlank(ex.getMessage())) {
                    Log.e("UserManager", ex.getMessage());
                }
            }
        }
    }

    /**
     * Reloads before appending so an add made elsewhere is not overwritten by a stale in-memory
     * list. No duplicate check is done, so adding the same id twice stores it twice.
     */
    public void addDownload(String productId) {
        loadDownloadProductIds();
        getDownloadProductIds().add(productId);
        setDownloadProductIds(getDownloadProductIds());
    }

    /**
     * Persists under the current user id, so the user id must be set before download ids are
     * written for a new user.
     */
    private void setDownloadProductIds(ArrayList<String> downloadedProductIds) {
        if (downloadedProductIds != null) {
            mDownloadProductIds = downloadedProductIds;

            LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().edit().putString("" + getUserId(), new JSONArray(downloadedProductIds).toString()).commit();

        } else {
            mDownloadProductIds = new ArrayList<String>();

            LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().edit().remove("" + getUserId());
        }
    }


    /**
     * Reloads on each call, so the answer reflects the stored settings even if another path
     * changed them. It reads through the application's user manager instance.
     */
    public boolean isUserDownload(String productId) {
        loadDownloadProductIds();

        return LannelorApplication.getInstance().getUserManager().getDownloadProductIds().contains(productId);
    }

    /**
     * indexOf finds the first match, so only one copy of a duplicated id is removed per call. If
     * the id is absent, nothing is written.
     */
    public void deleteUserDownload(String productId) {
        loadDownloadProductIds();

        if (LannelorApplication.getInstance().getUserManager().getDownloadProductIds().contains(productId)) {
            int index = LannelorApplication.getInstance().getUserManager().getDownloadProductIds().indexOf(productId);
            LannelorApplication.getInstance().getUserManager().getDownloadProductIds().remove(index);
            setDownloadProductIds(getDownloadProductIds());
        }
    }

    /**
     * Returns false when any user's stored list, including the signed-out "0" entry, still holds
     * the id. For example, with "0" holding ["a"] and "42" holding ["b"], "b" gives false and "c"
     * gives true. Entries that fail to parse are logged and skipped, so they never block deletion.
     */
    public boolean canDeleteAsset(String productId) {
        String[] list = LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().getAll().values().toArray(new String[0]);
        for (String item : list) {
            try {
                JSONArray downloadedProductsArray = new JSONArray(item);
                ArrayList<String> downloadProductIds = new ArrayList<String>();
                for (int i = 0; i < downloadedProductsArray.length(); i++) {
                    downloadProductIds.add(downloadedProductsArray.getString(i));
                }
                if (downloadProductIds.contains(productId)) {
                    return false;
                }
            } catch (Exception ex) {
                if (!StringUtils.isBlank(ex.getMessage())) {
                    Log.e("UserManager", ex.getMessage());
                }
            }
        }

        return true;
    }

    /**
     * Returns the result of ArrayList.add, which is always true.
     */
    public boolean addUserManagerDelegate(UserManagerDelegate userManagerDelegate) {
        return mUserManagerDelegates.add(userManagerDelegate);
    }

    /**
     * Returns false when the delegate was not registered.
     */
    public boolean removeUserManagerDelegate(UserManagerDelegate userManagerDelegate) {
        return mUserManagerDelegates.remove(userManagerDelegate);
    }

    /**
     * Starts the purchase sync on the shared thread pool from API 11, so it is not queued behind
     * other serial AsyncTasks. The Handler binds to the calling thread's Looper, so this must run
     * on a thread that has one. After 60 * 1000 = 60000 ms the task is cancelled with interruption
     * if it is still running.
     */
    public void syncPurchases() {
        final SyncPurchases syncPurchases = new SyncPurchases();
        if (Build.VERSION.SDK_INT >= 11)
            syncPurchases.executeOnExecutor(SyncPurchases.THREAD_POOL_EXECUTOR);
        else
            syncPurchases.execute();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (syncPurchases.getStatus() == AsyncTask.Status.RUNNING) {
                    syncPurchases.cancel(true);
                }
            }
        }, 60 * 1000);
    }

    /**
     * Does nothing, and reports nothing, when the network is unavailable. Otherwise it starts the
     * task and schedules a cancel after 10 * 60 * 1000 = 600000 ms, ten minutes. Any exception,
     * including one from creating the Handler, is logged and swallowed.
     */
    public void getAllHighlights(final Activity activity) {
        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAllHighlights getAllHighlights = new GetAllHighlights(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getAllHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getAllHighlights.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getAllHighlights.getStatus() == AsyncTask.Status.RUNNING) {
                            getAllHighlights.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }
    }

    /**
     * Same start-and-timeout pattern as getAllHighlights, with the ten-minute cancel, running the
     * task that sends every book's highlights.
     */
    public void syncAllHighlights(final Activity activity) {
        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAllHighlights syncHighlights = new SyncAllHighlights(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    syncHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    syncHighlights.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (syncHighlights.getStatus() == AsyncTask.Status.RUNNING) {
                            syncHighlights.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }
    }

    /**
     * Same pattern for fetching all bookmarks. The task receives the activity, so the ten-minute
     * timer can outlive that screen.
     */
    public void getAllBookmarks(final Activity activity) {
        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAllBookmarks getAllBookmarks = new GetAllBookmarks(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getAllBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getAllBookmarks.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getAllBookmarks.getStatus() == AsyncTask.Status.RUNNING) {
                            getAllBookmarks.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }
    }


    /**
     * Same pattern for sending all bookmarks. With the network check the existing comment relies
     * on, reader sign-in sends nothing while offline.
     */
    public void syncAllBookmarks(final Activity activity) {

        try {
            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final SyncAllBookmarks syncBookmarks = new SyncAllBookmarks(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    syncBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    syncBookmarks.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (syncBookmarks.getStatus() == AsyncTask.Status.RUNNING) {
                            syncBookmarks.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }
    }

    /**
     * Per-asset variant: the task is built from the asset guid and its integer product id instead
     * of an activity, with the same network check and ten-minute cancel.
     */
    public void getAssetHighlights(String guid, int productIntId) {
        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAssetHighlights getAssetHighlights = new GetAssetHighlights(guid, productIntId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getAssetHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getAssetHighlights.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getAssetHighlights.getStatus() == AsyncTask.Status.RUNNING) {
                            getAssetHighlights.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }

    }

    /**
     * Per-asset send of highlights for the given guid and product id, using the same pattern.
     */
    public void syncAssetHighlights(String guid, int productIntId) {

        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {

                final SyncAssetHighlights syncAssetHighlights = new SyncAssetHighlights(guid, productIntId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    syncAssetHighlights.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    syncAssetHighlights.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (syncAssetHighlights.getStatus() == AsyncTask.Status.RUNNING) {
                            syncAssetHighlights.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }

    }

    /**
     * Per-asset bookmark fetch, using the same pattern.
     */
    public void getAssetBookmarks(String guid, int productIntId) {
        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {
                final GetAssetBookmarks getAssetBookmarks = new GetAssetBookmarks(guid, productIntId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getAssetBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    getAssetBookmarks.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (getAssetBookmarks.getStatus() == AsyncTask.Status.RUNNING) {
                            getAssetBookmarks.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }

    }

    /**
     * Per-asset bookmark send, using the same pattern.
     */
    public void syncAssetBookmarks(String guid, int productIntId) {

        try {

            if (LannelorApplication.getInstance().isNetworkAvailable()) {

                final SyncAssetBookmarks syncAssetBookmarks = new SyncAssetBookmarks(guid, productIntId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    syncAssetBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    syncAssetBookmarks.execute();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (syncAssetBookmarks.getStatus() == AsyncTask.Status.RUNNING) {
                            syncAssetBookmarks.cancel(true);
                        }
                    }
                }, 10 * 60 * 1000);
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }

    }

    /**
     * Signed in means the stored token is neither null nor the empty string. The user id plays no
     * part, so id 0 with a token still counts as signed in.
     */
    public boolean isUserSignedIn() {
        return getAuthToken() != null && !"".equals(getAuthToken());
    }

    /**
     * Asks for confirmation first. Only the positive button calls signOut; the neutral button does
     * nothing beyond the dialog closing itself.
     */
    public void userSignOut(final Activity activity) {
        Dialog alert = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_dialog_sign_out_title)
                .setMessage(R.string.alert_dialog_are_you_sure)
                .setPositiveButton(R.string.alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {

                                signOut();
                            }
                        })
                .setNeutralButton(R.string.alert_dialog_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {

                            }
                        }).create();
        alert.show();

    }

    /**
     * The state is captured before clearing, because once setAuthToken(null) runs, isUserSignedIn
     * is false. The token is cleared before the id so that setUserId(0) sees a signed-out user and
     * clears entitlements instead of fetching them. Each clear sends its own entitlements
     * broadcast.
     */
    private void signOut() {

        boolean authenticated = isUserSignedIn();

        setAuthToken(null, null);
        setUserId(0);
        setCurrentAsset(null);

        // Closes the per-user database and detaches it, so the next sign-in opens the database for
        // the new user id.
        if (LannelorApplication.getInstance().getUserDatabaseHelper() != null) {
            LannelorApplication.getInstance().getUserDatabaseHelper().close();
            LannelorApplication.getInstance().setUserDatabaseHelper(null);
        }

        if (SettingsHelper.isReader()) {
        }

        // Non-reader builds always send both completion broadcasts. Reader builds send them only
        // if a user was signed in, so signing out while already signed out sends nothing there.
        if (!SettingsHelper.isReader() || authenticated) {
            Intent signinCompleteIntent = new Intent();
            signinCompleteIntent.setAction("com.lannelor.user.signin.complete");
            LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(signinCompleteIntent);

            Intent libraryCompleteIntent = new Intent();
            libraryCompleteIntent.setAction("com.lannelor.library.signin.complete");
            LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(libraryCompleteIntent);
        }
    }

    /**
     * Null when no token has ever been stored or after it was removed.
     */
    public String getAuthToken() {
        return LannelorApplication.getInstance().getSettings().getString("auth_token", null);
    }

    /**
     * The token is committed before the check, so isUserSignedIn sees the new value. A non-empty
     * token refreshes entitlements, opens the database for the current user id, makes sure
     * checksum keys exist and sets the product change flag. Null or empty clears the entitlements
     * instead.
     */
    public void setAuthToken(String authToken, Activity activity) {

        SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putString("auth_token", authToken);
        editor.commit();

        if (isUserSignedIn()) {
            retrieveUserEntitlements();
            LannelorApplication.getInstance().initialiseUserDatabase(LannelorApplication.getInstance().getUserManager().getUserId());

            // Looked up per user id, so a user whose id was not set first gets the check for the
            // wrong id.
            ApplicationChecksum applicationChecksum = ApplicationChecksum.getApplicationChecksum(LannelorApplication.getInstance().getUserManager().getUserId());

            // With no checksum yet, a 1024-bit RSA pair is created and both keys are Base64
            // encoded as UTF-8 strings before they are stored. If anything fails, the error is
            // logged and the user continues with no checksum.
            if (applicationChecksum == null) {
                try {
                    KeyPair keyPair = EncryptionUtils.generateRsaKeyPair(1024);
                    Base64 base64 = new Base64();
                    byte[] publicKeyBytes = base64.encode(keyPair.getPublic().getEncoded());
                    byte[] privateKeyBytes = base64.encode(keyPair.getPrivate().getEncoded());

                    String publicKey = new String(publicKeyBytes, "UTF-8");
                    String privateKey = new String(privateKeyBytes, "UTF-8");

                    ApplicationChecksum.createApplicationChecksum(privateKey, publicKey);
                } catch (Exception ex) {
                    if (!StringUtils.isBlank(ex.getMessage())) {
                        Log.e("UserManager", ex.getMessage());
                    }
                }
            }

            // Static flag set on each non-empty token, so product data is marked as changed for
            // everyone who reads it.
            Product.hasChanges = true;
        } else {
            setEntitledProductIds(null);
        }
    }

    /**
     * 0 when no id is stored; the same 0 forms the "0" download key for signed-out use.
     */
    public int getUserId() {
        return LannelorApplication.getInstance().getSettings().getInt("user_id", 0);
    }

    /**
     * Storing the id refetches entitlements whenever a token is present, even when the token is
     * unchanged, and clears them when there is none.
     */
    public void setUserId(int userId) {

        SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putInt("user_id", userId);
        editor.commit();

        if (isUserSignedIn()) {
            retrieveUserEntitlements();
        } else {
            setEntitledProductIds(null);
        }
    }

    public String getUserName() {
        return LannelorApplication.getInstance().getSettings().getString("user_name", null);
    }

    public void setUserName(String userName) {

        SharedPreferences.Editor editor = LannelorApplication.getInstance().getSettings().edit();
        editor.putString("user_name", userName);
        editor.commit();
    }

    /**
     * Asks the server whether the current user is entitled to one product. The endpoint comes from
     * the settings or, when blank, from the platform URL. Only a successful response holding an
     * "entitled" key gives (product, value, true); every other case, including a failed parse,
     * gives (product, false, false), so delegates can tell "not entitled" from "check failed".
     */
    public void verifyEntitlement(Product product) {
        new RequestJSONTask<Product, Void, EntitlementResponse>() {

            @Override
            protected EntitlementResponse doInBackground(Product... products) {
                Product product = products[0];

                String apiUrl = SettingsHelper.getEntitlementApiEndpoint();

                if (StringUtils.isBlank(apiUrl)) {
                    apiUrl = PlatformApiHelper.generatePlatformUrl();
                }

                // The product name, token and installation UUID are joined into the query string
                // as they are, so their exact text reaches the server.
                JSONResponse jsonResponse = retrieveJSON(apiUrl + "/VerifyEntitlement?uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + "&authToken=" + getAuthToken() + "&productId=" + product.getName() + "&appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&appType=android");

                if (jsonResponse != null) {
                    try {
                        if (jsonResponse.getSuccess()) {
                            JSONObject jsonObject = new JSONObject(jsonResponse.getResponseString());

                            if (jsonObject.has("entitled")) {
                                return new EntitlementResponse(product, jsonObject.getBoolean("entitled"), true);
                            }
                        }
                    } catch (Exception ex) {
                        if (!StringUtils.isBlank(ex.getMessage())) {
                            Log.e("UserManager", ex.getMessage());
                        }
                    }
                }

                return new EntitlementResponse(product, false, false);
            }

            @Override
            protected void onPostExecute(EntitlementResponse entitlementResponse) {
                try {
                    // Delegates are called in the order they were added. If one throws, the error
                    // is logged and the delegates after it are not called for this result.
                    for (UserManagerDelegate userManagerDelegate : mUserManagerDelegates) {
                        userManagerDelegate.productEntitled(entitlementResponse.getProduct(), entitlementResponse.isProductEntitled(), entitlementResponse.isEntitlementCheckSuccess());
                    }
                } catch (Exception ex) {
                    if (!StringUtils.isBlank(ex.getMessage())) {
                        Log.e("UserManager", ex.getMessage());
                    }
                }
            }
        }.execute(product);
    }

    /**
     * Fetches the full entitlement list for the stored token. A null result means the request or
     * the parse failed, and the cached list is then left as it was.
     */
    private void retrieveUserEntitlements() {
        new RequestJSONTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {

                String apiUrl = SettingsHelper.getEntitlementApiEndpoint();

                if (StringUtils.isBlank(apiUrl)) {
                    apiUrl = PlatformApiHelper.generatePlatformUrl();
                }

                JSONResponse jsonResponse = retrieveJSON(apiUrl + "/RetrieveEntitlements?uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + "&authToken=" + getAuthToken() + "&appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&appType=android");

                if (jsonResponse != null) {
                    try {
                        if (jsonResponse.getSuccess()) {
                            JSONObject jsonObject;
                            // The response may be a JSON array, whose first object is used, or a
                            // single object. If it is not an array, it is parsed again as an
                            // object: [{"entitled":["a","b"]}] and {"entitled":["a","b"]} both
                            // give [a, b].
                            try {
                                jsonObject = new JSONArray(jsonResponse.getResponseString()).getJSONObject(0);
                            } catch (Exception nonArrayEx) {
                                jsonObject = new JSONObject(jsonResponse.getResponseString());
                            }
                            JSONArray entitledArray = jsonObject.getJSONArray("entitled");

                            // An empty "entitled" array still returns an empty list, which
                            // replaces the cache and removes all entitlements.
                            if (entitledArray != null) {
                                ArrayList<String> list = new ArrayList<String>();
                                for (int i = 0; i < entitledArray.length(); i++) {
                                    list.add(entitledArray.getString(i));
                                }
                                return list;
                            }
                        }
                    } catch (Exception ex) {
                        if (!StringUtils.isBlank(ex.getMessage())) {
                            Log.e("UserManager", ex.getMessage());
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<String> entitledProductIds) {
                try {
                    if (entitledProductIds != null) {
                        setEntitledProductIds(entitledProductIds);
                    }

                    Intent signinCompleteIntent = new Intent();
                    signinCompleteIntent.setAction("com.lannelor.user.signin.complete");
                    LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(signinCompleteIntent);

                    Intent libraryCompleteIntent = new Intent();
                    libraryCompleteIntent.setAction("com.lannelor.library.signin.complete");
                    LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(libraryCompleteIntent);
                } catch (Exception ex) {
                    if (!StringUtils.isBlank(ex.getMessage())) {
                        Log.e("UserManager", ex.getMessage());
                    }
                }
            }
        }.execute();
    }

    /**
     * Carries no extras; receivers read the new state from the user manager.
     */
    private void userEntitlementsUpdated() {
        Intent userEntitlementsUpdatedIntent = new Intent();
        userEntitlementsUpdatedIntent.setAction(ENTITLEMENTS_UPDATED_ACTION);
        LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(userEntitlementsUpdatedIntent);
    }

    /**
     * On the main tab activity the dialog cannot be dismissed by back or an outside touch, so the
     * user has to finish signing in there.
     */
    public void userSignIn(Activity activity) {
        SignInDialog signInDialog = new SignInDialog(activity);
        if (activity.getClass() == TabMain.class) {
            signInDialog.setCancelable(false);
            signInDialog.setCanceledOnTouchOutside(false);
        }
        signInDialog.show();
    }

    /**
     * The id is stored before the token because setAuthToken opens the database and checksum for
     * the current id. Then purchases are synced. The store build moves signed-out downloads into
     * the user's list, and the reader build syncs highlights and bookmarks. A failed
     * authentication offers sign-out and shows an error.
     */
    public void processAuthenticatedUser(AuthenticatedUser authenticatedUser, final Activity activity) {

        try {
            if (authenticatedUser.isUserAuthenticated()) {

                // An id of 0 or below is ignored, so the previously stored id is kept.
                if (authenticatedUser.getUserId() > 0) {
                    setUserId(authenticatedUser.getUserId());
                }

                if (authenticatedUser.isUserAuthenticated() && authenticatedUser.getAuthenticationToken() != "") {
                    LannelorApplication.getInstance().getUserManager().setAuthToken(authenticatedUser.getAuthenticationToken(), activity);
                    LannelorApplication.getInstance().getUserManager().syncPurchases();
                } else {
                    LannelorApplication.getInstance().getUserManager().setAuthToken(authenticatedUser.getAuthenticationToken(), activity);
                    LannelorApplication.getInstance().getUserManager().syncPurchases();
                }

                if (SettingsHelper.isStore()) {
                    // "0" is the download key used while signed out, because getUserId returns 0
                    // then.
                    String anonymousProductsIds = LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().getString("0", "");

                    ArrayList<String> mAnonymousProductIds = new ArrayList<String>();

                    if (anonymousProductsIds != null) {
                        try {
                            JSONArray downloadedProductsArray = new JSONArray(anonymousProductsIds);
                            for (int i = 0; i < downloadedProductsArray.length(); i++) {
                                mAnonymousProductIds.add(downloadedProductsArray.getString(i));
                            }
                        } catch (JSONException ex) {
                            if (!StringUtils.isBlank(ex.getMessage())) {
                                Log.e("UserManager", ex.getMessage());
                            }
                        }
                    }

                    loadDownloadProductIds();

                    // Appended without a duplicate check: signed-out [a] merged into a user's [a,
                    // b] gives [a, b, a].
                    for (String productId : mAnonymousProductIds) {
                        getDownloadProductIds().add(productId);
                    }

                    // Written under the new user's id, which is why setUserId ran earlier in this
                    // method.
                    setDownloadProductIds(getDownloadProductIds());

                    // The signed-out list is emptied by storing an empty string rather than
                    // removing the key, so later reads of "0" fail to parse and are logged, and
                    // canDeleteAsset skips that entry.
                    LannelorApplication.getInstance().getDownloadManager().getDownloadedProductsSettings().edit().putString("0", "").commit();
                }

                // The reader build keeps highlights and bookmarks: every book's are sent, then all
                // are fetched back.
                if (SettingsHelper.isReader()) {
                    syncAllHighlights(activity);
                    syncAllBookmarks(activity);
                }
            } else {
                // This shows the sign-out confirmation, and the error alert below is shown as
                // well, so both dialogs can be on screen.
                userSignOut(activity);

                Dialog alert = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.user_signing_in_error_title)
                        .setMessage(R.string.alert_dialog_sign_in_unsuccessful)
                        .setNeutralButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // Only the main tab activity reopens sign-in after the
                                        // error; other screens just close the alert.
                                        if (activity.getClass() == TabMain.class) {
                                            userSignIn(activity);
                                        }
                                    }
                                }).create();
                alert.show();
            }
        } catch (Exception ex) {
            if (!StringUtils.isBlank(ex.getMessage())) {
                Log.e("UserManager", ex.getMessage());
            }
        }
    }

    /**
     * Shows the in-app account dialog; manageAccount chooses this only when no external account
     * URL is set.
     */
    public void displayManageAccountDialog(Activity context) {
        ManageAccountDialog manageAccountDlg = new ManageAccountDialog(context);
        manageAccountDlg.show();
    }

    public void displayManageSnappboxIpAddressDialog(Activity context) {
        ManageSnappboxIpAddressDialog manageSnappboxIpAddressDialog = new ManageSnappboxIpAddressDialog(context);
        manageSnappboxIpAddressDialog.show();
    }

    /**
     * Shows the voucher dialog bound to the given activity.
     */
    public void displayRedeemVoucherDialog(Activity context) {
        RedeemVoucherDialog redeemVoucherDialog = new RedeemVoucherDialog(context);
        redeemVoucherDialog.show();
    }

    /**
     * True when the configured account management URL is not blank.
     */
    public boolean hasManageAccountUrl() {
        return !StringUtils.isBlank(SettingsHelper.getAccountManagementUrl());
    }

    public LannelorAsset getCurrentAsset() {
        return currentAsset;
    }

    public void setCurrentAsset(LannelorAsset currentAsset) {
        this.currentAsset = currentAsset;
    }

    /**
     * Prefers the external URL when one is configured, otherwise falls back to the in-app dialog.
     */
    public void manageAccount(Activity activity) {
        if (LannelorApplication.getInstance().getUserManager().hasManageAccountUrl()) {
            manageExternalAccount(activity);
        } else {
            LannelorApplication.getInstance().getUserManager().displayManageAccountDialog(activity);
        }
    }

    /**
     * Opens the configured URL with ACTION_VIEW; if no app can handle it, startActivity throws
     * ActivityNotFoundException to the caller.
     */
    public void manageExternalAccount(Context context) {
        Uri uriUrl = Uri.parse(SettingsHelper.getAccountManagementUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
        context.startActivity(intent);
    }

    /**
     * Called once per verifyEntitlement result. When success is false the check did not complete
     * and isEntitled is always false, so it must not be read as a denial.
     */
    public interface UserManagerDelegate {
        public void productEntitled(Product product, boolean isEntitled, boolean success);
    }

    /**
     * Carries a single check result from the background work to onPostExecute, keeping the product
     * together with both flags.
     */
    private class EntitlementResponse {

        private Product mProduct;
        private boolean mProductEntitled;
        private boolean mEntitlementCheckSuccess;

        public EntitlementResponse(Product product, boolean productEntitled, boolean entitlementCheckSuccess) {
            mProduct = product;
            mProductEntitled = productEntitled;
            mEntitlementCheckSuccess = entitlementCheckSuccess;
        }

        public Product getProduct() {
            return mProduct;
        }

        public boolean isProductEntitled() {
            return mProductEntitled;
        }

        public boolean isEntitlementCheckSuccess() {
            return mEntitlementCheckSuccess;
        }
    }
}
