// Stand-in for the PDF SDK's pdftron.PDF.Page: one page (numbered from 1) of a PDFBox document.
package pdftron.PDF;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import pdftron.Common.PDFNetException;

public class Page
{
	private final PDFDoc doc;
	final PDPage page;
	private final int index;

	Page(PDFDoc doc, int index)
	{
		this.doc = doc;
		this.index = index;
		this.page = doc.document.getPage(index - 1);
	}

	public int getIndex() throws PDFNetException
	{
		return index;
	}

	public int getNumAnnots() throws PDFNetException
	{
		return annotations().size();
	}

	public Annot getAnnot(int i) throws PDFNetException
	{
		return new Annot(doc, annotations().get(i));
	}

	/** New wrappers on each call, over the same annotation dictionaries of the document. */
	private List<PDAnnotation> annotations() throws PDFNetException
	{
		try
		{
			return page.getAnnotations();
		}
		catch (IOException e)
		{
			throw new PDFNetException(e.getMessage(), e);
		}
	}
}
