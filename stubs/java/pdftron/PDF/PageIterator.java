// Stand-in for the PDF SDK's pdftron.PDF.PageIterator: walks a document's pages in order.
package pdftron.PDF;

public class PageIterator
{
	private final PDFDoc doc;
	private int index = 0;

	PageIterator(PDFDoc doc)
	{
		this.doc = doc;
	}

	public boolean hasNext()
	{
		return index < doc.document.getNumberOfPages();
	}

	public Page next()
	{
		return new Page(doc, ++index);
	}
}
