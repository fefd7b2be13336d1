/*
 * Builds request URLs for the asset-library, user-generated-content and DRM endpoints, turns JSON
 * entity listings into asset, collection and toolbar objects, and adds User-Agent and
 * If-None-Match headers to outgoing requests. Every URL starts from an endpoint read through
 * SettingsHelper, and most also carry the application id, so those string resources must be set
 * before any builder runs. The three parsers share propertyValueByName to pull typed values out of
 * each entity's properties array. ETags live in the application's SharedPreferences: persistETag
 * writes them and the addETagHeaderToRequest overloads read them back.
 */
package za.co.lannelor.helpers;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.domain.BottomToolBarItem;
import za.co.lannelor.domain.Collection;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.LannelorHighlight;

public class PlatformApiHelper {

    /**
     * Page size sent as the limit parameter of every asset listing URL built by
     * generateRetrieveAssetsUrl.
     */
    public static final Integer ASSET_LIMIT = 36;

    /**
     * Scans the properties array for the first object whose name matches and returns its value as
     * a String, or as a Boolean when its type is boolean. If no entry matches, the result is the
     * empty String, so a Boolean cast of an absent property throws ClassCastException. An entry
     * missing name, type or value throws JSONException, which is logged before the scan moves on
     * to the next entry.
     */
    private static Object propertyValueByName(String name, JSONArray jsonArray) {
        Object result = "";
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject propertyObject = jsonArray.getJSONObject(i);
                if (propertyObject.getString("name").equals(name)) {
                    String type = propertyObject.getString("type");
                    result = propertyObject.getString("value");
                    // Example: name search_enabled, type boolean, value "1" yields Boolean.TRUE;
                    // value "0" or "true" yields Boolean.FALSE, since only the exact string "1"
                    // counts.
                    if (type.equals("boolean")) {
                        if (result.equals("1")) result = true;
                        else result = false;
                    }
                    // Stops at the first match, so a duplicated name keeps the earliest entry.
                    break;
                }
            } catch (JSONException e) {
                if (!StringUtils.isBlank(e.getMessage())) Log.e(PlatformApiHelper.class.getSimpleName(), e.getMessage());
            }
        }
        return result;
    }

    /**
     * Base of the asset-library URLs: the assets endpoint, then /library/ and the application id,
     * with no trailing slash.
     */
    public static String generatePlatformUrl() {
        return SettingsHelper.getAssetsApiEndpoint() + "/library/" + SettingsHelper.getApplicationId();
    }

    public static String generateSyncAllHighlightsUrl() {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/highlights/";
    }

    /**
     * Paged listing: page 2 with size 50 gives .../highlights/?page.page=2&page.size=50. The
     * numbers are appended as given, with no range check.
     */
    public static String generateGetAllHighlightsUrl(int pageNumber, int pageSize) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/highlights/" + "?page.page=" + pageNumber + "&page.size=" + pageSize;
    }

    /**
     * datastoreId is concatenated without URL encoding, so it must already be a valid path
     * segment.
     */
    public static String generateSyncHighlightUrl(String datastoreId) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/highlights/" + datastoreId;
    }

    public static String generateSyncNoteUrl(String datastoreId) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/notes/" + datastoreId;
    }

    public static String generateSyncAllBookmarksUrl() {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/bookmarks/";
    }

    public static String generateGetAllBookmarksUrl(int pageNumber, int pageSize) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/bookmarks/" + "?page.page=" + pageNumber + "&page.size=" + pageSize;
    }

    public static String generateSyncBookmarkUrl(String datastoreId) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/bookmarks/" + datastoreId;
    }

    /**
     * Produces the same string as generateSyncAllHighlightsUrl; the asset-specific variant differs
     * only in the paged GET.
     */
    public static String generateSyncAssetHighlightsUrl() {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/highlights/";
    }

    /**
     * Produces the same string as generateSyncAllBookmarksUrl.
     */
    public static String generateSyncAssetBookmarksUrl() {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/bookmarks/";
    }

    public static String generateGetAssetHighlightsUrl(String productId, int pageNumber, int pageSize) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/assets/" + productId + "/highlights/" + "?page.page=" + pageNumber + "&page.size=" + pageSize;
    }

    /**
     * Built on the user-generated-content endpoint without the application id; the voucher code is
     * appended as is.
     */
    public static String generateRedeemVoucherUrl(String voucher) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/voucher/redeem/" + voucher;
    }

    public static String generateGetAssetBookmarksUrl(String productId, int pageNumber, int pageSize) {
        return SettingsHelper.getUserGeneratedContentApiEndpoint() + "/applications/" + SettingsHelper.getApplicationId() + "/assets/" + productId + "/bookmarks/" + "?page.page=" + pageNumber + "&page.size=" + pageSize;
    }

    public static String generateGetLicenceKeyUrl() {
        return  SettingsHelper.getDRMApiEndpoint() + "/get-licence-key";
    }

    /**
     * Builds a listentities query for content products, with the page size fixed to ASSET_LIMIT,
     * the client's app type and version, and relationships turned off. Parameters are added in a
     * fixed order. start is added only when it is not null; when it is null the offset is left to
     * the server's default.
     */
    public static String generateRetrieveAssetsUrl(String collectionName, ArrayList<String> productIds, Boolean launchedCollectionSelect, Integer start, String propertyFilters) {
        StringBuilder assetsUrl = new StringBuilder();
        assetsUrl.append(PlatformApiHelper.generatePlatformUrl()).append("/index.php?format=json&action=listentities&entitytype=contentproduct&includechildren=true&retrieve_containers=1&limit=");
        assetsUrl.append(ASSET_LIMIT.toString());
        assetsUrl.append("&appType=android&appVersion=").append(LannelorApplication.getInstance().getApplicationVersion());
        assetsUrl.append("&retrieve_relationships=0");
        if(start!=null) {
            assetsUrl.append("&start=").append(start.toString());
        }
        // With a collection name, the relation filters require both the application and the named
        // asset group (REVERSE_asset) and mark assetgroup as the nested relationship. Without one,
        // only the application filter is applied.
        if (collectionName != null) {
            assetsUrl.append("&relationfilters=asset:" + SettingsHelper.getApplicationId()+";REVERSE_asset:")
                    .append(collectionName).append(";&relationtypes=asset:application;REVERSE_asset:assetgroup;&nestedrelationship=assetgroup");
        } else {
            assetsUrl.append("&relationfilters=asset:").append(SettingsHelper.getApplicationId()).append(";&relationtypes=asset:application;");
        }
        // In reader mode with no signed-in user, the listing is limited to entities whose price
        // property is 0.00.
        if (SettingsHelper.isReader() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
            assetsUrl.append("&propertyfilters=price:0.00;");
        }
        return assetsUrl.toString();

    }

    /**
     * The collection listing is not paged: it has no limit or start parameter and is sorted by
     * product_label.
     */
    public static String generateRetrieveCollectionsUrl() {
        StringBuilder collectionsUrl = new StringBuilder();
        collectionsUrl.append(PlatformApiHelper.generatePlatformUrl()).append("/index.php?format=json&action=listentities&entitytype=assetGroup&retrieve_containers=1&sort=product_label&order=group_label&selection=newest");
        collectionsUrl.append("&appType=android&appVersion=").append(LannelorApplication.getInstance().getApplicationVersion());
        return collectionsUrl.toString();
    }

    /**
     * Appends one LannelorAsset per entity to the caller's list. The list is never cleared here,
     * so repeated calls over several pages accumulate assets. A missing entities or properties
     * array, or a missing top-level field such as name or asset_url, throws JSONException out of
     * the method and leaves only the assets parsed before it in the list.
     */
    public static void parseAssetsJSON(JSONObject jsonObject, ArrayList<LannelorAsset> lannelorAssetList) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("entities");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject assetJsonObject = jsonArray.getJSONObject(i);
                JSONArray propertiesArray = assetJsonObject.getJSONArray("properties");
                LannelorAsset lannelorAsset = new LannelorAsset();
                try {
                    // A non-numeric id is logged, and the asset is kept with its id unset.
                    lannelorAsset.setId(Integer.valueOf(assetJsonObject.getString("id")));
                }catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) Log.e(PlatformApiHelper.class.getSimpleName(), e.getMessage());
                }
                lannelorAsset.setProduct_id(assetJsonObject.getString("name"));
                lannelorAsset.setTitle(assetJsonObject.getString("displayname"));
                lannelorAsset.setAsset_url(assetJsonObject.getString("asset_url"));
                lannelorAsset.setAsset_file_size(assetJsonObject.getString("asset_file_size"));
                lannelorAsset.setJacket_image(assetJsonObject.getString("jacket_image"));
                // Absent string properties come back as the empty String, not null.
                lannelorAsset.setAuthors((String) propertyValueByName("authors", propertiesArray));
                lannelorAsset.setCategory((String) propertyValueByName("category", propertiesArray));
                lannelorAsset.setLanguage((String) propertyValueByName("lang", propertiesArray));
                lannelorAsset.setEdition((String) propertyValueByName("edition", propertiesArray));
                lannelorAsset.setPrint_length((String) propertyValueByName("print_length", propertiesArray));
                lannelorAsset.setCopyright((String) propertyValueByName("copyright", propertiesArray));
                lannelorAsset.setProduct_reference_code((String) propertyValueByName("product_reference_code", propertiesArray));
                // An absent property returns the empty String, the Boolean cast fails, and the
                // flag falls back to false.
                try {
                    lannelorAsset.setDouble_page_mode_on_first_page((Boolean) propertyValueByName("double_page_mode_on_first_page", propertiesArray));
                } catch (ClassCastException e) {
                    lannelorAsset.setDouble_page_mode_on_first_page(false);
                }
                try {
                    lannelorAsset.setSearch_enabled((Boolean) propertyValueByName("search_enabled", propertiesArray));
                } catch (ClassCastException e) {
                    lannelorAsset.setSearch_enabled(false);
                }
                lannelorAsset.setMagazine_type((String) propertyValueByName("magazine_type", propertiesArray));
                lannelorAsset.setDescription((String) propertyValueByName("product_desc", propertiesArray));
                lannelorAsset.setPaidProduct((Boolean) propertyValueByName("android_paid", propertiesArray));
                lannelorAsset.setIapId((String) propertyValueByName("iap_id", propertiesArray));
                // Any parse failure, including the empty String from an absent property, sets the
                // price to 0.0; for example, "29.99" gives 29.99.
                try {
                    lannelorAsset.setGoogle_price(Double.parseDouble((String) propertyValueByName("google_price", propertiesArray)));
                } catch (Exception e) {
                    lannelorAsset.setGoogle_price(0.0);
                }
                // Runs only after every field above has been set on the asset.
                lannelorAsset.loadDownloadedAsset();
                lannelorAssetList.add(lannelorAsset);
            }
        }
    }

    /**
     * Returns a new list of collections, each with its id, names and links to parent and child
     * collections taken from the relationships array. Each collection is added to the list before
     * its fields are set. A JSONException from a missing field propagates out of the method, and
     * the partial list is lost.
     */
    public static ArrayList<Collection> parseCollectionsJSON(JSONObject jsonObject) throws JSONException {
        ArrayList<Collection> collectionArrayList = new ArrayList<Collection>();
        JSONArray jsonArray = jsonObject.getJSONArray("entities");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject collectionJsonObject = jsonArray.getJSONObject(i);
                Collection collection = new Collection();
                collectionArrayList.add(collection);
                collection.setCollectionId(collectionJsonObject.getString("id"));
                collection.setCollectionName(collectionJsonObject.getString("name"));
                collection.setDisplayName(collectionJsonObject.getString("displayname"));
                JSONArray relationshipsArray = collectionJsonObject.getJSONArray("relationships");
                for (int j = 0; j < relationshipsArray.length(); j++) {
                    JSONObject relationshipObject = relationshipsArray.getJSONObject(j);
                    JSONArray relatedArray = relationshipObject.getJSONArray("related");
                    // Only the first related id is kept as the parent, and an empty array sets it
                    // to null. Relation types other than these two are ignored, and a collection
                    // with neither keeps its default parent and sub-collection values.
                    if (relationshipObject.getString("relation_type").equals("REVERSE_assetgroup")) {
                        if (relatedArray.length() > 0) {
                            collection.setParentCollectionId(relatedArray.getString(0));
                        } else {
                            collection.setParentCollectionId(null);
                        }
                    } else if (relationshipObject.getString("relation_type").equals("assetgroup")) {
                        // If the assetgroup relation appears twice, the sub-collection ids are
                        // replaced, not merged.
                        ArrayList<String> subCollectionIdArrayList = new ArrayList<String>();
                        for (int k = 0; k < relatedArray.length(); k++) {
                            subCollectionIdArrayList.add(relatedArray.getString(k));
                        }
                        collection.setSubCollectionIds(subCollectionIdArrayList);
                    }
                }
            }
        }
        return collectionArrayList;
    }


    /**
     * Builds toolbar items from each entity's properties. Matching is case-sensitive. An unknown
     * or absent tooltype falls back to website, and an unknown or absent icontype falls back to
     * news, because propertyValueByName returns the empty String for a missing name.
     */
    public static ArrayList<BottomToolBarItem> parseBottomToolBarJSON(JSONObject jsonObject) throws JSONException {
        ArrayList<BottomToolBarItem> bottomToolBarItemArrayList = new ArrayList<BottomToolBarItem>();
        JSONArray jsonArray = jsonObject.getJSONArray("entities");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                BottomToolBarItem bottomToolBarItem = new BottomToolBarItem();
                JSONObject bottomToolBarJsonObject = jsonArray.getJSONObject(i);
                JSONArray propertiesArray = bottomToolBarJsonObject.getJSONArray("properties");
                bottomToolBarItem.setId((String) propertyValueByName("entity_id", propertiesArray));
                bottomToolBarItem.setLabel((String) propertyValueByName("label", propertiesArray));
                bottomToolBarItem.setTabUrl((String) propertyValueByName("link", propertiesArray));
                String tabType = (String) propertyValueByName("tooltype", propertiesArray);
                if (tabType.equals("email")) bottomToolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_EMAIL);
                else if (tabType.equals("rss")) bottomToolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_RSS);
                else bottomToolBarItem.setTabType(BottomToolBarItem.TabType.TAB_TYPE_WEBSITE);
                String tabIcon = (String) propertyValueByName("icontype", propertiesArray);
                if (tabIcon.equals("email")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_EMAIL);
                else if (tabIcon.equals("facebook")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_FACEBOOK);
                else if (tabIcon.equals("twitter")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_TWITTER);
                else if (tabIcon.equals("website")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_WEBSITE);
                else if (tabIcon.equals("store")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_STORE);
                else if (tabIcon.equals("buy")) bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_BUY);
                else bottomToolBarItem.setTabIcon(BottomToolBarItem.TabIcon.TAB_ICON_NEWS);
                bottomToolBarItemArrayList.add(bottomToolBarItem);
            }
        }
        return bottomToolBarItemArrayList;
    }

    /**
     * Adds If-None-Match with the ETag stored under eTagIdentifier, so the header is sent only
     * after persistETag has saved a non-blank value under the same key. The same request object is
     * returned for chaining.
     */
    public static HttpURLConnection addETagHeaderToRequest(HttpURLConnection request, String eTagIdentifier) {
        SharedPreferences settings = LannelorApplication.getInstance().getSettings();
        String eTag = settings.getString(eTagIdentifier, null);
        if (!StringUtils.isBlank(eTag)) {
            request.setRequestProperty("If-None-Match", eTag);
        }
        return request;
    }

    public static HttpGet addETagHeaderToRequest(HttpGet request, String eTagIdentifier) {
        SharedPreferences settings = LannelorApplication.getInstance().getSettings();
        String eTag = settings.getString(eTagIdentifier, null);
        if (!StringUtils.isBlank(eTag)) {
            request.setHeader("If-None-Match", eTag);
        }
        return request;
    }

    /**
     * commit writes the value synchronously before returning, so a following
     * addETagHeaderToRequest call with the same identifier sees it.
     */
    public static void persistETag(String eTagIdentifier, String eTag) {
        SharedPreferences settings = LannelorApplication.getInstance().getSettings();
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(eTagIdentifier, eTag);
        edit.commit();
    }

    /**
     * Replaces the content in place and returns the same highlight object.
     */
    public static LannelorHighlight encodeHighlightContent(LannelorHighlight lannelorHighlight) {
        lannelorHighlight.setContent(encodeString(lannelorHighlight.getContent()));
        return lannelorHighlight;
    }

    /**
     * Mutates the given location's text, pre-text and post-text in place and returns the same
     * object.
     */
    public static Location encodeLocationText(Location location) {
        location.setText(encodeString(location.getText()));
        location.setPreText(encodeString(location.getPreText()));
        location.setPostText(encodeString(location.getPostText()));
        return location;
    }

    /**
     * Encodes with the platform default charset and decodes the bytes as UTF-8. Android's default
     * charset is UTF-8, so the text round-trips unchanged. A null input throws inside the try and
     * yields the empty String.
     */
    public static String encodeString(String string) {
        String encodedValue = "";
        try {
            byte[] bytes = string.getBytes();
            encodedValue = new String(bytes, "UTF-8");
        } catch (Exception e) {
        }
        return encodedValue;
    }

    /**
     * setHeader replaces any User-Agent already on the request; the GET and DELETE overloads
     * behave the same way.
     */
    public static HttpPost addAgentUserHeader(HttpPost request) {
        request.setHeader("User-Agent", LannelorApplication.getInstance().getUserAgent());
        return request;
    }

    public static HttpGet addAgentUserHeader(HttpGet request) {
        request.setHeader("User-Agent", LannelorApplication.getInstance().getUserAgent());
        return request;
    }

    public static HttpDelete addAgentUserHeader(HttpDelete request) {
        request.setHeader("User-Agent", LannelorApplication.getInstance().getUserAgent());
        return request;
    }

    /**
     * setRequestProperty must run before the connection is opened, because it is rejected once the
     * connection is established.
     */
    public static HttpURLConnection addAgentUserHeader(HttpURLConnection jsonGetRequest) {
        jsonGetRequest.setRequestProperty("User-Agent", LannelorApplication.getInstance().getUserAgent());
        return jsonGetRequest;
    }
}
