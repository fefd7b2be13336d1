// Stand-in for the PDF SDK's pdftron.PDF.PDFViewCtrl, which renders a document. This one renders
// nothing: it is a plain view that holds the document and its current page (numbered from 1), fits
// the page to the view's width, maps page points to view points, finds the annotation under a view
// point, turns the page on a sideways fling, and hands taps, long presses and scrolls to the
// overridable methods below. Every page change is reported through onScrollChanged.
package pdftron.PDF;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Annots.Link;

public class PDFViewCtrl extends FrameLayout
{
	private static final String TAG = "PDFViewCtrl";

	private PDFDoc doc;
	private int currentPage = 0;
	/** How far the current page is scrolled up, in view pixels. */
	private int pageScrollY = 0;
	private final GestureDetector gestureDetector;

	public PDFViewCtrl(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				return PDFViewCtrl.this.onSingleTapConfirmed(e);
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				PDFViewCtrl.this.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return PDFViewCtrl.this.onScroll(e1, e2, distanceX, distanceY);
			}

			/** A fling to the left shows the next page, one to the right the previous page. */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return Math.abs(velocityX) > Math.abs(velocityY) && setCurrentPage(currentPage + (velocityX < 0 ? 1 : -1));
			}
		});
	}

	public void setDoc(PDFDoc doc)
	{
		this.doc = doc;
		currentPage = getPageCount() > 0 ? 1 : 0;
		pageScrollY = 0;
	}

	public PDFDoc getDoc()
	{
		return doc;
	}

	public int getPageCount()
	{
		return doc == null ? 0 : doc.document.getNumberOfPages();
	}

	public int getCurrentPage()
	{
		return currentPage;
	}

	/** Shows the top of the given page, reported through onScrollChanged; false when there is no such page. */
	public boolean setCurrentPage(int pageNum)
	{
		if (pageNum < 1 || pageNum > getPageCount())
			return false;
		int old = pageScrollY;
		currentPage = pageNum;
		pageScrollY = 0;
		onScrollChanged(0, 0, 0, old);
		return true;
	}

	/** View point {x, y} of a page point, the page fitted to the view's width. */
	public double[] convPagePtToScreenPt(double x, double y, int pageNum)
	{
		PDRectangle box = pageBox(pageNum);
		double scale = getWidth() / box.getWidth();
		return new double[] { (x - box.getLowerLeftX()) * scale, (box.getUpperRightY() - y) * scale - pageScrollY };
	}

	/** The topmost annotation of the current page under the view point; an invalid one when there is none. */
	public Annot getAnnotationAt(int x, int y)
	{
		try
		{
			if (currentPage > 0)
			{
				PDRectangle box = pageBox(currentPage);
				double scale = getWidth() / box.getWidth();
				double px = box.getLowerLeftX() + x / scale;
				double py = box.getUpperRightY() - (y + pageScrollY) / scale;

				Page page = new Page(doc, currentPage);
				for (int i = page.getNumAnnots() - 1; i >= 0; i--)
				{
					Annot annot = page.getAnnot(i);
					double[] r = annot.getRect().get();
					if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3])
						return annot;
				}
			}
		}
		catch (PDFNetException e)
		{
			Log.e(TAG, "Could not read annotations", e);
		}
		return new Annot(doc, null);
	}

	/** Follows a link to a page of the document; any other tap is left unhandled. */
	protected boolean onSingleTapConfirmed(MotionEvent event)
	{
		try
		{
			Annot annot = getAnnotationAt((int) event.getX(), (int) event.getY());
			if (annot.isValid() && annot.getType() == Annot.e_Link)
			{
				Action action = new Link(annot).getAction();
				if (action != null && action.getType() == Action.e_GoTo)
					return setCurrentPage(action.getDest().getPage().getIndex());
			}
		}
		catch (PDFNetException e)
		{
			Log.e(TAG, "Could not follow link", e);
		}
		return false;
	}

	protected void onLongPress(MotionEvent event)
	{
	}

	/** Scrolls the current page up and down within its fitted height, reported through onScrollChanged. */
	protected boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (currentPage > 0)
		{
			PDRectangle box = pageBox(currentPage);
			int max = Math.max(0, (int) (box.getHeight() * getWidth() / box.getWidth()) - getHeight());
			int old = pageScrollY;
			pageScrollY = Math.max(0, Math.min(pageScrollY + (int) distanceY, max));
			if (pageScrollY != old)
				onScrollChanged(0, pageScrollY, 0, old);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}

	private PDRectangle pageBox(int pageNum)
	{
		return doc.document.getPage(pageNum - 1).getCropBox();
	}
}
