package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for epublib's Guide, as this app's modified copy is called: the references of the
 * package document's guide.
 */
public class Guide {

	private final List<GuideReference> references;

	public Guide(List<GuideReference> references) {
		this.references = references;
	}

	/**
	 * The references of the given type (for example GuideReference.TITLE_PAGE), in guide order.
	 */
	public List<GuideReference> getGuideReferencesByType(String type) {
		List<GuideReference> result = new ArrayList<GuideReference>();
		for (GuideReference reference : references) {
			if (reference.getType().equalsIgnoreCase(type)) {
				result.add(reference);
			}
		}
		return result;
	}
}
