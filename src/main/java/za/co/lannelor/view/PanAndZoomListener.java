package za.co.lannelor.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Touch listener for a container that pinch-zooms and pans one view inside it. Events come in the
 * container's coordinates. Two fingers zoom about the point between them and move the view with
 * it; one finger pans. The view never shrinks below its own size and is never panned so far that
 * it stops covering the place it had unzoomed.
 */
public class PanAndZoomListener implements View.OnTouchListener {

	/**
	 * The anchor is the point of the view that stays put when the zoom is reset and about which
	 * the view is scaled: its centre, or else its top left corner.
	 */
	public static class Anchor {
		public static final int CENTER = 1;
	}

	private static final float MAX_SCALE = 4.0f;

	private ViewGroup container;
	private View view;
	private int anchor;
	private PanZoomCalculator panZoomCalculator;

	private float lastFocusX;
	private float lastFocusY;
	private float lastSpan;

	public PanAndZoomListener(ViewGroup container, View view, int anchor) {
		this.container = container;
		this.view = view;
		this.anchor = anchor;
		this.panZoomCalculator = new PanZoomCalculator();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();

		// The finger going up in ACTION_POINTER_UP no longer counts
		int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		int count = 0;
		float sumX = 0;
		float sumY = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skipIndex) {
				sumX += event.getX(i);
				sumY += event.getY(i);
				count++;
			}
		}

		if (count == 0) {
			return true;
		}

		float focusX = sumX / count;
		float focusY = sumY / count;

		// The span is the mean distance of the fingers from their focus
		float span = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skipIndex) {
				span += (float) Math.hypot(event.getX(i) - focusX, event.getY(i) - focusY);
			}
		}
		span = span / count;

		// Other actions only change the fingers, so they just set the start of the next move
		if (action == MotionEvent.ACTION_MOVE) {
			panZoomCalculator.doPan(focusX - lastFocusX, focusY - lastFocusY);
			if (count > 1 && lastSpan > 0) {
				panZoomCalculator.doZoom(span / lastSpan, focusX, focusY);
			}
		}

		lastFocusX = focusX;
		lastFocusY = focusY;
		lastSpan = span;

		return true;
	}

	public PanZoomCalculator getPanZoomCalculator() {
		return panZoomCalculator;
	}

	/**
	 * Holds the zoom and pan of the view and applies them to it as its scale and translation.
	 */
	public class PanZoomCalculator {
		private float scale = 1.0f;
		private float panX = 0;
		private float panY = 0;

		public void reset() {
			scale = 1.0f;
			panX = 0;
			panY = 0;
			apply();
		}

		public boolean isZoomed() {
			return scale > 1.0f;
		}

		public void doPan(float dx, float dy) {
			panX += dx;
			panY += dy;
			apply();
		}

		/**
		 * Scales by the factor, keeping the view's point under the focus (container coordinates)
		 * where it is.
		 */
		public void doZoom(float factor, float focusX, float focusY) {
			float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scale * factor));

			// The anchor point of the unzoomed view, in container coordinates
			float originX = getPivotX();
			float originY = getPivotY();
			View v = view;
			while (v != container) {
				originX += v.getLeft();
				originY += v.getTop();
				if (!(v.getParent() instanceof View)) {
					break;
				}
				v = (View) v.getParent();
			}

			panX = focusX - originX - (newScale / scale) * (focusX - originX - panX);
			panY = focusY - originY - (newScale / scale) * (focusY - originY - panY);
			scale = newScale;
			apply();
		}

		private float getPivotX() {
			return anchor == Anchor.CENTER ? view.getWidth() / 2f : 0;
		}

		private float getPivotY() {
			return anchor == Anchor.CENTER ? view.getHeight() / 2f : 0;
		}

		private void apply() {
			float pivotX = getPivotX();
			float pivotY = getPivotY();

			// Keep the scaled view over the whole of its unzoomed place
			panX = Math.max((scale - 1) * (pivotX - view.getWidth()), Math.min((scale - 1) * pivotX, panX));
			panY = Math.max((scale - 1) * (pivotY - view.getHeight()), Math.min((scale - 1) * pivotY, panY));

			view.setPivotX(pivotX);
			view.setPivotY(pivotY);
			view.setScaleX(scale);
			view.setScaleY(scale);
			view.setTranslationX(panX);
			view.setTranslationY(panY);
		}
	}
}
