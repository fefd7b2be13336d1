/*
 * Checks the store build from launch. Each test calls start, which builds TabMain, records whether
 * the splash dialog was showing right after setup, then idles the main looper past it. Expected
 * tab labels and links are read from the app's own json/bottom_toolbar.json asset, so editing that
 * file changes the expectations too. Tabs are chosen by index through the TabHost, and each test
 * checks the activity the host reports as current. Only the web and RSS test starts
 * PlatformServer, since the links it fetches are served there.
 */
package za.co.lannelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.PlatformServer;
import za.co.lannelor.activities.HelpActivity;
import za.co.lannelor.activities.LannelorEmailActivity;
import za.co.lannelor.activities.LannelorLibraryActivity;
import za.co.lannelor.activities.LannelorWebActivity;
import za.co.lannelor.activities.TabMain;

/** The start (splash, then the tabs in order), then each tab's activity doing its job, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by start and read by the first test, which checks that the splash showed and then went
     * away.
     */
    private Dialog splash;
    private boolean splashShowedAtStart;

    @Test
    public void startShowsTheSplashThenTheTabsInOrder() throws Exception {
        TabMain tabMain = start();
        assertTrue(splashShowedAtStart);
        assertFalse(splash.isShowing());
        // The splash still being the latest dialog shows that no other dialog opened after it.
        assertTrue(ShadowDialog.getLatestDialog() == splash); // a store build asks for no sign-in

        // the configured tabs, as the app's asset file lists them
        JSONObject toolbar = toolbar(tabMain);
        // Toolbar entities 0 to 2 must be website, rss and email in that order; the strip places
        // them after the library and store tabs and before help, at tab indices 2 to 4.
        String[] types = {"website", "rss", "email"};
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], property(toolbar, i, "tooltype"));
            labels[i] = property(toolbar, i, "label");
        }
        TabWidget tabs = tabMain.getTabWidget();
        String[] shown = new String[tabs.getTabCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString();
        }
        assertArrayEquals(new String[] {tabMain.getString(R.string.libraryTab), tabMain.getString(R.string.storeTab),
                labels[0], labels[1], labels[2], tabMain.getString(R.string.helpTab)}, shown);
        // Tab 0 is current without any switch, and switching to tab 1 brings up the main activity
        // held by the store tab.
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorLibraryActivity);
        tabMain.getTabHost().setCurrentTab(1);
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorMainActivity);
    }

    @Test
    public void helpTabShowsItsText() {
        TabMain tabMain = start();
        tabMain.getTabHost().setCurrentTab(5);
        Activity help = tabMain.getCurrentActivity();
        assertTrue(help instanceof HelpActivity);
        assertTrue(texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
    }

    @Test
    public void webAndRssTabsLoadTheirLinksWhichAnswerWithThePageAndTheFeed() throws Exception {
        TabMain tabMain = start();
        JSONObject toolbar = toolbar(tabMain);
        String[] contents = {"<h1>Lannelor</h1>", "<rss version=\"2.0\">"};
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            // Tab indices 2 and 3 map to toolbar entities 0 and 1 and to contents 0 and 1, hence
            // the i - 2 below.
            for (int i = 2; i <= 3; i++) {
                tabMain.getTabHost().setCurrentTab(i);
                Activity web = tabMain.getCurrentActivity();
                assertTrue(web instanceof LannelorWebActivity);
                // The WebView's shadow reports the last URL handed to it, which must be the
                // entity's link unchanged.
                String loaded = shadowOf((WebView) web.findViewById(1)).getLastLoadedUrl();
                assertEquals(property(toolbar, i - 2, "link"), loaded);
                // A real HTTP request checks that the link answers 200 with a body holding the
                // expected marker: the page heading for the website, the RSS root element for the
                // feed.
                HttpURLConnection answer = (HttpURLConnection) new URL(loaded).openConnection();
                assertEquals(200, answer.getResponseCode());
                String body = IOUtils.toString(answer.getInputStream(), "UTF-8");
                assertTrue(body, body.contains(contents[i - 2]));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void emailTabOffersToSendMailToItsAddress() throws Exception {
        TabMain tabMain = start();
        tabMain.getTabHost().setCurrentTab(4);
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorEmailActivity);
        // Opening the email tab starts a chooser that wraps a send intent; getNextStartedActivity
        // takes the chooser from the application's record of started intents.
        Intent chooser = shadowOf(tabMain.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The email entity's link must be the only recipient of the send intent.
        assertArrayEquals(new String[] {property(toolbar(tabMain), 2, "link")}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Starts TabMain and lets its 5 s splash pass. */
    private TabMain start() {
        TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        splash = ShadowDialog.getLatestDialog();
        splashShowedAtStart = splash.isShowing();
        // Five seconds of looper time is the splash length these tests assume, and the first test
        // checks the splash is dismissed by then.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return tabMain;
    }

    private static JSONObject toolbar(Activity activity) throws Exception {
        return new JSONObject(IOUtils.toString(activity.getAssets().open("json/bottom_toolbar.json"), "UTF-8"));
    }

    /**
     * Returns the value of the first property in the entity's array whose name matches, or null
     * when none does; a missing entity or field makes the JSON call throw instead.
     */
    private static String property(JSONObject toolbar, int tab, String name) throws Exception {
        JSONArray properties = toolbar.getJSONArray("entities").getJSONObject(tab).getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            if (properties.getJSONObject(i).getString("name").equals(name)) return properties.getJSONObject(i).getString("value");
        }
        return null;
    }

    private static String texts(View view) {
        // Unlike Launch's version, this one visits hidden views too and adds no separator, so
        // contains finds text that sits within one TextView.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
