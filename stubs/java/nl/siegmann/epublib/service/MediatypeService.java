/*
 * Each constant here holds only a name, not the file extensions epublib's MediaType keeps, and
 * this EpubReader ignores the lazy types passed to it.
 */
package nl.siegmann.epublib.service;

import nl.siegmann.epublib.domain.MediaType;

/*
 * Stand-in for epublib's MediatypeService, as this app's modified copy is called: the media types
 * the reader activity names.
 */
public class MediatypeService {

	public static final MediaType CSS = new MediaType("text/css");
	public static final MediaType GIF = new MediaType("image/gif");
	public static final MediaType JPG = new MediaType("image/jpeg");
	public static final MediaType PNG = new MediaType("image/png");
	public static final MediaType SVG = new MediaType("image/svg+xml");
	public static final MediaType OPENTYPE = new MediaType("application/vnd.ms-opentype");
	public static final MediaType TTF = new MediaType("application/x-truetype-font");
	public static final MediaType XPGT = new MediaType("application/adobe-page-template+xml");
	public static final MediaType M4V = new MediaType("video/x-m4v");
	public static final MediaType OGG = new MediaType("audio/ogg");
	public static final MediaType MP3 = new MediaType("audio/mpeg");
	public static final MediaType MP4 = new MediaType("video/mp4");
	public static final MediaType SMIL = new MediaType("application/smil+xml");
	public static final MediaType PLS = new MediaType("application/pls+xml");
}
