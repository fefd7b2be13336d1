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

/** The start: splash, then the tabs in order, each tab's activity doing its job. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheSplashThenTheTabsInOrder() throws Exception {
        TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(splash.isShowing());

        assertTrue(ShadowDialog.getLatestDialog() == splash); // a store build asks for no sign-in

        // the configured tabs, as the app's asset file lists them
        JSONObject toolbar = new JSONObject(IOUtils.toString(tabMain.getAssets().open("json/bottom_toolbar.json"), "UTF-8"));
        String[] types = {"website", "rss", "email"};
        String[] labels = new String[3], links = new String[3];
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], property(toolbar, i, "tooltype"));
            labels[i] = property(toolbar, i, "label");
            links[i] = property(toolbar, i, "link");
        }

        TabWidget tabs = tabMain.getTabWidget();
        String[] shown = new String[tabs.getTabCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString();
        }
        assertArrayEquals(new String[] {tabMain.getString(R.string.libraryTab), tabMain.getString(R.string.storeTab),
                labels[0], labels[1], labels[2], tabMain.getString(R.string.helpTab)}, shown);
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorLibraryActivity);
        tabMain.getTabHost().setCurrentTab(1);
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorMainActivity);

        // web and rss tabs load their links, which answer with the website's page and its RSS 2.0 feed
        String[] contents = {"<h1>Lannelor</h1>", "<rss version=\"2.0\">"};
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            for (int i = 2; i <= 3; i++) {
                tabMain.getTabHost().setCurrentTab(i);
                Activity web = tabMain.getCurrentActivity();
                assertTrue(web instanceof LannelorWebActivity);
                String loaded = shadowOf((WebView) web.findViewById(1)).getLastLoadedUrl();
                assertEquals(links[i - 2], loaded);
                HttpURLConnection answer = (HttpURLConnection) new URL(loaded).openConnection();
                assertEquals(200, answer.getResponseCode());
                String body = IOUtils.toString(answer.getInputStream(), "UTF-8");
                assertTrue(body, body.contains(contents[i - 2]));
            }
        } finally {
            server.stop();
        }

        // the email tab offers to send mail to its address
        tabMain.getTabHost().setCurrentTab(4);
        assertTrue(tabMain.getCurrentActivity() instanceof LannelorEmailActivity);
        Intent chooser = shadowOf(tabMain.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {links[2]}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // help shows its text
        tabMain.getTabHost().setCurrentTab(5);
        Activity help = tabMain.getCurrentActivity();
        assertTrue(help instanceof HelpActivity);
        assertTrue(texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
    }

    private static String property(JSONObject toolbar, int tab, String name) throws Exception {
        JSONArray properties = toolbar.getJSONArray("entities").getJSONObject(tab).getJSONArray("properties");
        for (int i = 0; i < properties.length(); i++) {
            if (properties.getJSONObject(i).getString("name").equals(name)) return properties.getJSONObject(i).getString("value");
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
