package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/*
 * Stand-in for PageTurner's ReversedSeekBar: a SeekBar that, once reversed, fills from the right
 * and takes touches mirrored, for books read right to left. Its progress values stay the same.
 */
public class ReversedSeekBar extends SeekBar {

	private boolean reverse;

	public ReversedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (reverse) {
			canvas.save();
			canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!reverse) {
			return super.onTouchEvent(event);
		}
		MotionEvent mirrored = MotionEvent.obtain(event);
		mirrored.setLocation(getWidth() - event.getX(), event.getY());
		boolean handled = super.onTouchEvent(mirrored);
		mirrored.recycle();
		return handled;
	}
}
