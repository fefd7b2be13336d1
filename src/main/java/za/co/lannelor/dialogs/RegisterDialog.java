/*
 * Collects a new user's forename, last name, user name, password with confirmation and email
 * address in an alert dialog, and registers the account through the authentication endpoint. The
 * positive button checks the fields in a fixed order and shows one error per press. Only when
 * every check passes does it start a RequestJSONTask, which posts the fields, parses the reply
 * into an AuthenticatedUser off the UI thread, and hands a successful result to the user manager.
 * Each error alert re-shows this same dialog instance, so the typed values survive. The context
 * must be an Activity, because several steps cast it.
 */
package za.co.lannelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.domain.AuthenticatedUser;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.RequestJSONTask;
import za.co.lannelor.util.JSONResponse;

public class RegisterDialog extends AlertDialog {
	/**
	 * The positive button reads the inputs through the getters, so a view passed to a setter is
	 * what gets read, although the layout keeps the view built here.
	 */
	private EditText foreName;
	private EditText lastName;
	private EditText userName;
	private EditText userPassword;
	private EditText userConfirmPassword;
	private EditText userEmailAddress;
	
	public RegisterDialog (final Context context) {
		super(context);
		
		setTitle(R.string.sign_in_dlg_sign_in);		
		foreName = new EditText(context);
		foreName.setHint(R.string.sign_in_dlg_fore_name);
		foreName.setSingleLine();
		lastName = new EditText(context);
		lastName.setHint(R.string.sign_in_dlg_last_name);
		lastName.setSingleLine();
		userName = new EditText(context);
		userName.setHint(R.string.sign_in_dlg_user_name);
		userName.setSingleLine();
		userPassword = new EditText(context);
		userPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userPassword.setHint(R.string.sign_in_dlg_password);
		userConfirmPassword = new EditText(context);		
		userConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		userConfirmPassword.setHint(R.string.register_dlg_confirm_password);
		userEmailAddress = new EditText(context);
		userEmailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		userEmailAddress.setHint(R.string.register_dlg_email_address);
		userEmailAddress.setSingleLine();		
		
		LinearLayout mainLayout = new LinearLayout (context);
		mainLayout.setPadding(5, 0, 5, 0);	
		
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.addView(foreName);
		mainLayout.addView(lastName);
		mainLayout.addView(userName);
		mainLayout.addView(userPassword);
		mainLayout.addView(userConfirmPassword);
		mainLayout.addView(userEmailAddress);
		setView(mainLayout);
		
		// Every value is trimmed first, so whitespace-only input counts as blank. The checks stop
		// at the first failure: with a blank last name and a blank email, only the last-name error
		// appears.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_register), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {
				String foreName = getForeName().getText().toString().trim();							
				String lastName = getLastName().getText().toString().trim();
				String userName = getUserName().getText().toString().trim();
				String password = getUserPassword().getText().toString().trim();
				String confirmPassword = getUserConfirmPassword().getText().toString().trim();
				String emailAddress = getUserEmailAddress().getText().toString().trim();					
				
				if (StringUtils.isBlank(foreName)) {
					showErrorAlertMessage(context, context.getString(R.string.first_name_cannot_be_blank));
				} else if (StringUtils.isBlank(lastName)) {
					showErrorAlertMessage(context, context.getString(R.string.last_name_cannot_be_blank));					
				} else if (StringUtils.isBlank(userName)) {
					showErrorAlertMessage(context, context.getString(R.string.user_name_cannot_be_blank));
				} else if (StringUtils.isBlank(password)) {
					showErrorAlertMessage(context, context.getString(R.string.password_cannot_be_blank));
				} else if (StringUtils.isBlank(confirmPassword)) {
					showErrorAlertMessage(context, context.getString(R.string.confirm_password_cannot_be_blank));					
				} else if (StringUtils.isBlank(emailAddress)) {				
					showErrorAlertMessage(context, context.getString(R.string.email_address_cannot_be_blank));
				} else if (!StringUtils.equals(password, confirmPassword)) {
					showErrorAlertMessage(context, context.getString(R.string.password_does_not_match_confirm_password));
				} else {
					// The order of the execute arguments must match indexes 0 to 4 read in
					// doInBackground. The confirmation password is not sent.
					new RequestJSONTask <String, Void, AuthenticatedUser> () {					
						private ProgressDialog progress;			
						
						protected void onPreExecute() {
							super.onPreExecute();
							
							// Created on the UI thread before the request starts, and dismissed in
							// either onPostExecute or onCancelled, whichever ends the task.
							progress = new ProgressDialog(context);
							// Throws ClassCastException if the dialog was built with a context
							// that is not an Activity.
							progress.setOwnerActivity((Activity) context);							
							// Consume all key presses so the progress dialog cannot be dismissed
							progress.setOnKeyListener(new Dialog.OnKeyListener() {
				                @Override
				                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				                    return true;
				                }
				            });
							// Together with the key listener, this keeps the progress dialog up
							// until the task itself ends.
							progress.setCancelable(false);
							progress.setTitle(context.getString(R.string.user_register_title));
							progress.setMessage(context.getString(R.string.user_register_message));							
							progress.show();
						}
						
						// Runs instead of onPostExecute when the task is cancelled, so the user
						// sees the generic registration error.
						protected void onCancelled() {
							super.onCancelled();
							
							progress.dismiss();
							showErrorAlertMessage(context, context.getString(R.string.error_occurred_account_registration));
						}
						
						@Override
						protected AuthenticatedUser doInBackground(String... registerAccountDetails) {
							String foreName = registerAccountDetails[0];
							String lastName = registerAccountDetails[1];
							String userName = registerAccountDetails[2];
							String password = registerAccountDetails[3];							
							String emailAddress = registerAccountDetails[4];
						
							String apiUrl = SettingsHelper.getAuthenticationApiEndpoint();
														
							// The install UUID goes in the query string and the account fields go
							// in the form body. Each value is URL-encoded, so a password such as
							// a&b=c is sent as a%26b%3Dc and cannot split into extra fields.
							JSONResponse jsonResponse = retrieveJSONPost(apiUrl + "/RegisterUser?uuid=" + LannelorApplication.getInstance().getApplicationInstallationUUID(), "forename=" + encodeParameter(foreName) + "&lastname=" + encodeParameter(lastName) + "&username=" + encodeParameter(userName) + "&password=" + encodeParameter(password) + "&email=" + encodeParameter(emailAddress), 0);
							
							// This object is returned even if parsing throws, so onPostExecute
							// always gets a non-null result.
							AuthenticatedUser authenticatedUser = new AuthenticatedUser(); 
							
							try {				
								JSONObject jsonObject;
								
								// The response is either an array holding one object or a single object
								try {
									JSONArray jsonArray = new JSONArray(jsonResponse.getResponseString());
									// Only the first element is used. An empty array throws, falls
									// through to object parsing, fails again and lands in the
									// outer catch.
									jsonObject = jsonArray.getJSONObject(0);
								} catch (JSONException e) {
									jsonObject = new JSONObject(jsonResponse.getResponseString());
								}
								
								if (jsonResponse != null) {
									// The transport-level success flag picks the branch;
									// error_message is read only when the call failed.
									if (jsonResponse.getSuccess()) {
										if (jsonObject.has("authToken")) {
											authenticatedUser.setAuthenticationToken(jsonObject.getString("authToken"));
											
											// A token that is present but blank still counts as
											// not authenticated.
											if (StringUtils.isBlank(authenticatedUser.getAuthenticationToken())) {
												authenticatedUser.setUserAuthenticated(false);	
											} else {
												authenticatedUser.setUserAuthenticated(true);
											}						
										} else {
											authenticatedUser.setUserAuthenticated(false);
										}
										
										try {
											// The user field is Base64 of a UTF-8 JSON object.
											// "id" wins over "userId"; if neither is present, the
											// id is left unchanged.
											String base64UserObject = jsonObject.getString("user");
											byte[] data = Base64.decode(base64UserObject, Base64.DEFAULT);
											String userObjectStr = new String(data, "UTF-8");
											JSONObject userJsonObject = new JSONObject(userObjectStr);
											
											if (userJsonObject.has("id")) {												
												authenticatedUser.setUserId(userJsonObject.getInt("id"));
											} else if (userJsonObject.has("userId")) {
												authenticatedUser.setUserId(userJsonObject.getInt("userId"));
											}
										} catch (Exception e) {
											// A failure decoding the user object resets only the
											// id and leaves the authentication flag as already
											// set.
											authenticatedUser.setUserId(0);
										
											if (!StringUtils.isBlank(e.getMessage())) {
												Log.e(this.getClass().getSimpleName(), e.getMessage());
											}
										}							
									} else {
										authenticatedUser.setUserAuthenticated(false);
										
										if (jsonObject.has("error_message")) {
											authenticatedUser.setErrorMessage(jsonObject.getString("error_message"));
										}
									}
								}
							} catch (Exception e) {
								// Any other parse error is logged, and the result built so far is
								// returned.
								if (!StringUtils.isBlank(e.getMessage())) {
									Log.e(this.getClass().getSimpleName(), e.getMessage());
								}
							}
					
							return authenticatedUser;
						}
						
						@Override
						protected void onPostExecute(AuthenticatedUser result) {
							progress.dismiss();
							
							// On success a toast confirms the account and the user manager takes
							// over the signed-in user. Otherwise the server's error_message is
							// shown when it is non-blank, and the generic message when it is not.
							if (result.isUserAuthenticated()) {
								Toast.makeText(context,
							    context.getString(R.string.account_successfully_registered),
							    Toast.LENGTH_LONG).show();								
								
								LannelorApplication.getInstance().getUserManager().processAuthenticatedUser(result, (Activity) context);
							} else {								
								if (!StringUtils.isBlank(result.getErrorMessage())) {
									showErrorAlertMessage(context, result.getErrorMessage());
								} else {
									showErrorAlertMessage(context, context.getString(R.string.error_occurred_account_registration));
								}
							}	
						}
					}.execute(foreName, lastName, userName, password, emailAddress);	
				}			
			}
		});
	
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {								
				// Cancelling goes back to the user manager's sign-in flow instead of just closing.
				LannelorApplication.getInstance().getUserManager().userSignIn((Activity) context);	
			}});		
	}

	public EditText getForeName() {
		return foreName;
	}

	public void setForeName(EditText foreName) {
		this.foreName = foreName;
	}

	public EditText getLastName() {
		return lastName;
	}

	public void setLastName(EditText lastName) {
		this.lastName = lastName;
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
	
	public EditText getUserConfirmPassword() {
		return userConfirmPassword;
	}

	public void setUserConfirmPassword(EditText userConfirmPassword) {
		this.userConfirmPassword = userConfirmPassword;
	}
	
	public EditText getUserEmailAddress() {
		return userEmailAddress;
	}

	public void setUserEmailAddress(EditText userEmailAddress) {
		this.userEmailAddress = userEmailAddress;
	}
	
	/**
	 * AlertDialog buttons dismiss this dialog before the click handler runs, so pressing OK here
	 * re-shows the same instance with its fields still filled in.
	 */
	private void showErrorAlertMessage(final Context context, String message) {
		Dialog alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.user_registration_error_title)
				.setMessage(message).setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {									
						RegisterDialog.this.show();
					}
				}).create();
		
		alert.show();		
	}
	
	// Encodes a value for safe use in a URL query or a form body
	private static String encodeParameter(String value) {
		try {
			// Uses form encoding, so a space becomes + and "a b" is sent as "a+b". UTF-8 is always
			// supported, so the raw-value fallback is not expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
