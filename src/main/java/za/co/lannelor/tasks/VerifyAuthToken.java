/*
 * Checks a stored auth token by sending a GET to the given URL and passes the resulting
 * AuthenticatedUser to the main activity's processVerifyAuthToken on the UI thread. Unlike
 * RequestJSONTask, it builds a client with default parameters and no Token header, and it uses its
 * own private JSONResponse type. A null result means no response was read. Otherwise the user is
 * authenticated only for a 200 reply carrying a non-empty authToken, and a failed check may carry
 * the server's errorMessage.
 */
package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.helpers.PlatformApiHelper;

public class VerifyAuthToken extends AsyncTask<String, Void, AuthenticatedUser> {

    private LannelorMainActivity activity;

    public VerifyAuthToken(LannelorMainActivity activity) {
        this.activity = activity;
    }

    /**
     * The body is decoded with the platform's default charset and joined without line breaks. The
     * finally block shuts the client down whether the request succeeds or not, and a
     * ClientProtocolException or IOException yields null.
     */
    private JSONResponse retrieveJSON(String URL) {
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(URL);
        httpGet = PlatformApiHelper.addAgentUserHeader(httpGet);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONResponse jsonResponse = new JSONResponse();
            jsonResponse.setResponseString(builder.toString());
            jsonResponse.setSuccess(statusCode == HttpStatus.SC_OK);

            return jsonResponse;

        } catch (ClientProtocolException e) {
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e("VerifyAuthToken", e.getMessage());
        } catch (IOException e) {
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e("VerifyAuthToken", e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    protected AuthenticatedUser doInBackground(String... urls) {

        String URL = urls[0];

        JSONResponse jsonResponse = this.retrieveJSON(URL);
        if (jsonResponse == null)
            return null;

        // The user is created before parsing, so a parse failure below still returns this object,
        // with only the fields set so far, rather than null.
        AuthenticatedUser authenticatedUser = new AuthenticatedUser();

        try {

            JSONObject jsonObject;
            try {
                // Array replies use their first object; anything that is not an array is parsed as
                // one object.
                JSONArray jsonArray = new JSONArray(jsonResponse.getResponseString());
                jsonObject = jsonArray.getJSONObject(0);
            } catch (JSONException e) {

                jsonObject = new JSONObject(jsonResponse.getResponseString());
            }

            if (jsonResponse.getSuccess()) {
                // getString throws when authToken is missing, so a 200 reply without it ends in
                // the catch below with authentication never set.
                authenticatedUser.setAuthenticationToken(jsonObject.getString("authToken"));

                // Only null or the empty string count as missing here; a token made only of spaces
                // is accepted.
                if (authenticatedUser.getAuthenticationToken() != null && !"".equals(authenticatedUser.getAuthenticationToken())) {
                    authenticatedUser.setUserAuthenticated(true);
                } else {
                    authenticatedUser.setUserAuthenticated(false);
                }
            } else {
                authenticatedUser.setUserAuthenticated(false);
                // There was an error with the auth token, check to see what it was.
                if (jsonObject.has("errorMessage")) {
                    authenticatedUser.setErrorMessage(jsonObject.getString("errorMessage"));
                }
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e("VerifyAuthToken", e.getMessage());
        }

        return authenticatedUser;
    }

    protected void onPostExecute(final AuthenticatedUser result) {
        try {
            // result may be null when no response was read; exceptions from the activity are only
            // logged.
            activity.processVerifyAuthToken(result);
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e("VerifyAuthToken", e.getMessage());
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * This nested type hides za.co.lannelor.util.JSONResponse inside this class. success stays
     * null until it is set.
     */
    private class JSONResponse {
        /**
         * retrieveJSON sets success before returning any instance, so unboxing it in
         * doInBackground never meets null.
         */
        private Boolean success;
        private String responseString;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getResponseString() {
            return responseString;
        }

        public void setResponseString(String responseString) {
            this.responseString = responseString;
        }
    }

}
