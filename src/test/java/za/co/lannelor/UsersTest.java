/*
 * Checks the user features of the store build against a local PlatformServer: sign-in, register,
 * forgot password, account changes, sign-out, token refusal, vouchers and the entitlement check
 * before a download. Each test starts the server, then the app through Steps.start, and takes the
 * application's shared Menu and UserManager. Dialogs are filled through their field getters and
 * submitted with click, which idles the main looper so that immediate effects are visible. Server
 * answers are awaited with waitFor on the latest alert text or toast. latestMessage, click and
 * clickText are package-visible static helpers, and clickText finds a view by its text with the
 * recursive find.
 */
package za.co.lannelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.lannelor.Steps.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.PlatformServer;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.dialogs.ForgotPasswordDialog;
import za.co.lannelor.dialogs.ManageAccountDialog;
import za.co.lannelor.dialogs.RedeemVoucherDialog;
import za.co.lannelor.dialogs.RegisterDialog;
import za.co.lannelor.dialogs.SignInDialog;
import za.co.lannelor.domain.ApplicationChecksum;
import za.co.lannelor.domain.Product;
import za.co.lannelor.managers.UserManager;

/** Users (store build): sign in, register, forgot password, manage account, sign out, vouchers, entitlements. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    private PlatformServer server;
    private TabMain tabMain;
    /**
     * The options menu the application holds. Its sign_in item's title flips between sign-in and
     * sign-out.
     */
    private Menu menu;
    private UserManager users;

    /**
     * The server is started first, so it is listening before the app starts.
     */
    @Before
    public void start() throws Exception {
        server = PlatformServer.start(PlatformServer.settingsPort());
        tabMain = Steps.start();
        menu = LannelorApplication.getInstance().getActivityMenu();
        users = LannelorApplication.getInstance().getUserManager();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Before sign-in, the paid PDF is entitled on the server and both products exist locally, with
     * sample-pdf recorded as a signed-out download. The wait needs both the entitlement and
     * exactly one unsynced product. After it, user id 1, a per-user database name ending in _1, a
     * 1024-bit RSA public key derived from checksum 1 and the sign-out menu title are checked.
     */
    @Test
    public void signInFromTheLibraryMenu() throws Exception {
        server.grantEntitlement("reader", "sample-paid-pdf");
        addProduct(1007, "sample-paid-pdf");
        addProduct(1003, "sample-pdf");
        users.addDownload("sample-pdf");

        signIn();
        waitFor(() -> users.getEntitledProductIds().contains("sample-paid-pdf") && Product.findUnsyncedProducts().size() == 1);

        assertEquals(1, users.getUserId());
        assertTrue(users.isUserSignedIn());
        assertTrue(LannelorApplication.getInstance().getUserDatabaseHelper().getDatabaseName().endsWith("_1"));
        byte[] publicKey = Base64.decode(ApplicationChecksum.getPublicKey(ApplicationChecksum.getApplicationChecksum(1)), Base64.DEFAULT);
        assertEquals(1024, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey))).getModulus().bitLength());
        // RecordPurchase validated the entitled product only; the billing stand-in answers unpaid
        assertEquals("sample-pdf", Product.findUnsyncedProducts().get(0).getName());
        // the download made while signed out now belongs to the user
        assertTrue(users.isUserDownload("sample-pdf"));
        assertEquals(tabMain.getString(R.string.library_menu_sign_out), menu.findItem(R.id.sign_in).getTitle().toString());
    }

    /**
     * A missing password gives the missing-info alert. Its neutral button shows the sign-in dialog
     * again, which is fetched again as the latest dialog. A wrong password gives the unsuccessful
     * alert, and the user stays signed out with no user database helper.
     */
    @Test
    public void blankFieldsAndARefusedPasswordShowTheAppsMessages() throws Exception {
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        SignInDialog dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        dialog.getUserName().setText("reader");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(tabMain.getString(R.string.alert_dialog_cannot_signin_missing_info), latestMessage());

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        dialog = (SignInDialog) ShadowDialog.getLatestDialog();
        dialog.getUserName().setText("reader");
        dialog.getUserPassword().setText("wrong-pass");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabMain.getString(R.string.alert_dialog_sign_in_unsuccessful).equals(latestMessage()));
        assertFalse(users.isUserSignedIn());
        assertNull(LannelorApplication.getInstance().getUserDatabaseHelper());
    }

    /**
     * The user name is taken, so the server refuses it and its message is shown. After OK the same
     * dialog, still filled in, is showing, so only the name is changed before resubmitting. The
     * second registration signs in as user 2 and shows the registered toast.
     */
    @Test
    public void registerFromTheSignInDialog() throws Exception {
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        clickText(ShadowDialog.getLatestDialog(), R.string.sign_in_dlg_register_account);
        RegisterDialog dialog = (RegisterDialog) ShadowDialog.getLatestDialog();
        dialog.getForeName().setText("New");
        dialog.getLastName().setText("Reader");
        dialog.getUserName().setText("reader");
        dialog.getUserPassword().setText("new-pass");
        dialog.getUserConfirmPassword().setText("new-pass");
        dialog.getUserEmailAddress().setText("new@example.com");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // the taken user name is refused with the server's message; OK shows the filled dialog again
        waitFor(() -> latestMessage() != null && latestMessage().contains("already taken"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog.isShowing());

        dialog.getUserName().setText("new-reader");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> users.isUserSignedIn());
        assertEquals(2, users.getUserId());
        assertEquals(tabMain.getString(R.string.account_successfully_registered), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both requests start from the same sign-in dialog. A known email gets the new-password toast
     * and an unknown one gets the failure toast.
     */
    @Test
    public void forgotPasswordFromTheSignInDialog() throws Exception {
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        Dialog signIn = ShadowDialog.getLatestDialog();
        clickText(signIn, R.string.sign_in_dlg_forgot_password);
        ForgotPasswordDialog dialog = (ForgotPasswordDialog) ShadowDialog.getLatestDialog();
        dialog.getUserEmailAddress().setText("reader@example.com");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabMain.getString(R.string.new_password_sent).equals(ShadowToast.getTextOfLatestToast()));

        clickText(signIn, R.string.sign_in_dlg_forgot_password);
        dialog = (ForgotPasswordDialog) ShadowDialog.getLatestDialog();
        dialog.getUserEmailAddress().setText("nobody@example.com");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabMain.getString(R.string.unable_to_send_new_password).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The first round ticks update-password, so the change is sent and confirmed by the toast. The
     * second round ticks, types and unticks, then waits only for some new toast. Signing in again
     * with changed-pass changes the auth token, which shows that the first password was set and
     * the dropped one was not.
     */
    @Test
    public void manageAccountChangesThePassword() throws Exception {
        signIn();
        assertTrue(menu.findItem(R.id.manage_account).isVisible());
        tabMain.onOptionsItemSelected(menu.findItem(R.id.manage_account));
        ManageAccountDialog dialog = (ManageAccountDialog) ShadowDialog.getLatestDialog();
        dialog.getUserEmailAddress().setText("reader@example.com");
        CheckBox updatePassword = dialog.getUpdatePassword();
        updatePassword.performClick();
        dialog.getUserPassword().setText("changed-pass");
        dialog.getUserConfirmPassword().setText("changed-pass");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabMain.getString(R.string.account_successfully_updated).equals(ShadowToast.getTextOfLatestToast()));

        // a new password typed and then unticked is not sent
        tabMain.onOptionsItemSelected(menu.findItem(R.id.manage_account));
        dialog = (ManageAccountDialog) ShadowDialog.getLatestDialog();
        dialog.getUserEmailAddress().setText("reader@example.com");
        dialog.getUpdatePassword().performClick();
        dialog.getUserPassword().setText("dropped-pass");
        dialog.getUserConfirmPassword().setText("dropped-pass");
        dialog.getUpdatePassword().performClick();
        int toasts = ShadowToast.shownToastCount();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);

        // the new password signs in: the server hands out a new token
        String token = users.getAuthToken();
        // Opens the sign-in dialog directly through the UserManager, with the user name presumably
        // still filled, so only the password is typed.
        users.userSignIn(tabMain.getCurrentActivity());
        SignInDialog signIn = (SignInDialog) ShadowDialog.getLatestDialog();
        signIn.getUserPassword().setText("changed-pass");
        click(signIn, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !token.equals(users.getAuthToken()));
    }

    /**
     * When signed in, the sign_in item first asks for confirmation, and nothing changes until the
     * positive button is pressed. After it, the user id is 0, the user database helper is null,
     * entitlements are cleared, the menu shows sign-in again and manage-account is hidden.
     */
    @Test
    public void signOutAsksFirstThenClosesTheUserDatabase() throws Exception {
        signIn();
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabMain.getString(R.string.alert_dialog_are_you_sure), latestMessage());
        assertTrue(users.isUserSignedIn());

        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(users.isUserSignedIn());
        assertEquals(0, users.getUserId());
        assertNull(LannelorApplication.getInstance().getUserDatabaseHelper());
        assertTrue(users.getEntitledProductIds().isEmpty());
        assertEquals(tabMain.getString(R.string.library_menu_sign_in), menu.findItem(R.id.sign_in).getTitle().toString());
        assertFalse(menu.findItem(R.id.manage_account).isVisible());
    }

    /**
     * Restarting the server on the same port drops the token it issued. Opening the store then
     * sends the old token and shows the unsuccessful sign-in alert.
     */
    @Test
    public void aTokenThePlatformNoLongerKnowsIsRefusedWhenTheStoreOpens() throws Exception {
        signIn();
        server.stop();
        server = PlatformServer.start(PlatformServer.settingsPort());
        tabMain.getTabHost().setCurrentTab(1);
        waitFor(() -> tabMain.getString(R.string.alert_dialog_sign_in_unsuccessful).equals(latestMessage()));
    }

    /**
     * A blank code is refused at once and OK keeps the dialog open. An unknown code brings a
     * message that contains the code and grants nothing. After the server is given a voucher for
     * the paid PDF, redeeming it shows the success alert and adds the entitlement. Dismissing that
     * alert leads to a listing where the paid asset hides its price.
     */
    @Test
    public void redeemAVoucherFromTheStoreMenu() throws Exception {
        LannelorMainActivity store = openStore();
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());

        tabMain.onOptionsItemSelected(menu.findItem(R.id.redeem_voucher));
        RedeemVoucherDialog dialog = (RedeemVoucherDialog) ShadowDialog.getLatestDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(tabMain.getString(R.string.voucher_code_cannot_be_blank), latestMessage());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog.isShowing());

        dialog.getVoucherCode().setText("NO-SUCH-CODE");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestMessage() != null && latestMessage().contains("NO-SUCH-CODE"));
        assertFalse(users.getEntitledProductIds().contains("sample-paid-pdf"));

        server.addVoucher("GIFT-1007", "sample-paid-pdf");
        tabMain.onOptionsItemSelected(menu.findItem(R.id.redeem_voucher));
        dialog = (RedeemVoucherDialog) ShadowDialog.getLatestDialog();
        dialog.getVoucherCode().setText("GIFT-1007");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tabMain.getString(R.string.alert_dialog_redeem_voucher_success).equals(latestMessage()));
        assertTrue(users.getEntitledProductIds().contains("sample-paid-pdf"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> paidAsset(store) != null && !paidAsset(store).isShowPrice());
    }

    /**
     * The purchase is recorded only on the app's store manager, so the platform does not know of
     * it. Tapping the paid asset shows the not-entitled message formatted with its title, and no
     * download starts.
     */
    @Test
    public void entitlementCheckBeforeADownloadAnswersUnpaid() throws Exception {
        LannelorMainActivity store = openStore();
        // a purchase the billing stand-in was told of by this test, but the platform never validated
        LannelorApplication.getInstance().getStoreManager().addPurchase("sample-paid-pdf");
        LannelorAsset paid = paidAsset(store);
        GridView grid = store.getGridView();
        int position = store.getAssetList().indexOf(paid);
        grid.performItemClick(null, position, position);
        String notEntitled = String.format(store.getString(R.string.store_not_entitled), paid.getTitle());
        waitFor(() -> notEntitled.equals(latestMessage()));
        assertFalse(LannelorApplication.getInstance().getDownloadManager().isDownloadInProgress(paid));
    }

    /**
     * Waits until the listing contains the paid asset, not merely until a listing exists.
     */
    private LannelorMainActivity openStore() throws InterruptedException {
        tabMain.getTabHost().setCurrentTab(1);
        LannelorMainActivity store = (LannelorMainActivity) tabMain.getCurrentActivity();
        waitFor(() -> paidAsset(store) != null);
        return store;
    }

    /**
     * Returns null while the store has no listing yet, so it can be polled from the moment the tab
     * opens.
     */
    private static LannelorAsset paidAsset(LannelorMainActivity store) {
        return store.getAssetList() == null ? null
                : LannelorApplication.getInstance().getAssetManager().findAssetById("sample-paid-pdf", store.getAssetList());
    }

    /**
     * Waits for the sign-out title, so the menu has been updated before the caller uses it.
     */
    private void signIn() {
        tabMain.onOptionsItemSelected(menu.findItem(R.id.sign_in));
        Steps.signIn((SignInDialog) ShadowDialog.getLatestDialog());
        waitFor(() -> menu.findItem(R.id.sign_in).getTitle().toString().equals(tabMain.getString(R.string.library_menu_sign_out)));
    }

    /**
     * Only the numeric id and product id are set on the asset before it becomes a Product row.
     */
    private static void addProduct(int id, String name) {
        LannelorAsset asset = new LannelorAsset();
        asset.setId(id);
        asset.setProduct_id(name);
        Product.addProduct(Product.createProductFromLannelorAsset(asset));
    }

    /**
     * Gives null both when no alert has been shown and when the latest alert has no message.
     */
    static String latestMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
        return message == null ? null : message.toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails when no view in the dialog shows the string. The click is followed by an idle so the
     * next dialog is current.
     */
    static void clickText(Dialog dialog, int text) {
        View view = find(dialog.getWindow().getDecorView(), dialog.getContext().getString(text));
        assertNotNull(view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first, parent before children, and returns the first TextView whose text
     * equals the string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
