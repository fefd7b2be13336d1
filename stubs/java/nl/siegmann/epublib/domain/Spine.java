package nl.siegmann.epublib.domain;

import java.util.List;

/*
 * Stand-in for epublib's Spine, as this app's modified copy is called: the reading order of a
 * book, its table of contents document and its page progression direction.
 */
public class Spine {

	private final List<SpineReference> spineReferences;
	private final Resource tocResource;
	private final boolean rightToLeft;

	public Spine(List<SpineReference> spineReferences, Resource tocResource, boolean rightToLeft) {
		this.spineReferences = spineReferences;
		this.tocResource = tocResource;
		this.rightToLeft = rightToLeft;
	}

	public int size() {
		return spineReferences.size();
	}

	/**
	 * The resource at index in reading order, or null when index is outside the spine.
	 */
	public Resource getResource(int index) {
		if (index < 0 || index >= spineReferences.size()) {
			return null;
		}
		return spineReferences.get(index).getResource();
	}

	public List<SpineReference> getSpineReferences() {
		return spineReferences;
	}

	/**
	 * The NCX the spine names, or else the EPUB 3 navigation document; null when there is none.
	 */
	public Resource getTocResource() {
		return tocResource;
	}

	/**
	 * The first spine position of the resource at href, or -1.
	 */
	public int getResourceIndex(String href) {
		for (int i = 0; i < spineReferences.size(); i++) {
			if (spineReferences.get(i).getResource().getHref().equals(href)) {
				return i;
			}
		}
		return -1;
	}

	public int getResourceIndex(Resource resource) {
		return getResourceIndex(resource.getHref());
	}

	/**
	 * True when the spine's page-progression-direction is rtl.
	 */
	public boolean isRightToLeft() {
		return rightToLeft;
	}
}
