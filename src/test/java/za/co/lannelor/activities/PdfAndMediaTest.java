/*
 * Robolectric tests that download a catalogue asset through the store tab of a running app, open
 * it from the library tab and check what that opens. A PDF or a .snap book opens in
 * ViewPDFCtrlActivity, an MP3 opens in MediaPlayerActivity, and an encrypted PDF asks for sign-in
 * and then shows a licence refusal. The helper open sets the library and asset fields that each
 * test then uses to reopen the asset or to find its files. The helpers tap and fling drive the PDF
 * view with synthetic touch sequences, and tests check both the view and the static
 * ViewPDFCtrlActivity.currentPage.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import standin.PlatformServer;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.R;
import za.co.lannelor.Steps;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.view.ContentsTabbedDialog;
import za.co.lannelor.view.LannelorPDFViewCtrl;

/** PDFs, .snap books and media, downloaded through the store and opened from the library. */
@RunWith(RobolectricTestRunner.class)
public class PdfAndMediaTest {
    /**
     * One server for the whole class: started before the first test, stopped after the last, so
     * every test shares it.
     */
    private static PlatformServer server;
    /**
     * Set by open and read by the test after it; both stay from the previous test until open runs
     * again.
     */
    private LannelorLibraryActivity library;
    private LannelorAsset asset;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Downloads the catalogue asset through the store tab, then opens it from the library tab; gives what that starts. */
    private Intent open(String name) throws Exception {
        TabMain tabMain = Books.start();
        Books.download(tabMain, name);
        Intent started = Books.openFromLibrary(tabMain, name);
        // After openFromLibrary the library tab is current; the cast throws if another tab's
        // activity is current.
        library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        // Looked up by catalogue name among the library's files, including the audio sample.
        asset = Books.find(library.getPdfFiles(), name);
        // Null when the library started no activity, as for the encrypted PDF that asks for
        // sign-in instead.
        return started;
    }

