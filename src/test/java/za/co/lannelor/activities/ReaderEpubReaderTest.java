/*
 * Robolectric tests of the reader build, each starting the app, signing in and opening
 * Books.REFLOWABLE in EpubReaderActivity against a local PlatformServer that grants that book to
 * the user. The first test toggles bookmarks and checks the stored rows, the contents dialog's
 * bookmarks tab and the syncs that purge deleted rows. The second test feeds a selection through
 * the page's TextSelection JavaScript interface and then highlights, recolours, annotates and
 * deletes it through the selection menu. Each step checks both the database and the javascript:
 * URL last loaded into the page, which drawn builds.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.PlatformServer;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.R;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.Note;
import za.co.lannelor.interfaces.TextSelectionJavascriptInterface;
import za.co.lannelor.util.LANNELOR_CONSTANTS;
import za.co.lannelor.view.LannelorWebView;

/** The reader build, signed in: bookmarks, and highlights and notes through the selection menu. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEpubReaderTest {
    /**
     * The id the domain queries take for the book opened as Books.REFLOWABLE.
     */
    private static final int BOOK = 1001;
    private static PlatformServer server;

    @BeforeClass public static void startServer() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
        // A signed-in reader build lists the user's entitlements only
        server.grantEntitlement("reader", Books.REFLOWABLE);
    }
    @AfterClass public static void stopServer() { server.stop(); }

    @Test
    public void bookmarkTogglesIsListedInTheContentsAndSyncsWhenTheContentsOpenAndTheBookCloses() throws Exception {
        TabMain tabMain = Books.start();
        Books.signIn(tabMain);
        EpubReaderActivity reader = Books.open(tabMain, Books.REFLOWABLE);
        View bookmark = reader.findViewById(R.id.fixed_bookmark);
        assertEquals(View.VISIBLE, bookmark.getVisibility());
        // Goes to page 2; the bookmark is stored against that page.
        reader.readTo(2, false);
        bookmark.performClick();
        assertNotNull(LannelorBookmark.findBookmarkByProductPage(BOOK, 2));
        // The second click soft-deletes: the page lookup finds nothing, but one row stays flagged
        // deleted.
        bookmark.performClick();
        assertNull(LannelorBookmark.findBookmarkByProductPage(BOOK, 2));
        assertEquals(1, LannelorBookmark.findBookmarksForProductByDeleted(BOOK, true).size());
        // Opening the contents starts a sync that clears the deleted row, so waitFor polls until
        // it is gone.
        reader.findViewById(R.id.fixed_toc).performClick();
        waitFor(() -> LannelorBookmark.findBookmarksForProductByDeleted(BOOK, true).isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        bookmark.performClick();
        reader.readTo(0, false);
        reader.findViewById(R.id.fixed_toc).performClick();
        Dialog contents = ShadowDialog.getLatestDialog();
        // Tab 3 of the contents is the bookmarks tab, shown now that a bookmark exists.
        assertEquals(View.VISIBLE, ((TabHost) contents.findViewById(R.id.contents_tab_host)).getTabWidget().getChildAt(3).getVisibility());
        ListView bookmarks = (ListView) contents.findViewById(R.id.asset_bookmarks);
        assertEquals(1, bookmarks.getAdapter().getCount());
        bookmarks.performItemClick(null, 0, 0);
        // The only bookmark is page 2, which is chapter2.xhtml.
        assertTrue(Books.loaded(reader.getWebView()).endsWith("/chapter2.xhtml"));

        // Page 2 is bookmarked, so this click removes it again and leaves a deleted row for the
        // close to sync.
        bookmark.performClick();
        // The first back returns to the page shown before the jump, title.xhtml; the second closes
        // the book.
        reader.onBackPressed();
        assertTrue(Books.loaded(reader.getWebView()).endsWith("/title.xhtml"));
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        // Closing the book syncs again, clearing the row deleted just before.
        waitFor(() -> LannelorBookmark.findBookmarksForProductByDeleted(BOOK, true).isEmpty());
    }

    @Test
    public void textSelectedOnThePageIsHighlightedRecolouredAnnotatedAndDeletedThroughTheSelectionMenu() throws Exception {
        TabMain tabMain = Books.start();
        Books.signIn(tabMain);
        EpubReaderActivity reader = Books.open(tabMain, Books.REFLOWABLE);
        reader.readTo(1, false);
        LannelorWebView page = reader.getWebView();
        // A long click is consumed and asks the page script to start a selection.
        assertTrue(page.onLongClick(page));
        assertEquals("javascript:android.selection.longTouch();", shadowOf(page).getLastLoadedUrl());
        TextSelectionJavascriptInterface selection = (TextSelectionJavascriptInterface) shadowOf(page).getJavascriptInterface("TextSelection");
        for (int i = 0; i < 2; i++) { // reported twice before the UI thread runs
            // The selected text is "sample", between offsets 16 and 22, the offsets the draw call
            // repeats.
            selection.selectionChanged("0/1/0:5,0/1/0:11", "sample", "This is ", " text", "{left:10,top:40,right:60,bottom:60}", "{left:10,top:40,right:60,bottom:60}", 16, 22);
        }
        ShadowLooper.idleMainLooper();
        // The selection is only applied after the looper runs the posted work.
        assertTrue(page.isInSelectionMode());
        Books.pick("Highlight");
        // The colour color2 is drawn as 99FF99.
        Books.colour(R.id.color2);
        List<LannelorHighlight> highlights = LannelorHighlight.findLannelorHighlightsForProductByDeleted(BOOK, false);
        assertEquals(1, highlights.size());
        String id = highlights.get(0).getId();
        assertEquals("sample", highlights.get(0).getContent());
        assertEquals(drawn(reader, id, "99FF99", false), shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A tap on a drawn highlight reaches the client as the chapter URL with the file name
        // replaced by highlight- and the id; this reopens the menu for it.
        String link = Books.loaded(page).replace("chapter1.xhtml", "highlight-" + id);
        client.shouldOverrideUrlLoading(page, link);
        Books.pick("Color");
        Books.colour(R.id.color4);
        // The colour color4 is drawn as FF99CC.
        assertEquals(drawn(reader, id, "FF99CC", false), shadowOf(page).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(page, link);
        Books.pick("Note");
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) note.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("Worth a note");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Worth a note", Note.findNotesByHighlightId(id).get(0).getContent());
        // The same draw call, now with hasNotes true.
        assertEquals(drawn(reader, id, "FF99CC", true), shadowOf(page).getLastLoadedUrl());

        reader.readTo(0, false);
        reader.findViewById(R.id.fixed_toc).performClick();
        Dialog contents = ShadowDialog.getLatestDialog();
        // Tab 2 of the contents is the notes and highlights tab.
        assertEquals(View.VISIBLE, ((TabHost) contents.findViewById(R.id.contents_tab_host)).getTabWidget().getChildAt(2).getVisibility());
        ListView notes = (ListView) contents.findViewById(R.id.asset_notes_highlights);
        View row = notes.getAdapter().getView(0, null, notes);
        // A row with a note shows "Note:" and the note on the next line.
        assertEquals("Note:\nWorth a note", ((TextView) row.findViewById(R.id.note_content)).getText().toString());
        notes.performItemClick(row, 0, 0);
        assertTrue(Books.loaded(page).endsWith("/chapter1.xhtml"));
        // the contents started the highlights' sync: sent, then fetched back (its ETag kept)
        SharedPreferences settings = LannelorApplication.getInstance().getSettings();
        // The ETag is stored under the constant joined with the catalogue id, not the BOOK id.
        waitFor(() -> settings.contains(LANNELOR_CONSTANTS.GET_ASSET_HIGHLIGHTS_ETAG + Books.REFLOWABLE));

        client.shouldOverrideUrlLoading(page, link);
        Books.pick("Delete");
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reader.getString(R.string.alert_dialog_delete_highlight), shadowOf(delete).getMessage().toString());
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LannelorHighlight.findLannelorHighlightsForProductByDeleted(BOOK, false).isEmpty());
        // Both the database and the reader's in-memory list must lose the highlight.
        assertTrue(reader.getHighlights().isEmpty());

        // a highlight without a note, listed in the row that showed the note before
        selection.selectionChanged("0/1/0:12,0/1/0:16", "text", "sample ", ".", "{left:70,top:40,right:90,bottom:60}", "{left:70,top:40,right:90,bottom:60}", 23, 27);
        Books.pick("Highlight");
        Books.colour(R.id.color1);
        reader.findViewById(R.id.fixed_toc).performClick();
        ListView notesAgain = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.asset_notes_highlights);
        // The row that showed the note is passed as convertView, so the adapter must reset
        // note_content to empty for a highlight with no note.
        assertEquals("", ((TextView) notesAgain.getAdapter().getView(0, row, notesAgain).findViewById(R.id.note_content)).getText().toString());
    }

    /** The page finished loading: the script call that draws the highlight. */
    private static String drawn(EpubReaderActivity reader, String id, String colour, boolean hasNotes) {
        LannelorWebView page = reader.getWebView();
        // Calls the client as the web view would when the current chapter finishes loading, which
        // makes the reader draw its highlights; the caller compares the last loaded URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, Books.loaded(page));
        // For id "abc", colour "99FF99" and no notes this gives
        // javascript:window.drawhighlight("abc", "99FF99", 16, 22, false);
        return "javascript:window.drawhighlight(\"" + id + "\", \"" + colour + "\", 16, 22, " + hasNotes + ");";
    }
}
