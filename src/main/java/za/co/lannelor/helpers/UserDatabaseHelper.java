package za.co.lannelor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

/**
 * Owns the schema of one signed-in user's database: licence keys, the user's key pair, and the
 * highlights, notes, locations and bookmarks made in the reader. Each user gets a database of their
 * own (LannelorApplication.initialiseUserDatabase). Its helpers and the reader's data classes leave
 * the database open: the highlight and bookmark syncs read and write it on two threads at once, and
 * closing it under one thread's open cursor would fail that thread's read. close() closes it (sign
 * out, LicenceKey); SQLiteOpenHelper opens it again on the next call.
 */
public class UserDatabaseHelper extends SQLiteOpenHelper
{
    public static final String
            LICENCE_KEY_TABLE = "LICENCE_KEY",
            LICENCE_KEY_USER_ID = "USER_ID",
            LICENCE_KEY_ASSET_ID = "ASSET_ID",
            LICENCE_KEY_LICENCE_KEY = "LICENCE_KEY",
            LICENCE_KEY_EXPIRES = "EXPIRES";

    public static final String
            APPLICATION_CHECKSUM_TABLE = "APPLICATION_CHECKSUM",
            APPLICATION_CHECKSUM_USER_ID = "USER_ID",
            APPLICATION_CHECKSUM_PRIVATE_KEY = "PRIVATE_KEY",
            APPLICATION_CHECKSUM_PUBLIC_KEY = "PUBLIC_KEY";

    public static final String
            HIGHLIGHT_TABLE = "HIGHLIGHT",
            HIGHLIGHT_ID = "ID",
            HIGHLIGHT_PRODUCT_ID = "PRODUCT_ID",
            HIGHLIGHT_ASSET_GUID = "ASSET_GUID",
            HIGHLIGHT_LOCATION_ID = "LOCATION_ID",
            HIGHLIGHT_CONTENT = "CONTENT",
            HIGHLIGHT_COLOR = "COLOR",
            HIGHLIGHT_CREATED_DATE = "CREATED_DATE",
            HIGHLIGHT_UPDATED_DATE = "UPDATED_DATE",
            HIGHLIGHT_VERSION = "VERSION",
            HIGHLIGHT_DELETED = "DELETED",
            HIGHLIGHT_MODIFIED = "MODIFIED";

    public static final String
            NOTE_TABLE = "NOTE",
            NOTE_ID = "ID",
            NOTE_HIGHLIGHT_ID = "HIGHLIGHT_ID",
            NOTE_CONTENT = "CONTENT",
            NOTE_CREATED_DATE = "CREATED_DATE",
            NOTE_UPDATED_DATE = "UPDATED_DATE",
            NOTE_VERSION = "VERSION",
            NOTE_MODIFIED = "MODIFIED";

    public static final String
            LOCATION_TABLE = "LOCATION",
            LOCATION_ID = "ID",
            LOCATION_FILE = "FILE",
            LOCATION_TEXT = "LOCATION_TEXT",
            LOCATION_PRE_TEXT = "PRE_TEXT",
            LOCATION_POST_TEXT = "POST_TEXT",
            LOCATION_START = "START_OFFSET",
            LOCATION_END = "END_OFFSET",
            LOCATION_POSITION = "POSITION",
            LOCATION_PAGE = "PAGE";

    public static final String
            BOOKMARK_TABLE = "BOOKMARK",
            BOOKMARK_ID = "ID",
            BOOKMARK_PRODUCT_ID = "PRODUCT_ID",
            BOOKMARK_ASSET_GUID = "ASSET_GUID",
            BOOKMARK_PAGE = "PAGE",
            BOOKMARK_CHAPTER = "CHAPTER",
            BOOKMARK_FILE = "FILE",
            BOOKMARK_CREATED_DATE = "CREATED_DATE",
            BOOKMARK_UPDATED_DATE = "UPDATED_DATE",
            BOOKMARK_VERSION = "VERSION",
            BOOKMARK_DELETED = "DELETED",
            BOOKMARK_MODIFIED = "MODIFIED";

