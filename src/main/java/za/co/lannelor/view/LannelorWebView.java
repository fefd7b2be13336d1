/*
 * Extends WebView into an e-book page view that lets the reader select text, drag selection
 * handles, and turn a selection into a stored highlight or note, while passing page-turn and
 * toolbar gestures to the hosting EpubReaderActivity. Page script reports selection changes
 * through the text-selection bridge. handleSelection converts the reported bounds to pixels and,
 * through Handlers on the view's thread, attaches a drag layer and positions its two handles.
 * Dropping a handle ends in onDragEnd, which converts the handle position back into page
 * coordinates and sends setStartPos or setEndPos to the page. The quick menu routes Note,
 * Highlight, Color and Delete through performMenuFunction, which saves through the domain classes
 * and reloads the page. setup must run before the view is used, because it sets the activity
 * reference, gesture detector, script bridges and selection layer.
 */
package za.co.lannelor.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.blahti.drag.DragController;
import com.blahti.drag.DragLayer;
import com.blahti.drag.DragListener;
import com.blahti.drag.DragSource;
import com.blahti.drag.MyAbsoluteLayout;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.londatiga.android.QuickAction;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.activities.EpubReaderActivity;
import za.co.lannelor.domain.Location;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.Product;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.LannelorHighlight.HighlightColor;
import za.co.lannelor.domain.User;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.interfaces.LannelorAPIJavascriptInterface;
import za.co.lannelor.interfaces.LannelorAPIJavascriptInterfaceListener;
import za.co.lannelor.interfaces.TextSelectionJavascriptInterface;
import za.co.lannelor.interfaces.TextSelectionJavascriptInterfaceListener;

/**
 * Acts as its own listener for script callbacks, long clicks, quick-action dismissal, handle drags
 * and double taps, so all those paths share the selection fields below.
 */
