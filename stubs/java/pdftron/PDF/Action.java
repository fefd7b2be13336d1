// Stand-in for the PDF SDK's pdftron.PDF.Action: a link's or outline entry's action dictionary.
package pdftron.PDF;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Action
{
	public static final int e_GoTo = 0;
	public static final int e_URI = 1;

	private static final COSName GOTO = COSName.getPDFName("GoTo");

	private final PDFDoc doc;
	private final COSDictionary action;

	private Action(PDFDoc doc, COSDictionary action)
	{
		this.doc = doc;
		this.action = action;
	}

	/**
	 * The action (A) of a link or outline dictionary; a plain destination (Dest) reads as a GoTo
	 * action to it. Null when there is neither.
	 */
	static Action of(PDFDoc doc, COSDictionary owner)
	{
		COSBase a = owner.getDictionaryObject(COSName.A);
		if (a instanceof COSDictionary)
			return new Action(doc, (COSDictionary) a);

		COSBase dest = owner.getDictionaryObject(COSName.DEST);
		if (dest == null)
			return null;

		COSDictionary goTo = new COSDictionary();
		goTo.setItem(COSName.S, GOTO);
		goTo.setItem(COSName.D, dest);
		return new Action(doc, goTo);
	}

	public boolean isValid() throws PDFNetException
	{
		return action != null;
	}

	/** e_GoTo, e_URI, or -1 for any other kind. */
	public int getType() throws PDFNetException
	{
		COSName type = action.getCOSName(COSName.S);
		if (GOTO.equals(type))
			return e_GoTo;
		if (COSName.URI.equals(type))
			return e_URI;
		return -1;
	}

	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(action);
	}

	/** The page destination of a GoTo action, named destinations resolved. */
	public Destination getDest() throws PDFNetException
	{
		try
		{
			PDDestination dest = PDDestination.create(action.getDictionaryObject(COSName.D));
			if (dest instanceof PDNamedDestination)
				dest = doc.document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
			if (!(dest instanceof PDPageDestination))
				throw new PDFNetException("No page destination", null);
			return new Destination(doc, (PDPageDestination) dest);
		}
		catch (IOException e)
		{
			throw new PDFNetException(e.getMessage(), e);
		}
	}
}
