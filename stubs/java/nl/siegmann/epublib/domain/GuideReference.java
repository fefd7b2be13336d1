package nl.siegmann.epublib.domain;

/*
 * Stand-in for epublib's GuideReference, as this app's modified copy is called: one reference of
 * the guide, with its type and the resource it points at.
 */
public class GuideReference {

	public static final String TITLE_PAGE = "title-page";

	private final String type;
	private final Resource resource;

	public GuideReference(String type, Resource resource) {
		this.type = type;
		this.resource = resource;
	}

	String getType() {
		return type;
	}

	/**
	 * The resource the reference points at, or null when the manifest has none at its href.
	 */
	public Resource getResource() {
		return resource;
	}
}
