package nl.siegmann.epublib.domain;

/*
 * Stand-in for epublib's SpineReference, as this app's modified copy is called: one itemref of
 * the spine.
 */
public class SpineReference {

	private final Resource resource;
	private final boolean linear;

	public SpineReference(Resource resource, boolean linear) {
		this.resource = resource;
		this.linear = linear;
	}

	Resource getResource() {
		return resource;
	}

	/**
	 * False when the itemref says linear="no".
	 */
	public boolean isLinear() {
		return linear;
	}
}
