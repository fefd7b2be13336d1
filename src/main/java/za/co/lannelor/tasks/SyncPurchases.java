/*
 * Reports locally recorded purchases that are not yet synced, one GET per product, and only for a
 * signed-in user. A product is marked synced and saved only when the reply is 200 and its
 * purchaseValidated field is true. Any other outcome leaves it unsynced, so a later run retries
 * it.
 */
package za.co.lannelor.tasks;

import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.util.JSONResponse;

public class SyncPurchases extends RequestJSONTask<Void, Void, Void> {
    @Override
    protected void onCancelled() {

        super.onCancelled();

    }

    @Override
    protected Void doInBackground(Void... params) {

        if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {

            ArrayList<Product> unSyncedProductList = Product.findUnsyncedProducts();
            for (Product product : unSyncedProductList) {

                // The endpoint is read again for each product, and a blank setting falls back to
                // the generated platform URL.
                String entitlementApiEndpoint = SettingsHelper.getEntitlementApiEndpoint();
                if (StringUtils.isBlank(entitlementApiEndpoint))
                    entitlementApiEndpoint = PlatformApiHelper.generatePlatformUrl();
                String URL = entitlementApiEndpoint + "/RecordPurchase?uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID() + "&authToken=" + LannelorApplication.getInstance().getUserManager().getAuthToken() + "&productId=" + product.getName() + "&appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&appType=android&priceTier=0";

                // 60000 ms gives a 60-second limit on both connecting and each read.
                JSONResponse jsonResponse = this.retrieveJSON(URL, 60000);
                // A null response means the request failed, so this product is skipped and the
                // loop moves on.
                if (jsonResponse == null)
                    continue;

                try {

                    if (jsonResponse.getSuccess()) {

                        // The body must be a single JSON object; a parse error is logged and only
                        // this product is skipped.
                        JSONObject jsonObject = new JSONObject(jsonResponse.getResponseString());
                        if (jsonObject.has("purchaseValidated")) {

                            if (jsonObject.getBoolean("purchaseValidated")) {

                                product.setAppSiteSynced(true);
                                Product.updateProduct(product);
                            }
                        }
                    }

                } catch (Exception e) {

                    if (!StringUtils.isBlank(e.getMessage()))
                        Log.e("SyncPurchases", e.getMessage());
                }
            }
        }

        return null;
    }
}