    public UserDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    /**
     * Creates the tables of a new user database. PRODUCT_ID holds the product's int id (the id
     * column of the products table); dates are stored as milliseconds and flags as 0 or 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + LICENCE_KEY_TABLE + " ("
                + LICENCE_KEY_USER_ID + " INTEGER, "
                + LICENCE_KEY_ASSET_ID + " TEXT, "
                + LICENCE_KEY_LICENCE_KEY + " TEXT, "
                + LICENCE_KEY_EXPIRES + " TEXT)");

        db.execSQL("CREATE TABLE " + APPLICATION_CHECKSUM_TABLE + " ("
                + APPLICATION_CHECKSUM_USER_ID + " INTEGER PRIMARY KEY, "
                + APPLICATION_CHECKSUM_PRIVATE_KEY + " TEXT, "
                + APPLICATION_CHECKSUM_PUBLIC_KEY + " TEXT)");

        db.execSQL("CREATE TABLE " + HIGHLIGHT_TABLE + " ("
                + HIGHLIGHT_ID + " TEXT PRIMARY KEY, "
                + HIGHLIGHT_PRODUCT_ID + " INTEGER, "
                + HIGHLIGHT_ASSET_GUID + " TEXT, "
                + HIGHLIGHT_LOCATION_ID + " TEXT, "
                + HIGHLIGHT_CONTENT + " TEXT, "
                + HIGHLIGHT_COLOR + " TEXT, "
                + HIGHLIGHT_CREATED_DATE + " INTEGER, "
                + HIGHLIGHT_UPDATED_DATE + " INTEGER, "
                + HIGHLIGHT_VERSION + " INTEGER, "
                + HIGHLIGHT_DELETED + " INTEGER, "
                + HIGHLIGHT_MODIFIED + " INTEGER)");

        db.execSQL("CREATE TABLE " + NOTE_TABLE + " ("
                + NOTE_ID + " TEXT PRIMARY KEY, "
                + NOTE_HIGHLIGHT_ID + " TEXT, "
                + NOTE_CONTENT + " TEXT, "
                + NOTE_CREATED_DATE + " INTEGER, "
                + NOTE_UPDATED_DATE + " INTEGER, "
                + NOTE_VERSION + " INTEGER, "
                + NOTE_MODIFIED + " INTEGER)");

        db.execSQL("CREATE TABLE " + LOCATION_TABLE + " ("
                + LOCATION_ID + " TEXT PRIMARY KEY, "
                + LOCATION_FILE + " TEXT, "
                + LOCATION_TEXT + " TEXT, "
                + LOCATION_PRE_TEXT + " TEXT, "
                + LOCATION_POST_TEXT + " TEXT, "
                + LOCATION_START + " INTEGER, "
                + LOCATION_END + " INTEGER, "
                + LOCATION_POSITION + " TEXT, "
                + LOCATION_PAGE + " INTEGER)");

        db.execSQL("CREATE TABLE " + BOOKMARK_TABLE + " ("
                + BOOKMARK_ID + " TEXT PRIMARY KEY, "
                + BOOKMARK_PRODUCT_ID + " INTEGER, "
                + BOOKMARK_ASSET_GUID + " TEXT, "
                + BOOKMARK_PAGE + " INTEGER, "
                + BOOKMARK_CHAPTER + " INTEGER, "
                + BOOKMARK_FILE + " TEXT, "
                + BOOKMARK_CREATED_DATE + " INTEGER, "
                + BOOKMARK_UPDATED_DATE + " INTEGER, "
                + BOOKMARK_VERSION + " INTEGER, "
                + BOOKMARK_DELETED + " INTEGER, "
                + BOOKMARK_MODIFIED + " INTEGER)");
    }

    /**
     * Version 11 is the first version of the user database, so there is nothing to upgrade yet.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Executes the given SQL query and returns a Cursor over its rows, or null if the query
     * throws. The caller must close the cursor.
     *
     * @param query     SQL query to be performed
     * @param arguments Any arguments to be passed along the query
     */
    public Cursor executeQuery(String query, String[] arguments)
    {
        Cursor result = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery(query, arguments);
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("UserDatabaseHelper", exception.getMessage());
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, or 0 on failure.
     */
    public int deleteRows(String table, String whereClause, String[] whereArgs) {
        int i =0;
        SQLiteDatabase db = this.getWritableDatabase();

        if (db == null)
            return i;

        try {
            i =db.delete(table,whereClause,whereArgs);

            return i;
        } catch (Exception exception) {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("UserDatabaseHelper", exception.getMessage());
        }
        return i;
    }

    /**
     * Deletes the rows of a table selected by the where clause.
     *
     * @param table Name of the required table for deleting data
     * @param whereClause Clause selecting the rows to be deleted
     */
    public int deleteRow(String table, String whereClause){
        return deleteRows(table, whereClause, null);
    }

    /**
     * Returns the new rowid, or -1 when the values are null or the insert fails. Returns 0 only
     * when no database is available.
     */
    public long insertContentValues(String table, ContentValues contentValues)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null)
            return 0;

        try
        {
            if (contentValues != null)
            {

                return db.insert(table, null, contentValues);
            }
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("UserDatabaseHelper", exception.getMessage());
        }
        return -1;
    }
}
