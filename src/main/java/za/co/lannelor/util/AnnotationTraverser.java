package za.co.lannelor.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.Page;
import pdftron.PDF.PageIterator;
import pdftron.SDF.Obj;

import za.co.lannelor.activities.ViewPDFCtrlActivity;

/*
 * Traverse Annotations and extract Action URI options
 * 
 */
public class AnnotationTraverser {
	
	/**
	 * Dictionary keys that embedObject writes into each processed link annotation, so anything
	 * reading the tagged document has to look up these same keys.
	 */
	public static final String ANNOT_URL = "URL";
	public static final String ANNOT_OBJECT_TYPE = "AnnotObjectType";
	
	private static final String URL_PREFIX_HTTP = "http://";
	private static final String URL_PREFIX_HTTPS = "https://";
	
	/**
	 * Only URIs that begin with this prefix are processed; every other URI action is left exactly
	 * as it was.
	 */
	private static final String URL_PREFIX_EMBED = "embed://";
	
	/**
	 * When this tag appears anywhere in a URI, in any letter case, removeOptionsFromURI leaves the
	 * bracket group in place instead of stripping it.
	 */
	private static final String URL_TAG_TRACKING = "[timestamp]";
	
	/**
	 * The ordinal of each constant is what embedObject stores in the PDF, and
	 * AnnotationEmbeddedObjectTypeFromOrdinalValue maps it back by hand. Inserting or reordering
	 * constants therefore changes the meaning of ordinals already written, and the switch there
	 * must change to match.
	 */
	public enum AnnotationEmbeddedObjectType
	{
		AUDIO_OBJECT_ANNOT,
		VIDEO_OBJECT_ANNOT,
		YOUTUBE_OBJECT_ANNOT,
		IMAGE_OBJECT_ANNOT,
		WEB_OBJECT_ANNOT,
		AUDIO_OBJECT_ANNOT_POPUP,
		VIDEO_OBJECT_ANNOT_POPUP,
		IMAGE_OBJECT_ANNOT_POPUP,
		WEB_OBJECT_ANNOT_POPUP
	}
	
	public static final String ANNOT_TYPE_AUDIO_LOCAL = "localhost/audio";
	/**
	 * Extensions are compared case-sensitively with endsWith on the URI after its option group is
	 * removed, so ".MP3" does not match and such a URI falls through to the web page case.
	 */
	public static final String ANNOT_TYPE_AUDIO_M4A = ".m4a";
	public static final String ANNOT_TYPE_AUDIO_MP3 = ".mp3";
	
	public static final String ANNOT_TYPE_VIDEO_LOCAL = "localhost/video";
	public static final String ANNOT_TYPE_VIDEO_M3U8 = ".m3u8";
	public static final String ANNOT_TYPE_VIDEO_AVI = ".avi";
	public static final String ANNOT_TYPE_VIDEO_MPG = ".mpg";
	public static final String ANNOT_TYPE_VIDEO_MPEG = ".mpeg";
	public static final String ANNOT_TYPE_VIDEO_M4V = ".m4v";
	public static final String ANNOT_TYPE_VIDEO_MP4 = ".mp4";
	
	public static final String ANNOT_TYPE_VIDEO_YOUTUBE_URL = "www.youtube.com";
	
	public static final String ANNOT_TYPE_IMAGE_LOCAL = "localhost/image";
	public static final String ANNOT_TYPE_IMAGE_JPG = ".jpg";
	public static final String ANNOT_TYPE_IMAGE_JPEG = ".jpeg";
	public static final String ANNOT_TYPE_IMAGE_PNG = ".png";
	public static final String ANNOT_TYPE_IMAGE_TIFF = ".tiff";
	public static final String ANNOT_TYPE_IMAGE_TIF = ".tif";
	public static final String ANNOT_TYPE_IMAGE_BMP = ".bmp";
	
	public static final String ANNOT_TYPE_HTML_LOCAL = "localhost/html";
	
	public static final String ANNOT_TYPE_EMAIL_MAILTO = "mailto:";
	
