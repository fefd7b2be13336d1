/*
 * Runs in two phases inside one try block. For each product it sends a DELETE for every highlight
 * flagged deleted and collects that product's modified highlights; it then serialises the
 * collected list and posts it once. Each collected highlight is given its notes, read from the
 * note table just before it is added, so the serialised list carries them. Nothing happens unless
 * a user is signed in. Any exception ends the run at that point with FAILURE, and local removals
 * already made stay removed. The refetch in onPostExecute runs on the UI thread with the activity
 * from the constructor.
 */
package za.co.lannelor.tasks.highlights;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Background sync of the highlights of every product, as SyncAssetHighlights does for one: local
 * deletions are sent one request at a time, then all modified highlights, each with its notes, go
 * in a single POST. On success all highlights are fetched again. The result is the string
 * "SUCCESS" or "FAILURE".
 */
public class SyncAllHighlights extends AsyncTask<Void, Void, String> {
    /**
     * Kept only to hand to getAllHighlights after a successful POST.
     */
    private Activity activity;

    public SyncAllHighlights(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays FAILURE when no user is signed in or the POST gets a status other than 200 or 201,
        // so no refetch follows.
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                // Filled across all products; when none is modified it stays empty and the POST
                // still goes out, with the body [].
                List<LannelorHighlight> list = new ArrayList<LannelorHighlight>();

                for (Product product : Product.findAllProducts()) {
                    //GET DELETED ITEMS AND DELETE THEM ON SERVER
                    for (LannelorHighlight deletedHighlight : LannelorHighlight.findLannelorHighlightsForProductByDeleted(product.getId(), true)) {
                        String url = PlatformApiHelper.generateSyncHighlightUrl(deletedHighlight.getId());
                        HttpDelete httpDelete = new HttpDelete(url);
                        httpDelete.setHeader("Content-Type", "application/json");
                        httpDelete.setHeader("Accept", "application/json");
                        httpDelete.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                        httpDelete = PlatformApiHelper.addAgentUserHeader(httpDelete);
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpResponse httpResponse = httpClient.execute(httpDelete);

                        // As in SyncAssetHighlights: any other status leaves the row flagged
                        // deleted for the next run.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            LannelorHighlight.removeLannelorHighlight(deletedHighlight.getId());
                        }
                        else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND
                                && deletedHighlight.getVersion() == 1) {
                            // A 404 alone is not enough: a row with version 2 or more stays
                            // flagged, and its DELETE is sent again next run.
                            LannelorHighlight.removeLannelorHighlight(deletedHighlight.getId());
                        }
                    }

                    for (LannelorHighlight highlight : LannelorHighlight.findLannelorHighlightsForProductByModified(product.getId(), true)) {
                        // The notes are set on each highlight before it is listed, so they are
                        // serialised with it in the POST.
                        highlight.setNotes(Note.findNotesByHighlightId(highlight.getId()));
                        list.add(highlight);
                    }
                }

                ObjectMapper mapper = new ObjectMapper();
                byte[] bytes = mapper.writeValueAsBytes(list);
                // UTF-8 bytes carried through ISO-8859-1 unchanged, as in SyncAssetHighlights.
                String body = new String(bytes, "ISO-8859-1");

                String url = PlatformApiHelper.generateSyncAllHighlightsUrl();
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json");
                post.setHeader("Accept", "application/json");
                post.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                post = PlatformApiHelper.addAgentUserHeader(post);

                // StringEntity without a charset encodes as ISO-8859-1, so each char of body
                // becomes the byte it came from and Jackson's UTF-8 output is sent as it was.
                StringEntity input = new StringEntity(body);
                post.setEntity(input);

                HttpParams httpParameters = new BasicHttpParams();
                // These timeouts govern the POST only; each DELETE uses a client with default
                // parameters.
                HttpConnectionParams.setConnectionTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_SYNC_ALL_HIGHLIGHTS);
                HttpConnectionParams.setSoTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_SYNC_ALL_HIGHLIGHTS);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpResponse httpResponse = httpClient.execute(post);

                // This method leaves local modified rows as they are, whatever the status.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    result = "SUCCESS";
                }
            }
        }
        catch (Exception e) {
            // An exception with a blank message is not logged but still yields FAILURE.
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("SyncAllHighlights", e.getMessage());
            }
            result = "FAILURE";
        }

        return result;
    }

    protected void onPostExecute(String result) {
        if (StringUtils.equals("SUCCESS", result)) {
            // Called only on SUCCESS, so a failed run triggers no refetch.
            LannelorApplication.getInstance().getUserManager().getAllHighlights(activity);
        }

        super.onPostExecute(result);
    }
}
