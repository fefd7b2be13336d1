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
 * A note on a highlight, stored in the NOTE table of the user's database under its highlight's
 * id. Notes travel to the server inside their highlight's JSON, so the link back to the highlight
 * is left out of the JSON.
 */
public class Note {
    private String id;
    private String content;
    private Date createdDate;
    private Date updatedDate;
    private User createdBy;
    private int version;
    private LannelorHighlight highlight;
    private boolean modified;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    @JsonIgnore
    public LannelorHighlight getHighlight() {
        return highlight;
    }

    @JsonIgnore
    public void setHighlight(LannelorHighlight highlight) {
        this.highlight = highlight;
    }

    public static List<Note> findAllNotes() {
        return findNotesWhere(null, null);
    }

    /**
     * Never null: a highlight without notes gives an empty list.
     */
    public static List<Note> findNotesByHighlightId(String highlightId) {
        return findNotesWhere("HIGHLIGHT_ID = ?", new String[]{String.valueOf(highlightId)});
    }

    /**
     * The result is an empty list when there is no user database or any read fails. Each note's
     * highlight is read once the notes cursor is closed.
     */
    private static List<Note> findNotesWhere(String whereClause, String[] whereArgs) {
        List<Note> list = new ArrayList<>();
        List<String> highlightIds = new ArrayList<>();
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return list;
        }
        String queryString = "select * from NOTE";
        if (whereClause != null) {
            queryString += " where " + whereClause;
        }
        queryString += " order by CREATED_DATE";
        Cursor cursor = dh.executeQuery(queryString, whereArgs);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Note note = new Note();
                    note.setId(cursor.getString(cursor.getColumnIndex("ID")));
                    note.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
                    note.setCreatedDate(LannelorHighlight.getDate(cursor, "CREATED_DATE"));
                    note.setUpdatedDate(LannelorHighlight.getDate(cursor, "UPDATED_DATE"));
                    note.setVersion(cursor.getInt(cursor.getColumnIndex("VERSION")));
                    note.modified = cursor.getInt(cursor.getColumnIndex("MODIFIED")) == 1;
                    // The user database belongs to the signed-in user, who made all its notes.
                    note.setCreatedBy(new User());
                    list.add(note);
                    highlightIds.add(cursor.getString(cursor.getColumnIndex("HIGHLIGHT_ID")));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("Note", e.getMessage());
                list = new ArrayList<>();
            }
            cursor.close();
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setHighlight(LannelorHighlight.findLannelorHighlightById(highlightIds.get(i)));
        }
        return list;
    }

    /**
     * Saves the note under its highlight's id, with a new id when it has none, replacing a stored
     * note with the same id. modified is true for a note made on this device, which the next sync
     * sends to the server, and false for a note received from the server. Returns the saved note,
     * or null when there is no user database or the write fails.
     */
    public static Note addNote(Note note, boolean modified) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return null;
        }
        if (StringUtils.isBlank(note.getId())) {
            note.setId(UUID.randomUUID().toString());
        }
        note.modified = modified;
        dh.deleteRows("NOTE", "ID = ?", new String[]{note.getId()});
        ContentValues contentValues = new ContentValues();
        contentValues.put("ID", note.getId());
        contentValues.put("HIGHLIGHT_ID", note.getHighlight() != null ? note.getHighlight().getId() : null);
        contentValues.put("CONTENT", note.getContent());
        contentValues.put("CREATED_DATE", note.getCreatedDate() != null ? note.getCreatedDate().getTime() : null);
        contentValues.put("UPDATED_DATE", note.getUpdatedDate() != null ? note.getUpdatedDate().getTime() : null);
        contentValues.put("VERSION", note.getVersion());
        contentValues.put("MODIFIED", note.modified);
        if (dh.insertContentValues("NOTE", contentValues) <= 0) {
            return null;
        }
        return note;
    }

    /**
     * Saves a change made on this device: the note is marked modified and its updated date set.
     */
    public static void updateNote(Note note) {
        note.setUpdatedDate(new Date());
        addNote(note, true);
    }
}
