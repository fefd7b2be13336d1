// Stand-in for the PDF SDK's pdftron.PDF.Bookmark: an entry of the document outline (PDFBox outline item).
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import pdftron.Common.PDFNetException;

public class Bookmark
{
	private final PDFDoc doc;
	/** Null past the last entry of a level. */
	private final PDOutlineItem item;
	/** 0 for the top level, one more for each level below. */
	private final int indent;

	Bookmark(PDFDoc doc, PDOutlineItem item, int indent)
	{
		this.doc = doc;
		this.item = item;
		this.indent = indent;
	}

	public boolean isValid() throws PDFNetException
	{
		return item != null;
	}

	public boolean hasChildren() throws PDFNetException
	{
		return item.hasChildren();
	}

	public Bookmark getFirstChild() throws PDFNetException
	{
		return new Bookmark(doc, item.getFirstChild(), indent + 1);
	}

	public Bookmark getNext() throws PDFNetException
	{
		return new Bookmark(doc, item.getNextSibling(), indent);
	}

	public int getIndent() throws PDFNetException
	{
		return indent;
	}

	public String getTitle() throws PDFNetException
	{
		return item.getTitle();
	}

	public Action getAction() throws PDFNetException
	{
		return Action.of(doc, item.getCOSObject());
	}
}
