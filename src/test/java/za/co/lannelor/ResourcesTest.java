package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's resource package: the per-build settings and the bundled assets reach the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void settingsAndAssetsArePackaged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(System.getProperty("app.mode", "store"), app.getString(R.string.APP_MODE));
        assertTrue(app.getString(R.string.ASSETS_API_ENDPOINT).startsWith("http://127.0.0.1:"));
        try (InputStream in = app.getAssets().open("json/bottom_toolbar.json")) {
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(json.contains("\"tooltype\""));
        }
    }
}
