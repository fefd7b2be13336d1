/*
 * Shows a one-field dialog and, on OK, asks the authentication service to send a new password to
 * the entered email address. The click handler reads and trims the address. It then passes the
 * address to a RequestJSONTask, which makes the request in doInBackground and returns the
 * response's success flag. onPostExecute turns that flag into a success or failure toast. A
 * missing response, or any exception while reading it, counts as failure.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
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
 * This class allows a user to enter their email so that a new password can be sent to them.
 * 
 */
public class ForgotPasswordDialog extends AlertDialog {

	/**
	 * Read back through the getter when OK is clicked. Replacing it with the setter after
	 * construction changes what is read, not the field shown in the layout.
	 */
	private EditText userEmailAddress;

	public ForgotPasswordDialog(final Context context) {
		super(context);

		setTitle(R.string.forgot_password_dlg_title);

		userEmailAddress = new EditText(context);
		// Combines the text class with the email variation so the keyboard suits an address.
		userEmailAddress.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
		userEmailAddress.setHint(R.string.forgot_password_dlg_email_address);
		userEmailAddress.setSingleLine();
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(5, 0, 5, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(userEmailAddress);

		setView(mainLayout);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Trimmed before sending, so surrounding spaces never reach the request. A blank
				// address is not rejected here and is sent as it is.
				String emailAddress = getUserEmailAddress().getText().toString().trim();

				new RequestJSONTask<String, Void, Boolean>() {

					protected Boolean doInBackground(String... emailAddresses) {
						String emailAddress = emailAddresses[0];
						boolean success = false;

						String apiUrl = SettingsHelper.getAuthenticationApiEndpoint();

						// The address is URL-encoded because it goes into the query string, along
						// with app id, version and type. The null check below treats a missing
						// response as failure.
						JSONResponse jsonResponse = retrieveJSON(apiUrl + "/ForgotPassword?email=" + Uri.encode(emailAddress) + "&appId=" + SettingsHelper.getApplicationId() + "&appVersion=" + LannelorApplication.getInstance().getApplicationVersion() + "&appType=android");
						if (null != jsonResponse) {
							try {
								// Response appears to have been retrieved OK so lets get the value of the success node
								success = jsonResponse.getSuccess();
							} catch (Exception e) {
								// Blank exception messages are not logged; in every case success
								// stays false.
								if (!StringUtils.isBlank(e.getMessage())) {
									Log.e(ForgotPasswordDialog.class.getSimpleName(), e.getMessage());
								}
							}
						}

						return success;
					}

					// Receives the value doInBackground returned. That value is an autoboxed
					// primitive, so success is never null here.
					protected void onPostExecute(Boolean success) {
						try {
							if (success) {
								// The new password was sent successfully to the email address
								Toast.makeText(context, context.getString(R.string.new_password_sent), Toast.LENGTH_LONG).show();
							} else {
								// An error occurred so the user will have to try again later
								Toast.makeText(context, context.getString(R.string.unable_to_send_new_password), Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							if (!StringUtils.isBlank(e.getMessage())) {
								Log.e(ForgotPasswordDialog.class.getSimpleName(), e.getMessage());
							}
						}
					}
				}.execute(emailAddress);
			}
		});

		// Cancel sends no request and shows nothing.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

	}

	public EditText getUserEmailAddress() {
		return userEmailAddress;
	}

	public void setUserEmailAddress(EditText userEmailAddress) {
		this.userEmailAddress = userEmailAddress;
	}
}
