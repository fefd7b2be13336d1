/*
 * One Robolectric test of the reader build's sign-in sync for two books at once. The server is
 * stopped while a highlight and bookmarks are made, so the syncs when each book closes fail and
 * the rows stay flagged modified. After a restart, a sign-out and sign-in must send them all; the
 * test waits for the modified flags to clear. It then wipes the user database and every stored
 * GET_ setting, as on another device, and a further sign-in must fetch the same items back. The
 * server is started inside the test because it is stopped and restarted midway.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.PlatformServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Product;
import za.co.lannelor.interfaces.TextSelectionJavascriptInterface;
import za.co.lannelor.view.LannelorWebView;

/**
 * In the reader build, a sign-in sends the highlights and bookmarks of every book, also those made
 * while the platform could not be reached, and fetches them all back, so they reach another device
 * without a book being opened there.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderHighlightSyncTest {

    @Test
    public void aSignInSendsEveryBooksItemsAndAnotherDeviceGetsThemAtItsSignIn() throws Exception {
        // Local to the test: it is stopped and restarted at the same port below.
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        server.grantEntitlement("reader", Books.REFLOWABLE);
        server.grantEntitlement("reader", Books.FIXED);
        TabMain tabMain = Books.start();
        Books.signIn(tabMain);
        Books.download(tabMain, Books.REFLOWABLE);
        Books.download(tabMain, Books.FIXED);
        // Looked up while the server is up; their row ids key the queries below.
        Product reflowable = Product.findProductByProductId(Books.REFLOWABLE), fixed = Product.findProductByProductId(Books.FIXED);
        // Stopped before anything is made, so each close-time sync fails.
        server.stop();

        // made while the platform is down: the syncs as the books close fail
        EpubReaderActivity reader = Books.read(Books.openFromLibrary(tabMain, Books.REFLOWABLE));
        reader.readTo(1, false);
        // Bookmarks chapter 1 of the reflowable book.
        reader.findViewById(R.id.fixed_bookmark).performClick();
        LannelorWebView page = reader.getWebView();
        page.onLongClick(page);
        ((TextSelectionJavascriptInterface) shadowOf(page).getJavascriptInterface("TextSelection")).selectionChanged("0/1/0:5,0/1/0:11",
                "sample", "This is ", " text", "{left:10,top:40,right:60,bottom:60}", "{left:10,top:40,right:60,bottom:60}", 16, 22);
        ShadowLooper.idleMainLooper();
        Books.pick("Highlight");
        Books.colour(R.id.color2);
        reader.onBackPressed();
        reader = Books.read(Books.openFromLibrary(tabMain, Books.FIXED));
        // Bookmarks the page the fixed-layout book opens on.
        reader.findViewById(R.id.fixed_bookmark).performClick();
        reader.onBackPressed();

        server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            // Sign-out and sign-in send every book's modified items; waitFor polls until no
            // modified highlight or bookmark is left.
            signOut(tabMain);
            Books.signIn(tabMain);
            waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByModified(reflowable.getId(), true).isEmpty()
                    && LannelorBookmark.findBookmarksForProductByModified(reflowable.getId(), true).isEmpty()
                    && LannelorBookmark.findBookmarksForProductByModified(fixed.getId(), true).isEmpty());

            // another device with both books: an empty user database and no stored ETags
            signOut(tabMain);
            LannelorApplication app = LannelorApplication.getInstance();
            // Passes only if the named user database existed and was deleted.
            assertTrue(app.deleteDatabase("5n@ppl1fy_U5er_1"));
            SharedPreferences.Editor settings = app.getSettings().edit();
            // Keys are collected before editing; every key starting with GET_ is removed, which
            // takes the stored ETags, as on a device that never fetched.
            for (String key : app.getSettings().getAll().keySet()) {
                if (key.startsWith("GET_")) settings.remove(key);
            }
            settings.commit();
            Books.signIn(tabMain);
            // Waits until exactly one highlight and one bookmark of the reflowable book and one
            // bookmark of the fixed book are back.
            waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByDeleted(reflowable.getId(), false).size() == 1
                    && LannelorBookmark.findBookmarksForProductByDeleted(reflowable.getId(), false).size() == 1
                    && LannelorBookmark.findBookmarksForProductByDeleted(fixed.getId(), false).size() == 1);
            assertEquals("sample", LannelorHighlight.findLannelorHighlightsForProductByDeleted(reflowable.getId(), false).get(0).getContent());
            assertEquals(1, LannelorBookmark.findBookmarksForProductByDeleted(reflowable.getId(), false).get(0).getPage());
        } finally {
            // The restarted server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /** Signs out from the library menu, and confirms. */
    private static void signOut(TabMain tabMain) {
        // Selects the library tab before the sign-in menu item is used.
        tabMain.getTabHost().setCurrentTab(0);
        Menu menu = LannelorApplication.getInstance().getActivityMenu();
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the user manager reports no signed-in user.
        waitFor(() -> !LannelorApplication.getInstance().getUserManager().isUserSignedIn());
    }
}
