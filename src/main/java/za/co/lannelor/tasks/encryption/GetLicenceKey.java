/*
 * Fetches a licence key for one asset from the platform API on a background thread, then acts on
 * the answer on the UI thread. doInBackground posts a JSON request built from the signed-in user's
 * token, installation UUID, device id and a public key derived from the application checksum; it
 * records the HTTP status in httpStatusCode and returns the raw body. onPostExecute branches on
 * that status. Any status other than 200 becomes a localized message in a dialog, with cleanup for
 * an expired licence. A 200 body is stored as a LicenceKey and passed to the reader activity or
 * the PDF loader. The constructor flags decide which of these follow-ups run.
 */
package za.co.lannelor.tasks.encryption;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.activities.EpubReaderActivity;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.encryption.LicenceKeyRequest;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.view.LannelorProgressDialog;

public class GetLicenceKey extends AsyncTask<Integer, Integer, String> {
	
	/**
	 * Only when true is a progress dialog created in onPreExecute and dismissed in onPostExecute
	 * or onCancelled.
	 */
	private boolean showProgress;
	private Activity activity;
	/**
	 * When true, an error dialog's OK finishes the activity, and an expired licence is broadcast
	 * rather than deleted here.
	 */
	private boolean openingAsset;
	/**
	 * Overwritten from params[0] in doInBackground when the user is signed in, so a value set
	 * earlier does not survive that.
	 */
	private int entityId;
	private LannelorProgressDialog progress;
	/**
	 * Stays 0 if the user is not signed in or the request fails before a response arrives;
	 * onPostExecute then takes the error branch because 0 is not 200.
	 */
	private int httpStatusCode = 0;
	private LannelorAsset lannelorAsset;
	/**
	 * Stored on the saved LicenceKey and sent as the extra of the expiry broadcast.
	 */
	private String assetId;
	private boolean loadingPdf;
	/**
	 * Used only for an expired licence when openingAsset is false: the local file is deleted and
	 * the calling screen refreshed.
	 */
	private boolean updateAssets;
	
	public int getEntityId() {
		return entityId;
	}

