/*
 * Shows a sign-in dialog with user name and password fields, plus optional links to
 * forgot-password, registration and account management, and starts a SignInTask with the
 * credentials. The user name is prefilled from the user manager and written back to it before each
 * request. A blank field produces an alert that sends the user back through the user manager's
 * sign-in. The task is cancelled if it is still running after LANNELOR_CONSTANTS.TIMEOUT_SIGNIN
 * milliseconds. Cancel finishes the activity only when the context is exactly TabMain.
 */
package za.co.lannelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.activities.TabMain;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.SignInTask;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

public class SignInDialog extends AlertDialog {
	private Context context;
	private EditText userName;
	private EditText userPassword;	
	private  TextView forgotPasswordButton;
	private TextView registerButton;
	private TextView manageAccountButton;
	
	public SignInDialog(final Context context) {
		super(context);
		
		this.context = context;
		
		setTitle(R.string.sign_in_dlg_sign_in);		
		userName = new EditText(context);
		userName.setHint(R.string.sign_in_dlg_user_name);
		userName.setSingleLine();
		userPassword = new EditText(context);
		userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userPassword.setHint(R.string.sign_in_dlg_password);
		
		forgotPasswordButton = new TextView(context);
		forgotPasswordButton.setText(R.string.sign_in_dlg_forgot_password);
		forgotPasswordButton.setMinHeight(48);
		forgotPasswordButton.setClickable(true);
		forgotPasswordButton.setPadding(10, 0, 0, 0);
		forgotPasswordButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				displayForgotPassword(context);
			}
		});
		
		registerButton = new TextView(context);
		registerButton.setText(R.string.sign_in_dlg_register_account);
		registerButton.setMinHeight(48);
		registerButton.setClickable(true);
		registerButton.setPadding(10, 0, 0, 0);
		registerButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Registration opens its own dialog and closes this one. Forgot-password leaves this
		// dialog open behind its own.
		registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				displayRegisterAccount(context);
				SignInDialog.this.dismiss();				
			}
		});	
		
		manageAccountButton = new TextView(context);
		manageAccountButton.setText(R.string.manage_account);
		manageAccountButton.setMinHeight(48);
		manageAccountButton.setClickable(true);
		manageAccountButton.setPadding(10, 0, 0, 0);
		manageAccountButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		manageAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				displayManageAccount(context);
				SignInDialog.this.dismiss();				
			}
		});		
		
		LinearLayout buttonLayout = new LinearLayout (context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The links appear only when account management is enabled, and manage-account also needs
		// a URL from the user manager.
		if (SettingsHelper.isDisplayAccountManagement()) {		
			buttonLayout.addView(forgotPasswordButton);
			buttonLayout.addView(registerButton);
			
			if (LannelorApplication.getInstance().getUserManager().hasManageAccountUrl()) {
				buttonLayout.addView(manageAccountButton);
			}
		}
		
		buttonLayout.setPadding(0, 20, 0, 0);
		
		LinearLayout mainLayout = new LinearLayout (context);
		mainLayout.setPadding(5, 0, 5, 0);		
		mainLayout.setOrientation(LinearLayout.VERTICAL);		
		mainLayout.addView(userName);
		mainLayout.addView(userPassword);
		mainLayout.addView(buttonLayout);

		setView(mainLayout);

		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				try {
					String userName = getUserName().getText().toString().trim();
					String password = getUserPassword().getText().toString().trim();
					
					// Fields are trimmed first, so whitespace-only counts as missing. The alert's
					// OK restarts sign-in through the user manager, not by re-showing this
					// instance.
					if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {					
						Dialog alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.user_signing_in_error_title)
								.setMessage(R.string.alert_dialog_cannot_signin_missing_info).setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {								
									public void onClick(DialogInterface dialog, int whichButton) {
										LannelorApplication.getInstance().getUserManager().userSignIn((Activity) context);
									}
								}).create();
						
						alert.show();		
					} else {				
						// Stored before the request, whatever its outcome, so the next sign-in
						// dialog is prefilled with this name.
						LannelorApplication.getInstance().getUserManager().setUserName(userName);
						
						String apiUrl = SettingsHelper.getAuthenticationApiEndpoint();						
						// The app id and install UUID go in the query string. The credentials go
						// URL-encoded in the body, so an & in a password stays inside its value.
						String signInUrl = apiUrl + "/AuthenticateUser?appId=" + SettingsHelper.getApplicationId() + "&uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID();
						String signInBody = "userId=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
	
						final SignInTask signIn = new SignInTask((Activity) context);
						
						// executeOnExecutor exists from Honeycomb on; the thread pool keeps
						// sign-in from queueing behind other AsyncTasks on the default serial
						// executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							signIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, signInUrl, signInBody);
						} else {
							signIn.execute(signInUrl, signInBody);
						}
						
						// Cancel the sign-in if it is still running after one minute
						Handler handler = new Handler();
						// The Handler binds to the UI thread that runs onClick. The check skips
						// cancelling a task that has already finished, and cancel(true) may
						// interrupt the worker thread.
						handler.postDelayed(new Runnable() {
							
			            public void run() {
			            	if (signIn.getStatus() == AsyncTask.Status.RUNNING) {
			            		signIn.cancel(true);
			            	}
			            }   
					   }, LANNELOR_CONSTANTS.TIMEOUT_SIGNIN);
					}
				} catch (Exception e) {
					// Failures here, such as from encoding, are only logged; no message reaches
					// the user.
					if (!StringUtils.isBlank(e.getMessage())) {
						Log.e(SignInDialog.class.getSimpleName(), e.getMessage());
					}				
				}
			}
		});
		
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {								
				// An exact class comparison, so a subclass of TabMain is not finished.
				if (context.getClass() == TabMain.class) {
					((TabMain) context).finish();
				}				
			}});
		
		// Prefills the last user name the user manager remembers, so returning users only type a
		// password.
		getUserName().setText(LannelorApplication.getInstance().getUserManager().getUserName());
	}
	
	public EditText getUserName() {
		return userName;
	}
	
	public void setUserName(EditText userName) {
		this.userName = userName;
	}
	
	public EditText getUserPassword() {
		return userPassword;
	}
	
	public void setUserPassword(EditText userPassword) {
		this.userPassword = userPassword;
	}
	
	/**
	 * Builds a new RegisterDialog and clears its account fields before showing it; the name fields
	 * keep whatever the constructor gave them.
	 */
	private static void displayRegisterAccount(Context context) {
		RegisterDialog registerAccountDlg = new RegisterDialog(context);
		registerAccountDlg.getUserName().setText("");
		registerAccountDlg.getUserPassword().setText("");
		registerAccountDlg.getUserConfirmPassword().setText("");
		registerAccountDlg.getUserEmailAddress().setText("");
		registerAccountDlg.show();
	}
	
	private static void displayManageAccount(Context context) {
		// The user manager opens the external account page.
		LannelorApplication.getInstance().getUserManager().manageExternalAccount(context);
	}
	
	private static void displayForgotPassword(Context context) {
		ForgotPasswordDialog forgotPasswordDlg = new ForgotPasswordDialog(context);
		forgotPasswordDlg.show();
	}
}
