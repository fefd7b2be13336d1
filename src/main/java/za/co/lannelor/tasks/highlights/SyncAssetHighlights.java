/*
 * Sends one product's local highlight changes to the server off the UI thread and, after a
 * successful push, has the user manager load that product's highlights. doInBackground issues an
 * HTTP DELETE for every highlight marked deleted. It then attaches each modified highlight's notes
 * and posts the modified highlights as one JSON array. The constructor fields are the only shared
 * state, and the returned "SUCCESS" or "FAILURE" string decides what onPostExecute does.
 */
package za.co.lannelor.tasks.highlights;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

public class SyncAssetHighlights extends AsyncTask<Void, Void, String> {
    /**
     * productIntId drives the local highlight queries, while both identifiers go to
     * getAssetHighlights on success.
     */
    private String productId;
    private int productIntId;

    public SyncAssetHighlights(String productId, int productIntId) {
        this.productId = productId;
        this.productIntId = productIntId;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
        // AsyncTask does not call onPostExecute for a cancelled task, so cancellation skips the
        // highlight load.
        super.onCancelled();
    }

    protected void onPostExecute(String result) {
        if (StringUtils.equals("SUCCESS", result)) {
            // Runs on the UI thread; any result other than "SUCCESS" does nothing here.
            LannelorApplication.getInstance().getUserManager().getAssetHighlights(productId, productIntId);
        }

        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {

        // Only a 200 or 201 from the final post changes this, so being signed out or any exception
        // returns "FAILURE".
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {



                //GET DELETED ITEMS AND DELETE THEM ON SERVER
                List<LannelorHighlight> lannelorHighlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(productIntId, true);


                // All deletes finish before the post; a thrown exception in any of them skips
                // every later step, including the post.
                for(LannelorHighlight deletedHighlight : lannelorHighlights)
                {
                    String url = PlatformApiHelper.generateSyncHighlightUrl(deletedHighlight.getId());
                    HttpDelete httpDelete = new HttpDelete(url);
                    httpDelete.setHeader("Content-Type", "application/json");
                    httpDelete.setHeader("Accept", "application/json");
                    httpDelete.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                    httpDelete = PlatformApiHelper.addAgentUserHeader(httpDelete);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpClient.execute(httpDelete);

                    // A 200 removes the local highlight, as does a 404 when the highlight's
                    // version is 1; otherwise the highlight is kept and the response body is read.
                    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        LannelorHighlight.removeLannelorHighlight(deletedHighlight.getId());
                    }
                    else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND
                            && deletedHighlight.getVersion() == 1) {
                        LannelorHighlight.removeLannelorHighlight(deletedHighlight.getId());
                    }
                    else {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                        StringBuilder builder = new StringBuilder();
                        for (String line = null; (line = reader.readLine()) != null; ) {
                            builder.append(line).append("\n");
                        }
                        // The error body goes to standard output, not to Log.
                        System.out.println(builder.toString());
                    }
                    httpClient.getConnectionManager().shutdown();
                }

                List<LannelorHighlight> list = LannelorHighlight.findLannelorHighlightsForProductByModified(productIntId, true);

                // Each modified highlight is given its notes, looked up by highlight id, before
                // the list is serialized, so the notes can travel in the same JSON body.
                for (LannelorHighlight highlight : list) {
                    highlight.setNotes(Note.findNotesByHighlightId(highlight.getId()));
                }

                ObjectMapper mapper = new ObjectMapper();
                byte[] bytes = mapper.writeValueAsBytes(list);
                // Each byte becomes one ISO-8859-1 char, which StringEntity's default ISO-8859-1
                // encoding turns back into the same byte, so UTF-8 text from Jackson reaches the
                // server intact; for example bytes 0xC3 0xA9 are sent as 0xC3 0xA9.
                String body = new String(bytes, "ISO-8859-1");

                String url = PlatformApiHelper.generateSyncAssetHighlightsUrl();
                HttpPost post = new HttpPost(url);
                post.setHeader("Content-Type", "application/json");
                post.setHeader("Accept", "application/json");
                post.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                post = PlatformApiHelper.addAgentUserHeader(post);

                StringEntity input = new StringEntity(body);
                post.setEntity(input);

                HttpParams httpParameters = new BasicHttpParams();
                // 600000 ms, i.e. ten minutes, used for both the connect and the read timeout.
                int timeoutConnection = LANNELOR_CONSTANTS.TIMEOUT_SYNC_ASSET_HIGHLIGHTS;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = LANNELOR_CONSTANTS.TIMEOUT_SYNC_ASSET_HIGHLIGHTS;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);


                HttpResponse httpResponse = httpClient.execute(post);

                // Either 200 or 201 counts as success; other statuses keep "FAILURE".
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
                    result = "SUCCESS";
                }
            }
            else{
                result = "FAILURE";
            }
        }
        catch (Exception e) {
            // Log.e rejects a null message, so blank messages are skipped.
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("SyncAssetHighlights", e.getMessage());
            }
            result = "FAILURE";
        }

        return result;
    }
}
