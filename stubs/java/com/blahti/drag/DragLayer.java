package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
 * Stand-in for the blahti drag library's DragLayer: the layer holding draggable views (the text
 * selection handles). Once its DragController has started a drag, it takes the touch and the
 * controller moves the dragged view with it.
 */
public class DragLayer extends MyAbsoluteLayout implements DragSource {

	private DragController mDragController;

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController.onTouchEvent(ev);
	}
}