@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class LannelorWebView extends WebView
		implements TextSelectionJavascriptInterfaceListener, LannelorAPIJavascriptInterfaceListener,
		View.OnLongClickListener, QuickAction.OnDismissListener, DragListener, GestureDetector.OnDoubleTapListener {

	private static final String TAG = "LannelorWebView";
	protected Context mContext;

	// Selection rectangle in view pixels, already multiplied by the page scale. Null means there
	// is no selection, and startSelectionModeHandler does nothing while it is null.
	protected Rect mSelectionBounds = null;
	protected Region mLastSelectedRegion = null;

	// Last selection reported by the page: the range, the selected text and the text around it.
	// persistHighlight stores text, preText and postText in the Location.
	protected String mSelectedRange = "";
	protected String mSelectedText = "";
	protected String mPreText = "";
	protected String mPostText = "";

	// JS Selection Handling:
	protected TextSelectionJavascriptInterface mTextSelectionJSInterface = null;

	// JS API for app interaction
	protected LannelorAPIJavascriptInterface
			lannelorAPIJavascriptInterface = null;

	// Snap Selection Mode:
	protected boolean mInSelectionMode = false;

	protected DragController mDragController;
	protected ImageView mStartSelectionHandle;
	protected ImageView mEndSelectionHandle;
	protected DragLayer mSelectionDragLayer;

	protected boolean mContextMenuVisible = false;
	// Width of the page content in device pixels, set from script through tsjiSetContentWidth and
	// used as the drag layer width. It stays 0 until the script reports a width.
	protected int mContentWidth = 0;
	protected QuickAction mContextMenu;
	protected float mCurrentScale = 1.0f;
	protected List<String> mMenuTitles;
	// Written by getContextMenuBounds on the UI thread. It is separate from the local scale
	// variables in the other methods.
	private float scale = 1.0f;

	// Tag values stored on the two handle views so the shared touch listener can tell which one
	// was pressed. mLastTouchedSelectionHandle holds one of them, or -1 when no handle has been
	// touched since selection mode last ended.
	protected final int SELECTION_START_HANDLE = 0;
	protected final int SELECTION_END_HANDLE = 1;
	protected int mLastTouchedSelectionHandle = -1;

	protected GestureDetector gestureDetector;
	protected EpubReaderActivity epubReaderActivity;

	protected QuickMenu mQuickMenu;
	// Menu action picked in the quick menu: 1 Note, 2 Highlight, 3 Color, 4 Delete, and 0 when
	// none. It is reset in each showContextMenu call.
	protected int actionId;

	private Dialog colorPickerDialog;

	// current data
	private String currentHighlightId;
	// Note already attached to the current highlight, found by performMenuFunction. When it is
	// null, the note dialog's OK button creates a new Note instead of updating one.
	private Note currentNote;

	// True when the selection is on the second page of a two-page view. persistHighlight then
	// takes the page index from getResourceIndexSecondPage.
	private boolean secondPage = false;

	// Start and end offsets reported with the selection and saved into the highlight's Location.
	private int mStart;
	private int mEnd;

	// Set by the gesture detector's onLongPress. In non-fixed layouts the touch listener ignores
	// events until the next ACTION_UP clears it.
	private boolean isLongPressed = false;

	private String chapter;

	// The diffs add up movement since the last ACTION_UP, in the converted page units. mScrolling
	// becomes true once either diff passes 10, or after a qualifying long click, and it stops the
	// next ACTION_UP from ending selection mode.
	private boolean mScrolling = false;
	private float mScrollDiffY = 0;
	private float mLastTouchY = 0;
	private float mScrollDiffX = 0;
	private float mLastTouchX = 0;
	
	// Handler() binds to the Looper of the thread that builds the view, so script callbacks
	// arriving on other threads change the view tree only on the thread that owns it.
	private Handler startSelectionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	// The layer is attached only once handleSelection has stored bounds. A start request
        	// before any selection does nothing, and one while the layer is attached does not add it again.
        	if (mSelectionBounds != null) {
        		// isInSelectionMode checks whether the layer has a parent, so this attaches the
        		// layer only once.
        		if (!isInSelectionMode()) addView(mSelectionDragLayer);
        		drawSelectionHandles();
        		
        		// getContentHeight is in CSS pixels, and converting it to device pixels lets the
        		// layer cover the whole page. For example, 1500 at 320 dpi gives 3000.
        		int contentHeight = (int) (Math.ceil(getDensityDependentValue(getContentHeight(), mContext)));
        		ViewGroup.LayoutParams layerParams = mSelectionDragLayer.getLayoutParams();
        		layerParams.height = contentHeight;
        		layerParams.width = mContentWidth;
        		mSelectionDragLayer.setLayoutParams(layerParams);
        	}
        }
    };
    
    // Ends selection: dismisses the quick-action menu if one is showing, forgets the bounds and
    // last handle, clears the page script's selection and detaches the drag layer.
    private Handler endSelectionModeHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	// Only a menu flagged visible by mContextMenuVisible is dismissed, and only while the
        	// view is attached. Exceptions from dismiss are dropped so the rest of the teardown
        	// still runs.
        	if (LannelorWebView.this.getParent() != null){
    			if (mContextMenu != null && mContextMenuVisible) {
    				try {
    					mContextMenu.dismiss();
    				} catch (Exception e) {
    					
    				}
    			}
    		}
    		
    		// With the bounds cleared, a later start request does nothing until handleSelection
    		// stores a new selection.
    		mSelectionBounds = null;
    		mLastTouchedSelectionHandle = -1;
    		// Tells the page script to drop its own selection, so the page and the handles stay in
    		// step.
    		LannelorWebView.this.loadUrl("javascript: android.selection.clearSelection();");
    		
    		removeView(mSelectionDragLayer);
        }
    };
    
    // Places the handles around mSelectionBounds, which must be non-null here. Both posting paths
    // check or set the bounds before sending this message.
    private Handler drawSelectionHandlesHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
        	mStartSelectionHandle.setVisibility(View.VISIBLE);
    		mEndSelectionHandle.setVisibility(View.VISIBLE);
    		
    		MyAbsoluteLayout.LayoutParams params = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
    		
    		// The start handle sits above and to the left of the selection's top-left corner,
    		// offset by the drawable's own size. Negative values are clamped to 0: left 30 with a
    		// 40 px wide image gives -10, which becomes 0.
    		params.x = mSelectionBounds.left - mStartSelectionHandle.getDrawable().getIntrinsicWidth();
    		params.y = mSelectionBounds.top - mStartSelectionHandle.getDrawable().getIntrinsicHeight();
    		
    		params.x = (params.x < 0) ? 0 : params.x;
    		params.y = (params.y < 0) ? 0 : params.y;
    		    		
    		mStartSelectionHandle.setLayoutParams(params);
    		
    		params = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
    		
    		// The end handle's top-left corner sits on the selection's bottom-right corner, so the
    		// handle hangs below and to the right of the text.
    		params.x = mSelectionBounds.right;
    		params.y = mSelectionBounds.bottom;
    		
    		params.x = (params.x < 0) ? 0 : params.x;
    		params.y = (params.y < 0) ? 0 : params.y;
    		
    		mEndSelectionHandle.setLayoutParams(params);
        }
    };
	
    // Each constructor only stores the context. setup must be called afterwards to wire the
    // listeners, script bridges and selection layer.
    public LannelorWebView(Context context) {
        super(context);
        
        mContext = context;
    }
    
    public LannelorWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
	}
    
    public LannelorWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
	}
    
    // Hides both handles without ending selection mode or clearing the page selection. Either
    // handle may still be null before setup has run.
    public void hideCursor() {
    	if (this.mStartSelectionHandle != null) {
    		this.mStartSelectionHandle.setVisibility(View.GONE);
    	}
    	
    	if (this.mEndSelectionHandle != null) {
    		this.mEndSelectionHandle.setVisibility(View.GONE);
    	}
    }
    
    // Width of the scrollable content in pixels, taken from the WebView's horizontal scroll range.
    public int getContentWidth() {
    	return super.computeHorizontalScrollRange();
    }

	public float getmCurrentScale() {
		return mCurrentScale;
	}

	public void setmCurrentScale(float mCurrentScale) {
		this.mCurrentScale = mCurrentScale;
	}

	public boolean ismScrolling() {
		return mScrolling;
	}

	public void setmScrolling(boolean mScrolling) {
		this.mScrolling = mScrolling;
	}

	// Only a signed-in reader can start a selection. The page script gets longTouch, and
	// mScrolling is set so the next ACTION_UP seen by the touch listener does not end selection
	// mode. The method returns true in every case, so the long click is always consumed.
	@Override
    public boolean onLongClick(View v) {
		if(SettingsHelper.isReader()
			&& LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			this.loadUrl("javascript:android.selection.longTouch();");
			mScrolling = true;
		}


    	return true;
    }


    
    @SuppressLint("ClickableViewAccessibility")
	public void setup(EpubReaderActivity context) {
    	
    	// The activity must be stored before the gesture detector is built, because
    	// WebViewNavGestureDetector reads display metrics from it in its constructor.
    	this.epubReaderActivity = context;
		this.setOnLongClickListener(this);
		gestureDetector = new GestureDetector(mContext, new WebViewNavGestureDetector());
		
		OnTouchListener gestureListener = new OnTouchListener() {
			@SuppressLint({ "DefaultLocale", "ClickableViewAccessibility" })
			@Override
			public boolean onTouch(View view, MotionEvent event) {
		
				String singleTouchUrl;
	            float x = 0;
	            float y = 0;
	            
	            // In reflowable layouts a long press hands the gesture to the WebView. Until
	            // ACTION_UP clears the flag, events go to neither the script nor the detector, and
	            // the listener returns false.
	            if (!epubReaderActivity.isFixedLayout() && isLongPressed) {
	            	if (event.getAction() == MotionEvent.ACTION_UP) {
	            		isLongPressed = false;
	            	}
	            } else {            	       	
	            	// Raw touch pixels are converted to dp and divided by the page scale, which
	            	// also goes through the dp conversion. At 320 dpi, x 400 with getScale 2.0
	            	// gives 200 / 1.0 = 200.
	            	x = getDensityIndependentValue(event.getX(), mContext) / getDensityIndependentValue(getScale(), mContext);
	        		y = getDensityIndependentValue(event.getY(), mContext) / getDensityIndependentValue(getScale(), mContext);
					
	    			if(event.getAction() == MotionEvent.ACTION_DOWN) {
	    				// The down position starts a touch in the page script. It also becomes the
	    				// anchor for movement tracking and for where showContextMenu places its
	    				// menu.
	    				singleTouchUrl = String.format("javascript:android.selection.startTouch(%f, %f);", x, y);
	    				mLastTouchX = x;
	    				mLastTouchY = y;
	    				LannelorWebView.this.loadUrl(singleTouchUrl);
	    			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
	    				// Movement adds up across MOVE events, so a slow drag still counts as
	    				// scrolling once its total passes 10 units on either axis.
	    				mScrollDiffX += (x - mLastTouchX);
	    				mScrollDiffY += (y - mLastTouchY);
	    				mLastTouchX = x;
	    				mLastTouchY = y;

	    				if (Math.abs(mScrollDiffX) > 10 || Math.abs(mScrollDiffY) > 10) {
	    					mScrolling = true;
	    				}
	    			} else if (event.getAction() == MotionEvent.ACTION_UP) {
	    				// A tap that did not move ends selection mode. Every ACTION_UP then resets
	    				// the movement state for the next gesture.
	    				if (!mScrolling) {
	    					endSelectionMode();
	    				}

	    				mScrollDiffX = 0;
	    				mScrollDiffY = 0;
	    				mScrolling = false;
	    			}
	
					// Each event on this path also goes to the gesture detector, and the
					// detector's result becomes the listener's return value.
					return gestureDetector.onTouchEvent(event);
	            }
	
				return false;
			}
		};
		
		// Double taps come back to this view's onDoubleTap methods rather than to the navigation
		// detector.
		gestureDetector.setOnDoubleTapListener(this);
		this.setOnTouchListener(gestureListener);
		
		// Both bridges are exposed to page script under the names their classes report, and both
		// call back into this view as their listener.
		this.mTextSelectionJSInterface = new TextSelectionJavascriptInterface(context, this);
        this.addJavascriptInterface(this.mTextSelectionJSInterface, this.mTextSelectionJSInterface.getInterfaceName());

		this.lannelorAPIJavascriptInterface = new LannelorAPIJavascriptInterface(
				context, this);
		this.addJavascriptInterface(this.lannelorAPIJavascriptInterface,
				this.lannelorAPIJavascriptInterface.getInterfaceName());
		
		// Remote WebView debugging is switched on only for debuggable builds on KitKat or later,
		// the first level with the static setter.
		boolean debuggable = (0 != (context.getApplicationInfo().flags
				& ApplicationInfo.FLAG_DEBUGGABLE));
		
		if (debuggable && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(true);
		
		// Builds the drag layer and its handles now, although the layer is attached only when
		// selection mode starts.
		createSelectionLayer(context);
		Region r = new Region();
		r.setEmpty();
		mLastSelectedRegion = r;
    }
    
    @SuppressLint({ "UseValueOf", "ClickableViewAccessibility", "InflateParams" })
	protected void createSelectionLayer(Context context) {
    	
		// The layer is inflated without a parent, and startSelectionModeHandler adds it to this
		// view later. It serves as both the drag controller's drop target and the drag host, so
		// handle drags stay within it.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mSelectionDragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);
		mDragController = new DragController(context);
		mDragController.setDragListener(this);
		mDragController.addDropTarget(mSelectionDragLayer);
		mSelectionDragLayer.setDragController(mDragController);
		
		mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.startHandle);
		mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));
		
		mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.endHandle);
		mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));
		
		OnTouchListener handleTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handledHere = false;

				final int action = event.getAction();
				
				// Only ACTION_DOWN is handled here. It starts the drag and records which handle
				// was pressed, so onDragEnd knows which end to update; other actions return false.
				if (action == MotionEvent.ACTION_DOWN) 
				{
					handledHere = startDrag (v);
					mLastTouchedSelectionHandle = (Integer) v.getTag();
				}

				return handledHere;
			}
		};
		
		mStartSelectionHandle.setOnTouchListener(handleTouchListener);
		mEndSelectionHandle.setOnTouchListener(handleTouchListener);
	}
	
	public void startSelectionMode() {
		startSelectionModeHandler.sendEmptyMessage(0);
	}
	
	public void endSelectionMode() {
		endSelectionModeHandler.sendEmptyMessage(0);
	}
	
	private void drawSelectionHandles() {
		drawSelectionHandlesHandler.sendEmptyMessage(0);
	}
	
	// Selection mode is defined by whether the drag layer is attached, not by a separate flag.
	public boolean isInSelectionMode() {
		return mSelectionDragLayer.getParent() != null;
	}
	
	// The handle view is passed as its own drag info, and the move action lets the controller
	// reposition it inside the layer.
	private boolean startDrag (View v)
    {
        Object dragInfo = v;
        mDragController.startDrag (v, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);
        return true;
    }


    @Override
    public void onDragStart (DragSource source, Object info, int dragAction)
    {
    }


    // Converts the dropped handle's layer position back to page coordinates the same way the touch
    // listener does: subtract the scroll offset, convert px to dp, then divide by the converted
    // scale. Only the handle pressed last is sent, and only when both of its coordinates are
    // positive, so a handle dropped at or beyond the top or left edge leaves the script selection
    // unchanged.
    @Override
    public void onDragEnd ()
    {
    	MyAbsoluteLayout.LayoutParams startHandleLayoutParam = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
    	MyAbsoluteLayout.LayoutParams endHandleLayoutParam = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
    	
    	float scale = getDensityIndependentValue(this.getScale(), mContext);
    	
    	float startX = startHandleLayoutParam.x - getScrollX();
    	float startY = startHandleLayoutParam.y - getScrollY();
    	
    	float endX = endHandleLayoutParam.x - getScrollX();
    	float endY = endHandleLayoutParam.y - getScrollY();
    	
    	startX = getDensityIndependentValue(startX, mContext) / scale;
    	startY = getDensityIndependentValue(startY, mContext) / scale;
    	
    	endX = getDensityIndependentValue(endX, mContext) / scale;
    	endY = getDensityIndependentValue(endY, mContext) / scale;
    	
    	if (mLastTouchedSelectionHandle == SELECTION_START_HANDLE) {
    		if (startX > 0 && startY > 0) {
	    		final String saveStartString = String.format("javascript: android.selection.setStartPos(%f, %f);", startX, startY);
		      	this.loadUrl(saveStartString);
    		}
      	}
      	
      	if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE) {
      		if (endX > 0 && endY > 0) {
		      	final String saveEndString = String.format("javascript: android.selection.setEndPos(%f, %f);", endX, endY);
		      	this.loadUrl(saveEndString);
      		}
      	}
    }
    
	// Builds the quick menu for either a new selection (editMode false: Note and Highlight) or an
	// existing highlight (editMode true: Note, Color and Delete). The menu is anchored on a
	// 48-unit square at the last touch position.
	public void showContextMenu(final Rect displayRect,
			final boolean editMode, final String highlightId) {

		// State left by any earlier menu is cleared, so a stale note or action cannot carry over.
		currentHighlightId = null;
		currentNote = null;
		actionId = 0;

		currentHighlightId = highlightId;

		mMenuTitles = new LinkedList<String>();

		mMenuTitles.add("Note");
		if (!editMode) {
			mMenuTitles.add("Highlight");
		} else {
			mMenuTitles.add("Color");
			mMenuTitles.add("Delete");
		}

		int aLeft = (int) mLastTouchX;
		int aTop = (int) mLastTouchY;

		mQuickMenu = new QuickMenu(this, aTop, aLeft, aTop + 48, aLeft + 48, mMenuTitles,
				new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						
						// The choice is read when the menu closes. A negative id means it closed
						// without a pick, and nothing happens.
						if (mQuickMenu != null) {
							int selectedId = mQuickMenu.getSelectedId();

							if (selectedId >= 0) {
								
								String selectedTitle = mQuickMenu.getSelectedTitle(selectedId);

								// Titles map to action ids, matched case-insensitively. A title
								// outside the four leaves actionId at its reset value of 0.
								if (StringUtils.equalsIgnoreCase(selectedTitle,
										"Note")) {
									actionId = 1;
								} else if (StringUtils.equalsIgnoreCase(
										selectedTitle, "Highlight")) {
									actionId = 2;
								} else if (StringUtils.equalsIgnoreCase(
										selectedTitle, "Color")) {
									actionId = 3;
								} else if (StringUtils.equalsIgnoreCase(
										selectedTitle, "Delete")) {
									actionId = 4;
								}

								// Note, Highlight and Color may need a colour to be picked first,
								// while Delete goes straight to performMenuFunction.
								if (StringUtils.equalsIgnoreCase(selectedTitle,
										"Note")
										|| StringUtils.equalsIgnoreCase(
												selectedTitle, "Highlight")
										|| StringUtils.equalsIgnoreCase(
												selectedTitle, "Color")) {

									// Editing the note of an existing highlight needs no colour
									if (!editMode
											|| !StringUtils
													.equalsIgnoreCase(
															selectedTitle,
															"Note")) {

										// The picker's buttons are looked up after its content
										// view is set and shown. Each of the five buttons closes
										// the picker and passes its HighlightColor code along with
										// the chosen action.
										colorPickerDialog = new Dialog(epubReaderActivity);
										colorPickerDialog
												.requestWindowFeature(Window.FEATURE_NO_TITLE);
										colorPickerDialog
												.setContentView(R.layout.color_picker);
										colorPickerDialog.setCancelable(true);
										colorPickerDialog.show();

										Button color1 = (Button) colorPickerDialog
												.findViewById(R.id.color1);
										Button color2 = (Button) colorPickerDialog
												.findViewById(R.id.color2);
										Button color3 = (Button) colorPickerDialog
												.findViewById(R.id.color3);
										Button color4 = (Button) colorPickerDialog
												.findViewById(R.id.color4);
										Button color5 = (Button) colorPickerDialog
												.findViewById(R.id.color5);

										color1.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												colorPickerDialog.hide();
												colorPickerDialog.dismiss();
												performMenuFunction(
														HighlightColor.COLOR1
																.getCode(),
														actionId, editMode,
														highlightId);

											}
										});

										color2.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												colorPickerDialog.hide();
												colorPickerDialog.dismiss();
												performMenuFunction(
														HighlightColor.COLOR2
																.getCode(),
														actionId, editMode,
														highlightId);

											}
										});

										color3.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												colorPickerDialog.hide();
												colorPickerDialog.dismiss();
												performMenuFunction(
														HighlightColor.COLOR3
																.getCode(),
														actionId, editMode,
														highlightId);

											}
										});

										color4.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												colorPickerDialog.hide();
												colorPickerDialog.dismiss();
												performMenuFunction(
														HighlightColor.COLOR4
																.getCode(),
														actionId, editMode,
														highlightId);

											}
										});

										color5.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												colorPickerDialog.hide();
												colorPickerDialog.dismiss();
												performMenuFunction(
														HighlightColor.COLOR5
																.getCode(),
														actionId, editMode,
														highlightId);

											}
										});

									} else {

										// Editing the note of an existing highlight passes no
										// colour, so performMenuFunction receives a null colour.
										performMenuFunction(actionId, editMode,
												highlightId);

									}
								} else {
									performMenuFunction(actionId, editMode,
											highlightId);
								}

							}

						}

					}

				}, true);
		
		mQuickMenu.show();
	}

	// Overload for actions that need no colour; it passes null.
	private void performMenuFunction(int action, boolean editMode,
			String highlightId) {

		performMenuFunction(null, action, editMode, highlightId);
	}

	@SuppressLint("NewApi")
	private void performMenuFunction(String color, int action, boolean editMode,
			String highlightId) {

		// Note: all notes are scanned for one whose highlight id equals highlightId. The first
		// match fills currentNote and pre-fills the dialog; otherwise the dialog starts empty.
		if (action == 1) {

			List<Note> notes = Note.findAllNotes();
			String savedNote = "";
			for (Note note : notes) {

				if (note.getHighlight() != null
						&& StringUtils.equals(note.getHighlight().getId(),
								highlightId)) {
					currentNote = note;
					savedNote = note.getContent();
					break;
				}
			}

			final NoteDialog d = new NoteDialog(epubReaderActivity, savedNote);

			final String finalColor = color;

			// On OK, the highlight comes from currentHighlightId when that is set, or else is
			// created from the current selection with the chosen colour; a blank selection yields
			// null and nothing is saved. The existing note is then updated or a new one is linked
			// to the highlight, the highlight is marked modified, and the page reloads even if
			// saving failed.
			d.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							try {

								String noteText = d.getNote();
								LannelorHighlight highlight;

								if (!StringUtils.isBlank(currentHighlightId)) {
									highlight = LannelorHighlight
											.findLannelorHighlightById(currentHighlightId);
								} else {
									highlight = addHighlight(finalColor);
								}

								if (highlight != null) {

									if (currentNote != null) {
										currentNote.setContent(d.getNote());
										Note.updateNote(currentNote);
										highlight.setModified(true);
										LannelorHighlight
												.updateLannelorHighlight(highlight);
									} else {
										Note newNote = new Note();
										newNote.setContent(noteText);

										newNote.setCreatedDate(new Date());
										newNote.setUpdatedDate(new Date());
										newNote.setHighlight(highlight);
										newNote.setCreatedBy(new User());
										newNote.setVersion(1);
										Note.addNote(newNote, true);
										highlight.setModified(true);
										LannelorHighlight
												.updateLannelorHighlight(highlight);
									}

								}

							} catch (Exception e) {
								System.out.println("Error");
							}

							reloadPage();

						}
					});

			d.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							d.dismiss();
						}
					});

			d.show();

			// Padding is set after show, because AlertDialog buttons can be null before the dialog
			// is shown. On Jelly Bean and later, the relative padding then replaces it with a 1 px
			// top.
			Button btnPositive = d.getButton(AlertDialog.BUTTON_POSITIVE);
			Button btnNegative = d.getButton(AlertDialog.BUTTON_NEGATIVE);

			if (btnPositive != null) {
				btnPositive.setPadding(10, 10, 10, 10);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					btnPositive.setPaddingRelative(10, 1, 10, 10);
				}

			}

			if (btnNegative != null) {
				btnNegative.setPadding(10, 10, 10, 10);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					btnNegative.setPaddingRelative(10, 1, 10, 10);
				}

			}
		}

		else if (action == 2) {
			// addHighlight returns null and saves nothing when no text is selected. The page
			// reloads either way.
			addHighlight(color);
			reloadPage();

		}

		else if (action == 3) {

			// Change the colour of an existing highlight
			try {

				// The colour change applies only when the menu was opened for a highlight. The
				// page reloads even when no highlight id was set.
				if (!StringUtils.isBlank(currentHighlightId)) {
					LannelorHighlight highlight = LannelorHighlight
							.findLannelorHighlightById(currentHighlightId);
					if (highlight != null) {

						highlight.setColor(color);
						LannelorHighlight.updateLannelorHighlight(highlight);
					}

				}
				reloadPage();

			} catch (Exception e) {
				System.out.println("error");
			}

		}

		else if (action == 4) {

			// Delete existing highlight
			Dialog alert = new AlertDialog.Builder(epubReaderActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.alert_dialog_delete_highlight)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Deletion asks for confirmation first, and only a non-blank
									// highlight id is removed before the page reloads.
									if (!StringUtils
											.isBlank(currentHighlightId)) {

										removeHighlight(currentHighlightId);
										reloadPage();
									}

								}
							})
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			alert.show();

		}

	}

	/**
	 * This will reload the current page again to show the changes.
	 */
	private void reloadPage() {

		// Highlights are reloaded from storage before the current resource is read again, so the
		// new marks appear. readTo runs on the UI thread.
		epubReaderActivity.loadHighlights();

		epubReaderActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				epubReaderActivity.readTo(epubReaderActivity.getResourceIndex(),
						false);
			}
		});

	}

	/**
	 * Adds a highlight for the current selection
	 * 
	 * @param color
	 * @return {@link LannelorHighlight}
	 */
	public LannelorHighlight addHighlight(String color) {

		LannelorHighlight highlight = null;

		// A blank or whitespace-only selection gives null instead of a saved highlight.
		if (!StringUtils.isBlank(mSelectedText)) {

			highlight = persistHighlight(color);

		}

		return highlight;
	}

	/**
	 * Creates a highlight object to be persisted to the database.
	 * 
	 * @param color
	 * @return {@link LannelorHighlight}
	 */
	private LannelorHighlight persistHighlight(String color) {

		// The Location is saved first, and the highlight points at the saved copy. Its page is the
		// second-page index when secondPage is set.
		Location location = new Location();
		location.setFile(this.getChapter());
		location.setText(mSelectedText);
		location.setPreText(mPreText);
		location.setPostText(mPostText);
		location.setStart(mStart);
		location.setEnd(mEnd);
		location.setPosition("");
		location.setPage(!isSecondPage() ? epubReaderActivity.getResourceIndex() : epubReaderActivity.getResourceIndexSecondPage());
        
        Location savedLocation = Location.addLocation(location);
        
        LannelorHighlight highlight = new LannelorHighlight();
        
        highlight.setContent(mSelectedText);
        highlight.setCreatedDate(new Date());
        highlight.setUpdatedDate(new Date());
        highlight.setLocation(savedLocation);
        highlight.setCreatedBy(new User());
        highlight.setColor(color);
        highlight.setVersion(1);
        // The highlight is attached to the product found by the activity's current product id.
        Product product = Product.findProductById(epubReaderActivity.getProductIntId());
		highlight.setAsset(product);
        
        return LannelorHighlight.addLannelorHighlight(highlight, true);
	}
	
	/**
	 * Removes the specified highlight 
	 * @param highlightId
	 */
	public void removeHighlight(String highlightId) {

		LannelorHighlight highlight = LannelorHighlight
				.findLannelorHighlightById(highlightId);
		// The highlight is flagged deleted and saved through updateLannelorHighlight. Highlights
		// and the current resource are then reloaded, as reloadPage does.
		highlight.setDeleted(true);
		LannelorHighlight.updateLannelorHighlight(highlight);
		
		epubReaderActivity.loadHighlights();
		
		epubReaderActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				epubReaderActivity.readTo(epubReaderActivity.getResourceIndex(),
						false);
			}
		});

	}

	@Override
	public void onDismiss() {
		// Clearing this flag means endSelectionModeHandler will not try to dismiss the menu again.
		mContextMenuVisible = false;
	}


	@Override
	public void tsjiJSError(String error) {
		Log.e(TAG, "JSError: " + error);
	}


	// Script asks for selection mode to start or end. Both calls only post to the handlers, so
	// they can arrive from any thread.
	@Override
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}

	@Override
	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}

	@Override
	public void tsjiSelectionChanged(String range, String text, String preText,
			String postText, String handleBounds, String menuBounds, int start,
			int end) {
		
		// handleSelection stores the new selection on the UI thread. The menu opens only when
		// menuBounds parses, as a new-selection menu with no highlight id.
		handleSelection(range, text, preText, postText, handleBounds, start, end);
		Rect rect = getContextMenuBounds(menuBounds);
		if (rect != null) {
			showContextMenu(rect, false, null);
		}
	}

	@Override
	public void tsjiSetContentWidth(float width) {
		// Script reports the width in CSS pixels, and it is stored in device pixels. For example,
		// 500 at 240 dpi gives 750.
		mContentWidth = (int) getDensityDependentValue(width, mContext);
	}

	/**
	 * This will parse out the selection JSON from the webview and set
	 * the appropriate states
	 */
	protected void handleSelection(String range, final String text, final String preText, final String postText, final String handleBounds, int start, int end) {
		// Runs on the UI thread because it reads getScale and posts drawing. A malformed bounds
		// string is logged and leaves the previous selection in place.
		epubReaderActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject selectionBoundsObject = new JSONObject(handleBounds);
					
					float scale = getDensityIndependentValue(getScale(), mContext);
					
					Rect selectionHandleRect = new Rect();
					
					// Bounds from script are CSS pixels. Each one is converted to device pixels
					// and then multiplied by the converted scale: at 320 dpi with getScale 2.0,
					// left 50 gives 100 * 1.0 = 100.
					selectionHandleRect.left = (int)(getDensityDependentValue(selectionBoundsObject.getInt("left"), getContext()) * scale);
					selectionHandleRect.top = (int)(getDensityDependentValue(selectionBoundsObject.getInt("top"), getContext()) * scale);
					selectionHandleRect.right = (int)(getDensityDependentValue(selectionBoundsObject.getInt("right"), getContext()) * scale);
					selectionHandleRect.bottom = (int)(getDensityDependentValue(selectionBoundsObject.getInt("bottom"), getContext()) * scale);
					
					mSelectionBounds = selectionHandleRect;
					mSelectedRange = range;
					mSelectedText = text;
					mPreText = preText;
					mPostText = postText;
					
					mStart = start;
					mEnd = end;
					
					// A selection that arrives outside selection mode starts it. In either case
					// the handles are redrawn for the new bounds.
					if (!isInSelectionMode()) {
						startSelectionMode();
					}
					
					drawSelectionHandles();
					
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		});
	}

	/**
	 * This will parse the context menu bounds from the JSON returned from the webview
	 * @param menuBounds
	 */
	protected Rect getContextMenuBounds(String menuBounds) {
		try {
			JSONObject menuBoundsObject = new JSONObject(menuBounds);
			
			// The scale field is refreshed through runOnUiThread, which runs the update at once
			// when called on the UI thread and posts it otherwise.
			epubReaderActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					scale = getDensityIndependentValue(getScale(), mContext);
				}
			});

			Rect menuBoundsRect = new Rect();
			
			menuBoundsRect.left = (int)(getDensityDependentValue(menuBoundsObject.getInt("left"), getContext()) * scale);
			// Top and bottom are pushed out by 25 CSS pixels before conversion, giving the menu
			// room around the text. At 320 dpi and scale 1.0, top 100 becomes (100 - 25) * 2 =
			// 150.
			menuBoundsRect.top = (int)(getDensityDependentValue(menuBoundsObject.getInt("top")-25, getContext()) * scale);
			menuBoundsRect.right = (int)(getDensityDependentValue(menuBoundsObject.getInt("right"), getContext()) * scale);
			menuBoundsRect.bottom = (int)(getDensityDependentValue(menuBoundsObject.getInt("bottom")+25, getContext()) * scale);
			
			return menuBoundsRect;
			
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
		// Returns null for unparseable JSON, which tsjiSelectionChanged treats as no menu.
		return null;
	}
	
	/**
	 * Converts the dp value to the adjusted PX value
	 * @param val
	 * @param ctx
	 * @return
	 */
    public float getDensityDependentValue(float val, Context ctx) {
        // Scales by densityDpi / 160, the baseline density: 10 at 320 dpi gives 20, and at 160 dpi
        // it stays 10. The metrics are read afresh on each call.
        Display display =	((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        return (metrics.densityDpi / 160f) * val;
        
    }

    /**
     * Converts the adjusted px value to dp value
     * @param val
     * @param ctx
     * @return
     */
    public float getDensityIndependentValue(float val, Context ctx) {
        Display display =	((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay(); 
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // Inverse of getDensityDependentValue: 20 at 320 dpi gives 10.
        return val / (metrics.densityDpi / 160f);        

    }

	public String getChapter() {
		return chapter;
	}

	public void setChapter(String chapter) {
		// Only the part after the last slash is kept, so a/b/ch1.xhtml becomes ch1.xhtml. Null and
		// slash-free values are stored as given.
		if(StringUtils.contains(chapter, "/")){
			this.chapter = StringUtils.substringAfterLast(chapter, "/");
		} else {
			this.chapter = chapter;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
    
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Returning false leaves double taps to the WebView, and onDoubleTapEvent decides by
		// orientation.
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {

		// In landscape, double-tap events are reported as consumed. In portrait and any other
		// orientation they are reported as not consumed.
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;

	}
	
	// Turns gestures into reader navigation: vertical drags near the left or right edge become
	// slide levels, and flings become swipes.
	class WebViewNavGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SCROLL_FACTOR = 50;
		private DisplayMetrics metrics;

		public WebViewNavGestureDetector() {
			// Metrics are captured once at construction, so the density stays fixed for the
			// detector's lifetime.
			metrics = new DisplayMetrics();
			epubReaderActivity
					.getWindowManager()
					.getDefaultDisplay()
					.getMetrics(metrics);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			// The slide level counts whole 50 dp steps of vertical travel from the start of the
			// gesture, with upward movement positive. At density 2.0 one step is 100 px, so a 250
			// px upward drag gives level 2. The edge band is a twentieth of the view width, for
			// example 54 px of 1080.
			float scrollUnitSize = SCROLL_FACTOR * metrics.density;
			int TAP_RANGE_H = epubReaderActivity.getWebView().getWidth() / 20;

			float delta = (e1.getY() - e2.getY()) / scrollUnitSize;

			int level = (int) delta;

			if (e1.getX() < TAP_RANGE_H) {
				// on left edge

				return epubReaderActivity.onLeftEdgeSlide(level);
			} else if (e1.getX() > epubReaderActivity.getWebView().getWidth()
					- TAP_RANGE_H) {
				// on right edge

				return epubReaderActivity.onRightEdgeSlide(level);
			}

			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();

			// The larger axis wins, and a fling with equal distances calls nothing and returns
			// false. A rightward fling calls onSwipeRight; a downward one (positive y delta) calls
			// onSwipeUp, and an upward one calls onSwipeDown.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				// Horizontal Swipe

				if (distanceX > 0) {
					return epubReaderActivity.onSwipeRight();
				} else {
					return epubReaderActivity.onSwipeLeft();
				}
			} else if (Math.abs(distanceY) > Math.abs(distanceX)) {
				// Vertical Swipe

				if (distanceY > 0) {
					return epubReaderActivity.onSwipeUp();
				} else {
					return epubReaderActivity.onSwipeDown();
				}
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			
			// Flags the long press for the touch listener built in setup.
			isLongPressed = true;
		}

	}

	public boolean isSecondPage() {
		return secondPage;
	}

	public void setSecondPage(boolean secondPage) {
		this.secondPage = secondPage;
	}

	@Override
	public void iJSError(String error) {
		Log.e(TAG, "JSError: " + error);
	}

	@Override
	public void iNextPage() {
		
		// Page turns requested by script run on the UI thread. In a landscape fixed layout, a
		// next-page request on the first page and a previous-page request on the second page are
		// ignored; all other requests map to right-edge and left-edge taps.
		epubReaderActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				boolean tappable = true;
				int orientation = getResources().getConfiguration().orientation;

				if (orientation == Configuration.ORIENTATION_LANDSCAPE
						&& epubReaderActivity.isFixedLayout()
						&& !isSecondPage()) {
					tappable = false;
				}

				if (tappable) {
					epubReaderActivity.onTapRightEdge();
				}
			}
		});

	}

	@Override
	public void iPreviousPage() {
		epubReaderActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				boolean tappable = true;

				int orientation = getResources().getConfiguration().orientation;

				if (orientation == Configuration.ORIENTATION_LANDSCAPE
						&& epubReaderActivity.isFixedLayout()
						&& isSecondPage()) {
					tappable = false;
				}

				if (tappable) {
					epubReaderActivity.onTapLeftEdge();
				}
			}
		});
	}

	// Toggles the toolbar through the activity's screen-tap handling, on the UI thread.
	@Override
	public void iToggleToolBar() {
		epubReaderActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				epubReaderActivity.onScreenTap();
			}
		});
		
	}

	@Override
	public void iToggleZoom() {
	}
	
	// Reflow page data from script is passed to the activity on the UI thread.
	@Override
	public void iInjectReflowable(final int pageCount, final int currentPage, final int offSet) {
		epubReaderActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				epubReaderActivity.injectReflowable(pageCount, currentPage, offSet);
			}
		});
	}

	// These query methods answer script by returning the activity's current values, without
	// switching threads.
	@Override
	public int iGetScreenWidth() {
		return epubReaderActivity.getScreenWidth();
	}

	@Override
	public int iGetScreenHeight() {
		return epubReaderActivity.getScreenHeight();
	}

	@Override
	public boolean iIsPreviousPage() {
		return epubReaderActivity.isPreviousPage();
	}

	@Override
	public String iGetJavascriptInitData() {
		return epubReaderActivity.getJavascriptInitData();
	}

	@Override
	public int iGetCurrentPage() {
		return epubReaderActivity.getCurrentPage();
	}

	@Override
	public boolean iIsFixedLayout() {
		return epubReaderActivity.isFixedLayout();
	}

	@Override
	public int iGetOrientation() {
		return epubReaderActivity.getOrientation();
	}

	@Override
	public int iGetPageCount() {
		return epubReaderActivity.getPageCount();
	}

	@Override
	public boolean isLinear() {
		return epubReaderActivity.isLinear();
	}
}
