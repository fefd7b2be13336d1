package za.co.lannelor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Popup menu of text items shown next to a spot on the anchor view. The spot is given as top, left,
 * bottom and right in dp from the anchor's top left corner, and the menu opens at its bottom left
 * corner, its items in a row when horizontal. Tapping an item records its position and closes the
 * menu; the dismiss listener then reads getSelectedId, which stays -1 when the menu closed without
 * a pick.
 */
public class QuickMenu {

	private View anchor;
	private int left;
	private int bottom;
	private List<String> titles;
	private PopupWindow.OnDismissListener onDismissListener;
	private boolean horizontal;

	private PopupWindow popupWindow;
	private int selectedId = -1;

	public QuickMenu(View anchor, int top, int left, int bottom, int right, List<String> titles,
			PopupWindow.OnDismissListener onDismissListener, boolean horizontal) {
		this.anchor = anchor;
		this.left = left;
		this.bottom = bottom;
		this.titles = titles;
		this.onDismissListener = onDismissListener;
		this.horizontal = horizontal;
	}

	/**
	 * The menu is built and shown on the anchor's UI thread, so this may be called from any thread.
	 */
	public void show() {
		anchor.post(new Runnable() {

			@Override
			public void run() {
				Context context = anchor.getContext();
				float density = context.getResources().getDisplayMetrics().density;

				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
				layout.setBackgroundColor(Color.DKGRAY);

				for (int i = 0; i < titles.size(); i++) {
					final int id = i;
					TextView item = new TextView(context);
					item.setText(titles.get(i));
					item.setTextColor(Color.WHITE);
					item.setTextSize(16);
					item.setPadding((int) (12 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));
					item.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectedId = id;
							popupWindow.dismiss();
						}
					});
					layout.addView(item);
				}

				selectedId = -1;
				popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
				// A background lets a touch outside the menu close it
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
				popupWindow.setOutsideTouchable(true);
				popupWindow.setOnDismissListener(onDismissListener);

				int[] location = new int[2];
				anchor.getLocationOnScreen(location);
				popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + (int) (left * density), location[1] + (int) (bottom * density));
			}
		});
	}

	public int getSelectedId() {
		return selectedId;
	}

	public String getSelectedTitle(int id) {
		return titles.get(id);
	}

}
