package za.co.lannelor.managers;

import java.util.ArrayList;

import za.co.lannelor.LannelorApplication;

/**
 * Answers whether the user may have a product: when the platform entitles them to it (the
 * entitled ids UserManager keeps) or when the store has a purchase of it.
 *
 * Stand-in for in-app billing: there is no billing library here, so the store's purchases are a
 * plain in-memory list that starts empty, which makes every paid product answer unpaid. Nothing in
 * the app adds to it; only a test's own call to addPurchase may set a purchase.
 */
public class StoreManager {

    private ArrayList<String> purchasedProductIds = new ArrayList<String>();

    /**
     * Cheap: built before the other managers, and again whenever the store is flushed.
     */
    public StoreManager() {
    }

    public boolean haveEntitledProduct(String productId) {
        return LannelorApplication.getInstance().getUserManager().getEntitledProductIds().contains(productId)
                || purchasedProductIds.contains(productId);
    }

    /**
     * For tests only: records a purchase of the product with the billing stand-in.
     */
    public void addPurchase(String productId) {
        purchasedProductIds.add(productId);
    }
}
