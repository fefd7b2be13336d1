// Stand-in for the PDF SDK's pdftron.PDF.Annot: an annotation of a page, a PDFBox annotation here.
package pdftron.PDF;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import pdftron.Common.PDFNetException;
import pdftron.SDF.Obj;

public class Annot
{
	public static final int e_Link = 1;

	private final PDFDoc doc;
	/** Null for the invalid annotation PDFViewCtrl.getAnnotationAt gives where there is none. */
	private final PDAnnotation annotation;

	Annot(PDFDoc doc, PDAnnotation annotation)
	{
		this.doc = doc;
		this.annotation = annotation;
	}

	protected Annot(Annot annot)
	{
		this(annot.doc, annot.annotation);
	}

	public boolean isValid() throws PDFNetException
	{
		return annotation != null;
	}

	/** e_Link for a link; -1 for any other kind. */
	public int getType() throws PDFNetException
	{
		return annotation instanceof PDAnnotationLink ? e_Link : -1;
	}

	/** The annotation's own dictionary in the document. */
	public Obj getSDFObj() throws PDFNetException
	{
		return new Obj(annotation.getCOSObject());
	}

	public Rect getRect() throws PDFNetException
	{
		PDRectangle r = annotation.getRectangle();
		return new Rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
	}

	/** For Link: the annotation's action, or null when it has none. */
	protected Action getAction() throws PDFNetException
	{
		return Action.of(doc, annotation.getCOSObject());
	}
}
