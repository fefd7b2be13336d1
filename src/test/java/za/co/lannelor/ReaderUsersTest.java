package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static za.co.lannelor.Steps.waitFor;
import static za.co.lannelor.UsersTest.click;
import static za.co.lannelor.UsersTest.latestMessage;

import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.managers.UserManager;

/** The reader build (mvn test -Dapp.mode=reader): sign-in is forced after the splash and after a sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ReaderUsersTest {

    @Test
    public void theForcedSignInCannotBeDismissedAndComesBackUntilSignedIn() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            UserManager users = LannelorApplication.getInstance().getUserManager();
            SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());

            // a refused password: OK on the app's message asks again
            dialog.getUserName().setText("reader");
            dialog.getUserPassword().setText("wrong-pass");
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> tabMain.getString(R.string.alert_dialog_sign_in_unsuccessful).equals(latestMessage()));
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
            SignInDialog again = (SignInDialog) ShadowDialog.getLatestDialog();
            assertNotSame(dialog, again);
            again.onBackPressed();
            assertTrue(again.isShowing());

            again.getUserPassword().setText("reader-pass");
            click(again, DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> users.isUserSignedIn());
            assertEquals(1, users.getUserId());

            // signing out from the library menu forces sign-in again; its Cancel leaves the app
            Menu menu = LannelorApplication.getInstance().getActivityMenu();
            waitFor(() -> tabMain.getString(R.string.library_menu_sign_out).equals(menu.findItem(R.id.sign_in).getTitle().toString()));
            tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignInDialog && ShadowDialog.getLatestDialog() != again);
            SignInDialog forced = (SignInDialog) ShadowDialog.getLatestDialog();
            forced.onBackPressed();
            assertTrue(forced.isShowing());
            assertFalse(tabMain.isFinishing());
            click(forced, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(tabMain.isFinishing());
        } finally {
            server.stop();
        }
    }
}
