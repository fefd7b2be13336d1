package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.DatabaseHelper;

/**
 * One row of the pdf_attributes table, keyed by product_id, holding the last page read and the
 * encrypted flag for that product (a PDF or the content.pdf of a .snap).
 */
public class PDFItem {
    private String productId;
    private int lastPageNumber;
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

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Returns null when no row has this product id.
     */
    public static PDFItem findItemByProductId(String productId) {
        ArrayList<PDFItem> pdfItemList = findItemsWhere("product_id = ?", new String[]{productId});
        return pdfItemList.isEmpty() ? null : pdfItemList.get(0);
    }

    /**
     * The result is an empty list when there is no helper, the cursor is null, or any read fails.
     * The database is left open, as Product leaves it.
     */
    private static ArrayList<PDFItem> findItemsWhere(String whereClause, String[] whereArgs) {
        ArrayList<PDFItem> list = new ArrayList<>();
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        String queryString = "SELECT * FROM pdf_attributes WHERE " + whereClause;
        if (dh != null) {
            Cursor cursor = dh.executeQuery(queryString, whereArgs);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        PDFItem item = new PDFItem();
                        item.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
                        item.setLastPageNumber(cursor.getInt(cursor.getColumnIndex("last_page_number")));
                        // Flags are stored as integers, and only the value 1 counts as true.
                        item.setEncrypted(cursor.getInt(cursor.getColumnIndex("encrypted")) == 1);
                        list.add(item);
                        cursor.moveToNext();
                    }
                    cursor.close();
                } catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) {
                        Log.e("PDFItem", e.getMessage());
                    }
                    cursor.close();
                    list = new ArrayList<>();
                }
            }
        }
        return list;
    }

    /**
     * If a row for the product exists and overwrite is false, nothing is written. Otherwise the
     * stored row is replaced.
     */
    public static void addItem(PDFItem item, boolean overwrite) {
        if (!overwrite && findItemByProductId(item.getProductId()) != null) {
            return;
        }
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            try {
                removeItem(item.getProductId());
                ContentValues contentValues = new ContentValues();
                contentValues.put("product_id", item.getProductId());
                contentValues.put("last_page_number", item.getLastPageNumber());
                contentValues.put("encrypted", item.isEncrypted());
                dh.insertContentValues("pdf_attributes", contentValues);
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage())) {
                    Log.e("PDFItem", e.getMessage());
                }
            }
            dh.close();
        }
    }

    public static void removeItem(String itemId) {
        DatabaseHelper dh = LannelorApplication.getInstance().getDatabaseHelper();
        if (dh != null) {
            String[] args = {itemId};
            dh.deleteRows("pdf_attributes", "product_id = ?", args);
        }
    }
}
