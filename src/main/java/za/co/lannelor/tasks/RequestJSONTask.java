/*
 * Gives AsyncTask subclasses blocking helpers that send an HTTP GET or POST and wrap the reply in
 * a JSONResponse. The JSONResponse holds the raw body text and whether the status was exactly 200.
 * Each call builds its own DefaultHttpClient with the given connect and socket timeout, adds the
 * signed-in user's auth token as a Token header plus the header from PlatformApiHelper, reads the
 * whole body as UTF-8 and then shuts the client down. The body is not parsed here; subclasses do
 * that. An exception during the request makes a helper return null, so callers must test for null
 * before reading success.
 */
package za.co.lannelor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.JSONResponse;

/**
 * An implementation of a class which makes it easier to make GET and POST request to URLs.
 */
public abstract class RequestJSONTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Both timeouts use timeoutMS; with 0, Apache HttpClient waits without limit, which is what
     * the one-argument overload relies on.
     */
    protected JSONResponse retrieveJSON(String URL, int timeoutMS) {

        try {
            HttpGet httpGet = new HttpGet(URL);
            httpGet.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
            // The helper returns the request to use, so its result is assigned back rather than
            // ignored.
            httpGet = PlatformApiHelper.addAgentUserHeader(httpGet);

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMS);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutMS);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpResponse response = httpClient.execute(httpGet);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine strips line breaks, so a multi-line body is joined into one string with no
            // separators; JSON still parses because raw newlines there are only whitespace.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            httpClient.getConnectionManager().shutdown();

            JSONResponse jsonResponse = new JSONResponse();
            jsonResponse.setResponseString(builder.toString());
            // Only 200 counts as success; a 201 or 204 reply is still returned, with success
            // false.
            jsonResponse.setSuccess(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

            return jsonResponse;

        } catch (Exception e) {
            // Any failure, including a timeout or an unreachable host, is logged under the
            // subclass's simple name when it has a message and reported as null.
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e(getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Sends no body of its own, so the entitlements filter below may be used.
     */
    protected JSONResponse retrieveJSONPost(String URL, int timeoutMS) {

        return retrieveJSONPost(URL, null, timeoutMS);
    }

    /**
     * As above, but a non-null formBody (application/x-www-form-urlencoded) is the request's body,
     * so values such as passwords and tokens travel in it and not in the URL.
     */
    protected JSONResponse retrieveJSONPost(String URL, String formBody, int timeoutMS) {

        try {
            HttpPost httpPost = new HttpPost(URL);
            httpPost.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost = PlatformApiHelper.addAgentUserHeader(httpPost);

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMS);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutMS);


            StringBuilder jsonBody = new StringBuilder();

            // A given formBody always wins. Otherwise, when the user manager asks for entitlements
            // only, the body becomes a name filter. In any other case the POST goes out with no
            // body.
            if (formBody != null) {
                httpPost.setEntity(new StringEntity(formBody));
            } else if (LannelorApplication.getInstance().getUserManager().showEntitlementsOnly()) {
                ArrayList<String> entitlementsList = LannelorApplication.getInstance().getUserManager().getEntitledProductIds();
                jsonBody.append("namefilters=");


                try {
                    String entitlements = "";
                    // For ids a and b the body is namefilters=a,b; a null or empty list joins to
                    // blank and sends the fixed placeholder instead, and if join throws the body
                    // is just namefilters=.
                    entitlements = StringUtils.join(entitlementsList, ",");

                    if (StringUtils.isBlank(entitlements))
                        entitlements = "no-entitlements-found";

                    jsonBody.append(entitlements);
                } catch (Exception e) {

                    if (!StringUtils.isBlank(e.getMessage()))
                        Log.e(getClass().getSimpleName(), e.getMessage());
                }


                httpPost.setEntity(new StringEntity(jsonBody.toString()));
            }

            HttpClient httpClient = new DefaultHttpClient(httpParameters);

            HttpResponse response = httpClient.execute(httpPost);

            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            httpClient.getConnectionManager().shutdown();

            JSONResponse jsonResponse = new JSONResponse();
            jsonResponse.setResponseString(builder.toString());
            jsonResponse.setSuccess(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);

            return jsonResponse;

        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage()))
                Log.e(getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Passes 0, so neither the connection nor the read ever times out.
     */
    protected JSONResponse retrieveJSON(String URL) {

        return retrieveJSON(URL, 0);
    }


}
