/*
 * Drives the app's store tab against a local PlatformServer that is started before each test and
 * stopped after it, and checks the listing, collections, cover caching, the offline listing,
 * downloads (pause, resume, cancel and resume with a range), archive unpacking, paid and entitled
 * assets, licence expiry, the Snappbox address and deletion from the library. Each test builds
 * fresh tabs through openStore, which switches to tab 1 and waits for a listing. The helpers then
 * find assets by product id, tap grid positions and read prices from freshly built cells. A
 * relisting replaces the list object, so the waits compare list identity, not contents.
 * downloadAndPause holds the monitor of the store's download list so that a connected download
 * blocks there, which lets a second tap pause it at a known point.
 */
package za.co.lannelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.PlatformServer;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.activities.SettingsActivity;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.dialogs.ManageSnappboxIpAddressDialog;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.downloaders.LannelorAssetDownloader;
import za.co.lannelor.managers.DownloadManager;
import za.co.lannelor.view.LannelorImageView;

/** The store tab, downloads and the library, from the tabs as the app starts them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * Reference copies of the served files. Downloaded bytes are compared with these, and the
     * Snappbox test swaps one of them in a copy of the data so the bytes show which server
     * answered.
     */
    private static final File FILES = new File("stubs/data/files");
    /**
     * Replaced in some tests: stopped to go offline, or restarted on the same port.
     */
    private PlatformServer server;
    private TabMain tabMain;
    /**
     * The store activity of the latest openStore call. It is reassigned when a test opens the tabs
     * a second time.
     */
    private LannelorMainActivity store;
    private LannelorApplication app;
    private DownloadManager downloads;

    /**
     * Gets the application's shared managers here, so every test and the app see the same
     * DownloadManager.
     */
    @Before
    public void startServer() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
        app = LannelorApplication.getInstance();
        downloads = app.getDownloadManager();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Paid assets show their formatted price and free ones show R.string.price_free. Choosing item
     * 1 of the collection picker replaces the store's list object, which is why the wait compares
     * identity with the full listing. The expected ids are compared as a set, so their order
     * inside the collection does not matter. The adapter count of 3 shows that the grid was
     * rebuilt as well.
     */
    @Test
    public void storeListsTheCatalogueAndACollectionNarrowsIt() throws Exception {
        openStore();
        // All nine catalogue products, in the order the server lists them.
        assertEquals(Arrays.asList("sample-reflowable-epub", "sample-fixed-layout-epub", "sample-pdf", "sample-snap", "sample-audio",
                "sample-encrypted-epub", "sample-paid-pdf", "sample-encrypted-pdf", "sample-video"), productIds(store.getAssetList()));
        assertEquals("A PDF Sample", asset("sample-pdf").getTitle());
        assertEquals("$2.99", price(asset("sample-paid-pdf")));
        assertEquals(store.getString(R.string.price_free), price(asset("sample-pdf")));

        // Calls the handler with a RoboMenuItem carrying the id, so no menu has to be inflated.
        store.onOptionsItemSelected(new RoboMenuItem(R.id.collections));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Books", picker.getItems()[1].toString());
        List<LannelorAsset> all = store.getAssetList();
        picker.clickOnItem(1);
        waitFor(() -> store.getAssetList() != all);
        // the books collection with its illustrated sub-collection
        assertEquals(new HashSet<>(Arrays.asList("sample-reflowable-epub", "sample-encrypted-epub", "sample-fixed-layout-epub")),
                new HashSet<>(productIds(store.getAssetList())));
        assertEquals(3, store.getGridView().getAdapter().getCount());
    }

    /**
     * The cover is cached as <productId>.png under the image cache path in the files directory.
     * The first wait needs both a non-empty file and a drawable in the cell, so the copy is
     * complete before its bytes are compared.
     */
    @Test
    public void coversAreCachedAndRevalidatedWithTheirETag() throws Exception {
        openStore();
        File cover = new File(app.getFilesDir() + LannelorImageView.imagesCachePath, "sample-pdf.png");
        waitFor(() -> cover.length() > 0 && coverShown("sample-pdf"));
        assertSameBytes(new File("stubs/data/covers/sample-pdf.png"), cover);
        // Sets the modified time to 0 as a marker: a relisting that rewrote the file would move it
        // off 0.
        cover.setLastModified(0);
        List<LannelorAsset> before = store.getAssetList();
        store.loadArtifacts();
        waitFor(() -> store.getAssetList() != before && coverShown("sample-pdf"));
        assertEquals(0, cover.lastModified()); // answered 304: the cached cover is shown
    }

    /**
     * With the server stopped, loadArtifacts still yields a new list object. Equal ids in the same
     * order and the paid price show that the listing saved earlier was read back.
     */
    @Test
    public void offlineTheStoreShowsTheListingItSaved() throws Exception {
        openStore();
        List<String> listed = productIds(store.getAssetList());
        server.stop();
        List<LannelorAsset> before = store.getAssetList();
        store.loadArtifacts();
        waitFor(() -> store.getAssetList() != before);
        assertEquals(listed, productIds(store.getAssetList()));
        assertEquals("$2.99", price(asset("sample-paid-pdf")));
    }

    @Test
    public void downloadPauseAndResumeThenTheLibraryShowsIt() throws Exception {
        openStore();
        // Taken before the relisting, so this view belongs to the previous adapter's listing.
        View earlier = cell(asset("sample-pdf"));
        List<LannelorAsset> before = store.getAssetList();
        store.loadArtifacts();
        waitFor(() -> store.getAssetList() != before);
        // Looked up again because the relisting made new asset objects, and `indexOf` in tap and
        // cell must find the current one.
        LannelorAsset pdf = asset("sample-pdf");
        downloadAndPause(pdf);
        assertEquals(View.VISIBLE, cell(pdf).findViewById(R.id.progress_bar_download_pdf).getVisibility());
        // a cell of the listing before is let go: it no longer hears downloads
        assertEquals(View.INVISIBLE, earlier.findViewById(R.id.progress_bar_download_pdf).getVisibility());
        // While paused, the download is neither recorded for the user nor stored as a Product row.
        assertFalse(app.getUserManager().isUserDownload("sample-pdf"));
        assertNull(Product.findProductByProductId("sample-pdf"));

        // A tap on a paused asset resumes it. Completion then shows in the user's downloads, the
        // file bytes, the Product and PDFItem rows, a toast naming the title and exactly one
        // notification.
        tap(pdf);
        waitFor(() -> app.getUserManager().isUserDownload("sample-pdf"));
        assertSameBytes(new File(FILES, "sample-guide.pdf"), pdf.getAssetFile());
        assertFalse(downloads.isDownloading(pdf));
        assertNotNull(Product.findProductByProductId("sample-pdf"));
        assertNotNull(PDFItem.findItemByProductId("sample-pdf"));
        assertEquals(store.getString(R.string.alert_dialog_download_complete, "A PDF Sample"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        tap(pdf); // downloaded: the store opens it
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewPDFCtrlActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pdf.getAssetFile().getAbsolutePath(), opened.getStringExtra("pdfUrl"));

        // Tab 0 is the library. It lists the downloaded PDF as its single grid entry.
        tabMain.getTabHost().setCurrentTab(0);
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        assertEquals(Arrays.asList("sample-pdf"), productIds(library.getPdfFiles()));
        assertEquals(1, library.getGridView().getAdapter().getCount());
    }

    /**
     * The part file is named after the asset's title, not its product id, and sits in the internal
     * files directory. A long press followed by the confirming button removes it and clears the
     * download state.
     */
    @Test
    public void aLongPressCancelsAPausedDownload() throws Exception {
        openStore();
        LannelorAsset pdf = asset("sample-pdf");
        downloadAndPause(pdf);
        File part = new File(app.getInternalFilesDir(), "A PDF Sample.pdf");
        assertTrue(part.exists());
        int i = store.getAssetList().indexOf(pdf);
        store.getGridView().getOnItemLongClickListener().onItemLongClick(store.getGridView(), cell(pdf), i, i);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three idles: the first runs what the click posted, the timed one covers the one-second
        // delay, and the last runs what that delayed step posts.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the cell hears of it a second later
        ShadowLooper.idleMainLooper();
        assertFalse(part.exists());
        assertFalse(downloads.isDownloading(pdf));
        assertEquals(View.INVISIBLE, cell(pdf).findViewById(R.id.progress_bar_download_pdf).getVisibility());
    }

    /**
     * Before the app starts, a half-length part file is written and the download is marked as
     * running, so the first listing resumes it. Worked case: for a whole file of 10 bytes, kept is
     * 5 bytes and expected is kept followed by whole[5..9]. The file only matches if the server
     * sent just the tail from byte 5 and the app appended it.
     */
    @Test
    public void aDownloadLeftPartOnDiskGoesOnWithARangeWhenTheAppStartsAgain() throws Exception {
        byte[] whole = Files.readAllBytes(new File(FILES, "sample-audio.mp3").toPath());
        // A fresh array, not copied from whole, so the kept half is not the same as what the
        // server would send.
        byte[] kept = new byte[whole.length / 2]; // told apart from the server's first half
        File part = new File(app.getInternalFilesDir(), "An Audio Sample.mp3");
        FileUtils.writeByteArrayToFile(part, kept);
        LannelorAsset queued = new LannelorAsset();
        queued.setProduct_id("sample-audio");
        downloads.setDownloadRunning(queued); // the app stopped during this download
        List<Integer> percents = new ArrayList<>();
        // Registered before openStore so that every progress broadcast of the resumed download is
        // collected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                percents.add(intent.getIntExtra(LannelorAssetDownloader.DOWNLOAD_PROGRESS_EXTRA_PERCENT, 0));
            }
        }, new IntentFilter(LannelorAssetDownloader.DOWNLOAD_PROGRESS_ACTION));
        openStore();
        waitFor(() -> app.getUserManager().isUserDownload("sample-audio"));
        byte[] expected = Arrays.copyOf(kept, whole.length);
        System.arraycopy(whole, kept.length, expected, kept.length, whole.length - kept.length);
        assertArrayEquals(expected, Files.readAllBytes(part.toPath()));
        assertEquals(100, (int) Collections.max(percents)); // counted against the whole file
    }

    /**
     * Both archives are downloaded at once. After unpacking, the .snap and .epub files are gone
     * and a folder named by the title holds their content. The library lists both, and each asset
     * file is a directory that holds content.pdf for the snap or the EPUB container file
     * otherwise.
     */
    @Test
    public void archivesAreUnpackedAndFoundAgain() throws Exception {
        openStore();
        tap(asset("sample-snap"));
        tap(asset("sample-reflowable-epub"));
        waitFor(() -> app.getUserManager().isUserDownload("sample-snap") && app.getUserManager().isUserDownload("sample-reflowable-epub"));
        assertNotNull(PDFItem.findItemByProductId("sample-snap"));
        assertFalse(EpubItem.findItemByProductId("sample-reflowable-epub").isFixedLayout());
        assertFalse(new File(app.getInternalFilesDir(), "A Snap Sample.snap").exists());
        assertFalse(new File(app.getInternalFilesDir(), "A Reflowable Sample.epub").exists());
        assertTrue(new File(app.getInternalFilesDir(), "A Snap Sample/more/page.html").isFile()); // its more.zip, unpacked where it lay

        tabMain.getTabHost().setCurrentTab(0);
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        assertEquals(2, library.getPdfFiles().size());
        for (LannelorAsset found : library.getPdfFiles()) {
            String inside = found.getProduct_id().equals("sample-snap") ? "content.pdf" : "META-INF/container.xml";
            assertTrue(new File(found.getAssetFile(), inside).isFile());
        }
    }

    /**
     * Without sign-in or entitlement, a tap only shows the unpaid alert. No downloader is created
     * and no file is written.
     */
    @Test
    public void aPaidAssetIsAnsweredUnpaidAndNothingDownloads() throws Exception {
        openStore();
        LannelorAsset paid = asset("sample-paid-pdf");
        tap(paid);
        ShadowLooper.idleMainLooper();
        assertEquals(store.getString(R.string.store_purchase_unpaid, paid.getTitle()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(downloads.isDownloading(paid));
        assertTrue(downloads.getAssetDownloaders().isEmpty());
        assertFalse(new File(app.getInternalFilesDir(), "A Paid PDF Sample.pdf").exists());
    }

    /**
     * The entitlement is granted on the server before the app starts. Signing in then downloads
     * the paid PDF with no tap, and the cell stops showing its price.
     */
    @Test
    public void anEntitlementGrantedAtSignInIsDownloadedByItself() throws Exception {
        server.grantEntitlement("reader", "sample-paid-pdf");
        openStore();
        signIn();
        waitFor(() -> app.getUserManager().isUserDownload("sample-paid-pdf"));
        assertSameBytes(new File(FILES, "sample-paid.pdf"), new File(app.getInternalFilesDir(), "A Paid PDF Sample.pdf"));
        assertFalse(asset("sample-paid-pdf").isShowPrice());
    }

    /**
     * Holding the list's monitor keeps the tapped download blocked once it has connected. The wait
     * of 1.5 seconds lets the sign-in's auto-download, which runs a second later, try to start
     * while the tap's task is still blocked. The same downloader object afterwards shows that no
     * second task replaced it. Once the lock is released, the single task finishes with the right
     * bytes.
     */
    @Test
    public void aTapWhileTheSignInsAutoDownloadWaitsStartsTheAssetOnce() throws Exception {
        server.grantEntitlement("reader", "sample-paid-pdf");
        signInAndRelist();
        LannelorAsset paid = asset("sample-paid-pdf");
        List<String> running = store.getDownloadList();
        synchronized (running) { // a connected download notes itself in this list: it waits here
            tap(paid);
            waitFor(() -> downloads.getPauseResumeStatus(paid) == 1);
            LannelorAssetDownloader task = downloads.getAssetDownloaders().get("sample-paid-pdf");
            long queued = System.currentTimeMillis() + 1500; // the auto-download waits a second
            waitFor(() -> System.currentTimeMillis() > queued);
            assertSame(task, downloads.getAssetDownloaders().get("sample-paid-pdf"));
        }
        waitFor(() -> app.getUserManager().isUserDownload("sample-paid-pdf"));
        assertSameBytes(new File(FILES, "sample-paid.pdf"), new File(app.getInternalFilesDir(), "A Paid PDF Sample.pdf"));
    }

    /**
     * A paid download is paused and then the user signs out. The sign_in menu item acts as
     * sign-out here, and its confirm button is pressed. The price reappearing marks the signed-out
     * listing. Then a tap is refused as unpaid, and new tabs whose first listing resumes queued
     * downloads leave the paid one paused with no downloader started.
     */
    @Test
    public void aPausedPaidDownloadIsNeitherResumedByATapNorAtStartOnceSignedOut() throws Exception {
        server.grantEntitlement("reader", "sample-paid-pdf");
        signInAndRelist();
        downloadAndPause(asset("sample-paid-pdf"));
        store.onOptionsItemSelected(new RoboMenuItem(R.id.sign_in));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> asset("sample-paid-pdf").isShowPrice());
        LannelorAsset paid = asset("sample-paid-pdf");
        tap(paid);
        assertEquals(store.getString(R.string.store_purchase_unpaid, paid.getTitle()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(downloads.getAssetDownloaders().isEmpty());
        openStore(); // the first listing resumes the queued downloads
        assertTrue(downloads.isPausedDownload(paid));
        assertTrue(downloads.getAssetDownloaders().isEmpty());
    }

    /**
     * Signs in as user 1 and downloads the PDF, then stores a licence whose expiry text is
     * RSA/PKCS1-encrypted with the public key derived from application checksum 1 and
     * Base64-encoded. Opening the library checks licences: it shows the expiry alert, empties the
     * list, deletes the file and removes the licence row.
     */
    @Test
    public void anExpiredLicenceTakesItsAssetOutOfTheLibrary() throws Exception {
        openStore();
        signIn();
        tap(asset("sample-pdf"));
        waitFor(() -> app.getUserManager().isUserDownload("sample-pdf"));
        // a licence that expired in 2001, sealed with the user's public key as the platform does
        String publicKey = ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(1));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
        LicenceKey key = new LicenceKey();
        key.setUserId(1);
        key.setAssetId("sample-pdf");
        key.setExpires(Base64.encodeBase64String(rsa.doFinal("2001-01-01T00:00:00.000+0000".getBytes("UTF-8"))));
        assertNotNull(LicenceKey.insertLicenceKey(key));

        tabMain.getTabHost().setCurrentTab(0);
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        assertEquals(library.getString(R.string.drm_multiple_licence_expired, "A PDF Sample"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(library.getPdfFiles().isEmpty());
        assertFalse(new File(app.getInternalFilesDir(), "A PDF Sample.pdf").exists());
        assertNull(LicenceKey.getLicenceKeyByAssetId("sample-pdf"));
    }

    /**
     * The box serves a temporary copy of the stub data in which sample-guide.pdf holds the paid
     * PDF's bytes, so a matching download proves that the box address was used. The `finally`
     * stops the box even when an assertion fails.
     */
    @Test
    public void theSnappboxAddressIsSavedAndUsedForADownload() throws Exception {
        // a box whose copy of the PDF sample differs from the platform's
        File boxData = Files.createTempDirectory("box").toFile();
        FileUtils.copyDirectory(new File("stubs/data"), boxData);
        FileUtils.copyFile(new File(FILES, "sample-paid.pdf"), new File(boxData, "files/sample-guide.pdf"));
        PlatformServer box = PlatformServer.start(0, 0, boxData);
        try {
            openStore();
            store.onOptionsItemSelected(new RoboMenuItem(R.id.snappbox));
            // The Snappbox menu item shows this dialog, whose positive button saves the typed
            // address on the application.
            ManageSnappboxIpAddressDialog dialog = (ManageSnappboxIpAddressDialog) ShadowDialog.getLatestDialog();
            dialog.getSnappboxIpAddress().setText(box.getSnappboxAddress());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(box.getSnappboxAddress(), app.getSnappboxIpAddress());

            LannelorAsset pdf = asset("sample-pdf");
            tap(pdf);
            waitFor(() -> app.getUserManager().isUserDownload("sample-pdf"));
            assertSameBytes(new File(boxData, "files/sample-guide.pdf"), pdf.getAssetFile());
        } finally {
            box.stop();
        }
    }

    /**
     * The WiFi shadow is given the loopback address and the server announces a Snappbox. Resuming
     * the tabs then finds it and stores 127.0.0.1. The server's Snappbox log shows a health
     * request followed by the asset request by its numeric id, so the download went to the box.
     * The returned controller lets the test pause and stop the tabs at the end.
     */
    @Test
    public void theSnappboxIsFoundOverMdnsWhenTheTabsResume() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        assertTrue(server.announceSnappbox());
        ActivityController<TabMain> tabs = openStore();
        waitFor(() -> "127.0.0.1".equals(app.getSnappboxIpAddress()));
        LannelorAsset pdf = asset("sample-pdf");
        tap(pdf);
        waitFor(() -> app.getUserManager().isUserDownload("sample-pdf"));
        assertEquals(Arrays.asList("GET /health", "GET /asset/" + pdf.getId()), server.getSnappboxRequests());
        tabs.pause().stop();
    }

    /**
     * A library built and destroyed first must stay untouched by a later download: its list stays
     * null. Delete mode is entered through the menu and an item click, then confirmed. This
     * removes the file, the Product row and the user's download record, and the library shows its
     * empty image.
     */
    @Test
    public void deleteFromTheLibrary() throws Exception {
        LannelorLibraryActivity closed = Robolectric.buildActivity(LannelorLibraryActivity.class).setup().pause().stop().destroy().get();
        openStore();
        LannelorAsset pdf = asset("sample-pdf");
        tap(pdf);
        waitFor(() -> app.getUserManager().isUserDownload("sample-pdf"));
        assertNull(closed.getPdfFiles()); // a closed library hears no download
        tabMain.getTabHost().setCurrentTab(0);
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        library.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        library.getGridView().performItemClick(null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(library.getString(R.string.alert_dialog_delete_complete, "A PDF Sample"), ShadowToast.getTextOfLatestToast());
        // Passes when the asset file is null or no longer exists.
        assertFalse(pdf.getAssetFile() != null && pdf.getAssetFile().exists());
        assertNull(Product.findProductByProductId("sample-pdf"));
        assertFalse(app.getUserManager().isUserDownload("sample-pdf"));
        assertTrue(library.getPdfFiles().isEmpty());
        assertTrue(library.findViewById(R.id.library_empty_image).isShown());
    }

    /**
     * Without a tab switch the current activity is the library. Its settings item starts
     * SettingsActivity, which is built from that intent and shows the store mode and the
     * not-signed-in text.
     */
    @Test
    public void theSettingsScreenOpensFromTheLibraryMenu() throws Exception {
        tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        library.onOptionsItemSelected(new RoboMenuItem(R.id.app_settings));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals("store", ((TextView) settings.findViewById(R.id.settings_mode)).getText().toString());
        assertEquals(settings.getString(R.string.settings_not_signed_in), ((TextView) settings.findViewById(R.id.settings_user)).getText().toString());
    }

    /**
     * Builds new tabs on each call, so a second call in one test simulates a fresh start of the
     * app. Waits until the store's first listing exists.
     */
    private ActivityController<TabMain> openStore() throws Exception {
        ActivityController<TabMain> tabs = Robolectric.buildActivity(TabMain.class).setup();
        tabMain = tabs.get();
        tabMain.getTabHost().setCurrentTab(1);
        store = (LannelorMainActivity) tabMain.getCurrentActivity();
        waitFor(() -> store.getAssetList() != null);
        return tabs;
    }

    /** Taps the asset, and taps it again once its download has connected: it pauses before a byte is written. */
    private void downloadAndPause(LannelorAsset asset) throws Exception {
        List<String> running = store.getDownloadList();
        LannelorAssetDownloader task;
        synchronized (running) { // a connected download notes itself in this list: it waits here
            tap(asset);
            // Status 1 is the value the download has once it has connected and is blocked on the
            // lock.
            waitFor(() -> downloads.getPauseResumeStatus(asset) == 1);
            // Captured while the lock is held, so the task that pauses is the one awaited below.
            task = downloads.getAssetDownloaders().get(asset.getProduct_id());
            assertTrue(downloads.isDownloadInProgress(asset));
            tap(asset);
            assertTrue(downloads.isPausedDownload(asset));
        }
        // After the lock is released the paused task runs on and ends. Waiting for FINISHED makes
        // later file and state checks stable.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /**
     * The grid's children only cover visible rows, so the list index is offset by the first
     * visible position. getChildAt gives null when the asset's row is not laid out.
     */
    private View cell(LannelorAsset asset) {
        return store.getGridView().getChildAt(store.getAssetList().indexOf(asset) - store.getGridView().getFirstVisiblePosition());
    }

    private void signIn() throws Exception {
        store.onOptionsItemSelected(new RoboMenuItem(R.id.sign_in));
        Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());
    }

    /** Opens the store and signs in, until the sign-in's listing (with its auto-download) is shown. */
    private void signInAndRelist() throws Exception {
        openStore();
        List<LannelorAsset> before = store.getAssetList();
        signIn();
        waitFor(() -> store.getAssetList() != before);
    }

    /**
     * Treats an unlaid cell as not shown, so waits can poll before the grid lays out.
     */
    private boolean coverShown(String productId) {
        View cell = cell(asset(productId));
        return cell != null && ((ImageView) cell.findViewById(R.id.icon_image)).getDrawable() != null;
    }

    /**
     * fail throws, so the trailing return is never reached.
     */
    private LannelorAsset asset(String productId) {
        for (LannelorAsset a : store.getAssetList()) {
            if (a.getProduct_id().equals(productId)) return a;
        }
        fail("not listed: " + productId);
        return null;
    }

    /**
     * Clicks by position with a null view, and uses the index as the id too.
     */
    private void tap(LannelorAsset asset) {
        int i = store.getAssetList().indexOf(asset);
        store.getGridView().performItemClick(null, i, i);
    }

    /**
     * Builds a new view from the adapter with no view to reuse, so the price can be read whether
     * or not the cell is on screen.
     */
    private String price(LannelorAsset asset) {
        int i = store.getAssetList().indexOf(asset);
        View cell = store.getGridView().getAdapter().getView(i, null, store.getGridView());
        return ((TextView) cell.findViewById(R.id.icon_price)).getText().toString();
    }

    private static List<String> productIds(List<LannelorAsset> assets) {
        List<String> ids = new ArrayList<>();
        for (LannelorAsset a : assets) ids.add(a.getProduct_id());
        return ids;
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
