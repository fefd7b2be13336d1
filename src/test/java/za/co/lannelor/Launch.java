/*
 * Runs the app once as a program rather than as a test suite. main hands this class to JUnit,
 * whose single test starts PlatformServer on its settings port, builds and sets up TabMain,
 * advances the main looper six seconds, then prints the tab labels, the visible text of the window
 * and of any showing dialog, and draws the window into a PNG. The server is stopped in a finally
 * block whether or not the run throws. main prints each failure's trace to stderr, then exits with
 * status 0 only when JUnit reports success.
 */
package za.co.lannelor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;

/**
 * The start command (see README): starts the stand-in platform server, then runs the app headless
 * under Robolectric, its host here: LannelorApplication from the manifest, then the launcher
 * activity. It lets the splash pass, prints what the screen shows and writes target/launch.png.
 * Not a test by name, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(String[] args) {
        // The property is set only when none was given, so a value passed with -D on the command
        // line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // runClasses honours the @RunWith runner, so the Robolectric Android environment exists
        // only inside run, not here in main.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(result.wasSuccessful() ? "app ran OK" : "app FAILED");
        // The exit status lets a shell or build step tell a failed run from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start(PlatformServer.settingsPort());
        try {
            TabMain activity = Robolectric.buildActivity(TabMain.class).setup().get();
            // Idling the looper six seconds runs the work posted for that span, which takes the
            // screen past the splash; the other tests treat the splash as lasting five seconds.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            TabWidget tabs = activity.getTabHost().getTabWidget();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("tab " + i + ": " + texts(tabs.getChildTabViewAt(i)).trim());
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("screen: " + texts(decor).trim());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog is null when no dialog was ever shown, and a dialog already
            // dismissed is skipped.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()).trim());
            }
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so the target folder must
            // already exist there or opening the stream fails.
            File out = new File("target", "launch.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static String texts(View view) {
        // A hidden view and everything beneath it are left out, so the printout holds only what
        // isShown reports as visible.
        if (!view.isShown()) return "";
        // Buttons count here too, since Button extends TextView; each text ends with a separator
        // so neighbouring labels stay apart.
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
