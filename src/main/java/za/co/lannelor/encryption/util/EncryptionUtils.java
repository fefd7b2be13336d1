/*
 * Decrypts the RSA-encrypted, Base64-encoded fields of a LicenceKey with a PKCS#8 private key held
 * by the current user's ApplicationChecksum. Both lookups follow the same path: find the
 * ApplicationChecksum for the user id, turn its Base64 key into a PrivateKey with
 * base64PrivateKeyToPrivateKey, decrypt with rsaDecrypt, then read the bytes as UTF-8 text.
 * getEpubLicenceKey builds on getAssetLicenceKey by Base64-decoding its text into raw bytes. Both
 * lookups catch every exception, log any non-blank message and return null.
 */
package za.co.lannelor.encryption.util;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;

public class EncryptionUtils {

    /**
     * Despite the parameter name, the input is Base64 text of a PKCS#8-encoded RSA private key.
     * generatePrivate throws InvalidKeySpecException if the decoded bytes are not such a key.
     */
    public static PrivateKey base64PrivateKeyToPrivateKey(String pubkey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] privkeyBytes = Base64.decode(pubkey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        KeySpec pubKeySpec = new PKCS8EncodedKeySpec(privkeyBytes);
        PrivateKey privkey = keyFactory.generatePrivate(pubKeySpec);
        return privkey;
    }

    /**
     * One RSA block is decrypted with PKCS#1 v1.5 padding. The data may be no longer than the
     * key's modulus, for example 128 bytes for a 1024-bit key, or doFinal throws. A key that does
     * not match the encrypting key usually ends in BadPaddingException.
     */
    public static byte[] rsaDecrypt(final byte[] data, final PrivateKey privateKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Creates a new random RSA key pair on each call, initialised at 1024 bits.
     */
    @SuppressLint("TrulyRandom")
    public static KeyPair generateRsaKeyPair(final int keyLength)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        final KeyPair kp = kpg.genKeyPair();
        return kp;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date getAssetLicenceKeyExpires(LicenceKey licenceKey) {
        // Stays null when the decrypted text is blank, equals "never" in any case, or any step
        // throws, so callers see the same null for no expiry and for failure.
        Date expires = null;
        try {

            // Decryption can only succeed if the licence field was encrypted with the public half
            // of this user's key pair.
            ApplicationChecksum ac = ApplicationChecksum.getApplicationChecksum(LannelorApplication
                    .getInstance().getUserManager().getUserId());

            byte[] keyBytesLicenceExpires = Base64.decode(licenceKey.getExpires(), Base64.DEFAULT);

            PrivateKey privateKey2 = base64PrivateKeyToPrivateKey(ApplicationChecksum
                    .getPrivateKey(ac));

            byte[] decryptedBytesLicenceExpires = rsaDecrypt(keyBytesLicenceExpires, privateKey2);

            String decryptedLicenceExpires = new String(decryptedBytesLicenceExpires, "UTF-8");

            // "never" means the licence does not expire
            if (!StringUtils.isBlank(decryptedLicenceExpires) && !StringUtils.equalsIgnoreCase
                    (decryptedLicenceExpires, "never")) {
                // Expects a timestamp with milliseconds and a numeric zone offset such as +0200.
                // Text in any other shape makes parse throw ParseException, which the catch below
                // handles.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" +
                        ".SSSZZ");
                expires = simpleDateFormat.parse(decryptedLicenceExpires);

            }

        } catch (Exception exception) {

            // Exceptions whose message is null or blank are dropped without a log entry.
            if (!StringUtils.isBlank(exception.getMessage())) {
                Log.e("EncryptionUtils", exception.getMessage());
            }
        }
        return expires;
    }

    /**
     * Returns the decrypted licence key text, or null if lookup, key parsing or decryption fails.
     */
    public static String getAssetLicenceKey(LicenceKey licenceKey) {
        String password;
        try {
            ApplicationChecksum ac = ApplicationChecksum.getApplicationChecksum(LannelorApplication
                    .getInstance().getUserManager().getUserId());

            byte[] keyBytesPassword = Base64.decode(licenceKey.getLicenceKey(), Base64.DEFAULT);
            PrivateKey privateKey = base64PrivateKeyToPrivateKey(ApplicationChecksum.getPrivateKey(ac));
            byte[] decryptedBytesPassword = rsaDecrypt(keyBytesPassword, privateKey);
            password = new String(decryptedBytesPassword, "UTF-8");


        } catch (Exception exception) {

            if (!StringUtils.isBlank(exception.getMessage())) {
                Log.e("EncryptionUtils", exception.getMessage());
            }
            password = null;
        }
        return password;
    }

    public static byte[] getEpubLicenceKey(LicenceKey licenceKey) {
        byte[] epubLicenceKey;
        // The decrypted licence key is itself Base64 text, so decoding it yields the raw key
        // bytes.
        String lKey = EncryptionUtils.getAssetLicenceKey(licenceKey);
        epubLicenceKey = Base64.decode(lKey, Base64.DEFAULT);
        return epubLicenceKey;
    }
}
