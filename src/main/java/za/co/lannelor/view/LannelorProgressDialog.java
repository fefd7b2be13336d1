/*
 * Shows a themed dialog containing only a centred progress spinner, filling the whole window. The
 * shorter show overloads default to not cancelable with no cancel listener and all delegate to the
 * six-argument version, which builds the layout, shows the dialog and returns it already visible.
 */
package za.co.lannelor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import za.co.lannelor.R;

/**
 * A dialog showing a progress spinner
 */
public class LannelorProgressDialog extends Dialog
{
	public static LannelorProgressDialog show(Context context, CharSequence title,CharSequence message)
	{
		// Defaults indeterminate and cancelable to false.
		return show(context, title, message, false);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title,CharSequence message, boolean indeterminate)
	{
		return show(context, title, message, indeterminate, false, null);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title,CharSequence message, boolean indeterminate,boolean cancelable)
	{
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static LannelorProgressDialog show(Context context, CharSequence title,CharSequence message, boolean indeterminate,boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		LannelorProgressDialog dialog = new LannelorProgressDialog(context);
		dialog.setTitle(title);

		dialog.setCancelable(cancelable);
		// A null listener means cancelling triggers no callback.
		dialog.setOnCancelListener(cancelListener);
		LinearLayout progressBarContainer = new LinearLayout(context);
		
		ViewGroup.LayoutParams paramsProgressBarContainer = new ViewGroup.LayoutParams(300, 200);
		progressBarContainer.setLayoutParams(paramsProgressBarContainer);
		ProgressBar progressBar = new ProgressBar(context);
		progressBarContainer.addView(progressBar);
		LinearLayout.LayoutParams paramsProgressBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		paramsProgressBar.gravity = Gravity.CENTER;
		dialog.addContentView(progressBarContainer, paramsProgressBar);
		
		progressBarContainer.setGravity(Gravity.CENTER);
		
		dialog.show();  
		
		Window window = dialog.getWindow();
		// The window size is set after show(), once the dialog's window is in use, so the dialog
		// spans the full screen.
		window.setLayout(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		
		return dialog;
	}

	public LannelorProgressDialog(Context context)
	{
		// Every instance uses the LannelorDialogTheme style resource.
		super(context,R.style.LannelorDialogTheme);
	}
}
