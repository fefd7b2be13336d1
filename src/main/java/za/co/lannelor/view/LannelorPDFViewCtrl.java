/*
 * Extends the PDF view with tap handling for link annotations and bookmark flattening, and hands
 * work to a host ViewPDFCtrlActivity that must be set through setViewPDFCtrlActivity before taps
 * or scrolls arrive. A confirmed single tap looks up the annotation under the finger. Plain URI
 * links either open a web page, with localhost URLs first rewritten to files next to the stored
 * PDF, or start an email. Links marked as embedded objects open a positioned popup activity
 * instead. Scroll events ask the host activity to reposition its embedded controls, and
 * populateBookmarkList walks the document outline depth-first into a shared list.
 */
package za.co.lannelor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.Bookmark;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Rect;
import pdftron.SDF.Obj;

import za.co.lannelor.activities.PDFPopupActivity;
import za.co.lannelor.activities.ViewEmbeddedWebPageActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.util.AnnotationTraverser;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

public class LannelorPDFViewCtrl extends PDFViewCtrl
{
	/**
	 * Host activity that receives results, starts the web, popup and browser activities, and
	 * repositions embedded controls; every caller dereferences it without a null check.
	 */
	private ViewPDFCtrlActivity viewPDFCtrlActivity;
	/**
	 * Path of the locally stored PDF; getLocalFileUrl strips LANNELOR_CONSTANTS.CONTENT_PDF from
	 * it to get the folder holding the local HTML files.
	 */
	private String pdfUrl;
	/**
	 * Created lazily by getBookmarkList; addBookmarksToList appends into it, so it has to exist
	 * before populateBookmarkList runs.
	 */
	private ArrayList<Bookmark> bookmarkList = null;
	//holds our context
	private Context context;
	
	
	public LannelorPDFViewCtrl(Context context)
	{
		super(context, null);
		this.context = context;
	}

	public LannelorPDFViewCtrl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public LannelorPDFViewCtrl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setViewPDFCtrlActivity(ViewPDFCtrlActivity viewPDFCtrlActivity)
	{
		this.viewPDFCtrlActivity = viewPDFCtrlActivity;
	}
	
	public ViewPDFCtrlActivity getViewPDFCtrlActivity()
	{
		return viewPDFCtrlActivity;
	}
	
	/**Get the local PDF storage URL*/
	public String getPdfUrl()
	{
		return pdfUrl;
	}

	/**Set the file URL for the PDF*/
	public void setPdfUrl(String pdfUrl)
	{
		this.pdfUrl = pdfUrl;
	}

	/**Recursive
	 * Add a bookmark to a list of bookmarks together with its children*/
	private void addBookmarksToList(Bookmark bookmark)
	{
		// Walks sibling bookmarks and recurses into each child chain, so the list ends up in
		// depth-first document order: a parent, then all its descendants, then its next sibling.
		Bookmark bm = bookmark;
		
		try
		{
			while(bm != null && bm.isValid()){
				bookmarkList.add(bm);
				
				if(bm.hasChildren()){
					addBookmarksToList(bm.getFirstChild());
				}
				bm = bm.getNext();
			}	
		}
		catch(PDFNetException e)
		{
			if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorPDFViewCtrl",e.getMessage());
		}
	}
	
	/**Populate the list of bookmarks from the document.*/
	public void populateBookmarkList()
	{
		try
		{
			// Appends to the current list rather than replacing it, so calling this twice lists
			// every bookmark twice.
			addBookmarksToList(getDoc().getFirstBookmark());
		}
		catch(Exception e)
		{
			if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorPDFViewCtrl",e.getMessage());
		}
	}
	
	/**Get the list of bookmarks*/
	public ArrayList<Bookmark> getBookmarkList()
	{
		if (bookmarkList == null)
			bookmarkList = new ArrayList<Bookmark>();
		
		return bookmarkList;
	}
	
	/**Set the list of bookmarks*/
	public void setBookmarkList(ArrayList<Bookmark> bookmarkList)
	{
		this.bookmarkList = bookmarkList;
	}
	
	@Override
	protected void onLongPress(MotionEvent event)
	{
		super.onLongPress(event);
	}
	
