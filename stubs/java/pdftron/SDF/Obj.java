// Stand-in for the PDF SDK's pdftron.SDF.Obj: one PDF object, here an Apache PDFBox COS object.
// Dictionary writes go straight into the PDFBox document's own COSDictionary.
package pdftron.SDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;

public class Obj
{
	private final COSBase base;

	public Obj(COSBase base)
	{
		this.base = base;
	}

	/** The entry under key in this dictionary; its value() is null when the key is missing. */
	public DictIterator get(String key)
	{
		return new DictIterator(findObj(key));
	}

	/** The value under key in this dictionary, or null when the key is missing. */
	public Obj findObj(String key)
	{
		COSBase value = ((COSDictionary) base).getDictionaryObject(key);
		return value == null ? null : new Obj(value);
	}

	public String getAsPDFText()
	{
		return ((COSString) base).getString();
	}

	public String getName()
	{
		return ((COSName) base).getName();
	}

	public double getNumber()
	{
		return ((COSNumber) base).floatValue();
	}

	public void putNumber(String key, double value)
	{
		((COSDictionary) base).setItem(key, new COSFloat((float) value));
	}

	public void putName(String key, String name)
	{
		((COSDictionary) base).setName(key, name);
	}
}
