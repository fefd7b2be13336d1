/*
 * Redeems a voucher code against the server and updates the user's entitled product ids from the
 * reply. onPreExecute shows a progress dialog that keys cannot dismiss. doInBackground sends a GET
 * for the code and wraps the body, and whether the status was 200, in a JSONResponse.
 * onPostExecute, on the UI thread, reads the "entitlements" array into the user manager and shows
 * a success alert. The success alert's OK button sends a local broadcast. Any failure shows an
 * alert with the server's error_message when one can be parsed, otherwise a default string.
 */
package za.co.lannelor.tasks.voucher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.JSONResponse;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Redeem a voucher.
 */
public class RedeemVoucherTask extends AsyncTask<String, Void, JSONResponse> {

    /**
     * Owns both dialogs and supplies their strings, so it must still be showing when the task
     * finishes.
     */
    private Activity activity;
    /**
     * Created in onPreExecute and dismissed in onPostExecute or onCancelled, which assume
     * onPreExecute has already run.
     */
    private ProgressDialog progress;

    public RedeemVoucherTask(Activity activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Show progress indicator prior to beginning.
        progress = new ProgressDialog(activity);
        progress.setOwnerActivity(activity);
        // Returning true consumes every key, including Back, so together with setCancelable(false)
        // the dialog stays up until the task dismisses it.
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return true;
            }
        });
        progress.setCancelable(false);

        progress.setTitle(activity.getString(R.string.redeem_voucher));
        progress.setMessage(activity.getString(R.string.redeeming_voucher));
        progress.show();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        progress.dismiss();

        // The empty string cannot be parsed as a JSON object, so a cancelled redemption shows the
        // default failure text.
        redeemVoucherFailureMessage("");
    }

    @Override
    protected JSONResponse doInBackground(String... params) {
        // execute must be given the voucher code as its first argument.
        String voucherCode = params[0];
        JSONResponse jsonResponse = null;

        try {
            String url = PlatformApiHelper.generateRedeemVoucherUrl(voucherCode);
            HttpGet get = new HttpGet(url);
            get.setHeader("Content-Type", "application/json");
            get.setHeader("Accept", "application/json");
            get.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
            get = PlatformApiHelper.addAgentUserHeader(get);

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = LANNELOR_CONSTANTS.TIMEOUT_REDEEM_VOUCHER;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = LANNELOR_CONSTANTS.TIMEOUT_REDEEM_VOUCHER;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient client = new DefaultHttpClient(httpParameters);
            HttpResponse response = client.execute(get);

            // The body is read whatever the status, so an error reply can supply error_message to
            // the failure dialog; lines are joined without separators.
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),
                    "UTF-8"));
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line);
            }
            client.getConnectionManager().shutdown();

            jsonResponse = new JSONResponse();

            jsonResponse.setResponseString(builder.toString());
            // Only 200 counts as success; any other status keeps the body and goes down the
            // failure path.
            jsonResponse.setSuccess(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
            // A new JSONResponse instead of null, because onPostExecute calls getSuccess on the
            // result without a null check.
            jsonResponse = new JSONResponse();
        }

        return jsonResponse;
    }

    @Override
    protected void onPostExecute(JSONResponse result) {
        super.onPostExecute(result);

        progress.dismiss();
        // A reply such as {"entitlements":["a","b"]} adds "a" and "b" to the user manager's list.
        // A missing "entitlements" key or a non-JSON body makes org.json throw, and that shows the
        // failure dialog with the raw response.
        if (result.getSuccess()) {
            try {
                JSONObject jsonObject = new JSONObject(result.getResponseString());
                JSONArray jsonArray = jsonObject.getJSONArray("entitlements");

                if (jsonArray != null) {
                    List<String> entitledProductIds = new ArrayList<String>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        entitledProductIds.add(jsonArray.getString(i));
                    }

                    if (entitledProductIds != null) {
                        // The ids are appended to the list held by the user manager, and that same
                        // list is then passed back through setEntitledProductIds.
                        LannelorApplication.getInstance().getUserManager().getEntitledProductIds()
                        .addAll(entitledProductIds);
                        LannelorApplication.getInstance().getUserManager()
                        .setEntitledProductIds(
                                LannelorApplication.getInstance().getUserManager().getEntitledProductIds());
                    }

                    redeemVoucherSuccessMessage();
                }
            }
            catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e(this.getClass().getSimpleName(), e.getMessage());
                }

                redeemVoucherFailureMessage(result.getResponseString());
            }
        }
        else {
            redeemVoucherFailureMessage(result.getResponseString());
        }
    }

    /**
     * The completion broadcast goes out through the application context only when the user taps
     * OK, not when the dialog appears.
     */
    private void redeemVoucherSuccessMessage() {
        AlertDialog alert = new AlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.redeem_voucher)
        .setMessage(R.string.alert_dialog_redeem_voucher_success)
        .setNeutralButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent redeemVoucherCompleteIntent = new Intent();
                redeemVoucherCompleteIntent.setAction("com.lannelor.redeem.voucher.complete");
                LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext())
                .sendBroadcast(redeemVoucherCompleteIntent);
            }
        }).create();

        alert.show();
    }

    /**
     * Starts from the default failure text and replaces it only when the string parses as a JSON
     * object with a non-blank error_message. For example {"error_message":"Voucher expired"} shows
     * that text, while an empty or HTML body throws and keeps the default.
     */
    private void redeemVoucherFailureMessage(String responseString) {
        String message = activity.getString(R.string.alert_dialog_redeem_voucher_failure);
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.has("error_message")) {
                String serverMessage = jsonObject.getString("error_message");

                if (!StringUtils.isBlank(serverMessage)) {
                    message = serverMessage;
                }
            }
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        AlertDialog alert = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(activity.getString(R.string.redeem_voucher)).setMessage(message)
        .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            // Left empty, so tapping OK only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();

        alert.show();
    }
}
