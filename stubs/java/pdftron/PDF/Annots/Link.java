// Stand-in for the PDF SDK's pdftron.PDF.Annots.Link: a link annotation and its action.
package pdftron.PDF.Annots;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;

public class Link extends Annot
{
	public Link(Annot annot)
	{
		super(annot);
	}

	@Override
	public Action getAction() throws PDFNetException
	{
		return super.getAction();
	}
}
