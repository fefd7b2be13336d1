package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A bookmarked page (spine index) of an ePub, stored in the BOOKMARK table of the user's database
 * under its product's int id. The JSON sent to the server carries the asset's guid (its product
 * id) in assetGuid, which the server files it under. Modified and deleted work as for
 * LannelorHighlight.
 */
public class LannelorBookmark {
    private String id;
    private int productIntId;
    private String assetGuid;
    private int page;
    private int chapter;
    private String file;
    private Date createdDate;
    private Date updatedDate;
    private User createdBy;
    private int version;
    private boolean deleted;
    private boolean modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssetGuid() {
        return assetGuid;
    }

    public void setAssetGuid(String assetGuid) {
        this.assetGuid = assetGuid;
    }

    /**
     * Files the bookmark under the product: its int id locally and its product id (the asset's
     * guid) on the server.
     */
    @JsonIgnore
    public void setAsset(Product asset) {
        this.productIntId = asset.getId();
        this.assetGuid = asset.getName();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * deleted true gives the bookmarks removed by the user and not yet deleted on the server;
     * false gives the ones to show.
     */
    public static List<LannelorBookmark> findBookmarksForProductByDeleted(int productIntId, boolean deleted) {
        return findBookmarksWhere("PRODUCT_ID = ? and DELETED = ?", new String[]{String.valueOf(productIntId), deleted ? "1" : "0"});
    }

    /**
     * Only bookmarks that are not deleted: modified true gives the ones to send to the server,
     * false the ones as the server last sent them.
     */
    public static List<LannelorBookmark> findBookmarksForProductByModified(int productIntId, boolean modified) {
        return findBookmarksWhere("PRODUCT_ID = ? and DELETED = 0 and MODIFIED = ?", new String[]{String.valueOf(productIntId), modified ? "1" : "0"});
    }

    /**
     * The bookmark of a page that is not deleted, or null when the page has none.
     */
    public static LannelorBookmark findBookmarkByProductPage(int productIntId, int page) {
        List<LannelorBookmark> list = findBookmarksWhere("PRODUCT_ID = ? and PAGE = ? and DELETED = 0", new String[]{String.valueOf(productIntId), String.valueOf(page)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns null when no bookmark has this id.
     */
    public static LannelorBookmark findBookmarkById(String id) {
        List<LannelorBookmark> list = findBookmarksWhere("ID = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The result is an empty list when there is no user database or any read fails.
     */
    private static List<LannelorBookmark> findBookmarksWhere(String whereClause, String[] whereArgs) {
        List<LannelorBookmark> list = new ArrayList<>();
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return list;
        }
        Cursor cursor = dh.executeQuery("select * from BOOKMARK where " + whereClause + " order by PAGE", whereArgs);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LannelorBookmark bookmark = new LannelorBookmark();
                    bookmark.setId(cursor.getString(cursor.getColumnIndex("ID")));
                    bookmark.productIntId = cursor.getInt(cursor.getColumnIndex("PRODUCT_ID"));
                    bookmark.setAssetGuid(cursor.getString(cursor.getColumnIndex("ASSET_GUID")));
                    bookmark.setPage(cursor.getInt(cursor.getColumnIndex("PAGE")));
                    bookmark.setChapter(cursor.getInt(cursor.getColumnIndex("CHAPTER")));
                    bookmark.setFile(cursor.getString(cursor.getColumnIndex("FILE")));
                    bookmark.setCreatedDate(LannelorHighlight.getDate(cursor, "CREATED_DATE"));
                    bookmark.setUpdatedDate(LannelorHighlight.getDate(cursor, "UPDATED_DATE"));
                    bookmark.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));
                    bookmark.setDeleted(cursor.getInt(cursor.getColumnIndex("DELETED")) == 1);
                    bookmark.setModified(cursor.getInt(cursor.getColumnIndex("MODIFIED")) == 1);
                    // The user database belongs to the signed-in user, who made all its bookmarks.
                    bookmark.setCreatedBy(new User());
                    list.add(bookmark);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LannelorBookmark", e.getMessage());
                list = new ArrayList<>();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Saves a bookmark made on this device.
     */
    public static LannelorBookmark addBookmark(LannelorBookmark bookmark) {
        return addBookmark(bookmark, true);
    }

    /**
     * Saves the bookmark, with a new id when it has none, replacing a stored bookmark with the
     * same id. modified is true for a bookmark made on this device, which the next sync sends to
     * the server, and false for a bookmark received from the server. Returns the saved bookmark,
     * or null when there is no user database or the write fails.
     */
    public static LannelorBookmark addBookmark(LannelorBookmark bookmark, boolean modified) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return null;
        }
        if (StringUtils.isBlank(bookmark.getId())) {
            bookmark.setId(UUID.randomUUID().toString());
        }
        bookmark.setModified(modified);
        dh.deleteRows("BOOKMARK", "ID = ?", new String[]{bookmark.getId()});
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", bookmark.getId());
        contentValues.put("PRODUCT_ID", bookmark.productIntId);
        contentValues.put("ASSET_GUID", bookmark.getAssetGuid());
        contentValues.put("PAGE", bookmark.getPage());
        contentValues.put("CHAPTER", bookmark.getChapter());
        contentValues.put("FILE", bookmark.getFile());
        contentValues.put("CREATED_DATE", bookmark.getCreatedDate() != null ? bookmark.getCreatedDate().getTime() : null);
        contentValues.put("UPDATED_DATE", bookmark.getUpdatedDate() != null ? bookmark.getUpdatedDate().getTime() : null);
        contentValues.put("VERSION", bookmark.getVersion());
        contentValues.put("DELETED", bookmark.deleted);
        contentValues.put("MODIFIED", bookmark.modified);
        if (dh.insertContentValues("BOOKMARK", contentValues) <= 0) {
            return null;
        }
        return bookmark;
    }

    /**
     * Saves a change made on this device (such as a deletion): the bookmark is marked modified
     * and its updated date set.
     */
    public static void updateLannelorBookmark(LannelorBookmark bookmark) {
        bookmark.setUpdatedDate(new Date());
        addBookmark(bookmark, true);
    }

    public static void removeBookmark(String id) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh != null) {
            dh.deleteRows("BOOKMARK", "ID = ?", new String[]{String.valueOf(id)});
        }
    }
}
