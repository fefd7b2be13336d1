/*
 * Fills four read-only text views once in onCreate from the application, SettingsHelper and
 * UserManager; they are not refreshed if a value changes while the screen is open.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.helpers.SettingsHelper;

/**
 * Shows the application's current settings: version, mode, signed-in user and snappbox address.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings_title);
		setContentView(R.layout.app_settings);

		TextView version = (TextView) findViewById(R.id.settings_version);
		version.setText(LannelorApplication.getInstance().getApplicationVersion());

		TextView mode = (TextView) findViewById(R.id.settings_mode);
		mode.setText(SettingsHelper.getAppMode());

		TextView user = (TextView) findViewById(R.id.settings_user);
		// A signed-out user sees a fixed string instead of an empty name.
		if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			user.setText(LannelorApplication.getInstance().getUserManager().getUserName());
		} else {
			user.setText(R.string.settings_not_signed_in);
		}

		TextView snappbox = (TextView) findViewById(R.id.settings_snappbox);
		// A null address shows a fixed placeholder; any non-null string, even an empty one, is
		// shown as it is.
		if (LannelorApplication.getInstance().getSnappboxIpAddress() != null) {
			snappbox.setText(LannelorApplication.getInstance().getSnappboxIpAddress());
		} else {
			snappbox.setText(R.string.settings_snappbox_none);
		}
	}
}