	//Called when we press on the screen
    @Override
    protected boolean onSingleTapConfirmed(MotionEvent event)
    {
        // Stays true when a link is handled here or an exception is caught, so the tap counts as
        // consumed; only taps not on a URI link take the base class result.
        boolean result = true;
        
        try
        {
	        Annot annot = getAnnotationAt((int) event.getX(), (int) event.getY());
	        	        
	        if(annot.isValid())
	        {
	        	//if we have a link type annotation
	        	if(annot.getType() == Annot.e_Link)
	        	{
	        		Link link = new Link(annot);
	        		
	        		Action action = link.getAction();
	        		       		
	        		if(action != null && action.getType() == Action.e_URI)
	        		{
	        			//check that this is not an embedded web object link
	        			if (link.getSDFObj().findObj(AnnotationTraverser.ANNOT_OBJECT_TYPE) == null)
	        			{
	        				String url = action.getSDFObj().get("URI").value().getAsPDFText();
	        				
	        				//if not a mail link
	        				if(!url.startsWith(AnnotationTraverser.ANNOT_TYPE_EMAIL_MAILTO))
	        					//build the file url for locally stored html
	        					showWebPage(getLocalFileUrl(url));
	        				else
	        					if(url.startsWith(AnnotationTraverser.ANNOT_TYPE_EMAIL_MAILTO))
	        						sendEmail(url);
	        			}
	        			else//we have an embedded web object link
	        			{
	        				String uri = action.getSDFObj().get("URI").value().getAsPDFText();
	        				
							//if link contains any URI options
							if (AnnotationTraverser.hasURIOptions(uri))
							{
								//check obj type
			        			Obj webViewTag = link.getSDFObj().findObj(AnnotationTraverser.ANNOT_OBJECT_TYPE);
			        			
			        			// Returning true consumes the tap without any action when the type
			        			// entry cannot be found.
			        			if (webViewTag == null) return result;
			        						        			
			        			// The stored number is the ordinal of an
			        			// AnnotationEmbeddedObjectType, so it is cast to int before
			        			// mapping it back to the enum.
			        			if (webViewTag.getNumber() >= 0.0)
			        			{			        			
			        				AnnotationTraverser.AnnotationEmbeddedObjectType annotationEmbeddedObjectType = 
										AnnotationTraverser.AnnotationEmbeddedObjectTypeFromOrdinalValue((int) (webViewTag.getNumber()));
			        				
			        				// The media URL is stored as a name object under ANNOT_URL in
			        				// the annotation dictionary, not in the URI action.
			        				String url = annot.getSDFObj().findObj(AnnotationTraverser.ANNOT_URL).getName();
				        			
				        			switch (annotationEmbeddedObjectType)
				    				{
				        				case VIDEO_OBJECT_ANNOT_POPUP :
				        					
				        					showPopUp(annot, annotationEmbeddedObjectType,url);
				        					
				        					break;
				        					
				        				case IMAGE_OBJECT_ANNOT_POPUP :
				        					
				        					showPopUp(annot, annotationEmbeddedObjectType,url);
				        					
				        					break;
				        					
				        				case WEB_OBJECT_ANNOT_POPUP :
				        					
				        					showPopUp(annot, annotationEmbeddedObjectType,url);
				        					
				        					break;
				        					
				        				case AUDIO_OBJECT_ANNOT_POPUP :
				        					
				        					showPopUp(annot, annotationEmbeddedObjectType,url);
				        					
				        					break;
				    				}
			        			}				
							}
	        			}
					}
	        		else{
	        			result = super.onSingleTapConfirmed(event);
	        		}
	        	}
	        	else{
	        		result = super.onSingleTapConfirmed(event);
	        	}
	        }
	        else{
	        	result = super.onSingleTapConfirmed(event);
	        }
        }
        catch(Exception e)
        {
        	if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorPDFViewCtrl",e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Helper function to open html within an embedded web page view
     * @param url
     */
    protected void showWebPage(String url)
    {
        //if no url
        if(url == null)
        	viewPDFCtrlActivity.setResult(Activity.RESULT_CANCELED);
		else
			//if open in app
			if (SettingsHelper.isOpenLinksInApp())
			{
				Intent myIntent = new Intent(context, za.co.lannelor.activities.ViewEmbeddedWebPageActivity.class);

				Bundle bundle = new Bundle();
	            bundle.putString("za.co.lannelor.FileOpenWebPage",url);

	            myIntent.putExtras(bundle);
	            viewPDFCtrlActivity.setResult(Activity.RESULT_OK, myIntent);
	            // Request code 5 identifies the in-app web page activity when its result returns
	            // to the host activity.
	            viewPDFCtrlActivity.startActivityForResult(myIntent, 5);
			}
			else //open in external program
			{
				// Otherwise the URL goes to whatever app handles ACTION_VIEW for it, such as a
				// browser.
				Uri uri = Uri.parse(url); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				viewPDFCtrlActivity.startActivity(intent);
			}
    }
    
    /**
     * Launches an email client when email link is clicked.
     */
	protected void sendEmail(String uri)
	{
	    MailTo		mt = MailTo.parse(uri);
	    Intent		emailIntent;

	    emailIntent = new Intent(Intent.ACTION_SEND);
	    
	    emailIntent.setType("message/rfc822");
	    // Only the recipient from the mailto URI is passed on; any subject or body in it is
	    // dropped.
	    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo()});
	    context.startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
	}   
    
