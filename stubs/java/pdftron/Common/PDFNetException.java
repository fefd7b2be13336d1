// Stand-in for the PDF SDK's pdftron.Common.PDFNetException: the error its document calls raise.
package pdftron.Common;

public class PDFNetException extends Exception
{
	public PDFNetException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
