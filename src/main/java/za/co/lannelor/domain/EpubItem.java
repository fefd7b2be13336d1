/*
 * Persists per-product reading attributes (product id, last page number, fixed-layout flag,
 * encrypted flag) in the epub_attributes table and reads them back as EpubItem objects. Reads go
 * through findItemsWhere, which builds a SELECT, turns each cursor row into an item and returns a
 * list. Writes go through addItemList and removeItems: any stored row for a product id is deleted
 * before the new row is inserted. The database helper comes from the application singleton, and
 * the methods close it after their work. A missing helper or a failed call leads to an empty list,
 * null or no change, and the exception message is logged.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.DatabaseHelper;

public class EpubItem {
    private String productId;
    private int lastPageNumber;
    private boolean fixedLayout;
    private boolean encrypted;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getLastPageNumber() {
        return lastPageNumber;
    }

    public void setLastPageNumber(int lastPageNumber) {
        this.lastPageNumber = lastPageNumber;
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    public void setFixedLayout(boolean fixedLayout) {
        this.fixedLayout = fixedLayout;
    }

    public static ArrayList<EpubItem> findAllItems() {
        return findItemsWhere(null);
    }

    /**
     * The id is escaped and quoted into the WHERE clause, and a null id becomes the text "null".
     * When no row matches, get(0) on the empty list throws; the catch logs that, so the method
     * returns null.
     */
    public static EpubItem findItemByProductId(String productId) {
        try {
            ArrayList<EpubItem> epubItemList = findItemsWhere("product_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(productId)));
            return epubItemList.get(0);
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("EpubItem", e.getMessage());
            }
        }
        return null;
    }

    /**
     * A null or empty clause selects every row. The list comes back empty when the helper is
     * missing, when the query gives no cursor, or when reading a row fails.
     */
    private static ArrayList<EpubItem> findItemsWhere(String whereClause) {
        ArrayList<EpubItem> list = new ArrayList<>();
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        String queryString = "SELECT * FROM epub_attributes";
        if (whereClause != null && !whereClause.equals("")) {
            queryString += " WHERE " + whereClause;
        }
        if (dh == null) {
            list = new ArrayList<>();
        } else {
            Cursor cursor = dh.executeQuery(queryString, null);
            if (cursor != null) {
                try {
                    // On an empty result moveToFirst leaves the cursor after the last row, so the
                    // loop does not run and the list stays empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        EpubItem item = new EpubItem();
                        item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                        item.setLastPageNumber(cursor.getInt(cursor.getColumnIndex("last_page_number")));
                        // The column is read as an int and compared as text with "1", so 1 gives
                        // true and 0 or any other number gives false.
                        item.setFixedLayout(StringUtils.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("fixed_layout"))), "1"));
                        // The encrypted column is read in its own try. A failure here only sets
                        // that flag to false and logs it, and the row is still added instead of
                        // ending the whole read.
                        try {
                            item.setEncrypted(StringUtils.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("encrypted"))), "1"));
                        } catch (Exception e) {
                            item.setEncrypted(false);
                            if (!StringUtils.isBlank(e.getMessage())) {
                                Log.e("EpubItem", e.getMessage());
                            }
                        }
                        list.add(item);
                        cursor.moveToNext();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dh != null) {
                        dh.close();
                    }
                } catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) {
                        Log.e("EpubItem", e.getMessage());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (dh != null) {
                        dh.close();
                    }
                    // Rows gathered before the failure are dropped, so the caller gets an empty
                    // list and never a partial one.
                    list = new ArrayList<>();
                }
            } else {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    public static void addItem(EpubItem item) {
        addItem(item, false);
    }

    /**
     * Saved product ids are compared ignoring case. On a match without overwrite the stored row is
     * left as it is. With overwrite the loop stops and the insert goes ahead, and addItemList
     * replaces the row.
     */
    public static void addItem(EpubItem item, boolean overwrite) {
        ArrayList<EpubItem> savedItemList = findAllItems();
        for (EpubItem savedItem : savedItemList) {
            if (StringUtils.equalsIgnoreCase(savedItem.getProductId(), item.getProductId())) {
                if (overwrite) {
                    break;
                } else {
                    return;
                }
            }
        }
        ArrayList<EpubItem> itemList = new ArrayList<>();
        itemList.add(item);
        addItemList(itemList);
    }

    /**
     * The items are written with a single insertContentValues call after each one's old row is
     * removed. An empty list inserts nothing, but the helper is still closed.
     */
    public static void addItemList(ArrayList<EpubItem> itemList) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            try {
                if (!itemList.isEmpty()) {
                    ArrayList<ContentValues> contentValuesList = new ArrayList<>();
                    for (EpubItem item : itemList) {
                        // Deleting first keeps at most one row per product id, so adding an id
                        // again replaces its attributes instead of duplicating them.
                        removeItem(item.getProductId());
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("product_id", item.getProductId());
                        contentValues.put("last_page_number", item.getLastPageNumber());
                        // The boolean flags go in through ContentValues and are read back as ints
                        // compared with "1" in findItemsWhere.
                        contentValues.put("fixed_layout", item.isFixedLayout());
                        contentValues.put("encrypted", item.isEncrypted());
                        contentValuesList.add(contentValues);
                    }
                    dh.insertContentValues("epub_attributes", contentValuesList);
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("EpubItem", e.getMessage());
                }
            }
            if (dh != null) {
                dh.close();
            }
        }
    }

    public static void removeItem(String itemId) {
        ArrayList<String> itemIds = new ArrayList<>();
        itemIds.add(itemId);
        removeItems(itemIds);
    }

    public static void removeItems(ArrayList<String> itemIds) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            try {
                // Each id is deleted with a bound "?" argument, not pasted into the SQL. An
                // exception ends the loop, so the ids after it are not deleted.
                for (String itemId : itemIds) {
                    String[] args = {itemId};
                    dh.deleteRows("epub_attributes", "product_id = ?", args);
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("EpubItem", e.getMessage());
                }
            }
            if (dh != null) {
                dh.close();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Two items are equal when they have the same class and their product ids match ignoring
        // case. The page number and the flags do not count.
        if (getClass() == obj.getClass()) {
            EpubItem item = (EpubItem) obj;
            isEqual = StringUtils.equalsIgnoreCase(this.getProductId(), item.getProductId());
        }
        return isEqual;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
