package net.londatiga.android;

import android.widget.PopupWindow;

/*
 * Stand-in for londatiga's QuickAction: a popup window, and the listener told when it is
 * dismissed. The app declares one for the selection's context menu and dismisses it.
 */
public class QuickAction extends PopupWindow {

	public interface OnDismissListener {
		void onDismiss();
	}
}