    private static ViewPDFCtrlActivity reader(Intent intent) {
        // Fails here if the library started another activity, before the reader is built from the
        // intent.
        assertEquals(ViewPDFCtrlActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric's setup takes the activity through create, start, postCreate, resume and
        // visible, so the PDF view is laid out and loaded.
        return Robolectric.buildActivity(ViewPDFCtrlActivity.class, intent).setup().get();
    }

    /** Taps the middle of the link whose rectangle starts at page height y (the samples' links are 18 high). */
    private static Intent tap(ViewPDFCtrlActivity reader, double y) {
        LannelorPDFViewCtrl view = reader.getmPDFView();
        // x is fixed at 200 page points and y is moved to the link's middle, so tap(reader, 492)
        // taps page point (200, 501) on whatever page is current.
        double[] pt = view.convPagePtToScreenPt(200, y + 9, view.getCurrentPage());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) pt[0], (float) pt[1], 0));
        // Up at the same point as the down, 50 ms later, so the view sees no movement between
        // them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) pt[0], (float) pt[1], 0));
        // Runs main-looper work posted up to 400 ms ahead, so the view's handling of the tap has
        // run before the started activity is read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Takes the next started intent off the queue; null when the link only moved within the
        // document.
        return shadowOf(reader).getNextStartedActivity();
    }

    private static void fling(LannelorPDFViewCtrl view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps: for fromX 280 and toX 40 they fall at x 220, 160, 100
            // and 40, at t+10 to t+40.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
        }
        // The up comes at t+40 at toX, the same time and place as the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void pdfOpensTurnsPagesAndReopensOnTheLastPageRead() throws Exception {
        // The controller is kept so the reader can be paused, stopped and destroyed later.
        ActivityController<ViewPDFCtrlActivity> controller = Robolectric.buildActivity(ViewPDFCtrlActivity.class, open("sample-pdf")).setup();
        LannelorPDFViewCtrl view = controller.get().getmPDFView();
        assertEquals(3, view.getPageCount());
        assertEquals(1, view.getCurrentPage());
        // A right-to-left swipe goes forward, so pages go 1, 2, 3 and the left-to-right swipe goes
        // back to 2.
        fling(view, 280, 40);
        fling(view, 280, 40);
        fling(view, 40, 280);
        assertEquals(2, view.getCurrentPage());
        assertEquals(2, ViewPDFCtrlActivity.currentPage);

        // Destroying the reader stores the current page on the PDFItem for the product id.
        controller.pause().stop().destroy();
        assertEquals(2, PDFItem.findItemByProductId("sample-pdf").getLastPageNumber());
        // Reopening from the library, not the store, starts a reader that is already on the stored
        // page 2.
        library.openFile(asset);
        assertEquals(2, reader(shadowOf(library).getNextStartedActivity()).getmPDFView().getCurrentPage());
    }

    @Test
    public void outlineEntryJumpsToItsPage() throws Exception {
        ViewPDFCtrlActivity reader = reader(open("sample-pdf"));
        reader.findViewById(R.id.pdf_contents).performClick();
        ContentsTabbedDialog contents = (ContentsTabbedDialog) ShadowDialog.getLatestDialog();
        // For this PDF the contents dialog opens on tab 1, the sections list.
        assertEquals(1, ((TabHost) contents.findViewById(R.id.contents_tab_host)).getCurrentTab());
        ListView sections = contents.findViewById(R.id.asset_pdf_sections);
        assertEquals(4, sections.getCount());
        // The row view is built with no convertView, so its text can be read without laying out
        // the list.
        TextView row = (TextView) sections.getAdapter().getView(3, null, sections).findViewById(R.id.list_view_01_row_text_view);
        assertEquals("Chapter Three", row.getText().toString());

        // Position and id 3, the row that reads "Chapter Three"; the reader must jump to page 3.
        sections.performItemClick(null, 3, 3);
        assertFalse(contents.isShowing());
        assertEquals(3, reader.getmPDFView().getCurrentPage());
        assertEquals(3, ViewPDFCtrlActivity.currentPage);
    }

    @Test
    public void linksOpenTheWebPageTheMailChooserThePopupOrTheirPage() throws Exception {
        ViewPDFCtrlActivity reader = reader(open("sample-pdf"));

        // The y values are the tops of the sample's links: 492 web page, 470 mail, 426 web popup,
        // 404 image popup, 448 link to page 3.
        Intent web = tap(reader, 492);
        assertEquals(ViewEmbeddedWebPageActivity.class.getName(), web.getComponent().getClassName());
        // Building the embedded web page activity loads the URL the link carried.
        WebView page = Robolectric.buildActivity(ViewEmbeddedWebPageActivity.class, web).setup().get().findViewById(R.id.WebView);
        assertEquals("http://example.com/", shadowOf(page).getLastLoadedUrl());
        // In the page (no scripts run here: its client is called as the web view calls it) a
        // mailto link goes to the mail chooser, any other link loads in the view
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:reader@example.com"));
        // Read through reader although the web page activity started the chooser: Robolectric
        // keeps one queue of started intents for the app, and the chooser wraps a SENDTO intent.
        Intent sendTo = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto:reader@example.com", sendTo.getDataString());
        // The return value is not checked; what counts is that the URL is loaded into the same
        // view.
        client.shouldOverrideUrlLoading(page, "http://example.com/more");
        assertEquals("http://example.com/more", shadowOf(page).getLastLoadedUrl());

        // The mail link starts a chooser around a SEND intent whose EXTRA_EMAIL is an array of
        // addresses.
        Intent chooser = tap(reader, 470);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"reader@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The sample's popup links name the stand-in server at its settings port: only the path is checked
        Intent popup = tap(reader, 426);
        assertEquals(PDFPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("WEB_OBJECT_ANNOT_POPUP", popup.getStringExtra("annotationEmbeddedObjectType"));
        // The pattern accepts any port.
        assertTrue(popup.getStringExtra("url").matches("http://127\\.0\\.0\\.1:\\d+/assets/files/popup\\.html"));
        assertEquals(320, popup.getIntExtra("width", 0));
        assertEquals(240, popup.getIntExtra("height", 0));
        ViewGroup popupLayout = (ViewGroup) Robolectric.buildActivity(PDFPopupActivity.class, popup).setup().get()
                .findViewById(R.id.fullscreen_custom_content).getParent();
        // The popup's web view is the second child of the layout that holds
        // fullscreen_custom_content.
        WebView popupPage = (WebView) popupLayout.getChildAt(1);
        assertEquals(popup.getStringExtra("url"), shadowOf(popupPage).getLastLoadedUrl());

        Intent image = tap(reader, 404);
        assertEquals("IMAGE_OBJECT_ANNOT_POPUP", image.getStringExtra("annotationEmbeddedObjectType"));
        assertTrue(image.getStringExtra("url").endsWith("/assets/files/popup.png"));

        // The page link starts no activity and moves the reader to page 3.
        assertNull(tap(reader, 448));
        assertEquals(3, reader.getmPDFView().getCurrentPage());
        assertEquals(3, ViewPDFCtrlActivity.currentPage);
    }

    @Test
    public void snapOpensItsContentPdfWithItsLocalMedia() throws Exception {
        ViewPDFCtrlActivity reader = reader(open("sample-snap"));
        // For a .snap book the asset file is a directory holding content.pdf and the image and
        // audio folders.
        File book = asset.getAssetFile();
        assertEquals(new File(book, "content.pdf").getPath(), reader.getIntent().getStringExtra("pdfUrl"));
        assertEquals(2, reader.getmPDFView().getPageCount());

        // In this book the link at 448 goes to page 2, which carries one embedded web view.
        assertNull(tap(reader, 448));
        assertEquals(2, ViewPDFCtrlActivity.currentPage);
        ViewGroup embedded = reader.findViewById(R.id.pdf_embedded_ctrls);
        assertEquals(1, embedded.getChildCount());
        // The embedded image is loaded by file URL from the book's own directory.
        assertEquals("file://" + book.getPath() + "/image/picture.png", shadowOf((WebView) embedded.getChildAt(0)).getLastLoadedUrl());

        Intent audio = tap(reader, 492);
        assertEquals("AUDIO_OBJECT_ANNOT_POPUP", audio.getStringExtra("annotationEmbeddedObjectType"));
        assertEquals("file://" + book.getPath() + "/audio/clip.mp3", audio.getStringExtra("url"));
        // The popup's player page reads the file through the application's content provider
        PDFPopupActivity popup = Robolectric.buildActivity(PDFPopupActivity.class, audio).setup().get();
        WebView player = (WebView) ((ViewGroup) popup.findViewById(R.id.fullscreen_custom_content).getParent()).getChildAt(1);
        // The player page is loaded as data; its source URL is the text between "<source src='"
        // and the next quote.
        Uri served = Uri.parse(StringUtils.substringBetween(shadowOf(player).getLastLoadDataWithBaseURL().data, "<source src='", "'"));
        // The content URI has the package name as authority and the file's path as its path.
        assertEquals("content://" + reader.getPackageName() + book.getPath() + "/audio/clip.mp3", served.toString());
        // (left open: closing a ParcelFileDescriptor here needs java.io opened to Robolectric on Java 17)
        ParcelFileDescriptor fd = reader.getContentResolver().openFileDescriptor(served, "r");
        // The bytes read through the content provider must equal the file's bytes.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(book, "audio/clip.mp3")), IOUtils.toByteArray(new FileInputStream(fd.getFileDescriptor())));
    }

    @Test
    public void mp3PlaysInTheMediaPlayer() throws Exception {
        Intent intent = open("sample-audio");
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoView player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get().findViewById(R.id.media_player_video_view);
        ShadowVideoView shadow = shadowOf(player);
        // The player is given the file's absolute path, and START shows that playback was started.
        assertEquals(asset.getAssetFile().getAbsolutePath(), shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    @Test
    public void encryptedPdfAsksForSignInThenShowsTheLicenceRefusal() throws Exception {
        // Nothing is started: the library asks for sign-in first.
        assertNull(open("sample-encrypted-pdf"));
        AlertDialog signInFirst = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(library.getString(R.string.user_sign_in_encrypt), shadowOf(signInFirst).getTitle().toString());
        signInFirst.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the positive button open the SignInDialog that Steps.signIn
        // fills in.
        ShadowLooper.idleMainLooper();
        Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());

        // Kept so the wait below can tell the refusal apart from the dialog that is latest after
        // sign-in.
        Dialog signedInDialog = ShadowDialog.getLatestDialog();
        library.openFile(asset);
        // The refusal does not appear during openFile, so waitFor polls until the latest dialog is
        // a new AlertDialog with the licence title.
        waitFor(() -> ShadowDialog.getLatestDialog() != signedInDialog && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && library.getString(R.string.alert_dialog_cannot_get_licence_key_title).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the asset's title, a colon and the not-entitled text.
        assertEquals("An Encrypted PDF Sample: " + library.getString(R.string.drm_not_entitled), shadowOf(refusal).getMessage().toString());
        assertNull(shadowOf(library).getNextStartedActivity());
        // OK leaves the library tab open
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The library tab is still running after the refusal is dismissed.
        assertFalse(library.isFinishing());
    }
}
