package nl.siegmann.epublib.domain;

/*
 * Stand-in for epublib's MediaType, as this app's modified copy is called: a media type by name,
 * as MediatypeService names them.
 */
public class MediaType {

	private final String name;

	public MediaType(String name) {
		this.name = name;
	}
}
