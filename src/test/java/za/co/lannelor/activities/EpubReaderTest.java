/*
 * Robolectric tests that drive the ePub reader along the app's own path. Books.start empties the
 * static ePub cache and starts TabMain, Books.open downloads a sample book from the PlatformServer
 * shared by the class and opens it through the library's openFile, and the reader activity is
 * built from the intent the library returned. Assertions read what the shadowed WebViews last
 * loaded, the latest dialogs and the reader's own state. The swipe and pinch helpers send touch
 * gestures, and many expectations (file names, titles, hit counts) depend on the sample books'
 * contents.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import net.nightwhistler.pageturner.view.bookview.ReversedSeekBar;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.PlatformServer;
import za.co.lannelor.R;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.interfaces.LannelorAPIJavascriptInterface;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.LannelorWebView;

/** Reading the sample ePubs, from the library's openFile as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * every download and sign-in in these tests goes to it.
     */
    private static PlatformServer server;

    /**
     * Listens on the port that PlatformServer.settingsPort gives, which is where the store tab's
     * asset list is fetched from in Books.download.
     */
    @BeforeClass public static void startServer() throws Exception { server = PlatformServer.start(PlatformServer.settingsPort()); }
    @AfterClass public static void stopServer() { server.stop(); }

    @Test
    public void reflowableBookOpensAtItsTitlePageAndReopensAtTheLastPageRead() throws Exception {
        TabMain tabMain = Books.start();
        EpubReaderActivity reader = Books.open(tabMain, Books.REFLOWABLE);
        assertTrue(Books.loaded(reader.getWebView()).endsWith("/OEBPS/title.xhtml"));
        // Moves the reader to resource index 2 (the third file, chapter2); pressing back then
        // finishes the reader and stores 2 as the item's last page number.
        reader.readTo(2, false);
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        assertEquals(2, EpubItem.findItemByProductId(Books.REFLOWABLE).getLastPageNumber());
        // The same TabMain is reused so the library reopens the book it already holds; the
        // reopened reader starts at the stored index, chapter2, not at the title page.
        Intent again = Books.openFromLibrary(tabMain, Books.REFLOWABLE);
        EpubReaderActivity reopened = Books.read(again);
        assertTrue(Books.loaded(reopened.getWebView()).endsWith("/OEBPS/chapter2.xhtml"));
    }

    @Test
    public void reflowablePagesTurnByTapZoneSwipeAndSeekBar() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        LannelorWebView page = reader.getWebView();
        LannelorAPIJavascriptInterface api = (LannelorAPIJavascriptInterface) shadowOf(page).getJavascriptInterface("LannelorAPI");
        // With the page state injected as on page 0 of three, nextPage turns inside the current
        // file by running pageTo(1) instead of loading another file.
        api.injectReflowable(3, 0, 0);
        api.nextPage();
        assertEquals("javascript:Lannelor.pageTo(1);", shadowOf(page).getLastLoadedUrl());
        // Now injected as on page 2, the last of three, so a leftward swipe of 200 px (250 to 50)
        // leaves title.xhtml for the next file, chapter1.
        api.injectReflowable(3, 2, 640);
        swipe(page, 250, 50);
        assertTrue(Books.loaded(page).endsWith("/chapter1.xhtml"));
        // From the start of chapter1, previousPage goes back a file to title.xhtml and records
        // that the move was backwards.
        api.previousPage();
        assertTrue(Books.loaded(page).endsWith("/title.xhtml"));
        assertTrue(api.isPreviousPage());
        ReversedSeekBar bar = (ReversedSeekBar) reader.findViewById(R.id.titleProgress);
        // The two callbacks are sent as a drag would send them: the change to 100, the end of the
        // range, and then the release; the reader lands on the last file, chapter3.
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(Books.loaded(page).endsWith("/chapter3.xhtml"));
        assertEquals(100, bar.getProgress());
        api.toggleToolBar();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.customMenuLayout).getVisibility());
    }

    @Test
    public void fixedLayoutBookShowsItsPagesInPairsReopensAtTheLastPairAndZoomsTheDoublePageInLandscape() throws Exception {
        TabMain tabMain = Books.start();
        EpubReaderActivity reader = Books.open(tabMain, Books.FIXED);
        LannelorWebView first = reader.getWebView(), second = reader.getWebViewSecondPage();
        // In portrait the first fixed page stands alone on the second view, with the first view
        // hidden.
        assertTrue(Books.loaded(second).endsWith("/page1.xhtml"));
        assertEquals(View.GONE, first.getVisibility());
        // One swipe moves to the next pair: page2 on the first view and page3 on the second.
        swipe(second, 250, 50);
        assertTrue(Books.loaded(first).endsWith("/page2.xhtml") && Books.loaded(second).endsWith("/page3.xhtml"));
        assertFalse(reader.isSecondPage());
        ((LannelorAPIJavascriptInterface) shadowOf(first).getJavascriptInterface("LannelorAPI")).nextPage();
        assertTrue(reader.isSecondPage());
        assertEquals(View.VISIBLE, reader.getWebViewSecondPageHolder().getVisibility());
        reader.onBackPressed();
        EpubReaderActivity reopened = Books.read(Books.openFromLibrary(tabMain, Books.FIXED));
        // Reopening lands on the stored pair: resource index 1, with page2 on the first view.
        assertEquals(1, reopened.getResourceIndex());
        assertTrue(Books.loaded(reopened.getWebView()).endsWith("/page2.xhtml"));

        // The qualifier change only alters the configuration, so the reader's
        // onConfigurationChanged is called directly and the looper idled for the relayout.
        RuntimeEnvironment.setQualifiers("+land");
        reopened.onConfigurationChanged(reopened.getResources().getConfiguration());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reopened.isDoublePage());
        assertEquals(View.VISIBLE, reopened.getWebView().getVisibility());
        assertEquals(View.VISIBLE, reopened.getWebViewSecondPageHolder().getVisibility());
        // The fingers spread from 20 px to 140 px apart, so the zoom applied to the view holder is
        // above 1.
        pinch(reopened.getInnerContent());
        assertTrue(reopened.getWebViewHolder().getScaleX() > 1);
        LannelorWebView right = reopened.getWebViewSecondPage();
        ((LannelorAPIJavascriptInterface) shadowOf(right).getJavascriptInterface("LannelorAPI")).nextPage();
        assertTrue(Books.loaded(reopened.getWebView()).endsWith("/page4.xhtml"));
        // The finished load of the new page resets the holder's zoom to exactly 1.
        shadowOf(reopened.getWebView()).getWebViewClient().onPageFinished(reopened.getWebView(), Books.loaded(reopened.getWebView()));
        assertEquals(1f, reopened.getWebViewHolder().getScaleX(), 0);
    }

    @Test
    public void fixedLayoutBookIsReadOnItsBackgroundTaskWithoutTouchingTheViews() throws Exception {
        TabMain tabMain = Books.start();
        Books.download(tabMain, Books.FIXED);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background); // the task runs once the reader shows
        EpubReaderActivity reader = Robolectric.buildActivity(EpubReaderActivity.class, Books.openFromLibrary(tabMain, Books.FIXED)).setup().get();
        // Runs the queued reading task, then idles the main looper so work the task handed to the
        // UI thread runs before the checks.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("ProgressTask").isEmpty()); // a view touched off the UI thread throws, and the task logs it
        assertTrue(Books.loaded(reader.getWebViewSecondPage()).endsWith("/page1.xhtml"));
    }

    @Test
    public void fontSizeChangesByStepsWithinItsBoundsAndRedrawsThePage() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        LannelorWebView page = reader.getWebView();
        View larger = reader.findViewById(R.id.fixed_increase_text_size), smaller = reader.findViewById(R.id.fixed_reduce_text_size);
        Object shown = shadowOf(page).getLastLoadDataWithBaseURL();
        larger.performClick();
        // One click raises the text zoom from 100 to 120, a step of 20.
        assertEquals(120, page.getSettings().getTextZoom());
        // A new load-data record shows the page was redrawn for the new size.
        assertNotSame(shown, shadowOf(page).getLastLoadDataWithBaseURL());
        // At a step of 20, twelve more clicks would reach 360, so reading 300 shows the upper
        // bound holds.
        for (int i = 0; i < 12; i++) larger.performClick();
        assertEquals(300, page.getSettings().getTextZoom());
        // From 300, twelve clicks down would reach 60; reading 100 shows the lower bound holds.
        for (int i = 0; i < 12; i++) smaller.performClick();
        assertEquals(100, page.getSettings().getTextZoom());
    }

    @Test
    public void internalLinksJumpAndBackReturnsExternalLinksOpenTheWebPage() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        LannelorWebView page = reader.getWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        reader.readTo(1, false);
        String base = Books.loaded(page);
        // The internal link is handled by the reader: chapter3 loads with a "?_" and a number
        // added before the "#closing" anchor.
        assertTrue(client.shouldOverrideUrlLoading(page, base.replace("chapter1.xhtml", "chapter3.xhtml#closing")));
        assertTrue(Books.loaded(page).matches(".*/chapter3\\.xhtml\\?_\\d+#closing"));
        String sound = "<audio src=\"content://" + reader.getPackageName() + base.substring(7, base.lastIndexOf('/')) + "/sound/chime.mp3\"";
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(sound));
        // Back after a link jump returns to the page the jump started from, chapter1, instead of
        // closing the reader.
        reader.onBackPressed();
        assertTrue(Books.loaded(page).contains("/chapter1.xhtml"));
        // An outside http link is also handled, by starting the embedded web page activity with
        // the URL as an extra; the reader stays open.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://example.com/"));
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(ViewEmbeddedWebPageActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/", web.getStringExtra("za.co.lannelor.FileOpenWebPage"));
        assertFalse(reader.isFinishing());
        // With no jump left to return from, back now finishes the reader.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void screenshotIsSavedAndOfferedByEmailAndTheLibraryButtonCloses() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        // The screenshot button starts a chooser that wraps an email send intent.
        reader.findViewById(R.id.fixed_screenshot).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The stream URI's path names the saved PNG file, which must have content.
        File png = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(png.length() > 0);
        reader.findViewById(R.id.fixed_library).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void encryptedBookAsksASignedOutUserToSignIn() throws Exception {
        TabMain tabMain = Books.start();
        Books.download(tabMain, Books.ENCRYPTED);
        // A null result means openFile started no activity for the signed-out user; it asks
        // instead.
        assertNull(Books.openFromLibrary(tabMain, Books.ENCRYPTED));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabMain.getString(R.string.user_sign_in_encrypt), shadowOf(ask).getTitle().toString());
        // Agreeing to sign in opens the sign-in dialog once the main looper has run.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SignInDialog);
    }

    @Test
    public void encryptedBookIsRefusedItsLicenceAndDoesNotOpen() throws Exception {
        TabMain tabMain = Books.start();
        // Signed in this time, so openFile passes the book on to the reader with the encrypted
        // flag set.
        Books.signIn(tabMain);
        Books.download(tabMain, Books.ENCRYPTED);
        Intent intent = Books.openFromLibrary(tabMain, Books.ENCRYPTED);
        assertTrue(intent.getBooleanExtra("encrypted", false));
        EpubReaderActivity reader = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup().get();
        String refused = reader.getString(R.string.drm_not_entitled);
        // The refusal is shown only after the licence request has been answered, so the latest
        // alert's message is polled until it is the not-entitled text.
        waitFor(() -> refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(reader.getBook());
        // No book was set and the view never got a file page; Books.loaded returns null for a base
        // URL that is not a file URL.
        assertNull(Books.loaded(reader.getWebView()));
        // The neutral button on the refusal closes the reader.
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void contentsDialogJumpsToATocEntryAndShowsTheBookDetails() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        reader.findViewById(R.id.fixed_toc).performClick();
        Dialog contents = ShadowDialog.getLatestDialog();
        assertTrue(contents instanceof ContentsTabbedDialog && contents.isShowing());
        TabWidget tabs = ((TabHost) contents.findViewById(R.id.contents_tab_host)).getTabWidget();
        // Of the contents dialog's tabs, the first is shown and the third is hidden for this book.
        assertEquals(View.VISIBLE, tabs.getChildAt(0).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(2).getVisibility());
        assertEquals("A Reflowable Sample", ((TextView) contents.findViewById(R.id.detail_view_title)).getText().toString());
        ListView toc = (ListView) contents.findViewById(R.id.asset_table_of_contents);
        assertEquals("Closing section", ((TocEntry) toc.getAdapter().getItem(4)).getTitle());
        // Choosing entry 4 closes the dialog and loads chapter3 at its "closing" anchor, with the
        // same "?_" number added as for an internal link.
        toc.performItemClick(null, 4, 4);
        assertFalse(contents.isShowing());
        assertTrue(Books.loaded(reader.getWebView()).matches(".*/chapter3\\.xhtml\\?_\\d+#closing"));
    }

    @Test
    public void searchListsItsHitsAndOpensTheChosenOneHighlighted() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.REFLOWABLE);
        AlertDialog results = search(reader, "chapter two");
        // The sample reflowable book has two hits for the lowercase query.
        assertEquals(2, results.getListView().getAdapter().getCount());
        results.getListView().performItemClick(null, 0, 0);
        LannelorWebView page = reader.getWebView();
        String url = Books.loaded(page);
        assertTrue(url, url.endsWith("/chapter2.xhtml"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The highlight runs once the page has finished loading, and it uses the text as found in
        // the book, "Chapter Two", not the query's lowercase, in yellow FFFF00.
        assertEquals("javascript:window.highlightsearchresult(\"Chapter Two\", \"FFFF00\");", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void fixedLayoutSwipeOnTheLastPageLeavesItShowing() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.FIXED);
        for (int i = 0; i < 5; i++) swipe(reader.getWebViewSecondPage(), 250, 50); // pages 2 to 5, then once more
        // The fifth swipe changes nothing: the index stays at 3, page5 stays on the second view,
        // and its holder is still shown.
        assertEquals(3, reader.getResourceIndex());
        assertTrue(Books.loaded(reader.getWebViewSecondPage()).endsWith("/page5.xhtml"));
        assertEquals(View.VISIBLE, reader.getWebViewSecondPageHolder().getVisibility());
    }

    @Test
    public void fixedLayoutContentsEntryShowsItsOwnPageInPortrait() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.FIXED);
        reader.findViewById(R.id.fixed_toc).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.asset_table_of_contents)).performItemClick(null, 1, 1);
        assertTrue(Books.loaded(reader.getWebView()).endsWith("/page2.xhtml"));
        assertEquals(View.VISIBLE, reader.getWebView().getVisibility());
    }

    @Test
    public void fixedLayoutSearchHitShowsItsPageHighlightedInPortrait() throws Exception {
        EpubReaderActivity reader = Books.open(Books.start(), Books.FIXED);
        // The swipe moves to the page2 and page3 pair before searching.
        swipe(reader.getWebViewSecondPage(), 250, 50);
        search(reader, "page 3").getListView().performItemClick(null, 1, 1); // hit 0 is page 1's link, hit 1 is on page 3
        LannelorWebView page = reader.getWebViewSecondPage();
        String url = Books.loaded(page);
        assertTrue(url, url.endsWith("/page3.xhtml"));
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertEquals("javascript:window.highlightsearchresult(\"Page 3\", \"FFFF00\");", shadowOf(page).getLastLoadedUrl());
        // After the highlight, a second of looper time lets the layout settle; the second page's
        // holder must still be shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, reader.getWebViewSecondPageHolder().getVisibility());
    }

    /** Searches the book for the text through the search dialog and returns the results dialog. */
    private static AlertDialog search(EpubReaderActivity reader, String text) {
        // Opens the search dialog; its text box is the first child of the dialog's custom frame.
        reader.findViewById(R.id.fixed_text_search).performClick();
        AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) query.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        query.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The results arrive as a new alert dialog, so the helper waits until the latest alert is
        // no longer the query dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != query);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Two fingers put down 20 px apart and spread to 140 px. */
    private static void pinch(View view) {
        // Two pointers with ids 0 and 1; the first keeps the id 0 it is created with.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        // Both fingers start at y 150, at x 150 and x 170, which puts them 20 px apart.
        at[0].x = 150; at[1].x = 170; at[0].y = at[1].y = 150;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, so the pointer count is 1 and only the first entries
        // are read.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second finger's pointer index, 1, is shifted into the action bits so the event
        // reports which pointer went down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The fingers move to x 100 and x 240, 140 px apart: seven times the starting distance.
        at[0].x = 100; at[1].x = 240;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Down, a move to the midpoint and up, 20 ms apart at y 200; the tests pass 250 to 50, a 200
     * px move to the left, to turn forward.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        // Lets work queued on the main looper by the gesture run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
