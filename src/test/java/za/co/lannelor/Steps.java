package za.co.lannelor;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.content.LocalBroadcastManager;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDialog;

/** Test helper shared by the test classes: the start, waiting for the app's background work, and the sample account's sign-in. */
public final class Steps {

    /** Starts the app as a new process would (no receivers of the last test's activities) and lets the splash pass. */
    public static TabMain start() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return tabMain;
    }

    /** Runs the main looper until the condition holds, and once more; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Signs the sample account (reader / reader-pass) in through the sign-in dialog. */
    public static void signIn(SignInDialog dialog) {
        dialog.getUserName().setText("reader");
        dialog.getUserPassword().setText("reader-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> LannelorApplication.getInstance().getUserManager().isUserSignedIn());
    }
}
