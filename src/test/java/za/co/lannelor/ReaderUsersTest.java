/*
 * Checks that the reader build forces sign-in. @Before starts PlatformServer and the app through
 * Steps.start, and @After stops the server. Each test signs in on the first SignInDialog. Signing
 * out through the options menu and confirming then brings a new SignInDialog, which back does not
 * close and whose negative button finishes TabMain.
 */
package za.co.lannelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static za.co.lannelor.Steps.waitFor;
import static za.co.lannelor.UsersTest.click;

import android.content.DialogInterface;
import android.view.Menu;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDialog;

/** The reader build (mvn test -Dapp.mode=reader): sign-in is forced after the splash and after a sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ReaderUsersTest {

    private PlatformServer server;
    private TabMain tabMain;

    @Before
    public void start() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
        tabMain = Steps.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theForcedSignInCannotBeDismissedAndComesBackUntilSignedIn() throws Exception {
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        // onBackPressed is called on the dialog directly, as a back key would reach it, and the
        // dialog must still be showing afterwards.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        Steps.signIn(dialog);

        // signing out from the library menu forces sign-in again; its Cancel leaves the app
        signOut();
        // Comparing against the first dialog makes the wait end only on a newly shown
        // SignInDialog, not on the one already used to sign in.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignInDialog && ShadowDialog.getLatestDialog() != dialog);
        SignInDialog forced = (SignInDialog) ShadowDialog.getLatestDialog();
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        assertFalse(tabMain.isFinishing());
        click(forced, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(tabMain.isFinishing());
    }

    @Test
    public void aSignOutFromTheDiscoverTabAsksForSignInAgain() throws Exception {
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        Steps.signIn(dialog);
        tabMain.getTabHost().setCurrentTab(1);
        signOut();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SignInDialog && ShadowDialog.getLatestDialog() != dialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs out from the current tab's menu, and confirms. */
    private void signOut() {
        Menu menu = LannelorApplication.getInstance().getActivityMenu();
        // The sign_in item shows the sign-out title only once the app treats the user as signed
        // in, so waiting for it keeps the selection below from acting as a sign-in.
        waitFor(() -> tabMain.getString(R.string.library_menu_sign_out).equals(menu.findItem(R.id.sign_in).getTitle().toString()));
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        // Selecting the item opens a confirmation alert, and its positive button carries out the
        // sign-out.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
