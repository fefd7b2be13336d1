/*
 * Checks the reader build's start timing: the second tab carries the discover label, and the
 * sign-in dialog is not the latest dialog four seconds after setup but is showing two seconds
 * later.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.SignInDialog;

/** The reader build (mvn test -Dapp.mode=reader): discover tab, and sign-in asked after the splash. */
@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

    @Test
    public void readerBuildAsksForSignInOnceTheSplashIsGone() {
        TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
        TextView second = tabMain.getTabWidget().getChildTabViewAt(1).findViewById(R.id.title);
        assertEquals(tabMain.getString(R.string.discoverTab), second.getText().toString());
        // The two idles together place the sign-in between four and six seconds after setup;
        // shortening either wait would make an assertion fail.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof SignInDialog);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SignInDialog);
        assertTrue(dialog.isShowing());
    }
}
