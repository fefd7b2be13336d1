package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/*
 * Stand-in for the blahti drag library's DragController: drags a view of its drop target (a
 * DragLayer) from where the touch started it until the finger lifts, moving the view with the
 * touch, and tells its DragListener when the drag starts and ends.
 */
public class DragController {

	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener mListener;
	private DragLayer mDropTarget;
	private View mDragView;
	private boolean mDragging;
	private float mTouchX;
	private float mTouchY;
	private int mOffsetX;
	private int mOffsetY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener listener) {
		mListener = listener;
	}

	/**
	 * The layer whose child views are dragged and dropped, in its coordinates.
	 */
	public void addDropTarget(DragLayer target) {
		mDropTarget = target;
	}

	/**
	 * Starts dragging v (a child of the drop target) from the touch that went down on it.
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		MyAbsoluteLayout.LayoutParams params = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
		mOffsetX = (int) mTouchX - params.x;
		mOffsetY = (int) mTouchY - params.y;
		mDragView = v;
		mDragging = true;

		mListener.onDragStart(source, dragInfo, dragAction);
	}

	// The layer asks this before its children see a touch: it takes the touch while dragging
	boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchX = ev.getX();
			mTouchY = ev.getY();
		}
		return mDragging;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}

		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			MyAbsoluteLayout.LayoutParams params = (MyAbsoluteLayout.LayoutParams) mDragView.getLayoutParams();
			params.x = (int) ev.getX() - mOffsetX;
			params.y = (int) ev.getY() - mOffsetY;
			mDropTarget.updateViewLayout(mDragView, params);
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			mDragView = null;
			mListener.onDragEnd();
		}
		return true;
	}
}
