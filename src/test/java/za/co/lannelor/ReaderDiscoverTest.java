/*
 * Checks the reader build's discover tab against PlatformServer, where each test first grants the
 * user an entitlement to the product sample-paid-pdf. One test compares the asset list before and
 * after signing in. The other puts the matching file in the app's internal files folder first and
 * expects sign-in to record it as the user's download. Each test starts its own server and stops
 * it in finally, so a failed assertion does not leave the port held.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static za.co.lannelor.Steps.waitFor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDialog;

/** The reader build's discover tab: the free titles until sign-in, then the titles the user is entitled to. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDiscoverTest {

    @Test
    public void discoverListsFreeTitlesUntilSignInThenTheUsersEntitlements() throws Exception {
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            server.grantEntitlement("reader", "sample-paid-pdf");
            TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
            tabMain.getTabHost().setCurrentTab(1);
            LannelorMainActivity discover = (LannelorMainActivity) tabMain.getCurrentActivity();
            // The list is filled some time after the tab opens, so the test polls with waitFor
            // until it is no longer null.
            waitFor(() -> discover.getAssetList() != null);
            assertEquals(8, discover.getAssetList().size());
            // The comparison runs LannelorAsset.equals against an asset that has only its product
            // id set.
            assertFalse(discover.getAssetList().contains(paid()));

            // Five more seconds of looper time let the splash pass and the sign-in dialog appear,
            // so it is the latest dialog.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // The signed-out list is kept by reference, so the next wait ends when the activity
            // holds a different list object, not when the contents change.
            List<LannelorAsset> signedOut = discover.getAssetList();
            Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());
            waitFor(() -> discover.getAssetList() != signedOut);
            assertEquals(Arrays.asList(paid()), discover.getAssetList());
            // The test starts no download itself; the wait passes only once the user manager
            // records the entitled title without help.
            waitFor(() -> LannelorApplication.getInstance().getUserManager().isUserDownload("sample-paid-pdf")); // downloaded by itself
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEntitledFileAlreadyOnDiskIsRecordedAtSignInWithTheAppsToast() throws Exception {
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            server.grantEntitlement("reader", "sample-paid-pdf");
            LannelorApplication app = LannelorApplication.getInstance();
            // The file is copied before Steps.start, so the entitled title is already on disk
            // under its display name when sign-in happens.
            FileUtils.copyFile(new File("stubs/data/files/sample-paid.pdf"), new File(app.getInternalFilesDir(), "A Paid PDF Sample.pdf"));
            TabMain tabMain = Steps.start();
            SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
            tabMain.getTabHost().setCurrentTab(1);
            Steps.signIn(dialog);
            String complete = app.getString(R.string.alert_dialog_download_complete, "A Paid PDF Sample");
            // The expected toast is built from the app's own string resource with the title filled
            // in, so the check follows that resource's wording.
            waitFor(() -> complete.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(app.getUserManager().isUserDownload("sample-paid-pdf"));
        } finally {
            server.stop();
        }
    }

    private static LannelorAsset paid() {
        LannelorAsset asset = new LannelorAsset();
        asset.setProduct_id("sample-paid-pdf");
        return asset;
    }
}
