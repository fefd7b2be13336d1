// Stand-in for the PDF SDK's pdftron.PDF.PDFDoc: a PDF document, opened and read with Apache PDFBox.
package pdftron.PDF;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;

import pdftron.Common.PDFNetException;

public class PDFDoc
{
	private final File file;
	/** Null while the document needs a password to open. */
	PDDocument document;

	public PDFDoc(String path) throws PDFNetException
	{
		file = new File(path);
		try
		{
			document = PDDocument.load(file);
		}
		catch (InvalidPasswordException e)
		{
			document = null;
		}
		catch (IOException e)
		{
			throw new PDFNetException(e.getMessage(), e);
		}
	}

	public boolean isEncrypted() throws PDFNetException
	{
		return document == null || document.isEncrypted();
	}

	/** False while a password is needed (see initStdSecurityHandler). */
	public boolean initSecurityHandler() throws PDFNetException
	{
		return document != null;
	}

	/** Opens a password-protected document with its password; false when the password is wrong. */
	public boolean initStdSecurityHandler(String password) throws PDFNetException
	{
		try
		{
			if (document == null)
				document = PDDocument.load(file, password);
			return true;
		}
		catch (InvalidPasswordException e)
		{
			return false;
		}
		catch (IOException e)
		{
			throw new PDFNetException(e.getMessage(), e);
		}
	}

	/** Releases the document and its file. */
	public void close() throws PDFNetException
	{
		try
		{
			if (document != null)
				document.close();
		}
		catch (IOException e)
		{
			throw new PDFNetException(e.getMessage(), e);
		}
	}

	public int getPageCount() throws PDFNetException
	{
		return document.getNumberOfPages();
	}

	public PageIterator getPageIterator() throws PDFNetException
	{
		return new PageIterator(this);
	}

	public Bookmark getFirstBookmark() throws PDFNetException
	{
		PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
		return new Bookmark(this, outline == null ? null : outline.getFirstChild(), 0);
	}
}
