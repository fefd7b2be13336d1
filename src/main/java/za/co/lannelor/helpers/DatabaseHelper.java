package za.co.lannelor.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * Owns the app's SQLite schema and wraps common queries. Most write helpers close the database
 * before returning.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * SQLite Database name
     */
    public static final String
            dbName = "5n@ppl1fy",
            id = "id";

    /**
     * Other Table Fields
     */
    public static final String
            productTable = "products",
            productID = "product_id",
            productTitle = "title",
            productDescription = "description",
            productDownloadStatus = "download_status",
            productHash = "download_hash",
            productImageURL = "product_image_url",
            productDownloadURL = "product_download_url",
            productDownloadSize = "download_size",
            magazineType = "magazine_type",
            googlePrice = "google_price",
            paidProduct = "paid_product",
            appSiteSynced="app_site_synced",
            doublePageModeOnFirstPage="double_page_mode_on_first_page";


    public static final String
            productAttributeValueTable = "product_attribute_values",
            productAttributeValueProductID = "product_id",
            productAttributeValueAttributeType = "attribute_type",
            productAttributeValueAttributeValue = "attribute_value";

    public static final String
            EPUB_ITEM_TABLE = "epub_attributes",
            EPUB_PRODUCT_ID = "product_id",
            EPUB_LAST_PAGE_NUMBER = "last_page_number",
            EPUB_FIXED_LAYOUT = "fixed_layout",
            EPUB_ENCRYPTED = "encrypted";

    public static final String
            PDF_ITEM_TABLE = "pdf_attributes",
            PDF_PRODUCT_ID = "product_id",
            PDF_LAST_PAGE_NUMBER = "last_page_number",
            PDF_ENCRYPTED = "encrypted";

    /**
     * @param context SQLite Database Helper Constructor
     */
    public DatabaseHelper(Context context)
    {
        // Version 11. Raising it makes SQLiteOpenHelper run onUpgrade on existing installs, so
        // onCreate and onUpgrade must end at the same schema.
        super(context, dbName, null, 11);
    }

    /**
     * Function called when the database is first created, creates the tables
     */

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Fresh installs get every column here. A column added here also needs an ALTER in
        // onUpgrade, or upgraded databases will lack it.
        db.execSQL("CREATE TABLE "+productTable+" ("
                +productID +" TEXT PRIMARY KEY, "
                +id +" INTEGER, "
                +productTitle+" TEXT, "
                +productDescription+" TEXT, "
                +productDownloadStatus+" INTEGER, "
                +productHash+" TEXT, "
                +productImageURL +" TEXT, "
                +productDownloadURL +" TEXT, "
                +productDownloadSize+" INTEGER, "
                +magazineType+ " INTEGER, "
                +paidProduct+ " INTEGER, "
                +googlePrice+ " REAL, "
                +appSiteSynced+ " INTEGER, "
                +doublePageModeOnFirstPage+" INTEGER)");

        // The composite key allows one value per product and attribute type. Inserting a second
        // row for the same pair fails.
        db.execSQL("CREATE TABLE "+productAttributeValueTable+" ("
                +productAttributeValueProductID+" TEXT, "
                +productAttributeValueAttributeType+" TEXT, "
                +productAttributeValueAttributeValue+" TEXT, "
                +"PRIMARY KEY ("+productAttributeValueProductID+", "+productAttributeValueAttributeType+"))");

        db.execSQL("CREATE TABLE "+EPUB_ITEM_TABLE+" ("
                +EPUB_PRODUCT_ID+ " TEXT PRIMARY KEY, "
                +EPUB_LAST_PAGE_NUMBER+" INTEGER, "
                +EPUB_FIXED_LAYOUT+" INTEGER,"+
                EPUB_ENCRYPTED+" INTEGER)");

        db.execSQL("CREATE TABLE "+PDF_ITEM_TABLE+" ("
                +PDF_PRODUCT_ID+ " TEXT PRIMARY KEY, "
                +PDF_LAST_PAGE_NUMBER+" INTEGER,"+
                PDF_ENCRYPTED+" INTEGER)");
    }

    /**
     * Function is called on app upgrade to make any kind of changes to table structure
     *
     * @param db         SQLiteDatabase instance
     * @param oldVersion old version of the DB
     * @param newVersion new version of the DB
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every change is attempted; ones already applied fail and are only logged
        if (newVersion > oldVersion)
        {
            try {
                // The ALTERs run whatever oldVersion is. Each has its own try so that one
                // already-present column does not skip the rest. DEFAULT fills existing rows, so
                // every old product gets magazine_type 1.
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + magazineType + " INTEGER DEFAULT 1");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + magazineType);
            }
            try {
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + doublePageModeOnFirstPage + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + doublePageModeOnFirstPage);
            }
            try {
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + paidProduct + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + paidProduct);
            }
            try {
                // Existing products get google_price 1, not 0.
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + googlePrice + " REAL DEFAULT 1");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + googlePrice);
            }
            try {
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + appSiteSynced + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + appSiteSynced);
            }
            try {
                // Must match the definition in onCreate. It fails when the table already exists.
                db.execSQL("CREATE TABLE " + EPUB_ITEM_TABLE + " ("
                        + EPUB_PRODUCT_ID + " TEXT PRIMARY KEY, "
                        + EPUB_LAST_PAGE_NUMBER + " INTEGER, "
                        + EPUB_FIXED_LAYOUT + " INTEGER," +
                        EPUB_ENCRYPTED + " INTEGER)");
            } catch (Exception e) {
                Log.i("CREATE_TABLE", "Cannot add table: " + EPUB_ITEM_TABLE);
            }
            try {
                db.execSQL("CREATE TABLE " + PDF_ITEM_TABLE + " ("
                        + PDF_PRODUCT_ID + " TEXT PRIMARY KEY, "
                        + PDF_LAST_PAGE_NUMBER + " INTEGER," +
                        PDF_ENCRYPTED + " INTEGER)");
            } catch (Exception e) {
                Log.i("CREATE_TABLE", "Cannot add table: " + PDF_ITEM_TABLE);
            }
            try {
                db.execSQL("ALTER TABLE " + productTable + " ADD COLUMN " + id + " INTEGER DEFAULT 0");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + id);
            }
            try {
                // Adds the encrypted column to tables created before it existed. If the table was
                // just created above, the column is already there and this fails.
                db.execSQL("ALTER TABLE " + EPUB_ITEM_TABLE + " ADD COLUMN " + EPUB_ENCRYPTED + " INTEGER");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + id);
            }
            try {
                db.execSQL("ALTER TABLE " + PDF_ITEM_TABLE + " ADD COLUMN " + PDF_ENCRYPTED + " INTEGER");
            } catch (Exception e) {
                Log.i("ALTER_TABLE", "Cannot add column: " + id);
            }
        }
    }

    /**
     * Helper Function that Executes the given SQL query, returns a Cursor object, containing rows that satisfies it
     *
     * @param query     SQL query to be performed
     * @param arguments Any arguments to be passed along the query
     * @return Cursor object containing rows that satisfies the given query
     */
    public Cursor executeQuery(String query, String[] arguments)
    {
        // Returns null if the query throws. The caller must close the cursor. The database stays
        // open because the cursor reads from it.
        Cursor result = null;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            result = db.rawQuery(query, arguments);
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }
        return result;
    }

    /**
     * Returns the number of rows deleted, or 0 on failure. The finally block closes the database
     * even after the return inside try. A null whereClause deletes every row.
     */
    public synchronized int deleteRows(String table, String whereClause, String[] whereArgs) {
        int i =0;
        SQLiteDatabase db = this.getWritableDatabase();

        if (db == null)
            return i;

        try {
            i =db.delete(table,whereClause,whereArgs);

            return i;
        } catch (Exception exception) {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }finally {
            if(db != null)
                db.close();
        }
        return i;
    }
    /**
     * Helper Function Deletes the necessary rows of data from a particular table.
     *
     * @param table Name of the required table for deleting data
     * @param whereClause Clause selecting the rows to be deleted
     */
    public synchronized int deleteRow(String table, String whereClause){
        int i =0;
        SQLiteDatabase db = this.getWritableDatabase();

        if (db == null)
            return i;

        try {
            i =db.delete(table, whereClause, null);

            return i;
        } catch (Exception exception) {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }finally {
            if(db != null)
                db.close();
        }
        return i;
    }

    /**
     * Helper Function used for inserting multiple ContentValues to a particular table
     *
     * @param table         Name of the required table for inserting data
     * @param contentValues Required content values to be added to the table
     */
    public synchronized void insertContentValues(String table, ArrayList<ContentValues> contentValues)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null)
            return;

        try
        {
            if (!contentValues.isEmpty())
            {
                for (ContentValues value : contentValues) {
                    db.insert(table, null, value);
                }
            }
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }

        if(db != null)
            db.close();
    }

    /**
     * Returns the new rowid, or -1 when the values are null or the insert fails. Returns 0 only
     * when no database is available.
     */
    public synchronized long insertContentValues(String table, ContentValues contentValues)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null)
            return 0;

        try
        {
            if (contentValues != null)
            {

                long value = db.insert(table, null, contentValues);
                if(db != null)
                    db.close();
                return value;
            }
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }

        if(db != null)
            db.close();
        return -1;
    }

    /**
     * Helper Function used for updating a particular entry of ContentValues in a table, with the given unique key
     *
     * @param table         Name of the required table for inserting data
     * @param contentValues Required content values to be updated in the table
     * @param uniqueID      necessary ID for uniquely updating the rows of data from a particular table
     */
    public synchronized long updateContentValues(String table, ContentValues contentValues, String uniqueID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null)
            return 0;

        try
        {
            if (contentValues != null)
            {

                // Matches on the id column, not product_id. A null uniqueID binds the text "null".
                long value = db.update(table, contentValues, id+"=?", new String[]{String.valueOf(uniqueID)});
                if(db != null)
                    db.close();
                return value;
            }
        } catch (Exception exception)
        {
            if(!StringUtils.isBlank(exception.getMessage()))
                Log.e("DatabaseHelper", exception.getMessage());
        }
        if(db != null)
            db.close();
        return -1;
    }

    public synchronized long updateContentValues(String table, ContentValues contentValues, int id)
    {
        // Returns the number of rows updated, or -1 when the values are null or the update throws.
        long value = -1;
        if (contentValues != null)
        {
            try
            {
                SQLiteDatabase db = this.getWritableDatabase();
                // The int is concatenated into the SQL, so id 7 gives "id=7".
                value = db.update(table, contentValues, DatabaseHelper.id+"="+id, null);
                db.close();
            } catch (Exception exception)
            {
                if(!StringUtils.isBlank(exception.getMessage()))
                    Log.e("DatabaseHelper", exception.getMessage());
            }
        }
        return value;
    }

    /**
     * Helper Function returning the id stored in the row with the given rowid of a table
     *
     * @param table Name of the required table
     * @param rowId         SQLite rowid of the required row
     */
    public String getGlobalId(String table, long rowId)
    {

        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null)
            return null;
        String bookGuid = null;
        // rowid is SQLite's implicit row key. getString returns the integer id as text, so 42
        // becomes "42". No matching row makes getString throw, and the method then returns null.
        String query = "select "+id+" from " + table + " where rowid= " + rowId;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null)
        {
            try
            {
                cursor.moveToFirst();
                bookGuid = cursor.getString(0);
            } catch (Exception exception)
            {
                if(!StringUtils.isBlank(exception.getMessage()))
                    Log.e("DatabaseHelper", exception.getMessage());
            }
            finally
            {
                cursor.close();
                if(db != null)
                    db.close();
            }
        }
        return bookGuid;
    }
}