	public void setsetEntityId(int entityId) {
		this.entityId = entityId;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public GetLicenceKey (Activity activity, LannelorAsset lannelorAsset, String assetId, boolean showProgress, boolean openingAsset, boolean loadingPdf, boolean updateAssets) {
		this.activity = activity;
		this.lannelorAsset = lannelorAsset;
		this.assetId = assetId;
		this.showProgress = showProgress;
		this.openingAsset = openingAsset;
		this.loadingPdf = loadingPdf;
		this.updateAssets = updateAssets;
	}
	
	@Override
	protected void onCancelled() {
		// Unlike the error dialogs in onPostExecute, this dialog finishes the activity whether or
		// not an asset was being opened.
		if (showProgress && progress != null)progress.dismiss();
		if (activity != null) {
			Dialog alert = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)		
				.setMessage(R.string.alert_dialog_cannot_get_licence_key)
				.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activity.finish();
					}
				})
				.create();
			alert.show();			
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(showProgress){
			progress = LannelorProgressDialog.show(activity, null, null, true, false);
		}
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		try {
			// When signed out, nothing is sent and null is returned, leaving httpStatusCode at 0.
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			
				// The caller must pass the entity id as the first argument; an empty argument list
				// throws here and is caught below, giving null.
				entityId = params[0];				
				String deviceId = Settings.Secure.getString(LannelorApplication.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
				ApplicationChecksum applicationChecksum = ApplicationChecksum.getApplicationChecksum(LannelorApplication.getInstance().getUserManager().getUserId());
				// The public key comes from a checksum fetched for the current user id, so a
				// different user sends a different key.
				String publicKey = ApplicationChecksum.getPublicKey(applicationChecksum);
								
				LicenceKeyRequest licenceKeyRequest = new LicenceKeyRequest();
				licenceKeyRequest.setAuthToken(LannelorApplication.getInstance().getUserManager().getAuthToken());
				licenceKeyRequest.setUuId(LannelorApplication.getInstance().getApplicationInstallationUUID());
				licenceKeyRequest.setEntityId(entityId);
				licenceKeyRequest.setUserId(LannelorApplication.getInstance().getUserManager().getUserId());
				licenceKeyRequest.setDeviceId(deviceId);
				licenceKeyRequest.setPublicKey(publicKey);
				licenceKeyRequest.setDevicePlatform("android");
				licenceKeyRequest.setDeviceApplicationVersion(LannelorApplication.getInstance().getApplicationVersion());
	
			    ObjectMapper mapper = new ObjectMapper();
			    // Jackson writes the request's bean properties as the JSON body.
			    String jsonBody = mapper.writeValueAsString(licenceKeyRequest);
	
				// Prepare the request
				String endpointUrl = PlatformApiHelper.generateGetLicenceKeyUrl();
			    HttpPost post = new HttpPost(endpointUrl);
			    
				// Prepare headers
			    post.setHeader("Content-Type", "application/json");
			    post.setHeader("Accept", "application/json");
			    
			    // The helper's return value replaces post, so the headers set above must already
			    // be on the object it is given.
			    post = PlatformApiHelper.addAgentUserHeader(post); 
			    
			    // Prepare json body
			    post.setEntity(new StringEntity(jsonBody));
			    
			    // Set the timeout parameters
			    HttpParams httpParameters = new BasicHttpParams();
			    // 20000 ms each to connect and to wait for data, so a silent server fails after
			    // about 20 s instead of hanging the task.
			    int timeoutConnection = 20000;
			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			    int timeoutSocket = 20000;
			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
			    // Create new HttpClient
			    HttpClient httpClient = new DefaultHttpClient(httpParameters);
	
				// Execute the request
				HttpResponse response = httpClient.execute(post);
				// The status is recorded before the body is read, so if reading fails the status
				// survives while the result is null.
				httpStatusCode = response.getStatusLine().getStatusCode();
				
	            // Retrieve the response and return it as a string
	            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            StringBuilder builder = new StringBuilder();
	            // Each line is re-terminated with a newline; JSON parsing in onPostExecute ignores
	            // this whitespace.
	            for (String line = null; (line = reader.readLine()) != null;) {
	                builder.append(line).append("\n");
	            }
	            return builder.toString();
			}
		}
	    catch (Exception e) {
	    	// Every failure ends with a null result; the log entry is skipped only when the
	    	// exception has no message.
	    	if (!StringUtils.isBlank(e.getMessage()))Log.e(getClass().getSimpleName(), e.getMessage());
	    }
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		try {
			if (showProgress && progress != null)progress.dismiss();
			// The error body must carry status, type and message. getString throws on a missing
			// key, which jumps to the outer catch, where only an opening reader gets the generic dialog.
			if (getHttpStatusCode() != 200) {
				JSONObject jsonObject = new JSONObject(result);
				String httpStatus = jsonObject.getString("status");				
				String httpStatusType = jsonObject.getString("type");
				String httpStatusMessage = jsonObject.getString("message");
				
				// Only this status and type pair gets a local string; any other 500 body shows the
				// server's own message.
				if (getHttpStatusCode() == 500) {
					if (StringUtils.equals(httpStatus, "INTERNAL_SERVER_ERROR") && StringUtils.equals(httpStatusType, "INVALID_AUTH_TOKEN")) {
						httpStatusMessage = activity.getString(R.string.drm_invalid_auth_token);
					}
				}
				else if (getHttpStatusCode() == 403) {
					// Each known FORBIDDEN type maps to a local string, while an unknown type
					// keeps the server's message.
					if (StringUtils.equals(httpStatus, "FORBIDDEN")) {
						if (StringUtils.equals(httpStatusType, "NOT_ENTITLED"))httpStatusMessage = activity.getString(R.string.drm_not_entitled);
						else if (StringUtils.equals(httpStatusType, "ASSET_NOT_FOUND"))httpStatusMessage = activity.getString(R.string.drm_asset_not_found);
						else if (StringUtils.equals(httpStatusType, "DEVICE_LIMIT_EXCEEDED")) {
							httpStatusMessage = activity.getString(R.string.drm_limit_reached);
						}
						else if (StringUtils.equals(httpStatusType, "INCOMPATIBLE_DEVICE_APPLICATION_VERSION"))httpStatusMessage = activity.getString(R.string.drm_application_update_required);
						else if (StringUtils.equals(httpStatusType, "LICENSE_PERIOD_EXPIRED")) {
							httpStatusMessage = activity.getString(R.string.drm_licence_expired);
							// While a reader is opening the asset, removal is left to whatever
							// listens for this local broadcast, keyed by assetId.
							if (openingAsset) {
								Intent deleteExpiredIntent = new Intent();
								deleteExpiredIntent.setAction("licence.key.expired");
								deleteExpiredIntent.putExtra("licence.key.expired.asset.id", assetId);
								LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(deleteExpiredIntent);
							}
							else if (updateAssets)
							{
								// The main screen also clears the asset's file reference before
								// redrawing, while the library screen reloads its artifacts first.
								LannelorApplication.getInstance().getAssetManager().deleteFile(lannelorAsset, activity);
								if (activity instanceof LannelorMainActivity) {
									lannelorAsset.setAssetFile(null);
									((LannelorMainActivity)activity).updateActivityGridView();
								}
								else if (activity instanceof LannelorLibraryActivity) {
									((LannelorLibraryActivity)activity).loadArtifacts();
									((LannelorLibraryActivity)activity).updateActivityGridView();
								}
							}
						}
					}
				}
				
				// The message is prefixed with the asset title when an asset was given, e.g.
				// "Title: message".
				if (activity != null) {
					Dialog alert = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)		
						.setTitle(R.string.alert_dialog_cannot_get_licence_key_title)
						.setMessage((lannelorAsset != null ? lannelorAsset.getTitle() + ": " + httpStatusMessage : httpStatusMessage))
						.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (openingAsset)activity.finish();
							}
						})
						.create();
					alert.show();
				}
				
			}
			else if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				String licenceKeyStr = null;
				String expires = null;
				JSONObject jsonObject = new JSONObject(result);
				licenceKeyStr = jsonObject.getString("licenceKey");
				expires = jsonObject.getString("expires");
				// The server may send the text "null" for a key without expiry; it is stored as a
				// real null.
				if (StringUtils.equalsIgnoreCase(expires, "null"))expires = null;
				
				LicenceKey licenceKey = new LicenceKey();
				licenceKey.setAssetId(assetId);
				licenceKey.setLicenceKey(licenceKeyStr);
				licenceKey.setExpires(expires);
				licenceKey.setUserId(LannelorApplication.getInstance().getUserManager().getUserId());
				
				// The returned instance, not the one built above, is what the reader receives.
				LicenceKey savedLicenceKey = LicenceKey.insertLicenceKey(licenceKey);

				// When the activity is neither reader type, only loadingPdf leads anywhere;
				// openingAsset alone does nothing more.
				if (openingAsset || loadingPdf) {					
					if (activity instanceof ViewPDFCtrlActivity) {
						((ViewPDFCtrlActivity)activity).applyLicenceKey(savedLicenceKey);
					}
					else if (activity instanceof EpubReaderActivity) {
						((EpubReaderActivity)activity).applyLicenceKey(savedLicenceKey);
					}
					else if (loadingPdf) {
						// For an asset URL ending in ".snap" the PDF is content.pdf inside the
						// file's path minus ".snap", e.g. /x/book.snap gives /x/book/content.pdf;
						// otherwise the file path is used unchanged.
						LannelorApplication.getInstance().getAssetManager().finishLoadingPdf(activity, StringUtils.endsWithIgnoreCase(lannelorAsset.getAsset_url(), ".snap") ? StringUtils.substringBeforeLast(lannelorAsset.getAssetFile().getAbsolutePath(), ".snap") + File.separator + "content.pdf" : lannelorAsset.getAssetFile().getAbsolutePath(), lannelorAsset);
					}
				}
			}
		} catch (Exception e) {
			// Parse failures, including a missing key or a null result, land here; only an opening
			// reader is told and closed.
			if (!StringUtils.isBlank(e.getMessage()))Log.e(getClass().getSimpleName(), e.getMessage());
			if (openingAsset)finishActivity();
		}
	}
	
	/**
	 * Shows the generic cannot-get-key dialog, whose OK always finishes the activity.
	 */
	private void finishActivity()
	{
		Dialog alert = new AlertDialog.Builder(activity)
		.setIcon(android.R.drawable.ic_dialog_alert)		
		.setTitle(R.string.alert_dialog_cannot_get_licence_key_title)
		.setMessage(R.string.alert_dialog_cannot_get_licence_key)
		.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity.finish();
			}
		})
		.create();
		alert.show();
	}
	
}
