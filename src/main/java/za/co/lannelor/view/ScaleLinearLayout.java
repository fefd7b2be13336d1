package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import za.co.lannelor.activities.EpubReaderActivity;

/**
 * Holder of the ePub web views that a fixed-layout double page is zoomed and panned in. While a
 * double page shows, a second finger, or a drag on a zoomed page, takes the gesture from the web
 * views and hands it to the reader's PanAndZoomListener; a single page zooms in its web view.
 */
public class ScaleLinearLayout extends LinearLayout {

	private EpubReaderActivity epubReaderActivity;
	private boolean scrolling = false;
	private float downX;
	private float downY;
	private int touchSlop;

	public ScaleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setup(EpubReaderActivity epubReaderActivity) {
		this.epubReaderActivity = epubReaderActivity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (epubReaderActivity.isFixedLayout() && epubReaderActivity.isDoublePage()) {
			int action = ev.getActionMasked();

			if (action == MotionEvent.ACTION_DOWN) {
				scrolling = false;
				downX = ev.getX();
				downY = ev.getY();
			} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				scrolling = true;
			} else if (action == MotionEvent.ACTION_MOVE
					&& epubReaderActivity.getPanAndZoomListener().getPanZoomCalculator().isZoomed()
					&& Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
				scrolling = true;
			}

			// The listener sees the gesture from its first finger, so it pans from where it started
			forwardTouchEvent(ev);

			if (scrolling) {
				setViewLayerType(View.LAYER_TYPE_HARDWARE);
			}

			return scrolling;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (scrolling) {
			forwardTouchEvent(ev);

			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				scrolling = false;
				setViewLayerType(View.LAYER_TYPE_NONE);
			}

			return true;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * Hands the event to the pan and zoom listener in the coordinates of its container.
	 */
	private void forwardTouchEvent(MotionEvent ev) {
		View container = epubReaderActivity.getInnerContent();

		MotionEvent event = MotionEvent.obtain(ev);
		event.transform(getMatrix());

		float offsetX = 0;
		float offsetY = 0;
		View v = this;
		while (v != container) {
			offsetX += v.getLeft();
			offsetY += v.getTop();
			if (!(v.getParent() instanceof View)) {
				break;
			}
			v = (View) v.getParent();
		}
		event.offsetLocation(offsetX, offsetY);

		epubReaderActivity.getPanAndZoomListener().onTouch(container, event);
		event.recycle();
	}

	/**
	 * Puts the layout back unzoomed and unpanned, ending any gesture.
	 */
	public void restore() {
		scrolling = false;

		epubReaderActivity.getPanAndZoomListener().getPanZoomCalculator().reset();

		setViewLayerType(View.LAYER_TYPE_NONE);
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setViewLayerType(int layerType) {
		setLayerType(layerType, null);
	}

}
