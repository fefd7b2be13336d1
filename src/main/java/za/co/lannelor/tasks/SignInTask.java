/*
 * Signs a user in. onPreExecute shows a progress dialog the user cannot dismiss, and
 * doInBackground posts the credentials with the sign-in timeout and turns the reply into an
 * AuthenticatedUser. onPostExecute then closes the dialog and hands the result and activity to the
 * user manager's processAuthenticatedUser, while cancellation instead closes the dialog and shows
 * an error alert. Both closing paths rely on onPreExecute having created the dialog first.
 */
package za.co.lannelor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.util.JSONResponse;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * 'User Sign In' Task used to retrieve the user's auth token.
 */
public class SignInTask extends RequestJSONTask<String, Void, AuthenticatedUser> {

    private ProgressDialog progress;
    private Activity activity;

    public SignInTask(Activity activity) {

        this.activity = activity;
    }

    @Override
    protected void onCancelled() {

        progress.dismiss();

        // The OK listener does nothing; pressing an AlertDialog button dismisses the dialog by
        // itself.
        Dialog alert = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.user_signing_in_error_title)
                .setMessage(R.string.alert_dialog_cannot_signin)
                .setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();

        alert.show();
    }

    protected void onPreExecute() {

        progress = new ProgressDialog(activity);
        progress.setOwnerActivity(activity);
        // Returning true from this listener consumes every key event while the dialog shows, not
        // only back.
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {

                return true; //disable the back button
            }
        });
        progress.setCancelable(false);
        progress.setTitle(activity.getString(R.string.user_signing_in_title));
        progress.setMessage(activity.getString(R.string.user_signing_in_message));
        progress.show();
    }

    protected AuthenticatedUser doInBackground(String... urls) {

        try {

            // Fewer than two arguments throws here and is caught at the end, giving an empty
            // AuthenticatedUser.
            String URL = urls[0];

            // urls[0] is the URL and urls[1] the form body posted to it (user name and password).
            // A null here reaches processAuthenticatedUser as a null result, which is distinct
            // from a failed sign-in.
            JSONResponse jsonResponse = this.retrieveJSONPost(URL, urls[1], LANNELOR_CONSTANTS.TIMEOUT_SIGNIN);
            if (jsonResponse == null)
                return null;

            AuthenticatedUser authenticatedUser = new AuthenticatedUser();
            JSONObject jsonObject;
            try {
                // The reply may be a JSON array, whose first object is used, or a single object;
                // an empty array [] fails both parses and lands in the outer catch.
                JSONArray jsonArray = new JSONArray(jsonResponse.getResponseString());
                jsonObject = jsonArray.getJSONObject(0);
            } catch (JSONException e) {

                jsonObject = new JSONObject(jsonResponse.getResponseString());
            }

            if (jsonResponse.getSuccess()) {

                // The user counts as authenticated only when the reply is 200 and authToken is
                // present and not blank.
                if (jsonObject.has("authToken")) {

                    authenticatedUser.setAuthenticationToken(jsonObject.getString("authToken"));
                    if (!StringUtils.isBlank(authenticatedUser.getAuthenticationToken()))
                        authenticatedUser.setUserAuthenticated(true);
                    else
                        authenticatedUser.setUserAuthenticated(false);
                } else
                    authenticatedUser.setUserAuthenticated(false);

                /* decode the user object */
                try {

                    // The user field is Base64 text holding a UTF-8 JSON object whose id comes
                    // from id or else userId. If neither key exists the id is left as it was, and
                    // any decode or parse failure sets it to 0 while keeping the authentication
                    // result.
                    byte[] data = Base64.decode(jsonObject.getString("user"), Base64.DEFAULT);
                    String userObjectStr = new String(data, "UTF-8");
                    JSONObject userJsonObject = new JSONObject(userObjectStr);
                    if (userJsonObject.has("id"))
                        authenticatedUser.setUserId(userJsonObject.getInt("id"));
                    else if (userJsonObject.has("userId"))
                        authenticatedUser.setUserId(userJsonObject.getInt("userId"));
                } catch (Exception e) {
                    authenticatedUser.setUserId(0);

                    if (!StringUtils.isBlank(e.getMessage()))
                        Log.e(getClass().getSimpleName(), e.getMessage());
                }
            } else {

                // A non-200 reply never authenticates; errorMessage is copied only if the server
                // sent one.
                authenticatedUser.setUserAuthenticated(false);
                if (jsonObject.has("errorMessage"))
                    authenticatedUser.setErrorMessage(jsonObject.getString("errorMessage"));
            }

            return authenticatedUser;
        } catch (Exception e) {

            if (!StringUtils.isBlank(e.getMessage()))
                Log.e(getClass().getSimpleName(), e.getMessage());

            // Unexpected failures return a fresh AuthenticatedUser rather than null, so the user
            // manager can tell this case apart from a request that got no response.
            return new AuthenticatedUser();
        }
    }

    protected void onPostExecute(final AuthenticatedUser result) {

        try {

            // The dialog is closed before the result is processed, and any exception from either
            // step is only logged.
            progress.dismiss();
            LannelorApplication.getInstance().getUserManager().processAuthenticatedUser(result, activity);
        } catch (Exception e) {

            if (!StringUtils.isBlank(e.getMessage()))
                Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

}
