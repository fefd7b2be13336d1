package nl.siegmann.epublib.epub;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Guide;
import nl.siegmann.epublib.domain.GuideReference;
import nl.siegmann.epublib.domain.MediaType;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Stand-in for epublib's EpubReader, as this app's modified copy is called: reads a book unpacked
 * into a folder (META-INF/container.xml, then the package document's manifest, spine, guide and
 * NCX or EPUB 3 navigation document), and tells from a .epub (or its unpacked folder) whether it
 * is fixed layout and which files META-INF/encryption.xml names as encrypted. XML is read with
 * the platform's javax.xml parser.
 */
public class EpubReader {

	private static final String OPS_NAMESPACE = "http://www.idpf.org/2007/ops";

	// Font obfuscation is named in encryption.xml too, but it is no encryption of the file
	private static final List<String> FONT_OBFUSCATION = Arrays.asList("http://www.idpf.org/2008/embedding", "http://ns.adobe.com/pdf/enc#RC");

	/**
	 * Reads the book unpacked into the folder at path. Every resource is read from its file when
	 * it is asked for, so lazyTypes changes nothing, and files named in encryption.xml keep their
	 * encrypted bytes. When encrypted is set and the table of contents document is one of those
	 * files, it is decrypted with cipher before it is read. The XML documents name their own
	 * encoding.
	 */
	public Book readEpubLazyFixedLayout(String path, String encoding, List<MediaType> lazyTypes, Cipher cipher, boolean encrypted) throws IOException,
			GeneralSecurityException {
		String opfPath = getOpfPath(path);
		String opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
		Element opf = parse(read(path, opfPath));

		Resources resources = new Resources();
		Map<String, Resource> resourcesById = new HashMap<String, Resource>();
		Resource nav = null;
		for (Element item : elements(opf, "item")) {
			String href = Uri.decode(item.getAttribute("href"));
			Resource resource = new Resource(href, new File(path, opfDir + href));
			resources.add(resource);
			resourcesById.put(item.getAttribute("id"), resource);
			if (Arrays.asList(item.getAttribute("properties").split(" ")).contains("nav")) {
				nav = resource;
			}
		}

		Element spineElement = elements(opf, "spine").get(0);
		List<SpineReference> spineReferences = new ArrayList<SpineReference>();
		for (Element itemref : elements(spineElement, "itemref")) {
			Resource resource = resourcesById.get(itemref.getAttribute("idref"));
			if (resource != null) {
				spineReferences.add(new SpineReference(resource, !"no".equals(itemref.getAttribute("linear"))));
			}
		}
		Resource toc = resourcesById.get(spineElement.getAttribute("toc"));
		if (toc == null) {
			toc = nav;
		}
		Spine spine = new Spine(spineReferences, toc, "rtl".equals(spineElement.getAttribute("page-progression-direction")));

		List<GuideReference> guideReferences = new ArrayList<GuideReference>();
		for (Element reference : elements(opf, "reference")) {
			guideReferences.add(new GuideReference(reference.getAttribute("type"), resources.getByHref(Uri.decode(reference.getAttribute("href")))));
		}

		List<TOCReference> tocReferences = new ArrayList<TOCReference>();
		if (toc != null) {
			byte[] data = toc.getData();
			if (encrypted && cipher != null && getEncryptedFilesList(path, encoding).contains(opfDir + toc.getHref())) {
				data = cipher.doFinal(data);
			}
			Element tocDocument = parse(data);
			if ("ncx".equals(tocDocument.getLocalName())) {
				tocReferences = readNavPoints(elements(tocDocument, "navMap").get(0), toc.getHref(), resources);
			} else {
				for (Element navElement : elements(tocDocument, "nav")) {
					if ("toc".equals(navElement.getAttributeNS(OPS_NAMESPACE, "type"))) {
						tocReferences = readNavList(children(navElement, "ol").get(0), toc.getHref(), resources);
					}
				}
			}
		}

		return new Book(resources, spine, new Guide(guideReferences), new TableOfContents(tocReferences));
	}

	/**
	 * The files META-INF/encryption.xml names as encrypted, as it names them (relative to the
	 * book's root), from a .epub or its unpacked folder at path; empty when there is no
	 * encryption.xml.
	 */
	public List<String> getEncryptedFilesList(String path, String encoding) throws IOException {
		List<String> files = new ArrayList<String>();
		byte[] data = read(path, "META-INF/encryption.xml");
		if (data != null) {
			for (Element encryptedData : elements(parse(data), "EncryptedData")) {
				List<Element> methods = children(encryptedData, "EncryptionMethod");
				if (methods.isEmpty() || !FONT_OBFUSCATION.contains(methods.get(0).getAttribute("Algorithm"))) {
					for (Element reference : elements(encryptedData, "CipherReference")) {
						files.add(reference.getAttribute("URI"));
					}
				}
			}
		}
		return files;
	}

