package za.co.lannelor.tasks.highlights;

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
 * Background fetch of one product's bookmarks. A 304 leaves everything as it is. On a 200 the
 * server's bookmarks replace the product's unmodified ones and the new ETag is kept. The result is
 * the string "SUCCESS" or "FAILURE".
 */
public class GetAssetBookmarks extends AsyncTask<Void, Void, String> {
    /**
     * productId (the asset's guid) names the asset on the server; productIntId keys the local rows.
     */
    private String productId;
    private int productIntId;

    public GetAssetBookmarks(String productId, int productIntId) {
        this.productId = productId;
        this.productIntId = productIntId;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                String eTagIdentifier = LANNELOR_CONSTANTS.GET_ASSET_BOOKMARKS_ETAG + productId;
                String url = PlatformApiHelper.generateGetAssetBookmarksUrl(productId, 1, LANNELOR_CONSTANTS.HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE);
                HttpGet get = new HttpGet(url);
                get.setHeader("Content-Type", "application/json");
                get.setHeader("Accept", "application/json");
                get.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                get = PlatformApiHelper.addETagHeaderToRequest(get, eTagIdentifier);
                get = PlatformApiHelper.addAgentUserHeader(get);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ASSET_BOOKMARKS);
                HttpConnectionParams.setSoTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ASSET_BOOKMARKS);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpResponse httpResponse = httpClient.execute(get);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    result = "SUCCESS";
                }
                else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ObjectMapper mapper = new ObjectMapper();
                    List<LannelorBookmark> list = mapper.readValue(httpResponse.getEntity().getContent(), new TypeReference<List<LannelorBookmark>>() {});

                    for (LannelorBookmark bookmark : LannelorBookmark.findBookmarksForProductByModified(productIntId, false)) {
                        LannelorBookmark.removeBookmark(bookmark.getId());
                    }
                    Product product = Product.findProductById(productIntId);
                    for (LannelorBookmark bookmark : list) {
                        saveBookmark(bookmark, product);
                    }

                    PlatformApiHelper.persistETag(eTagIdentifier, httpResponse.getFirstHeader("ETag").getValue());
                    result = "SUCCESS";
                }
            }
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("GetAssetBookmarks", e.getMessage());
            }
            result = "FAILURE";
        }

        return result;
    }

    /**
     * Saves a bookmark from the server unmodified under the local product. A local row left with
     * the same id was changed on this device (the unmodified ones are removed first): it stays
     * when it is newer than the server's copy, else the server's copy (the change as synced)
     * replaces it.
     */
    static void saveBookmark(LannelorBookmark bookmark, Product product) {
        LannelorBookmark localBookmark = LannelorBookmark.findBookmarkById(bookmark.getId());
        if (localBookmark != null && bookmark.getUpdatedDate().before(localBookmark.getUpdatedDate())) {
            return;
        }

        bookmark.setAsset(product);
        LannelorBookmark.addBookmark(bookmark, false);
    }
}
