package za.co.lannelor.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.helpers.DatabaseHelper;

/**
 * A downloaded asset, kept as one row of the products table keyed by product_id (the asset's
 * product id, returned by getName) with its int id in the id column. Asset fields the table has no
 * column for are kept in product_attribute_values, one row per attribute type.
 */
public class Product {
    /**
     * Set when downloads or entitlements change, so that TabMain reloads the store listing when its
     * tab is shown.
     */
    public static boolean hasChanges = false;

    /**
     * The asset fields stored in product_attribute_values, by attribute type.
     */
    private static final String
            AUTHORS = "authors",
            CATEGORY = "category",
            LANGUAGE = "language",
            EDITION = "edition",
            PUBLISHER = "publisher",
            PRINT_LENGTH = "print_length",
            PRODUCT_REFERENCE_CODE = "product_reference_code";

    private int id;
    private String name;
    private String title;
    private String description;
    private String downloadHash;
    private String imageUrl;
    private String downloadUrl;
    private String downloadSize;
    private String magazineType;
    private boolean paidProduct;
    private double googlePrice;
    private boolean appSiteSynced;
    private boolean doublePageModeOnFirstPage;
    private Map<String, String> attributeValues = new LinkedHashMap<String, String>();

    public int getId() {
        return id;
    }

    /**
     * The product id of the asset (the product_id column).
     */
    public String getName() {
        return name;
    }

    public void setAppSiteSynced(boolean appSiteSynced) {
        this.appSiteSynced = appSiteSynced;
    }

    public static ArrayList<Product> findAllProducts() {
        return findProductsWhere(null, null);
    }

    /**
     * Products whose purchase has not yet been recorded with the platform (app_site_synced 0).
     */
    public static ArrayList<Product> findUnsyncedProducts() {
        return findProductsWhere(DatabaseHelper.appSiteSynced + " = ?", new String[]{"0"});
    }

    /**
     * Returns null when no product has this product id.
     */
    public static Product findProductByProductId(String productId) {
        ArrayList<Product> productList = findProductsWhere(DatabaseHelper.productID + " = ?", new String[]{productId});
        return productList.isEmpty() ? null : productList.get(0);
    }

    /**
     * Returns null when no product has this int id.
     */
    public static Product findProductById(int id) {
        ArrayList<Product> productList = findProductsWhere(DatabaseHelper.id + " = ?", new String[]{String.valueOf(id)});
        return productList.isEmpty() ? null : productList.get(0);
    }

