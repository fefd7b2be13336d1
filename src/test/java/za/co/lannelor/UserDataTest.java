package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.crypto.Cipher;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.PlatformServer;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.Product;
import za.co.lannelor.encryption.util.EncryptionUtils;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;

/** Issue 5's rules: per-user licence keys and key pairs, and the product row of a downloaded asset. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private static PlatformServer server;
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderHighlightSyncTest.signIn(activity, ReaderHighlightSyncTest.READER);
    }

    /** As the DRM server sends a licence key: encrypted with the user's public key, Base64. */
    private static String encrypt(String publicKey, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.DEFAULT);
    }

    @Test
    public void licenceKeysAndKeyPairsStayWithTheirUserAcrossSignInsAndRestarts() throws Exception {
        LannelorApplication app = LannelorApplication.getInstance();
        String publicKey = ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(1));
        LicenceKey key = new LicenceKey();
        key.setUserId(1);
        key.setAssetId("sample-encrypted-epub");
        key.setLicenceKey(encrypt(publicKey, "c2VjcmV0"));
        key.setExpires(encrypt(publicKey, "2001-01-01T00:00:00.000+0000"));
        assertNotNull(LicenceKey.insertLicenceKey(key));

        // A restart opens the user database again; a second sign-in keeps the key pair.
        app.initialiseUserDatabase(1);
        ReaderHighlightSyncTest.signIn(activity, ReaderHighlightSyncTest.READER);
        assertEquals(publicKey, ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(1)));
        LicenceKey stored = LicenceKey.getLicenceKeyByAssetId("sample-encrypted-epub");
        assertEquals("c2VjcmV0", EncryptionUtils.getAssetLicenceKey(stored));
        assertTrue(LicenceKey.isAssetExpired(stored));

        // Another user (registered on the server) has a key pair and licence keys of their own.
        ReaderHighlightSyncTest.signIn(activity, "/RegisterUser?username=second&password=pw&email=second@example.com&forename=A&lastname=B");
        assertEquals(2, app.getUserManager().getUserId());
        assertNotEquals(publicKey, ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(2)));
        assertNull(LicenceKey.getLicenceKeyByAssetId("sample-encrypted-epub"));
        assertTrue(LicenceKey.findAllLicenceKeys().isEmpty());

        ReaderHighlightSyncTest.signIn(activity, ReaderHighlightSyncTest.READER);
        assertEquals(1, LicenceKey.getLicenceKeyByUserId(1).size());
        assertEquals("c2VjcmV0", EncryptionUtils.getAssetLicenceKey(LicenceKey.getLicenceKeyByAssetId("sample-encrypted-epub")));
    }

    private static String fields(LannelorAsset a) {
        return Arrays.asList(a.getId(), a.getProduct_id(), a.getTitle(), a.getDescription(), a.getAuthors(), a.getCategory(),
                a.getLanguage(), a.getEdition(), a.getPublisher(), a.getPrint_length(), a.getProduct_reference_code(),
                a.getJacket_image(), a.getAsset_url(), a.getAsset_file_size(), a.getMagazine_type(), a.isPaidProduct(),
                a.getGoogle_price(), a.isDouble_page_mode_on_first_page(), a.getAssetFile()).toString();
    }

    @Test
    public void downloadedAssetsComeBackFromTheirProductRowsInTheLibrary() throws Exception {
        ArrayList<LannelorAsset> listed = new ArrayList<LannelorAsset>();
        try (InputStream in = new URL(PlatformApiHelper.generateRetrieveAssetsUrl(null, null, false, 0, null)).openStream()) {
            PlatformApiHelper.parseAssetsJSON(new JSONObject(IOUtils.toString(in, "UTF-8")), listed);
        }
        assertEquals(9, listed.size());
        // What a download leaves: the unpacked ePub folder, the PDF file, the product row.
        File dir = new File(LannelorApplication.getInstance().getInternalFilesDir());
        assertTrue(new File(dir, "A Reflowable Sample").mkdirs());
        assertTrue(new File(dir, "A PDF Sample.pdf").createNewFile());
        for (LannelorAsset asset : listed) {
            asset.loadDownloadedAsset();
            Product.addProduct(Product.createProductFromLannelorAsset(asset));
            LannelorApplication.getInstance().getUserManager().addDownload(asset.getProduct_id());
        }
        // Downloaded again with other details: the row and its attributes are replaced.
        listed.get(0).setAuthors("Another Author");
        Product.addProduct(Product.createProductFromLannelorAsset(listed.get(0)));

        List<LannelorAsset> library = LannelorApplication.getInstance().getAssetManager().getReadingAssets();
        Collections.sort(listed);
        Collections.sort(library);
        assertEquals(listed.size(), library.size());
        for (int i = 0; i < listed.size(); i++) {
            assertEquals(fields(listed.get(i)), fields(library.get(i)));
        }
        List<String> found = new ArrayList<String>();
        for (LannelorAsset asset : library) {
            if (asset.getAssetFile() != null) found.add(asset.getAssetFile().getName());
        }
        assertEquals(Arrays.asList("A PDF Sample.pdf", "A Reflowable Sample"), found);
    }
}
