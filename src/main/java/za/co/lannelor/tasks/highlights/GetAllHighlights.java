/*
 * Synchronises the signed-in user's highlights from the server into the local database. The
 * request sends the ETag stored under GET_ALL_HIGHLIGHTS_ETAG, and a 304 answer returns SUCCESS
 * without changing anything. On a 200 answer, the body is parsed as a list of highlights, and
 * every product's highlights returned by the modified-false query are removed. Each received
 * highlight is then saved through GetAssetHighlights.saveHighlight, and the new ETag is persisted.
 * Any exception, a signed-out user or another status code gives FAILURE.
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
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Background fetch of all the user's highlights, as GetAssetHighlights does for one product. Each
 * highlight is filed under the local product of its asset guid; one whose asset is not on this
 * device is skipped. The result is the string "SUCCESS" or "FAILURE".
 */
public class GetAllHighlights extends AsyncTask<Void, Void, String> {
    /**
     * UserManager hands over its activity; the fetch itself does not use it.
     */
    public GetAllHighlights(Activity activity) {
    }

    /**
     * Runs on the background thread and returns SUCCESS or FAILURE.
     */
    @Override
    protected String doInBackground(Void... params) {
        // Stays FAILURE when the user is signed out or the status is neither 304 nor 200.
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                // Only the first page is fetched, with HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE as the
                // page size.
                String url = PlatformApiHelper.generateGetAllHighlightsUrl(1, LANNELOR_CONSTANTS.HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE);
                HttpGet get = new HttpGet(url);
                get.setHeader("Content-Type", "application/json");
                get.setHeader("Accept", "application/json");
                get.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                // The ETag stored after the previous 200 answer is sent so that an unchanged list
                // comes back as 304.
                get = PlatformApiHelper.addETagHeaderToRequest(get, LANNELOR_CONSTANTS.GET_ALL_HIGHLIGHTS_ETAG);
                get = PlatformApiHelper.addAgentUserHeader(get);

                HttpParams httpParameters = new BasicHttpParams();
                // The same timeout bounds both the connect and the read.
                HttpConnectionParams.setConnectionTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ALL_HIGHLIGHTS);
                HttpConnectionParams.setSoTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ALL_HIGHLIGHTS);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpResponse httpResponse = httpClient.execute(get);

                // With a 304 answer nothing is deleted or saved and the task still reports
                // SUCCESS.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    result = "SUCCESS";
                }
                else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ObjectMapper mapper = new ObjectMapper();
                    List<LannelorHighlight> list = mapper.readValue(httpResponse.getEntity().getContent(), new TypeReference<List<LannelorHighlight>>() {});

                    // The highlights that the modified-false query returns for each product are
                    // deleted, so the downloaded list becomes their replacement; rows outside that
                    // query are kept.
                    for (Product product : Product.findAllProducts()) {
                        for (LannelorHighlight highlight : LannelorHighlight.findLannelorHighlightsForProductByModified(product.getId(), false)) {
                            LannelorHighlight.removeLannelorHighlight(highlight.getId());
                        }
                    }
                    for (LannelorHighlight highlight : list) {
                        // Product.findProductByProductId returns null for a guid with no local
                        // product, and the highlight is then dropped.
                        Product product = Product.findProductByProductId(highlight.getAssetGuid());
                        if (product != null) {
                            GetAssetHighlights.saveHighlight(highlight, product);
                        }
                    }

                    // The ETag is stored last, so any save that throws leaves the previous ETag
                    // and forces a full fetch next time. A response without an ETag header throws
                    // here after the local rows have already changed.
                    PlatformApiHelper.persistETag(LANNELOR_CONSTANTS.GET_ALL_HIGHLIGHTS_ETAG, httpResponse.getFirstHeader("ETag").getValue());
                    result = "SUCCESS";
                }
            }
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("GetAllHighlights", e.getMessage());
            }
            // Network, parsing and database errors all end up here and return FAILURE.
            result = "FAILURE";
        }

        return result;
    }
}
