package za.co.lannelor.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.Steps;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.managers.CacheManager;
import za.co.lannelor.managers.DownloadManager;

/** Test helper: the sample books downloaded through the store and opened from the library, as the app does. */
final class Books {
    static final String REFLOWABLE = "sample-reflowable-epub", FIXED = "sample-fixed-layout-epub", ENCRYPTED = "sample-encrypted-epub";

    /** The app started, its splash gone; the ePub cache (a static of the process, kept across tests) emptied. */
    static TabMain start() {
        CacheManager.cacheManager().getCache().evictAll();
        TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return tabMain;
    }

    /** Downloads the book from the store tab (DownloadManager.prepareDownload) until its downloader is done. */
    static void download(TabMain tabMain, String name) throws Exception {
        tabMain.getTabHost().setCurrentTab(1);
        final LannelorMainActivity store = (LannelorMainActivity) tabMain.getCurrentActivity();
        waitFor(() -> store.getAssetList() != null && !store.getAssetList().isEmpty());
        DownloadManager downloads = LannelorApplication.getInstance().getDownloadManager();
        downloads.prepareDownload(store, find(store.getAssetList(), name));
        waitFor(() -> !downloads.getAssetDownloaders().containsKey(name));
    }

    /** Signs the sample account in through the sign-in dialog (the reader build's own, or the one the library menu offers). */
    static void signIn(TabMain tabMain) throws Exception {
        tabMain.getTabHost().setCurrentTab(0);
        if (!(ShadowDialog.getLatestDialog() instanceof SignInDialog)) {
            LannelorApplication.getInstance().getUserManager().userSignIn(tabMain.getCurrentActivity());
        }
        Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());
    }

    /** Calls the library's openFile on the book and returns what it starts (null when nothing). */
    static Intent openFromLibrary(TabMain tabMain, String name) {
        tabMain.getTabHost().setCurrentTab(0);
        LannelorLibraryActivity library = (LannelorLibraryActivity) tabMain.getCurrentActivity();
        library.loadArtifacts();
        ShadowActivity host = shadowOf((Activity) tabMain);
        while (host.getNextStartedActivity() != null) { }
        library.openFile(find(library.getPdfFiles(), name));
        return host.getNextStartedActivity();
    }

    /** Downloads the book, opens it from the library and starts the reader with the intent the library gave. */
    static EpubReaderActivity open(TabMain tabMain, String name) throws Exception {
        download(tabMain, name);
        return read(openFromLibrary(tabMain, name));
    }

    /** Starts the reader and waits until the book is read and cached (a fixed layout's on a background task). */
    static EpubReaderActivity read(Intent intent) throws Exception {
        EpubReaderActivity reader = Robolectric.buildActivity(EpubReaderActivity.class, intent).setup().get();
        waitFor(() -> CacheManager.cacheManager().getFromCache(intent.getStringExtra("productId")) != null);
        return reader;
    }

    /** The base URL of the page last loaded into the view, or null for the blank page. */
    static String loaded(WebView view) {
        String url = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        return url.startsWith("file:") ? url : null;
    }

    static LannelorAsset find(Iterable<LannelorAsset> assets, String name) {
        for (LannelorAsset asset : assets) {
            if (name.equals(asset.getProduct_id())) return asset;
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the item of the selection menu (QuickMenu) shown last. */
    static void pick(String title) {
        ShadowLooper.idleMainLooper();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        ViewGroup items = (ViewGroup) menu.getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(((TextView) items.getChildAt(i)).getText().toString())) items.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps a colour of the highlight colour dialog shown last. */
    static void colour(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
