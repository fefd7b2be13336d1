package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A user's licence key for an asset.
 */
public class LicenceKey {
    private int userId;
    private String assetId;
    private String licenceKey;
    private String expires;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     * Finds the list of licence keys for a particular user.
     *
     * @param userId the id of the user that the licence key belongs to
     * @return the list of licence keys
     */
    public static ArrayList<LicenceKey> getLicenceKeyByUserId(int userId) {
        // The result is an empty list when there is no helper or the read fails partway; partial
        // results are dropped.
        ArrayList<LicenceKey> licenceKeyList = new ArrayList<>();
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        Cursor cursor = null;

        // userId is an int, so the quoted literal holds only digits and an optional sign. For
        // example, 42 gives USER_ID = '42'.
        String queryString = "select * from LICENCE_KEY where USER_ID = '" + userId + "'";
        if (dh == null) {
            licenceKeyList = new ArrayList<>();
        } else {
            cursor = dh.executeQuery(queryString, null);

            try {
                // On an empty result isAfterLast is already true, so the loop body never runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    LicenceKey licenceKey = new LicenceKey();
                    licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
                    licenceKey.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
                    licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
                    licenceKey.setExpires(cursor.getString(cursor.getColumnIndex("EXPIRES")));
                    licenceKeyList.add(licenceKey);
                    cursor.moveToNext();
                }

                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LicenceKey", e.getMessage());
                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
                licenceKeyList = new ArrayList<>();
            }
        }

        return licenceKeyList;
    }

    /**
     * Finds the licence key for an asset.
     *
     * @param assetId the id of the asset that the licence key belongs to
     * @return the licence key for the specified asset, or null if none is found
     */
    public static LicenceKey getLicenceKeyByAssetId(String assetId) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        Cursor cursor = null;

        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it. A null
        // assetId becomes the text "null".
        String queryString = "select * from LICENCE_KEY where ASSET_ID = " + DatabaseUtils.sqlEscapeString(String.valueOf(assetId));
        if (dh == null) {
            return null;
        } else {
            cursor = dh.executeQuery(queryString, null);

            try {
                // Only the first matching row is used. With no match the cursor has no row, so the
                // reads below throw, the catch runs, and null is returned.
                cursor.moveToFirst();
                LicenceKey licenceKey = new LicenceKey();
                licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
                licenceKey.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
                licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
                licenceKey.setExpires(cursor.getString(cursor.getColumnIndex("EXPIRES")));

                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
                return licenceKey;
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LicenceKey", e.getMessage());
                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
            }

            // Reached only when reading the row failed.
            return null;
        }
    }

    /**
     * Inserts the licence key into the database for the specified
     * asset.  The insert is only done if there is not an existing entry
     * for the asset.
     *
     * @param licenceKey the licence key to be added to the database
     * @return the licence key for the specified asset
     */
    public static LicenceKey insertLicenceKey(LicenceKey licenceKey) {
        // Returns null when there is no helper, a key already exists for the asset, or the insert
        // fails. On success it returns the row as read back from the database, not the argument.
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();

        if (dh == null) {
            return null;
        } else {
            try {
                // The existence check is by asset alone, whatever the user. A key for an asset
                // that is already stored under another user is therefore not inserted.
                LicenceKey existingKey = getLicenceKeyByAssetId(licenceKey.getAssetId());
                if (existingKey == null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("USER_ID", licenceKey.getUserId());
                    contentValues.put("ASSET_ID", licenceKey.getAssetId());
                    contentValues.put("LICENCE_KEY", licenceKey.getLicenceKey());
                    contentValues.put("EXPIRES", licenceKey.getExpires());
                    dh.insertContentValues("LICENCE_KEY", contentValues);
                } else
                    return null;
                // The row is re-read so that the caller gets what the database holds. If the
                // read-back fails, the result is null.
                licenceKey = getLicenceKeyByAssetId(licenceKey.getAssetId());

                if (dh != null)
                    dh.close();
                return licenceKey;
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LicenceKey", e.getMessage());
                if (dh != null)
                    dh.close();
            }
            return null;
        }
    }

    /**
     * Removes the specified asset from the database.
     *
     * @param assetId the id of the asset to be removed from the database
     */
    public static void removeLicenceKey(String assetId) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh != null) {
            try {
                // Every row for this asset is deleted, whatever its user.
                dh.deleteRow("LICENCE_KEY", "ASSET_ID = " + DatabaseUtils.sqlEscapeString(String.valueOf(assetId)));
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LicenceKey", e.getMessage());
            }
            if (dh != null)
                dh.close();
        }
    }

    /**
     * Finds the licence keys that match a where clause.
     *
     * @param whereClause the where clause to filter on, or null for all keys
     * @return list of matching licence keys
     */
    private static ArrayList<LicenceKey> findLicenceKeysWhere(String whereClause) {
        ArrayList<LicenceKey> licenceKeyList = new ArrayList<>();
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        Cursor cursor = null;

        String queryString = "select * from LICENCE_KEY";
        if (whereClause != null && !whereClause.equals(""))
            queryString += " where " + whereClause;
        if (dh == null) {
            licenceKeyList = new ArrayList<>();
        } else {
            cursor = dh.executeQuery(queryString, null);

            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    LicenceKey licenceKey = new LicenceKey();
                    licenceKey.setUserId(cursor.getInt(cursor.getColumnIndex("USER_ID")));
                    licenceKey.setAssetId(cursor.getString(cursor.getColumnIndex("ASSET_ID")));
                    licenceKey.setLicenceKey(cursor.getString(cursor.getColumnIndex("LICENCE_KEY")));
                    licenceKey.setExpires(cursor.getString(cursor.getColumnIndex("EXPIRES")));
                    licenceKeyList.add(licenceKey);
                    cursor.moveToNext();
                }

                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("LicenceKey", e.getMessage());
                if (cursor != null)
                    cursor.close();
                if (dh != null)
                    dh.close();
                licenceKeyList = new ArrayList<>();
            }
        }

        return licenceKeyList;
    }

    /**
     * Returns all licence keys in the database
     *
     * @return a list of LicenceKey
     */
    public static ArrayList<LicenceKey> findAllLicenceKeys() {
        return findLicenceKeysWhere(null);
    }

    /**
     * A key is expired only when an expiry date is derived and the current time is strictly after
     * it. A null date means the key never expires. For example, with an expiry at 12:00:00, a
     * check at 12:00:01 returns true, but a check at exactly 12:00:00 returns false.
     */
    public static boolean isAssetExpired(LicenceKey licenceKey) {
        Date expiredDate = EncryptionUtils.getAssetLicenceKeyExpires(licenceKey);
        Date today = new Date();
        if (expiredDate != null && today.after(expiredDate))
            return true;
        else
            return false;
    }
}
