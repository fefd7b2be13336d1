/*
 * Builds an alert dialog with one single-line text field, prefilled with the address the
 * application currently stores. The positive button reads the trimmed text and either stores it
 * or, when it is blank, removes the stored address. The negative button changes nothing.
 */
package za.co.lannelor.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;

/**
 * Dialog to set the snappbox address by hand. A blank address removes it.
 * 
 */
public class ManageSnappboxIpAddressDialog extends AlertDialog {

	private EditText snappboxIpAddress;

	public ManageSnappboxIpAddressDialog(final Context context) {
		super(context);

		setTitle(R.string.snappbox_dialog_title);

		snappboxIpAddress = new EditText(context);
		snappboxIpAddress.setHint(R.string.snappbox_dialog_ip_address);
		snappboxIpAddress.setSingleLine();
		snappboxIpAddress.setText(LannelorApplication.getInstance().getSnappboxIpAddress());
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(5, 0, 5, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(snappboxIpAddress);
		setView(mainLayout);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Trimming first means an entry of only spaces counts as blank, so it removes the
				// address rather than storing whitespace.
				String ipAddress = getSnappboxIpAddress().getText().toString().trim();

				if (StringUtils.isBlank(ipAddress)) {
					LannelorApplication.getInstance().removeSnappboxIpAddress();
				} else {
					LannelorApplication.getInstance().setSnappboxIpAddress(ipAddress);
				}
			}
		});

		// With a null listener the button does nothing but close the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), (DialogInterface.OnClickListener) null);
	}

	public EditText getSnappboxIpAddress() {
		return snappboxIpAddress;
	}
}
