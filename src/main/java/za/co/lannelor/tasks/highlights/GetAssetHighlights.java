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
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

/**
 * Background fetch of one product's highlights, each with its notes and location. A 304 leaves
 * everything as it is. On a 200 the server's highlights replace the product's unmodified ones and
 * the new ETag is kept. The result is the string "SUCCESS" or "FAILURE".
 */
public class GetAssetHighlights extends AsyncTask<Void, Void, String> {
    /**
     * productId (the asset's guid) names the asset on the server; productIntId keys the local rows.
     */
    private String productId;
    private int productIntId;

    public GetAssetHighlights(String productId, int productIntId) {
        this.productId = productId;
        this.productIntId = productIntId;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = "FAILURE";

        try {
            if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
                String eTagIdentifier = LANNELOR_CONSTANTS.GET_ASSET_HIGHLIGHTS_ETAG + productId;
                String url = PlatformApiHelper.generateGetAssetHighlightsUrl(productId, 1, LANNELOR_CONSTANTS.HIGHLIGHTS_SYNCHRONISATION_PAGE_SIZE);
                HttpGet get = new HttpGet(url);
                get.setHeader("Content-Type", "application/json");
                get.setHeader("Accept", "application/json");
                get.setHeader("Token", LannelorApplication.getInstance().getUserManager().getAuthToken());
                get = PlatformApiHelper.addETagHeaderToRequest(get, eTagIdentifier);
                get = PlatformApiHelper.addAgentUserHeader(get);

                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ASSET_HIGHLIGHTS);
                HttpConnectionParams.setSoTimeout(httpParameters, LANNELOR_CONSTANTS.TIMEOUT_GET_ASSET_HIGHLIGHTS);
                HttpClient httpClient = new DefaultHttpClient(httpParameters);

                HttpResponse httpResponse = httpClient.execute(get);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    result = "SUCCESS";
                }
                else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ObjectMapper mapper = new ObjectMapper();
                    List<LannelorHighlight> list = mapper.readValue(httpResponse.getEntity().getContent(), new TypeReference<List<LannelorHighlight>>() {});

                    for (LannelorHighlight highlight : LannelorHighlight.findLannelorHighlightsForProductByModified(productIntId, false)) {
                        LannelorHighlight.removeLannelorHighlight(highlight.getId());
                    }
                    Product product = Product.findProductById(productIntId);
                    for (LannelorHighlight highlight : list) {
                        saveHighlight(highlight, product);
                    }

                    PlatformApiHelper.persistETag(eTagIdentifier, httpResponse.getFirstHeader("ETag").getValue());
                    result = "SUCCESS";
                }
            }
        }
        catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("GetAssetHighlights", e.getMessage());
            }
            result = "FAILURE";
        }

        return result;
    }

    /**
     * Saves a highlight from the server, with its location and notes, unmodified under the local
     * product. A local row left with the same id was changed on this device (the unmodified ones
     * are removed first): it stays when it is newer than the server's copy, else the server's copy
     * (the change as synced) replaces it.
     */
    static void saveHighlight(LannelorHighlight highlight, Product product) {
        LannelorHighlight localHighlight = LannelorHighlight.findLannelorHighlightById(highlight.getId());
        if (localHighlight != null) {
            if (highlight.getUpdatedDate().before(localHighlight.getUpdatedDate())) {
                return;
            }
            LannelorHighlight.removeLannelorHighlight(localHighlight.getId());
        }

        Location.addLocation(PlatformApiHelper.encodeLocationText(highlight.getLocation()));
        highlight.setAsset(product);
        LannelorHighlight.addLannelorHighlight(PlatformApiHelper.encodeHighlightContent(highlight), false);
        if (highlight.getNotes() != null) {
            for (Note note : highlight.getNotes()) {
                note.setHighlight(highlight);
                Note.addNote(note, false);
            }
        }
    }
}
