/*
 * Collects a voucher code and hands it to RedeemVoucherTask for redemption. On OK, a blank code
 * shows an error alert whose OK reopens this dialog. Otherwise the task is started with the code:
 * on the thread pool executor from Honeycomb on, and with plain execute below it. Cancel only
 * closes the dialog.
 */
package za.co.lannelor.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.R;
import za.co.lannelor.tasks.voucher.RedeemVoucherTask;

/**
 * Dialog is for the voucher redemption
 * 
 */
public class RedeemVoucherDialog extends AlertDialog {

	private EditText voucherCode;

	public RedeemVoucherDialog(final Context context) {
		super(context);

		setTitle(R.string.redeem_voucher);

		voucherCode = new EditText(context);
		voucherCode.setHint(R.string.redeem_voucher_dialog_voucher_code);
		voucherCode.setSingleLine();
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(5, 0, 5, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(voucherCode);
		setView(mainLayout);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Not trimmed: isBlank rejects whitespace-only input, but a code with surrounding
				// spaces reaches the task unchanged.
				String voucherCode = getVoucherCode().getText().toString();

				if (StringUtils.isBlank(voucherCode)) {
					showErrorAlertMessage(context, context.getString(R.string.voucher_code_cannot_be_blank));
				} else {

					// The task takes the context cast to Activity, so the dialog must be created
					// from an Activity.
					RedeemVoucherTask redeemVoucherTask = new RedeemVoucherTask((Activity) context);

					// From Honeycomb, plain execute runs tasks one at a time, so the thread pool
					// executor lets redemption run alongside other async tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						redeemVoucherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, voucherCode);
					} else {
						redeemVoucherTask.execute(voucherCode);
					}
				}
			}
		});

		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// We have to do nothing here now
			}
		});
	}

	public EditText getVoucherCode() {
		return voucherCode;
	}

	public void setVoucherCode(EditText voucherCode) {
		this.voucherCode = voucherCode;
	}

	/**
	 * The alert reuses the voucher title, and its OK re-shows this dialog with the entered code
	 * still in the field.
	 */
	private void showErrorAlertMessage(Context context, String message) {

		Dialog alert = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.redeem_voucher).setMessage(message).setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				//Need to show the redeem voucher dialog again behind this message
				show();
			}
		}).create();

		alert.show();

	}

}
