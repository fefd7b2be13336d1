package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static za.co.lannelor.Steps.waitFor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import standin.PlatformServer;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.User;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.managers.UserManager;
import za.co.lannelor.tasks.SignInTask;

/**
 * J23 (reader build): highlights (with notes) and bookmarks made as the reader makes them reach the
 * stand-in server through UserManager's sync and come back on another device's (a cleared) user
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderHighlightSyncTest {
    static final String READER = "/AuthenticateUser?userId=reader&password=reader-pass";
    private static PlatformServer server;
    private Activity activity;
    private UserManager users;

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
        users = LannelorApplication.getInstance().getUserManager();
        signIn(activity, READER);
    }

    /** Signs in as SignInDialog does, through SignInTask and UserManager.processAuthenticatedUser. */
    static void signIn(Activity activity, String query) {
        String token = LannelorApplication.getInstance().getUserManager().getAuthToken();
        new SignInTask(activity).execute(SettingsHelper.getAuthenticationApiEndpoint() + query);
        waitFor(() -> LannelorApplication.getInstance().getUserManager().isUserSignedIn()
                && !LannelorApplication.getInstance().getUserManager().getAuthToken().equals(token));
        settle();
    }

    /** Waits until no background task runs and the main looper has nothing left to do; fails after 20 s. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3; ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The product row a finished download leaves (LannelorAssetDownloader). */
    private static Product download(int id, String productId) {
        LannelorAsset asset = new LannelorAsset();
        asset.setId(id);
        asset.setProduct_id(productId);
        asset.setTitle(productId);
        Product.addProduct(Product.createProductFromLannelorAsset(asset));
        return Product.findProductByProductId(productId);
    }

    /** As LannelorWebView.persistHighlight, then the note as its note dialog adds one. */
    private static LannelorHighlight highlight(Product product, String text, int page, String note) {
        Location location = new Location();
        location.setFile("chapter1.xhtml");
        location.setText(text);
        location.setPreText("before ");
        location.setPostText(" after");
        location.setStart(12);
        location.setEnd(12 + text.length());
        location.setPosition("");
        location.setPage(page);
        LannelorHighlight highlight = new LannelorHighlight();
        highlight.setContent(text);
        highlight.setCreatedDate(new Date());
        highlight.setUpdatedDate(new Date());
        highlight.setLocation(Location.addLocation(location));
        highlight.setCreatedBy(new User());
        highlight.setColor(LannelorHighlight.HighlightColor.COLOR3.getCode());
        highlight.setVersion(1);
        highlight.setAsset(product);
        highlight = LannelorHighlight.addLannelorHighlight(highlight, true);
        if (note != null) {
            Note newNote = new Note();
            newNote.setContent(note);
            newNote.setCreatedDate(new Date());
            newNote.setUpdatedDate(new Date());
            newNote.setHighlight(highlight);
            newNote.setCreatedBy(new User());
            newNote.setVersion(1);
            Note.addNote(newNote, true);
            highlight.setModified(true);
            LannelorHighlight.updateLannelorHighlight(highlight);
        }
        return highlight;
    }

    /** As EpubReaderActivity.toggleBookmark. */
    private static void toggleBookmark(Product product, int page) {
        LannelorBookmark bookmark = LannelorBookmark.findBookmarkByProductPage(product.getId(), page);
        if (bookmark != null) {
            bookmark.setDeleted(true);
            LannelorBookmark.updateLannelorBookmark(bookmark);
        } else {
            LannelorBookmark sm = new LannelorBookmark();
            sm.setAsset(product);
            sm.setCreatedBy(new User());
            sm.setPage(page);
            sm.setCreatedDate(new Date());
            sm.setUpdatedDate(new Date());
            sm.setFile("");
            sm.setVersion(1);
            sm.setChapter(0);
            LannelorBookmark.addBookmark(sm);
        }
    }

    /** Another device of the same user: an empty user database and no stored ETags. */
    private static void otherDevice() {
        LannelorApplication app = LannelorApplication.getInstance();
        assertTrue(app.deleteDatabase("5n@ppl1fy_U5er_" + app.getUserManager().getUserId()));
        SharedPreferences.Editor editor = app.getSettings().edit();
        for (String key : app.getSettings().getAll().keySet()) {
            if (key.startsWith("GET_")) editor.remove(key);
        }
        editor.commit();
        app.initialiseUserDatabase(app.getUserManager().getUserId());
    }

    private static List<LannelorHighlight> shown(Product product) {
        return LannelorHighlight.findLannelorHighlightsForProductByDeleted(product.getId(), false);
    }

    private static List<LannelorBookmark> bookmarks(Product product) {
        return LannelorBookmark.findBookmarksForProductByDeleted(product.getId(), false);
    }

    @Test
    public void assetSyncSendsHighlightsAndBookmarksAndAnotherDeviceGetsThem() {
        Product book = download(1001, "sample-reflowable-epub");
        String id = highlight(book, "Call me Ishmael", 2, "a note").getId();
        toggleBookmark(book, 3);

        // As the contents dialog opens (or the book closes).
        users.syncAssetHighlights(book.getName(), book.getId());
        users.syncAssetBookmarks(book.getName(), book.getId());
        // On success the lists are fetched again: the server's copies replace the modified rows.
        waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByModified(book.getId(), false).size() == 1
                && LannelorBookmark.findBookmarksForProductByModified(book.getId(), false).size() == 1);
        settle();

        otherDevice();
        users.getAssetHighlights(book.getName(), book.getId());
        users.getAssetBookmarks(book.getName(), book.getId());
        waitFor(() -> shown(book).size() == 1 && bookmarks(book).size() == 1);
        LannelorHighlight highlight = shown(book).get(0);
        assertEquals(id, highlight.getId());
        assertEquals("Call me Ishmael", highlight.getContent());
        assertEquals("99CCFF", highlight.getColor());
        assertEquals("chapter1.xhtml", highlight.getLocation().getFile());
        assertEquals("before ", highlight.getLocation().getPreText());
        assertEquals(2, highlight.getLocation().getPage());
        assertEquals(12, highlight.getLocation().getStart());
        List<Note> notes = Note.findNotesByHighlightId(id);
        assertEquals(1, notes.size());
        assertEquals("a note", notes.get(0).getContent());
        assertEquals(id, notes.get(0).getHighlight().getId());
        assertEquals(3, bookmarks(book).get(0).getPage());
        assertNotNull(LannelorBookmark.findBookmarkByProductPage(book.getId(), 3));
        settle();

        // Unchanged on the server: the GET answers 304 and the local rows stay as they are.
        LannelorApplication.getInstance().getUserDatabaseHelper().getWritableDatabase().execSQL("update HIGHLIGHT set COLOR = 'local'");
        users.getAssetHighlights(book.getName(), book.getId());
        settle();
        assertEquals("local", shown(book).get(0).getColor());

        // Deleted as LannelorWebView.removeHighlight and the bookmark toggle do: deleted on the
        // server by the next sync.
        highlight = LannelorHighlight.findLannelorHighlightById(id);
        highlight.setDeleted(true);
        LannelorHighlight.updateLannelorHighlight(highlight);
        toggleBookmark(book, 3);
        assertTrue(LannelorHighlight.findLannelorHighlightsForProductByModified(book.getId(), true).isEmpty());
        assertTrue(LannelorBookmark.findBookmarksForProductByModified(book.getId(), true).isEmpty());
        users.syncAssetHighlights(book.getName(), book.getId());
        users.syncAssetBookmarks(book.getName(), book.getId());
        waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByDeleted(book.getId(), true).isEmpty()
                && LannelorBookmark.findBookmarksForProductByDeleted(book.getId(), true).isEmpty());
        settle();
        assertTrue(Note.findAllNotes().isEmpty());

        otherDevice();
        users.getAssetHighlights(book.getName(), book.getId());
        users.getAssetBookmarks(book.getName(), book.getId());
        settle();
        assertNotNull(LannelorApplication.getInstance().getSettings().getString("GET_ASSET_HIGHLIGHTS_ETAG_sample-reflowable-epub", null));
        assertTrue(shown(book).isEmpty());
        assertTrue(bookmarks(book).isEmpty());
    }

    @Test
    public void syncAllSendsEveryProductsItemsAndGetAllFilesThemUnderTheirProducts() {
        Product epub = download(1002, "sample-fixed-layout-epub");
        Product other = download(1003, "sample-pdf");
        highlight(epub, "Fixed", 1, null);
        toggleBookmark(epub, 4);
        toggleBookmark(other, 7);

        users.syncAllHighlights(activity);
        users.syncAllBookmarks(activity);
        waitFor(() -> LannelorHighlight.findLannelorHighlightsForProductByModified(epub.getId(), false).size() == 1
                && LannelorBookmark.findBookmarksForProductByModified(other.getId(), false).size() == 1);
        settle();

        otherDevice();
        // A product this device has under another int id is still found by its product id.
        Product.removeProduct(other.getName());
        Product moved = download(2003, "sample-pdf");
        users.getAllHighlights(activity);
        users.getAllBookmarks(activity);
        waitFor(() -> shown(epub).size() == 1 && bookmarks(epub).size() == 1 && bookmarks(moved).size() == 1);
        assertEquals("Fixed", shown(epub).get(0).getContent());
        assertEquals(4, bookmarks(epub).get(0).getPage());
        assertEquals(7, bookmarks(moved).get(0).getPage());
        settle();

        toggleBookmark(moved, 7);
        users.syncAllBookmarks(activity);
        waitFor(() -> LannelorBookmark.findBookmarksForProductByDeleted(moved.getId(), true).isEmpty());
        settle();
        otherDevice();
        users.getAllBookmarks(activity);
        waitFor(() -> bookmarks(epub).size() == 1);
        assertTrue(bookmarks(moved).isEmpty());
    }
}
