package nl.siegmann.epublib.domain;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.siegmann.epublib.util.StringUtil;

/*
 * Stand-in for epublib's Resources, as this app's modified copy is called: the manifest of a
 * book, in manifest order, found by href.
 */
public class Resources {

	private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();

	public void add(Resource resource) {
		resources.put(resource.getHref(), resource);
	}

	/**
	 * The resource at href (relative to the package document's folder; a #fragment is ignored),
	 * or null.
	 */
	public Resource getByHref(String href) {
		return resources.get(StringUtil.substringBefore(href, '#'));
	}

	public Collection<String> getAllHrefs() {
		return resources.keySet();
	}
}