	/**
	 * True when the .epub (or its unpacked folder) at path names any encrypted file.
	 */
	public boolean isEncrypted(String path, String encoding) throws IOException {
		return !getEncryptedFilesList(path, encoding).isEmpty();
	}

	/**
	 * True when the .epub (or its unpacked folder) at path is laid out in fixed pages: rendition:layout
	 * pre-paginated or fixed-layout true in the package document, or fixed-layout true in the
	 * display options of META-INF/com.apple.ibooks.display-options.xml.
	 */
	public boolean isFixedLayout(String path, String encoding) throws IOException {
		for (Element meta : elements(parse(read(path, getOpfPath(path))), "meta")) {
			if (("rendition:layout".equals(meta.getAttribute("property")) && "pre-paginated".equals(meta.getTextContent().trim()))
					|| ("fixed-layout".equals(meta.getAttribute("name")) && "true".equals(meta.getAttribute("content")))) {
				return true;
			}
		}

		byte[] displayOptions = read(path, "META-INF/com.apple.ibooks.display-options.xml");
		if (displayOptions != null) {
			for (Element option : elements(parse(displayOptions), "option")) {
				if ("fixed-layout".equals(option.getAttribute("name")) && "true".equals(option.getTextContent().trim())) {
					return true;
				}
			}
		}
		return false;
	}

	private String getOpfPath(String path) throws IOException {
		return elements(parse(read(path, "META-INF/container.xml")), "rootfile").get(0).getAttribute("full-path");
	}

	// NCX: each navPoint has a navLabel, a content src relative to the NCX, and its sub-points
	private List<TOCReference> readNavPoints(Element parent, String tocHref, Resources resources) {
		List<TOCReference> references = new ArrayList<TOCReference>();
		for (Element navPoint : children(parent, "navPoint")) {
			String title = children(navPoint, "navLabel").get(0).getTextContent().trim();
			String href = resolve(tocHref, Uri.decode(children(navPoint, "content").get(0).getAttribute("src")));
			references.add(new TOCReference(title, href, resources.getByHref(href), readNavPoints(navPoint, tocHref, resources)));
		}
		return references;
	}

	// EPUB 3 nav: each li has an a (or a span heading) and may hold an ol of sub-entries
	private List<TOCReference> readNavList(Element ol, String tocHref, Resources resources) {
		List<TOCReference> references = new ArrayList<TOCReference>();
		for (Element li : children(ol, "li")) {
			List<Element> links = children(li, "a");
			Element label = links.isEmpty() ? children(li, "span").get(0) : links.get(0);
			String title = label.getTextContent().trim().replaceAll("\\s+", " ");
			String href = links.isEmpty() ? null : resolve(tocHref, Uri.decode(label.getAttribute("href")));
			Resource resource = href == null ? null : resources.getByHref(href);

			List<Element> subLists = children(li, "ol");
			List<TOCReference> subEntries = subLists.isEmpty() ? new ArrayList<TOCReference>() : readNavList(subLists.get(0), tocHref, resources);
			references.add(new TOCReference(title, href, resource, subEntries));
		}
		return references;
	}

	// Resolves an href relative to the document at baseHref into one relative to the package
	// document's folder, e.g. "Text/nav.xhtml" and "../Text/ch1.xhtml#a" give "Text/ch1.xhtml#a"
	private String resolve(String baseHref, String href) {
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : (baseHref.substring(0, baseHref.lastIndexOf('/') + 1) + href).split("/")) {
			if (part.equals("..")) {
				parts.pollLast();
			} else if (!part.equals(".")) {
				parts.add(part);
			}
		}
		return StringUtils.join(parts, "/");
	}

	// The entry's bytes from the unpacked folder or the .epub at path; null when it has none
	private byte[] read(String path, String entry) throws IOException {
		File book = new File(path);
		if (book.isDirectory()) {
			File file = new File(book, entry);
			return file.exists() ? FileUtils.readFileToByteArray(file) : null;
		}

		ZipFile zipFile = new ZipFile(book);
		try {
			ZipEntry zipEntry = zipFile.getEntry(entry);
			return zipEntry == null ? null : IOUtils.toByteArray(zipFile.getInputStream(zipEntry));
		} finally {
			zipFile.close();
		}
	}

	private Element parse(byte[] data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DTDs named by XHTML documents are not fetched
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			return builder.parse(new ByteArrayInputStream(data)).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	private List<Element> elements(Element root, String localName) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private List<Element> children(Element parent, String localName) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
