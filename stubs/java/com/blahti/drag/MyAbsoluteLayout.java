package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/*
 * Stand-in for the blahti drag library's MyAbsoluteLayout: a layout placing each child at its
 * LayoutParams x and y (android:layout_x, android:layout_y in layout XML).
 */
@SuppressWarnings("deprecation")
public class MyAbsoluteLayout extends AbsoluteLayout {

	public MyAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
	}
}
