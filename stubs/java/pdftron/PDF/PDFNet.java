// Stand-in for the PDF SDK's pdftron.PDF.PDFNet: the SDK's own start. Nothing is checked or granted.
package pdftron.PDF;

import android.content.Context;

public class PDFNet
{
	public static void initialize(Context context, String licenseKey)
	{
	}
}