	/**
	 * Mode words that may appear in the option group; in this class only the popover word is
	 * checked, case-insensitively, against the whole URI.
	 */
	public static final String ANNOT_TYPE_MODE_SCALE = "scale";
	public static final String ANNOT_TYPE_MODE_SIZE = "size";
	public static final String ANNOT_TYPE_MODE_INTERACT = "Interaction";
	public static final String ANNOT_TYPE_MODE_MODAL = "modal";
	public static final String ANNOT_TYPE_MODE_POPOVER = "popover";
	
	/**
	 * All members are static, so an instance holds no state.
	 */
	public AnnotationTraverser()
	{
		
	}
	
	
	/**
	 * Results are written into the annotations of doc itself and nothing is returned. The part of
	 * pdfUrl left after removing CONTENT_PDF becomes the base for localhost paths, and a
	 * PDFNetException from the library ends the walk partway.
	 */
	public static void processAnnotations(PDFDoc doc, final ViewPDFCtrlActivity viewPDFCtrlActivity, final String pdfUrl) throws PDFNetException, UnsupportedEncodingException
	{
		System.out.println("Traversing all annotations in the document...");
		
		// Counts pages from zero and is used only in the log output.
		int pageNum = 0;
        PageIterator itr = doc.getPageIterator();
        
		while (itr.hasNext()) { // Read every page
            Page page = (Page) itr.next();
        	
        	System.out.println("Page Num: " + pageNum);
                    
            int num_annots = page.getNumAnnots();
            
            for (int i = 0; i < num_annots; ++i) {
                Annot annot = page.getAnnot(i);
                
                // Invalid annotations are skipped entirely, including their log lines.
                if (annot.isValid()) {
                    System.out.println("Annot Type: " + annot.getSDFObj().get("Subtype").value().getName());
                    
                    double[] pos = annot.getRect().get();
                    System.out.println("  Position: , " + pos[0] + ", " + pos[1] + ", " + pos[2] + ", " + pos[3]);
                    
                    // Annotations of any other type fall out of the switch without being touched.
                    switch (annot.getType()) { // only link annotations are processed
                        case Annot.e_Link: {
                        	Link linkAnnot = new Link(annot);
                        	Action annotAction = linkAnnot.getAction();
                        	
                        	// Links without an action, and actions of any kind other than URI, are
                        	// ignored.
                        	if (annotAction != null && 
                        		annotAction.isValid() && 
                        		annotAction.getType() == Action.e_URI) 
                            { // check if there is a URI action associated...
                        		
                        		final String annotUri = annotAction.getSDFObj().get("URI").value().getAsPDFText();
                        		
                        		String targetURI;
                        		
                        		if (annotUri.startsWith(URL_PREFIX_EMBED))
                        		{
                        			targetURI = annotUri.replace(URL_PREFIX_EMBED, "");
                        			
                        			if (!targetURI.contains(URL_PREFIX_HTTP) &&
                        					!targetURI.contains(URL_PREFIX_HTTPS))
                        			{
                        				targetURI = URL_PREFIX_HTTP + targetURI;
                        			}
                        			
                        			// The extension is read as the tagged URL will end, without its options group
                        			String uriWithoutOptions = removeOptionsFromURI(targetURI);
                        			
                        			// Branches are tried in order and the first match wins:
                        			// YouTube, then the four local markers, then the video, audio
                        			// and image extensions, and finally the web page default.
                        			// Every later branch reads options from the full URI before
                        			// stripping them, because removeOptionsFromURI removes the
                        			// group.
                        			if (targetURI.startsWith(URL_PREFIX_HTTP + ANNOT_TYPE_VIDEO_YOUTUBE_URL)) //Youtube Video
                        			{
                        				System.out.println("YouTube Video Annotation");
                        				
                        				// The YouTube URI is passed on with any bracket group
                        				// still attached and with an empty options map.
                        				embedObject(AnnotationEmbeddedObjectType.YOUTUBE_OBJECT_ANNOT, linkAnnot, targetURI, new HashMap<String, String>());
                        			}
                        			else if (targetURI.contains(ANNOT_TYPE_VIDEO_LOCAL)) // Video
                    				{
                        				System.out.println("Local Video Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				// Both arms strip options the same way and differ only in
                        				// the popup or inline type given to embedObject; the same
                        				// holds in every branch below.
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP, linkAnnot, targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);                        				
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                            				embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT, linkAnnot, targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                    				}
                        			else if (targetURI.contains(ANNOT_TYPE_AUDIO_LOCAL)) // Audio
                    				{
                        				System.out.println("Local Audio Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                    				}
                        			else if (targetURI.contains(ANNOT_TYPE_HTML_LOCAL)) // Local HTML file
                    				{
                        				System.out.println("Local Web Page Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                    				}
                        			else if (targetURI.contains(ANNOT_TYPE_IMAGE_LOCAL)) // Local Image
                    				{
                        				System.out.println("Local Image Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT, linkAnnot, "file://" + targetURI.replace("http://localhost/", pdfUrl.replace(LANNELOR_CONSTANTS.CONTENT_PDF, "")), options);
                        				}
                    				}
                        			else if (uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_M3U8) || 
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_AVI) || 
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_MPG) || 
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_MPEG) ||
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_M4V) || 
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_VIDEO_MP4)) // Video
                    				{
                        				System.out.println("Video Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP, linkAnnot, targetURI, options);                        				
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                            				embedObject(AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT, linkAnnot, targetURI, options);
                        				}
                    				}
                        			else if (uriWithoutOptions.endsWith(ANNOT_TYPE_AUDIO_M4A) || 
                        					uriWithoutOptions.endsWith(ANNOT_TYPE_AUDIO_MP3)) // Audio
                    				{
                        				System.out.println("Audio Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP, linkAnnot, targetURI, options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT, linkAnnot, targetURI, options);
                        				}
                    				}
                        			else if (uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_JPG) ||
                        					 uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_JPEG) ||
                        					 uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_PNG) ||
                        					 uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_TIFF) ||
                        					 uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_TIF) ||
                        					 uriWithoutOptions.endsWith(ANNOT_TYPE_IMAGE_BMP)) // Image
                    				{
                        				System.out.println("Image Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP, linkAnnot, targetURI, options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT, linkAnnot, targetURI, options);
                        				}
                    				}
                        			else // default to Web Page
                    				{
                        				// Anything not matched above becomes a web page object,
                        				// including https YouTube addresses and upper-case
                        				// extensions.
                        				System.out.println("Web Page Annotation");
                        				
                        				Map<String, String> options = new HashMap<String, String>();
                        				
                        				if (hasURIOptions(targetURI))
                        				{
                        					options = getOptionsFromURI(targetURI);
                        				}
                        				
                        				if (hasPopoverURIOptions(targetURI))
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP, linkAnnot, targetURI, options);
                        				}
                        				else
                        				{
                        					targetURI = removeOptionsFromURI(targetURI);
                        					
                        					embedObject(AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT, linkAnnot, targetURI, options);
                        				}
                    				}
                        		}
                            }
                        }                            
                        // Ends the switch after each link annotation, whether or not it was
                        // tagged.
                        break;
                    }
                    
            		
                }
            }
            
            pageNum++;
        }
	}
	
	/**
	 * Searches the whole URI, not just the option group, and ignores case. Both "[mode:POPOVER]"
	 * and a path such as "/popover-demo/" count as popover.
	 */
	public static boolean hasPopoverURIOptions(String targetURI)
	{
		return (StringUtils.containsIgnoreCase(targetURI, ANNOT_TYPE_MODE_POPOVER));
	}
	
	/**
	 * True when both brackets occur anywhere in any order; nothing checks that ']' comes after
	 * '['.
	 */
	public static boolean hasURIOptions(String targetURI)
	{
		return (StringUtils.contains(targetURI, "[") && StringUtils.contains(targetURI, "]"));
	}
	
	public static String removeOptionsFromURI(String targetURI)
	{		
		if (StringUtils.contains(targetURI, "[") && StringUtils.contains(targetURI, "]"))
		{			
			int index1 = targetURI.indexOf("[");
			int index2 = targetURI.indexOf("]");
			
			String opts = targetURI.substring(index1, index2 + 1);
			
			if (!StringUtils.containsIgnoreCase(targetURI, URL_TAG_TRACKING))
			{
				targetURI = targetURI.replace(opts, "");
			}
		}
		return targetURI;
	}
	
	/**
	 * Parses the first bracket group into trimmed key and value pairs, so "[mode: popover, size:
	 * 300x200]" gives {mode=popover, size=300x200}. StringUtils.split drops empty pieces, so ",,"
	 * adds nothing, and a URI without both brackets yields a new empty map.
	 */
	public static Map<String, String> getOptionsFromURI(String targetURI)
	{	
		if (StringUtils.contains(targetURI, "[") && StringUtils.contains(targetURI, "]"))
		{
			Map<String, String> optionsMap = new HashMap<String, String>();
			
			int index1 = targetURI.indexOf("[");
			int index2 = targetURI.indexOf("]");
			
			String options = targetURI.substring(index1 + 1, index2);
									
			String[] optionsArr = StringUtils.split(options, ",");
			
			for (String option : optionsArr) 
			{
				try
				{
					String[] optionsTemp = StringUtils.split(option, ":");
					optionsMap.put(StringUtils.trim(optionsTemp[0]), StringUtils.trim(optionsTemp[1]));
				}
				catch (Exception e)
				{
					// The failure is only logged when it has a message, and parsing carries on
					// with the next item.
					if (!StringUtils.isBlank(e.getMessage()))
					{
						Log.e("AnnotationTraverser", e.getMessage());
					}					
				}
			}
			return optionsMap;
		}
		else
		{
			return new HashMap<String, String>();
		}
	}
	
	/**
	 * AnnotObjectType is stored as a number, while URL and each option are stored as PDF names.
	 * Options are written after URL, so an option keyed "URL" or "AnnotObjectType" replaces the
	 * value just set. Any exception is logged and swallowed, so earlier puts can stay in place
	 * while later ones are missing.
	 */
	private static void embedObject(AnnotationEmbeddedObjectType annotationEmbeddedObjectType, Link linkAnnot, String targetURI, Map<String, String> options) throws PDFNetException
	{
		try
		{
			Obj link = linkAnnot.getSDFObj();
			
			link.putNumber(ANNOT_OBJECT_TYPE, annotationEmbeddedObjectType.ordinal());
			
			link.putName(ANNOT_URL, targetURI);
			
			for (Map.Entry<String, String> entry : options.entrySet())
			{
				link.putName(entry.getKey(), entry.getValue());		
			}
		}
		catch (Exception e)
		{
			if (!StringUtils.isBlank(e.getMessage()))
			{
				Log.e("AnnotationTraverser - Embedded Annotation Object", e.getMessage());
			}					
		}
	}
	
	/**
	 * A hand-written inverse of ordinal() that must follow the enum's declaration order; any value
	 * outside 0 to 8 returns null, so callers must handle null.
	 */
	public static AnnotationEmbeddedObjectType AnnotationEmbeddedObjectTypeFromOrdinalValue(int intValue) {

	    AnnotationEmbeddedObjectType value = null;
	    switch (intValue) {
	        case 0:
	            value = AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT;
	            break;
	        case 1:
	            value = AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT;
	            break;
	        case 2:
	            value = AnnotationEmbeddedObjectType.YOUTUBE_OBJECT_ANNOT;
	            break;
	        case 3:
	            value = AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT;
	            break;
	        case 4:
	            value = AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT;
	            break;
	        case 5:
	            value = AnnotationEmbeddedObjectType.AUDIO_OBJECT_ANNOT_POPUP;
	            break;
	        case 6:
	            value = AnnotationEmbeddedObjectType.VIDEO_OBJECT_ANNOT_POPUP;
	            break;
	        case 7:
	            value = AnnotationEmbeddedObjectType.IMAGE_OBJECT_ANNOT_POPUP;
	            break;
	        case 8:
	            value = AnnotationEmbeddedObjectType.WEB_OBJECT_ANNOT_POPUP;
	            break;
	    }
	    return value;
	}
}
