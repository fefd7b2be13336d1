package nl.siegmann.epublib.domain;

import java.util.List;

/*
 * Stand-in for epublib's TOCReference, as this app's modified copy is called: one entry of the
 * table of contents, with its sub-entries.
 */
public class TOCReference {

	private final String title;
	private final String completeHref;
	private final Resource resource;
	private final List<TOCReference> children;

	/**
	 * completeHref is relative to the package document's folder and keeps its #fragment; resource
	 * is null for an entry that points nowhere in the manifest.
	 */
	public TOCReference(String title, String completeHref, Resource resource, List<TOCReference> children) {
		this.title = title;
		this.completeHref = completeHref;
		this.resource = resource;
		this.children = children;
	}

	public String getTitle() {
		return title;
	}

	public String getCompleteHref() {
		return completeHref;
	}

	public Resource getResource() {
		return resource;
	}

	public List<TOCReference> getChildren() {
		return children;
	}
}
