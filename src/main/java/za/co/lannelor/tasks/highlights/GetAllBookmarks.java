/*
 * Downloads the signed-in user's bookmark list and rebuilds the local bookmark rows from it. The
 * request carries the stored ETag, and a 304 answer counts as success with nothing changed. On a
 * 200 answer, every product's bookmarks returned by the modified-false query are removed first.
 * Then each received bookmark is saved under its product, and the response's ETag is stored for
 * the next call. A signed-out user or any other status code yields FAILURE, and so does any
 * exception thrown along the way.
 */
package za.co.lannelor.tasks.highlights;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Background fetch of all the user's bookmarks, as GetAssetBookmarks does for one product. Each
 * bookmark is filed under the local product of its asset guid; one whose asset is not on this
 * device is skipped. The result is the string "SUCCESS" or "FAILURE".
 */
public class GetAllBookmarks extends AsyncTask<Void, Void, String> {
    /**
     * UserManager hands over its activity; the fetch itself does not use it.
     */
    public GetAllBookmarks(Activity activity) {
    }

    @Override
    protected String doInBackground(Void... params) {
        // FAILURE is the starting value, so only the two handled status codes can turn it into
        // SUCCESS.
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                // Only page 1 is requested, with HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE as the page
                // size.
                String url = PlatformApiHelper.generateGetAllBookmarksUrl(1, LANNELOR_CONSTANTS.HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE);
                HttpGet get = new HttpGet(url);
                get.setHeader("Content-Type", "application/json");
                get.setHeader("Accept", "application/json");
                get.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                // The ETag saved under GET_ALL_BOOKMARKS_ETAG after the last 200 answer lets the
                // server reply 304 when nothing has changed.
                get = PlatformApiHelper.addETagHeaderToRequest(get, LANNELOR_CONSTANTS.GET_ALL_BOOKMARKS_ETAG);
                get = PlatformApiHelper.addAgentUserHeader(get);

                HttpParams httpParameters = new BasicHttpParams();
                // The same limit applies both to opening the connection and to waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ALL_BOOKMARKS);
                HttpConnectionParams.setSoTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ALL_BOOKMARKS);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpResponse httpResponse = httpClient.execute(get);

                // A 304 answer leaves the local bookmark rows untouched.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    result = "SUCCESS";
                }
                else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ObjectMapper mapper = new ObjectMapper();
                    List<LannelorBookmark> list = mapper.readValue(httpResponse.getEntity().getContent(), new TypeReference<List<LannelorBookmark>>() {});

                    // Rows the modified-false query returns are cleared so the server's list
                    // replaces them; rows it does not return stay in place.
                    for (Product product : Product.findAllProducts()) {
                        for (LannelorBookmark bookmark : LannelorBookmark.findBookmarksForProductByModified(product.getId(), false)) {
                            LannelorBookmark.removeBookmark(bookmark.getId());
                        }
                    }
                    for (LannelorBookmark bookmark : list) {
                        // The asset guid is matched against local product ids, and a null result
                        // means that asset is not on this device.
                        Product product = Product.findProductByProductId(bookmark.getAssetGuid());
                        if (product != null) {
                            GetAssetBookmarks.saveBookmark(bookmark, product);
                        }
                    }

                    // This runs only after every save has succeeded, so a failed save leaves the
                    // old ETag and the next run fetches the list again. If the ETag header is
                    // absent, getFirstHeader returns null and the call throws after the rows were
                    // already replaced.
                    PlatformApiHelper.persistETag(LANNELOR_CONSTANTS.GET_ALL_BOOKMARKS_ETAG, httpResponse.getFirstHeader("ETag").getValue());
                    result = "SUCCESS";
                }
            }
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("GetAllBookmarks", e.getMessage());
            }
            result = "FAILURE";
        }

        return result;
    }
}
