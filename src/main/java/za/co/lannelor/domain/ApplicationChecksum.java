package za.co.lannelor.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.UserDatabaseHelper;

/**
 * A user's RSA key pair, as Base64 text. The public key is sent with licence key requests and the
 * private key decrypts the licence keys the server returns. It is stored in the user's database,
 * so it survives a restart.
 */
public class ApplicationChecksum {
    private String privateKey;
    private String publicKey;

    /**
     * Returns null when there is no user database or the user has no key pair yet.
     */
    public static ApplicationChecksum getApplicationChecksum(int userId) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh == null) {
            return null;
        }
        ApplicationChecksum applicationChecksum = null;
        Cursor cursor = dh.executeQuery("select * from APPLICATION_CHECKSUM where USER_ID = ?", new String[]{String.valueOf(userId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    applicationChecksum = new ApplicationChecksum();
                    applicationChecksum.privateKey = cursor.getString(cursor.getColumnIndex("PRIVATE_KEY"));
                    applicationChecksum.publicKey = cursor.getString(cursor.getColumnIndex("PUBLIC_KEY"));
                }
            } catch (Exception e) {
                if (!StringUtils.isBlank(e.getMessage()))
                    Log.e("ApplicationChecksum", e.getMessage());
                applicationChecksum = null;
            }
            cursor.close();
        }
        return applicationChecksum;
    }

    /**
     * Stores the key pair for the signed-in user, replacing any pair stored for them before.
     */
    public static void createApplicationChecksum(String privateKey, String publicKey) {
        UserDatabaseHelper dh = LannelorApplication.getInstance().getUserDatabaseHelper();
        if (dh != null) {
            int userId = LannelorApplication.getInstance().getUserManager().getUserId();
            dh.deleteRows("APPLICATION_CHECKSUM", "USER_ID = ?", new String[]{String.valueOf(userId)});
            ContentValues contentValues = new ContentValues();
            contentValues.put("USER_ID", userId);
            contentValues.put("PRIVATE_KEY", privateKey);
            contentValues.put("PUBLIC_KEY", publicKey);
            dh.insertContentValues("APPLICATION_CHECKSUM", contentValues);
        }
    }

    /**
     * Null when there is no key pair.
     */
    public static String getPrivateKey(ApplicationChecksum applicationChecksum) {
        return applicationChecksum != null ? applicationChecksum.privateKey : null;
    }

    /**
     * Null when there is no key pair.
     */
    public static String getPublicKey(ApplicationChecksum applicationChecksum) {
        return applicationChecksum != null ? applicationChecksum.publicKey : null;
    }
}
