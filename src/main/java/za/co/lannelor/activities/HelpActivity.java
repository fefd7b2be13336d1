/*
 * Shows a help screen whose layout is picked from four choices, using the current orientation and
 * whether the device counts as a tablet. The layout is set again on creation, on every resume and
 * on each configuration change. As a result, rotating while the screen is open swaps in the
 * matching layout.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import za.co.lannelor.R;
import za.co.lannelor.util.DeviceType;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent();
	}

	@Override
	protected void onResume() {
		super.onResume();

		setContent();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContent();
	}

	/**
	 * set content
	 */
	private void setContent() {
		int orientation = getResources().getConfiguration().orientation;
		// Every orientation other than landscape, including undefined, falls back to the portrait
		// layouts.
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setContentLandscape();
			break;
		default:
			setContentPortrait();
			break;
		}

	}

	/**
	 * Portrait
	 */
	private void setContentPortrait() {
		if (DeviceType.isTabletDevice(this)) {
			setContentView(R.layout.help_tablet);
		} else {
			setContentView(R.layout.help_phone);
		}

	}

	/**
	 * Landscape
	 */
	private void setContentLandscape() {
		if (DeviceType.isTabletDevice(this)) {
			setContentView(R.layout.help_tablet_land);
		} else {
			setContentView(R.layout.help_phone_land);
		}
	}
}