    /**
     * Helper function to open the annotation popup containing the clicked annotation's contents 
     */
	protected void showPopUp(Annot annot, AnnotationTraverser.AnnotationEmbeddedObjectType annotationEmbeddedObjectType, String url)
	{
		try
		{		
			Rect rect = new Link(annot).getRect();
			
			Rect bbox = new Rect();
			bbox.set((float)rect.getX1(), (float)rect.getY1(), (float)rect.getX2(), (float)rect.getY2());

			//get client points (the points on the touch enabled LCD display)
			double []clientPts1 = convPagePtToScreenPt(bbox.getX1(),bbox.getY2(), ViewPDFCtrlActivity.currentPage);
			double []clientPts2 = convPagePtToScreenPt(bbox.getX2(),bbox.getY1(), ViewPDFCtrlActivity.currentPage);
			
			int width = (int)(clientPts2[0] - clientPts1[0]);
			int height = (int)(clientPts2[1] - clientPts1[1]);
			int xCoord = (int)clientPts1[0];
			int yCoord;
			
			// Chooses the top edge when there is at least the popup's height above it, else the
			// bottom edge; for example, top y 500 with height 100 gives 500, while top y 50 with
			// height 100 gives the bottom edge y.
			if((int)clientPts1[1] >= height)
				yCoord = (int)clientPts1[1];
			else
				yCoord = (int)clientPts2[1];
			
			Intent myIntent = new Intent(context, za.co.lannelor.activities.PDFPopupActivity.class);
			
			Bundle bundle = new Bundle();
            bundle.putString("annotationEmbeddedObjectType",annotationEmbeddedObjectType.toString());
            // Drops the last "?" and everything after it, for example "page.html?x" becomes
            // "page.html".
            bundle.putString("url",StringUtils.substringBeforeLast(url,"?"));

            try
            {
            	// An optional "size" entry such as "640x480" overrides the on-screen size with
            	// width 640 and height 480; a missing or malformed entry is logged and the link's
            	// screen size is kept.
            	String size = annot.getSDFObj().findObj("size").getName();
            	
            	if (!StringUtils.isBlank(size))
            	{
            		String [] dims = StringUtils.split(size, "x");
            		width = Integer.parseInt(dims[0]);
            		height = Integer.parseInt(dims[1]);
            	}
            }
            catch(Exception e)
            {
            	if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorPDFViewCtrl",e.getMessage());
            }
            
			bundle.putInt("width", width);
			bundle.putInt("height", height);
			bundle.putInt("xCoord", xCoord);
			bundle.putInt("yCoord", yCoord);
			
			myIntent.putExtras(bundle);
			viewPDFCtrlActivity.setResult(Activity.RESULT_OK, myIntent);
			// Request code 1 identifies the popup activity when its result returns to the host
			// activity.
			viewPDFCtrlActivity.startActivityForResult(myIntent, 1);
		}
		catch(Exception e)
		{
			if (!StringUtils.isBlank(e.getMessage())) Log.e("LannelorPDFViewCtrl",e.getMessage());
		}
    }
	
	/**
	 * Remove references to the Notes Index and text highlights dialogs
	 */
	public void clearHighlightsIndex()
	{
		viewPDFCtrlActivity.setNotesIndexDialog(null);
	}
    
	/**
	 * Helper function to get the full file URL path required to open local HTML files
	 * @param url
	 * @return
	 */
    private String getLocalFileUrl(String url)
    {
        if(StringUtils.startsWith(url, "http://localhost/"))
        	url = "file://" + url.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
    	else
    		if(StringUtils.startsWith(url, "localhost/"))
    			url = "file://" + url.replace("localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, ""));
    		
    	return url;
    }
    
    /**
     * Updates the position of the embedded controls when scrolling a page
     */
    @Override
    protected boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
    	// The base result is ignored and true is returned, so each scroll gesture counts as
    	// handled after the embedded controls are moved with the page.
    	super.onScroll(e1, e2, distanceX, distanceY);
    	viewPDFCtrlActivity.updateEmbeddedCtrls();
    	
    	return true;
    }
    
    /**
     * Updates the position of the embedded controls when the page has scrolled
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
    	super.onScrollChanged(l, t, oldl, oldt);
    	viewPDFCtrlActivity.updateEmbeddedCtrls();
    }
}
