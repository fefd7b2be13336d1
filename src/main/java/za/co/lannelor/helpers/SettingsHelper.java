/*
 * Reads build-time configuration from the application's string resources through the
 * LannelorApplication singleton and returns endpoints, ids and feature flags. Nothing is cached:
 * each call looks the resource up again, and each flag method converts the text with
 * Boolean.parseBoolean.
 */
package za.co.lannelor.helpers;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;

public class SettingsHelper {

    public static String getAppMode() {
        return LannelorApplication.getInstance().getString(R.string.APP_MODE);
    }

    /**
     * The comparison ignores case, so "Store" or "STORE" match. A mode that is neither store nor
     * reader makes both isStore and isReader false.
     */
    public static boolean isStore() {
        return (StringUtils.equalsIgnoreCase(getAppMode(), "store"));
    }

    public static boolean isReader() {
        return (StringUtils.equalsIgnoreCase(getAppMode(), "reader"));
    }

    public static String getAssetsApiEndpoint() {
        return LannelorApplication.getInstance().getString(R.string.ASSETS_API_ENDPOINT);
    }

    public static String getUserGeneratedContentApiEndpoint() {
        return LannelorApplication.getInstance().getString(R.string.USER_GENERATED_CONTENT_API_ENDPOINT);
    }

    public static String getDRMApiEndpoint() {
        return LannelorApplication.getInstance().getString(R.string.DRM_API_ENDPOINT);
    }

    public static String getAuthenticationApiEndpoint() {
        return LannelorApplication.getInstance().getString(R.string.AUTHENTICATION_API_ENDPOINT);
    }

    public static String getEntitlementApiEndpoint() {
        return LannelorApplication.getInstance().getString(R.string.ENTITLEMENT_API_ENDPOINT);
    }

    /**
     * Inserted into the asset-library and user-content URLs built by PlatformApiHelper, but not
     * into the voucher or licence-key URLs.
     */
    public static String getApplicationId() {
        return LannelorApplication.getInstance().getString(R.string.APPLICATION_ID);
    }

    public static String getApplicationTitle() {
        return LannelorApplication.getInstance().getString(R.string.APP_TITLE);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case; any other text, including
     * "1", "yes" or an empty string, gives false. Every flag method below follows the same rule.
     */
    public static boolean isValidateEntitlements() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.VALIDATE_ENTITLEMENTS));
    }

    public static String getAccountManagementUrl() {
        return LannelorApplication.getInstance().getString(R.string.ACCOUNT_MANAGEMENT_URL);
    }

    public static String getInAppBillingPublicKey() {
        return LannelorApplication.getInstance().getString(R.string.IN_APP_BILLING_PUBLIC_KEY);
    }

    public static boolean isShowSearchResultsAsPercentage() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.SHOW_SEARCH_RESULTS_AS_PERCENTAGE));
    }

    public static boolean isOpenLinksInApp() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.OPEN_LINKS_IN_APP));
    }

    public static boolean isSaveEpubsToExternalStorage() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.SAVE_EPUBS_TO_EXTERNAL_STORAGE));
    }

    public static boolean isDisplayRedeemVoucher() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.DISPLAY_REDEEM_VOUCHER));
    }

    public static boolean isDisplaySnappbox() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.DISPLAY_SNAPPBOX));
    }

    public static boolean isDisplayAccountManagement() {
        return Boolean.parseBoolean(LannelorApplication.getInstance().getString(R.string.DISPLAY_ACCOUNT_MANAGEMENT));
    }

    public static String getGoogleAnalyticsTrackingId() {
        return LannelorApplication.getInstance().getString(R.string.GOOGLE_ANALYTICS_TRACKING_ID);
    }
}
