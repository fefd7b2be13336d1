/*
 * Lets the user change their email address and, optionally, their password through the
 * authentication service. The constructor builds the form, with the password fields hidden until
 * the checkbox is ticked. On OK the input is checked in a fixed order. Any failure shows an error
 * alert whose OK brings this dialog back. Valid input is posted in the background with the user's
 * auth token. The result is reported by a toast or another alert. Cancel starts sign-in if no user
 * is signed in.
 */
package za.co.lannelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.RequestJSONTask;
import za.co.lannelor.util.JSONResponse;

/**
 * This class displays the user signed in account and password details. The user can change their email address or reset their password.
 * 
 */
public class ManageAccountDialog extends AlertDialog {

	/**
	 * The email field is always visible; the two password fields sit in passwordLayout and show
	 * only while updatePassword is ticked.
	 */
	private EditText userEmailAddress;

	private EditText userPassword;
	private EditText userConfirmPassword;

	private LinearLayout passwordLayout;
	private CheckBox updatePassword;

	public ManageAccountDialog(final Context context) {
		super(context);

		setTitle(R.string.manage_account);

		userEmailAddress = new EditText(context);
		userEmailAddress.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		userEmailAddress.setHint(R.string.register_dlg_email_address);
		userEmailAddress.setSingleLine();

		passwordLayout = new LinearLayout(context);
		// Starts as GONE, so the password fields take no space until the box is ticked.
		passwordLayout.setVisibility(View.GONE);
		passwordLayout.setOrientation(LinearLayout.VERTICAL);
		passwordLayout.setPadding(50, 20, 0, 0);
		updatePassword = new CheckBox(context);
		updatePassword.setText("Change your Password");
		// Visibility follows the checkbox on each click. Unticking hides the fields but keeps what
		// was typed, and OK then ignores it.
		updatePassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (updatePassword.isChecked()) {
					passwordLayout.setVisibility(View.VISIBLE);
				} else {
					passwordLayout.setVisibility(View.GONE);
				}
			}
		});

		userPassword = new EditText(context);
		userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userPassword.setHint(R.string.new_password);

		userConfirmPassword = new EditText(context);
		userConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userConfirmPassword.setHint(R.string.register_dlg_confirm_password);

		passwordLayout.addView(userPassword);
		passwordLayout.addView(userConfirmPassword);

		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(5, 0, 5, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(userEmailAddress);
		mainLayout.addView(updatePassword);
		mainLayout.addView(passwordLayout);

		setView(mainLayout);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Values are read untrimmed and sent as typed. The blank checks below use isBlank,
				// which also treats whitespace-only input as blank.
				String password = getUserPassword().getText().toString();
				String confirmPassword = getUserConfirmPassword().getText().toString();
				String emailAddress = getUserEmailAddress().getText().toString();

				// This local flag shadows the checkbox field inside the listener.
				boolean updatePassword = getUpdatePassword().isChecked();

				// Only the first failure is reported, in this order: blank password, blank
				// confirmation, blank email, mismatch. The password checks apply only when the box
				// is ticked. With the box ticked, an empty email and passwords a and b, the email
				// error shows, not the mismatch.
				if (updatePassword && StringUtils.isBlank(password)) {
					showErrorAlertMessage(context, context.getString(R.string.password_cannot_be_blank));
				} else if (updatePassword && StringUtils.isBlank(confirmPassword)) {
					showErrorAlertMessage(context, context.getString(R.string.confirm_password_cannot_be_blank));
				} else if (StringUtils.isBlank(emailAddress)) {
					showErrorAlertMessage(context, context.getString(R.string.email_address_cannot_be_blank));
				} else if (updatePassword && !StringUtils.equals(password, confirmPassword)) {
					showErrorAlertMessage(context, context.getString(R.string.password_does_not_match_confirm_password));
				} else {

					new RequestJSONTask<String, Void, Boolean>() {

						protected Boolean doInBackground(String... accountDetails) {
							// Arguments arrive as password then email, matching the execute call
							// below.
							String password = accountDetails[0];
							String emailAddress = accountDetails[1];
							boolean success = false;

							String apiUrl = SettingsHelper.getAuthenticationApiEndpoint();

							JSONResponse jsonResponse;

							// A blank password means no password change, so the body carries only
							// the token and the encoded email; otherwise the encoded password is
							// added. Both requests go to UpdateUser with app id, version and
							// installation UUID in the query.
							if (StringUtils.isBlank(password)) {
								jsonResponse = retrieveJSONPost(apiUrl + "/UpdateUser?appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID(), "authToken=" + LannelorApplication.getInstance().getUserManager().getAuthToken() + "&email=" + Uri.encode(emailAddress), 0);
							} else {
								jsonResponse = retrieveJSONPost(apiUrl + "/UpdateUser?appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID(), "authToken=" + LannelorApplication.getInstance().getUserManager().getAuthToken() + "&password=" + Uri.encode(password) + "&email=" + Uri.encode(emailAddress), 0);
							}

							// A null response, or any exception while reading it, leaves success
							// false.
							if (null != jsonResponse) {
								try {
									// Response appears to have been retrieved OK so lets get the value of the success node
									success = jsonResponse.getSuccess();
								} catch (Exception e) {
									if (!StringUtils.isBlank(e.getMessage())) {
										Log.e(getClass().getSimpleName(), e.getMessage());
									}
								}
							}

							return success;
						}

						protected void onPostExecute(Boolean success) {
							try {

								// On failure the error alert is used, so its OK also reopens this
								// dialog and the user can try again.
								if (success) {
									Toast.makeText(context, context.getString(R.string.account_successfully_updated), Toast.LENGTH_LONG).show();
								} else {
									// Account could not be updated so we display an error message
									showErrorAlertMessage(context, context.getString(R.string.error_occurred_account_update));
								}
							} catch (Exception e) {
								if (!StringUtils.isBlank(e.getMessage())) {
									Log.e(ManageAccountDialog.class.getSimpleName(), e.getMessage());
								}
							}
						};
					}.execute(updatePassword ? password : "", emailAddress);
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If the user is not already logged in then look to log them in
				if (!LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
					// The context is cast to Activity, so this path needs the dialog to have been
					// built with an Activity.
					LannelorApplication.getInstance().getUserManager().userSignIn((Activity) context);
				}
			}
		});

	}

	public EditText getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(EditText userPassword) {
		this.userPassword = userPassword;
	}

	public EditText getUserConfirmPassword() {
		return userConfirmPassword;
	}

	public void setUserConfirmPassword(EditText userConfirmPassword) {
		this.userConfirmPassword = userConfirmPassword;
	}

	public CheckBox getUpdatePassword() {
		return updatePassword;
	}

	public void setUpdatePassword(CheckBox updatePassword) {
		this.updatePassword = updatePassword;
	}

	public EditText getUserEmailAddress() {
		return userEmailAddress;
	}

	public void setUserEmailAddress(EditText userEmailAddress) {
		this.userEmailAddress = userEmailAddress;
	}

	/**
	 * Shared by validation and request errors. It runs after OK has closed this dialog. The
	 * alert's OK re-shows the same dialog, so its fields still hold the typed values.
	 */
	private void showErrorAlertMessage(Context context, String message) {

		Dialog alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.manage_account_error_title).setMessage(message).setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				//Need to show the manage account dialog again behind this message
				show();
			}
		}).create();

		alert.show();

	}
}
