// Stand-in for the PDF SDK's pdftron.PDF.Destination: the page a GoTo action points at.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import pdftron.Common.PDFNetException;

public class Destination
{
	private final PDFDoc doc;
	private final PDPageDestination dest;

	Destination(PDFDoc doc, PDPageDestination dest)
	{
		this.doc = doc;
		this.dest = dest;
	}

	public Page getPage() throws PDFNetException
	{
		int index = dest.retrievePageNumber();
		if (index < 0)
			throw new PDFNetException("Destination page not in document", null);
		return new Page(doc, index + 1);
	}
}