    /**
     * A null whereClause selects every row. The result is an empty list when there is no helper,
     * the cursor is null, or any read fails. The database is left open, as other threads (the
     * highlight and bookmark syncs) may be reading it at the same time.
     */
    private static ArrayList<Product> findProductsWhere(String whereClause, String[] whereArgs) {
        ArrayList<Product> list = new ArrayList<>();
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        String queryString = "SELECT * FROM " + DatabaseHelper.productTable;
        if (whereClause != null && !whereClause.equals("")) {
            queryString += " WHERE " + whereClause;
        }
        if (dh == null) {
            return list;
        }
        Cursor cursor = dh.executeQuery(queryString, whereArgs);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Product product = new Product();
                    product.id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.id));
                    product.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productID));
                    product.title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productTitle));
                    product.description = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productDescription));
                    product.downloadHash = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productHash));
                    product.imageUrl = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productImageURL));
                    product.downloadUrl = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productDownloadURL));
                    product.downloadSize = cursor.getString(cursor.getColumnIndex(DatabaseHelper.productDownloadSize));
                    product.magazineType = cursor.getString(cursor.getColumnIndex(DatabaseHelper.magazineType));
                    // Flags are stored as integers, and only the value 1 counts as true.
                    product.paidProduct = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.paidProduct)) == 1;
                    product.googlePrice = cursor.getDouble(cursor.getColumnIndex(DatabaseHelper.googlePrice));
                    product.appSiteSynced = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.appSiteSynced)) == 1;
                    product.doublePageModeOnFirstPage = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.doublePageModeOnFirstPage)) == 1;
                    list.add(product);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("Product", e.getMessage());
                }
                cursor.close();
                return new ArrayList<>();
            }
        }
        // The attributes are read once the products cursor is closed.
        for (Product product : list) {
            loadAttributeValues(dh, product);
        }
        return list;
    }

    private static void loadAttributeValues(DatabaseHelper dh, Product product) {
        Cursor cursor = dh.executeQuery("SELECT * FROM " + DatabaseHelper.productAttributeValueTable + " WHERE "
                + DatabaseHelper.productAttributeValueProductID + " = ?", new String[]{product.name});
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    product.attributeValues.put(cursor.getString(cursor.getColumnIndex(DatabaseHelper.productAttributeValueAttributeType)),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.productAttributeValueAttributeValue)));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("Product", e.getMessage());
                }
            }
            cursor.close();
        }
    }

    /**
     * Stores the product, replacing any stored product with the same product id together with its
     * attribute values.
     */
    public static void addProduct(Product product) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            try {
                removeProduct(product.getName());
                dh.insertContentValues(DatabaseHelper.productTable, product.toContentValues());
                ArrayList<ContentValues> attributeValuesList = new ArrayList<>();
                for (Map.Entry<String, String> attributeValue : product.attributeValues.entrySet()) {
                    // Attributes the asset does not have get no row.
                    if (attributeValue.getValue() != null) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(DatabaseHelper.productAttributeValueProductID, product.getName());
                        contentValues.put(DatabaseHelper.productAttributeValueAttributeType, attributeValue.getKey());
                        contentValues.put(DatabaseHelper.productAttributeValueAttributeValue, attributeValue.getValue());
                        attributeValuesList.add(contentValues);
                    }
                }
                dh.insertContentValues(DatabaseHelper.productAttributeValueTable, attributeValuesList);
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("Product", e.getMessage());
                }
            }
            dh.close();
        }
    }

    /**
     * Writes the product's columns to the row with its int id. Attribute values are left as
     * they are.
     */
    public static void updateProduct(Product product) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            dh.updateContentValues(DatabaseHelper.productTable, product.toContentValues(), product.getId());
        }
    }

    /**
     * Removes the product with this product id and its attribute values.
     */
    public static void removeProduct(String productId) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            String[] args = {productId};
            dh.deleteRows(DatabaseHelper.productTable, DatabaseHelper.productID + " = ?", args);
            dh.deleteRows(DatabaseHelper.productAttributeValueTable, DatabaseHelper.productAttributeValueProductID + " = ?", args);
        }
    }

    private ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper.productID, name);
        contentValues.put(DatabaseHelper.id, id);
        contentValues.put(DatabaseHelper.productTitle, title);
        contentValues.put(DatabaseHelper.productDescription, description);
        contentValues.put(DatabaseHelper.productHash, downloadHash);
        contentValues.put(DatabaseHelper.productImageURL, imageUrl);
        contentValues.put(DatabaseHelper.productDownloadURL, downloadUrl);
        contentValues.put(DatabaseHelper.productDownloadSize, downloadSize);
        contentValues.put(DatabaseHelper.magazineType, magazineType);
        contentValues.put(DatabaseHelper.paidProduct, paidProduct);
        contentValues.put(DatabaseHelper.googlePrice, googlePrice);
        contentValues.put(DatabaseHelper.appSiteSynced, appSiteSynced);
        contentValues.put(DatabaseHelper.doublePageModeOnFirstPage, doublePageModeOnFirstPage);
        return contentValues;
    }

    /**
     * Builds the asset the library and the readers show for a stored product, and looks up its
     * downloaded file.
     */
    public static LannelorAsset createLannelorAssetFromProduct(Context context, Product product) {
        LannelorAsset asset = new LannelorAsset();
        asset.setId(product.id);
        asset.setProduct_id(product.name);
        asset.setTitle(product.title);
        asset.setDescription(product.description);
        asset.setAsset_sha256(product.downloadHash);
        asset.setJacket_image(product.imageUrl);
        asset.setAsset_url(product.downloadUrl);
        asset.setAsset_file_size(product.downloadSize);
        asset.setMagazine_type(product.magazineType);
        asset.setPaidProduct(product.paidProduct);
        asset.setGoogle_price(product.googlePrice);
        asset.setDouble_page_mode_on_first_page(product.doublePageModeOnFirstPage);
        asset.setAuthors(product.attributeValues.get(AUTHORS));
        asset.setCategory(product.attributeValues.get(CATEGORY));
        asset.setLanguage(product.attributeValues.get(LANGUAGE));
        asset.setEdition(product.attributeValues.get(EDITION));
        asset.setPublisher(product.attributeValues.get(PUBLISHER));
        asset.setPrint_length(product.attributeValues.get(PRINT_LENGTH));
        asset.setProduct_reference_code(product.attributeValues.get(PRODUCT_REFERENCE_CODE));
        asset.loadDownloadedAsset();
        return asset;
    }

    /**
     * A new product's purchase is not yet recorded with the platform (app_site_synced 0).
     */
    public static Product createProductFromLannelorAsset(LannelorAsset asset) {
        Product product = new Product();
        product.id = asset.getId();
        product.name = asset.getProduct_id();
        product.title = asset.getTitle();
        product.description = asset.getDescription();
        product.downloadHash = asset.getAsset_sha256();
        product.imageUrl = asset.getJacket_image();
        product.downloadUrl = asset.getAsset_url();
        product.downloadSize = asset.getAsset_file_size();
        product.magazineType = asset.getMagazine_type();
        product.paidProduct = asset.isPaidProduct();
        product.googlePrice = asset.getGoogle_price();
        product.appSiteSynced = false;
        product.doublePageModeOnFirstPage = asset.isDouble_page_mode_on_first_page();
        product.attributeValues.put(AUTHORS, asset.getAuthors());
        product.attributeValues.put(CATEGORY, asset.getCategory());
        product.attributeValues.put(LANGUAGE, asset.getLanguage());
        product.attributeValues.put(EDITION, asset.getEdition());
        product.attributeValues.put(PUBLISHER, asset.getPublisher());
        product.attributeValues.put(PRINT_LENGTH, asset.getPrint_length());
        product.attributeValues.put(PRODUCT_REFERENCE_CODE, asset.getProduct_reference_code());
        return product;
    }
}
