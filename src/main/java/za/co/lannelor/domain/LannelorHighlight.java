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
 * A highlight made in an ePub, stored in the HIGHLIGHT table of the user's database under its
 * product's int id, with its location in the LOCATION table. The JSON sent to the server carries
 * the asset's guid (its product id) in assetGuid, which the server files it under. A row is
 * modified when it was made or changed on this device since it came from the server, and deleted
 * once the user removed it (it is removed from the database when the server has deleted it).
 * Highlights sort in reading order: by page, then by start offset.
 */
public class LannelorHighlight implements Comparable<LannelorHighlight> {

    /**
     * The highlight colours of the colour picker. The code is the colour the page script draws
     * with (hex RGB, without '#').
     */
    public enum HighlightColor {
        COLOR1("FFFF66"),
        COLOR2("99FF99"),
        COLOR3("99CCFF"),
        COLOR4("FF99CC"),
        COLOR5("FFCC66");

        private String code;

        HighlightColor(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private String id;
    private int productIntId;
    private String assetGuid;
    private String content;
    private String color;
    private Date createdDate;
    private Date updatedDate;
    private User createdBy;
    private int version;
    private Location location;
    private List<Note> notes;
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
     * Files the highlight under the product: its int id locally and its product id (the asset's
     * guid) on the server.
     */
    @JsonIgnore
    public void setAsset(Product asset) {
        this.productIntId = asset.getId();
        this.assetGuid = asset.getName();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Null unless set: notes are read with Note.findNotesByHighlightId and attached for a sync.
     */
    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * deleted true gives the highlights removed by the user and not yet deleted on the server;
     * false gives the ones to show.
     */
    public static List<LannelorHighlight> findLannelorHighlightsForProductByDeleted(int productIntId, boolean deleted) {
        return findLannelorHighlightsWhere("PRODUCT_ID = ? and DELETED = ?", new String[]{String.valueOf(productIntId), deleted ? "1" : "0"});
    }

    /**
     * Only highlights that are not deleted: modified true gives the ones to send to the server,
     * false the ones as the server last sent them. Deleted highlights go by
     * findLannelorHighlightsForProductByDeleted.
     */
    public static List<LannelorHighlight> findLannelorHighlightsForProductByModified(int productIntId, boolean modified) {
        return findLannelorHighlightsWhere("PRODUCT_ID = ? and DELETED = 0 and MODIFIED = ?", new String[]{String.valueOf(productIntId), modified ? "1" : "0"});
    }

    /**
     * Returns null when no highlight has this id.
     */
    public static LannelorHighlight findLannelorHighlightById(String id) {
        List<LannelorHighlight> list = findLannelorHighlightsWhere("ID = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The result is an empty list when there is no user database or any read fails. Locations
     * are read once the highlights cursor is closed.
     */
    private static List<LannelorHighlight> findLannelorHighlightsWhere(String whereClause, String[] whereArgs) {
        List<LannelorHighlight> list = new ArrayList<>();
        List<String> locationIds = new ArrayList<>();
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return list;
        }
        Cursor cursor = dh.executeQuery("select * from HIGHLIGHT where " + whereClause + " order by CREATED_DATE", whereArgs);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    LannelorHighlight highlight = new LannelorHighlight();
                    highlight.setId(cursor.getString(cursor.getColumnIndex("ID")));
                    highlight.productIntId = cursor.getInt(cursor.getColumnIndex("PRODUCT_ID"));
                    highlight.setAssetGuid(cursor.getString(cursor.getColumnIndex("ASSET_GUID")));
                    highlight.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
                    highlight.setColor(cursor.getString(cursor.getColumnIndex("COLOR")));
                    highlight.setCreatedDate(getDate(cursor, "CREATED_DATE"));
                    highlight.setUpdatedDate(getDate(cursor, "UPDATED_DATE"));
                    highlight.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));
                    highlight.setDeleted(cursor.getInt(cursor.getColumnIndex("DELETED")) == 1);
                    highlight.setModified(cursor.getInt(cursor.getColumnIndex("MODIFIED")) == 1);
                    // The user database belongs to the signed-in user, who made all its highlights.
                    highlight.setCreatedBy(new User());
                    list.add(highlight);
                    locationIds.add(cursor.getString(cursor.getColumnIndex("LOCATION_ID")));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LannelorHighlight", e.getMessage());
                list = new ArrayList<>();
            }
            cursor.close();
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setLocation(Location.findLocationById(locationIds.get(i)));
        }
        return list;
    }

    /**
     * Saves the highlight, with a new id when it has none, replacing a stored highlight with the
     * same id. modified is true for a highlight made on this device, which the next sync sends to
     * the server, and false for a highlight received from the server. Its location must have been
     * saved with Location.addLocation. Returns the saved highlight, or null when there is no user
     * database or the write fails.
     */
    public static LannelorHighlight addLannelorHighlight(LannelorHighlight highlight, boolean modified) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return null;
        }
        if (StringUtils.isBlank(highlight.getId())) {
            highlight.setId(UUID.randomUUID().toString());
        }
        highlight.setModified(modified);
        dh.deleteRows("HIGHLIGHT", "ID = ?", new String[]{highlight.getId()});
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", highlight.getId());
        contentValues.put("PRODUCT_ID", highlight.productIntId);
        contentValues.put("ASSET_GUID", highlight.getAssetGuid());
        contentValues.put("LOCATION_ID", highlight.getLocation() != null ? highlight.getLocation().getId() : null);
        contentValues.put("CONTENT", highlight.getContent());
        contentValues.put("COLOR", highlight.getColor());
        contentValues.put("CREATED_DATE", highlight.getCreatedDate() != null ? highlight.getCreatedDate().getTime() : null);
        contentValues.put("UPDATED_DATE", highlight.getUpdatedDate() != null ? highlight.getUpdatedDate().getTime() : null);
        contentValues.put("VERSION", highlight.getVersion());
        contentValues.put("DELETED", highlight.deleted);
        contentValues.put("MODIFIED", highlight.modified);
        if (dh.insertContentValues("HIGHLIGHT", contentValues) <= 0) {
            return null;
        }
        return highlight;
    }

    /**
     * Saves a change made on this device (colour, note, deletion): the highlight is marked
     * modified and its updated date set.
     */
    public static void updateLannelorHighlight(LannelorHighlight highlight) {
        highlight.setUpdatedDate(new Date());
        addLannelorHighlight(highlight, true);
    }

    /**
     * Removes the highlight from the database together with its notes and location.
     */
    public static void removeLannelorHighlight(String id) {
        LannelorHighlight highlight = findLannelorHighlightById(id);
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (highlight != null && dh != null) {
            dh.deleteRows("NOTE", "HIGHLIGHT_ID = ?", new String[]{id});
            if (highlight.getLocation() != null) {
                Location.removeLocation(highlight.getLocation().getId());
            }
            dh.deleteRows("HIGHLIGHT", "ID = ?", new String[]{id});
        }
    }

    @Override
    public int compareTo(LannelorHighlight highlight) {
        if (this.getLocation().getPage() != highlight.getLocation().getPage()) {
            return this.getLocation().getPage() < highlight.getLocation().getPage() ? -1 : 1;
        }
        return this.getLocation().getStart() < highlight.getLocation().getStart() ? -1
                : (this.getLocation().getStart() == highlight.getLocation().getStart() ? 0 : 1);
    }

    /**
     * Reads a date stored as milliseconds; null stays null.
     */
    static Date getDate(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return cursor.isNull(columnIndex) ? null : new Date(cursor.getLong(columnIndex));
    }
}
