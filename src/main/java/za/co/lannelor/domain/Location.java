/*
 * Moves one highlight position between a plain object and a row of the LOCATION table in the
 * user's database. addLocation writes the fields as columns, findLocationById reads the same
 * columns back into a new object, and removeLocation deletes a row by id. Each static method first
 * gets the user database helper from the application singleton and writes nothing, or returns
 * null, when that helper is absent. The column names written and read must match for a saved
 * location to come back unchanged.
 */
package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * Where a highlight sits in an ePub: the chapter file, the selected text with the text around it,
 * the start and end offsets the page script reports, and the spine index (page). Stored in the
 * LOCATION table of the user's database.
 */
public class Location {
    private String id;
    private String file;
    private String text;
    private String preText;
    private String postText;
    private int start;
    private int end;
    private String position;
    private int page;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Saves the location under a new id when it has none, replacing a stored location with the
     * same id. Returns the saved location, or null when there is no user database or the write
     * fails.
     */
    public static Location addLocation(Location location) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return null;
        }
        // A null, empty or whitespace-only id gets a random UUID. It is set on the passed object
        // itself, so the caller's object carries the new id after the call.
        if (StringUtils.isBlank(location.getId())) {
            location.setId(UUID.randomUUID().toString());
        }
        // Deleting any row with this id before inserting makes a second save of the same id
        // replace the row instead of adding a duplicate.
        dh.deleteRows("LOCATION", "ID = ?", new String[]{location.getId()});
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", location.getId());
        contentValues.put("FILE", location.getFile());
        contentValues.put("LOCATION_TEXT", location.getText());
        contentValues.put("PRE_TEXT", location.getPreText());
        contentValues.put("POST_TEXT", location.getPostText());
        contentValues.put("START_OFFSET", location.getStart());
        contentValues.put("END_OFFSET", location.getEnd());
        contentValues.put("POSITION", location.getPosition());
        contentValues.put("PAGE", location.getPage());
        // A result of zero or less from the insert counts as a failed write, so the caller gets
        // null rather than an object that was not stored.
        if (dh.insertContentValues("LOCATION", contentValues) <= 0) {
            return null;
        }
        return location;
    }

    /**
     * Returns null when no location has this id.
     */
    static Location findLocationById(String id) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null || id == null) {
            return null;
        }
        Location location = null;
        // The id is bound as an argument rather than joined into the SQL text.
        Cursor cursor = dh.executeQuery("select * from LOCATION where ID = ?", new String[]{id});
        if (cursor != null) {
            try {
                // moveToFirst is false when no row matches, leaving location null. When it is
                // true, only the first row is read.
                if (cursor.moveToFirst()) {
                    location = new Location();
                    // A missing column gives getColumnIndex -1, and the getter then throws, which
                    // the catch below handles.
                    location.setId(cursor.getString(cursor.getColumnIndex("ID")));
                    location.setFile(cursor.getString(cursor.getColumnIndex("FILE")));
                    location.setText(cursor.getString(cursor.getColumnIndex("LOCATION_TEXT")));
                    location.setPreText(cursor.getString(cursor.getColumnIndex("PRE_TEXT")));
                    location.setPostText(cursor.getString(cursor.getColumnIndex("POST_TEXT")));
                    location.setStart(cursor.getInt(cursor.getColumnIndex("START_OFFSET")));
                    location.setEnd(cursor.getInt(cursor.getColumnIndex("END_OFFSET")));
                    location.setPosition(cursor.getString(cursor.getColumnIndex("POSITION")));
                    location.setPage(cursor.getInt(cursor.getColumnIndex("PAGE")));
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("Location", e.getMessage());
                // A partly filled object is dropped, so a read error gives null just as a missing
                // row does.
                location = null;
            }
            // The cursor is closed on both paths, because the catch block does not rethrow.
            cursor.close();
        }
        return location;
    }

    /**
     * A missing database or a null id leaves the table unchanged, and the caller is not told
     * whether any row was removed.
     */
    static void removeLocation(String id) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh != null && id != null) {
            dh.deleteRows("LOCATION", "ID = ?", new String[]{id});
        }
    }
}
