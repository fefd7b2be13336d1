/*
 * Builds the app's lists of assets and opens or deletes downloaded ones. getSavedAssetsXml reads
 * the saved XML file into one string, getElements parses it and picks out every element named PDF,
 * and getLibraryAssets turns each element's children into a LannelorAsset. getReadingAssets takes
 * the downloaded products of a signed-in user, or, when signed out, the stored products whose ids
 * appear in that XML. The open methods start a viewer activity; encrypted books first need a
 * sign-in and, for PDFs, a stored licence key. deleteFile chooses by file extension which files
 * and stored records to remove.
 */
package za.co.lannelor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.activities.EpubReaderActivity;
import za.co.lannelor.activities.MediaPlayerActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.LicenceKey;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.tasks.encryption.GetLicenceKey;

public class AssetManager {

	/**
	 * The name depends only on the application id, so each app id reads its own file in the JSON
	 * files directory.
	 */
	public String getSavedAssetsFileName() {
		// Example: the application id "za.co.lannelor" gives "lannelorJsonXml.xml". An id
		// without a dot gives "JsonXml.xml".
		return StringUtils.substringAfterLast(SettingsHelper.getApplicationId(), ".") + "JsonXml.xml";
	}

	/**
	 * Gives an empty list when the saved file is missing, because the XML string and then the
	 * element list come back null; gives null when parsing or mapping throws.
	 */
	public ArrayList<LannelorAsset> getLibraryAssets() {
		try {
			ArrayList<LannelorAsset> pdfs = new ArrayList<LannelorAsset>();
			List<Element> pdfElements = getElements(
					getSavedAssetsXml(), "PDF");

			if (pdfElements != null) {
				for (Element pdfElement : pdfElements) {
					LannelorAsset pdf = new LannelorAsset();
					Element id = pdfElement.getChild("id");
					Element product_id = pdfElement.getChild("product_id");
					Element title = pdfElement.getChild("title");
					Element asset_url = pdfElement.getChild("asset_url");
					Element asset_file_size = pdfElement
							.getChild("asset_file_size");
					Element product_reference_code = pdfElement
							.getChild("product_reference_code");
					Element asset_sha256 = pdfElement.getChild("asset_sha256");
					Element jacket_image = pdfElement.getChild("jacket_image");
					Element preview_url = pdfElement.getChild("preview_url");
					Element preview_jacket_image = pdfElement
							.getChild("preview_jacket_image");
					Element authors = pdfElement.getChild("authors");
					Element category = pdfElement.getChild("category");
					Element language = pdfElement.getChild("language");
					Element edition = pdfElement.getChild("edition");
					Element publisher = pdfElement.getChild("publisher");
					Element print_length = pdfElement.getChild("print_length");
					Element copyright = pdfElement.getChild("copyright");
					Element paid_product = pdfElement.getChild("paid_product");
					Element google_price = pdfElement.getChild("google_price");
					Element iap_id = pdfElement.getChild("iap_id");
					Element double_page_mode_on_first_page = pdfElement
							.getChild("double_page_mode_on_first_page");
					Element search_enabled = pdfElement
							.getChild("search_enabled");
					Element magazine_type = pdfElement
							.getChild("magazine_type");
					Element description = pdfElement.getChild("description");

					// A missing id gives 0; an id that is not a number is logged, setId is skipped
					// and the loop goes on with the next field.
					try {
						pdf.setId((id != null ? Integer.valueOf(id.getText())
								: 0));
					} catch (Exception e) {
						if (!StringUtils.isBlank(e.getMessage())) {
							Log.e(getClass().getSimpleName(), e.getMessage());
						}
					}
					pdf.setProduct_id((product_id != null ? product_id
							.getText() : null));
					pdf.setTitle((title != null ? title.getText() : null));
					pdf.setAsset_url((asset_url != null ? asset_url.getText()
							: null));
					pdf.setAsset_file_size((asset_file_size != null ? asset_file_size
							.getText() : null));
					pdf.setProduct_reference_code((product_reference_code != null ? product_reference_code.getText()
									: null));
					pdf.setAsset_sha256((asset_sha256 != null ? asset_sha256
							.getText() : null));
					pdf.setJacket_image((jacket_image != null ? jacket_image
							.getText() : null));
					pdf.setPreview_url((preview_url != null ? preview_url
							.getText() : null));
					pdf.setPreview_jacket_image((preview_jacket_image != null ? preview_jacket_image
							.getText() : null));
					pdf.setAuthors((authors != null ? authors.getText() : null));
					pdf.setCategory((category != null ? category.getText()
							: null));
					pdf.setLanguage((language != null ? language.getText()
							: null));
					pdf.setEdition((edition != null ? edition.getText() : null));
					pdf.setPublisher((publisher != null ? publisher.getText()
							: null));
					pdf.setPrint_length((print_length != null ? print_length
							.getText() : null));
					pdf.setCopyright((copyright != null ? copyright.getText()
							: null));
					// Boolean.valueOf is true only for the text "true" in any case, so "yes" or
					// "1" gives false.
					pdf.setPaidProduct((paid_product != null ? Boolean
							.valueOf(paid_product.getText()) : false));
					// A price that is not a number throws here, outside the inner try, so the
					// outer catch returns null for the whole list.
					pdf.setGoogle_price((google_price != null ? Double
							.parseDouble(google_price.getText()) : null));
					pdf.setIapId((iap_id != null ? iap_id.getText() : null));
					pdf.setDouble_page_mode_on_first_page((double_page_mode_on_first_page != null ? Boolean
							.parseBoolean(double_page_mode_on_first_page
									.getText()) : false));
					pdf.setSearch_enabled((search_enabled != null ? Boolean
							.parseBoolean(search_enabled.getText()) : false));
					pdf.setMagazine_type((magazine_type != null ? magazine_type
							.getText() : null));
					pdf.setDescription((description != null ? description
							.getText() : null));

					pdf.loadDownloadedAsset();

					if (pdf != null) {
						pdfs.add(pdf);
					}
				}
			}
			return pdfs;
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}

			return null;
		}
	}
	
	public ArrayList<LannelorAsset> getReadingAssets() {
		try {
			ArrayList<LannelorAsset> assets = new ArrayList<LannelorAsset>();
			
			if (LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				// The ids are reloaded before they are read, so the filter below uses the freshly
				// loaded download list.
				LannelorApplication.getInstance().getUserManager().loadDownloadProductIds();
				List<String> downloadedProductIds = LannelorApplication.getInstance().getUserManager().getDownloadProductIds();
				
				List<Product> products = Product.findAllProducts();
				
				for (Product product : products) {
					// Products are matched on their name against the download ids; products not
					// downloaded are left out.
					if (downloadedProductIds.contains(product.getName())) {
						LannelorAsset asset = Product.createLannelorAssetFromProduct(LannelorApplication.getInstance().getApplicationContext(), product);
						assets.add(asset);
					}
				}
			} else {
				List<Element> pdfElements = getElements(
						getSavedAssetsXml(), "PDF");
				
				if (pdfElements != null) {
					for (Element element : pdfElements) {
						Element productId = element.getChild("product_id");
						
						// A PDF element with no product_id, or whose id matches no stored product,
						// is skipped.
						Product product = productId != null ? Product.findProductByProductId(productId.getText()) : null;
						
						if (product != null) {
							LannelorAsset asset = Product.createLannelorAssetFromProduct(LannelorApplication.getInstance().getApplicationContext(), product);
							assets.add(asset);
						}
					}
				}
			}
			
			return assets;
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
		
		// Reached only when an exception was caught; a signed-out user with no saved file gets an
		// empty list instead.
		return null;
	}

	public void openPdf(final Activity activity, String pdfUrl, final LannelorAsset file) {
		try {
			PDFNet.initialize(activity,
					"YOUR_PDFNET_LICENSE_KEY");

			// The document is opened here only to check its encryption; the viewer is given the
			// path, not this PDFDoc.
			PDFDoc doc = new PDFDoc(pdfUrl);

			// Encrypted and not opened by the security handler: a signed-out user gets a dialog
			// whose OK button starts sign-in, and nothing is opened.
			if (doc.isEncrypted() && !doc.initSecurityHandler() 
					&& !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
					Dialog alert = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.user_sign_in_encrypt))
 							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()  {
 		                        public void onClick(DialogInterface dialog, int whichButton)  {
 		                        	LannelorApplication.getInstance().getUserManager().userSignIn(activity);
 		                        }
 		                })  
 		                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() { 
 		                        public void onClick(DialogInterface dialog, int whichButton) {
 		                        } 
 		                })  
 		                .create();  
 		                alert.show();
 		                
				doc.close();
				return;
			} else if (doc.isEncrypted() && !doc.initSecurityHandler() 
					&& LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
				try {
					// A signed-in user needs a stored licence key for this product id; with one,
					// the viewer opens straight away.
					LicenceKey licenceKey = LicenceKey.getLicenceKeyByAssetId(file.getProduct_id());
					
					if (licenceKey == null) {
						// With no key, a GetLicenceKey task is started for this asset, and this
						// method does not call finishLoadingPdf itself.
						final GetLicenceKey getLicenceKey = new GetLicenceKey(activity, file, file.getProduct_id(), true, false, true, true);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// From Honeycomb on, executeOnExecutor with the thread pool lets
								// the task run alongside other AsyncTasks; earlier releases use
								// plain execute.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  								
									getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getId());
								} else {
									getLicenceKey.execute(file.getId());
								}
									
								// Give up on fetching the licence key after 20 seconds
								Handler handler = new Handler();
								// The Handler is made inside the UI-thread Runnable, so the
								// timeout also runs on the UI thread.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The task is cancelled only while it is still running; a
										// task that is still pending or already finished is left
										// alone.
										if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
											getLicenceKey.cancel(true);
										}
									}
								}, 20000);
							}
						});
					} else {
						finishLoadingPdf(activity, pdfUrl, file);
					}
				} catch (Exception e) {
					
				}
			} else {
				// The PDF is not encrypted, or its security handler opened it, so the viewer can
				// start without a key.
				finishLoadingPdf(activity, pdfUrl, file);
			}
			doc.close();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}
	
	public void openEpub(Activity activity, EpubItem epubItem, LannelorAsset asset) {
	  	// Only the sign-in check applies to EPUBs; unlike PDFs, no licence key is looked up here.
	  	if (epubItem.isEncrypted() && !LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
			  	Dialog alert = new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.user_sign_in_encrypt))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int whichButton)  {
                        	LannelorApplication.getInstance().getUserManager().userSignIn(activity);
                        }
                })  
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int whichButton) {
                        } 
                })
                .create();  
                alert.show();
                
                return;
		  	}
		  	
			Intent myIntent = new Intent(activity, EpubReaderActivity.class);
			// The same path goes both as the intent data and as the "epub" extra.
			myIntent.setData(Uri.parse(asset.getAssetFile().getAbsolutePath()));
			myIntent.putExtra("epub", asset.getAssetFile().getAbsolutePath());
			myIntent.putExtra("lastPageNumber", epubItem.getLastPageNumber());
			myIntent.putExtra("productId", asset.getProduct_id());
			myIntent.putExtra("productIntId", asset.getId());
			myIntent.putExtra("title", asset.getTitle());
			myIntent.putExtra("encrypted", epubItem.isEncrypted());
			myIntent.putExtra("fixedLayout", epubItem.isFixedLayout());
			// Sets this activity's own result to the same intent before it starts the reader with
			// request code 99.
			activity.setResult(Activity.RESULT_OK, myIntent);
			activity.startActivityForResult(myIntent, 99);
	}
	
	/**
	 * Opens the asset's local file in the media player, passing its path and title in a bundle,
	 * with request code 1.
	 */
	public void openMediaFile(Activity activity, LannelorAsset file) {
		String mediaUrl = file.getAssetFile().getAbsolutePath();
		String mediaTitle = file.getTitle();
		
		Intent myIntent = new Intent(activity, MediaPlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("mediaUrl", mediaUrl);
		bundle.putString("mediaTitle", mediaTitle);
		myIntent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, myIntent);
		activity.startActivityForResult(myIntent, 1);
	}
	
	/**
	 * Returns true when the asset was removed; with no file on disk it sets RESULT_CANCELED on the
	 * activity and returns false.
	 */
	public boolean deleteFile(LannelorAsset file, Activity context) {
		boolean deleted = false;
		if (file.getAssetFile() == null) {
			context.setResult(Activity.RESULT_CANCELED);
		} else {
			// The extension is the asset URL text after its last dot, so ".../book.epub" gives
			// "epub"; a URL with no dot yields the whole URL and matches no branch.
			String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);
			
			if (StringUtils.equalsIgnoreCase(fileExt, "epub")) {
				File epub = file.getAssetFile();
				// An unpacked EPUB directory: the tree and its item, product and licence records
				// are removed, and true is returned even if the tree could not be deleted.
				if (epub.isDirectory())  {
					if (epub.exists() && epub.isDirectory()) {
                        try {
                            FileUtils.deleteDirectory(epub);
                        } catch (Exception e) {
                            if (!StringUtils.isBlank(e.getMessage())) {
                                Log.e(getClass().getSimpleName(), e.getMessage());
                            }
                        }
                    }

                    EpubItem.removeItem(file.getProduct_id());

                    Product.removeProduct(file.getProduct_id());
                    LicenceKey.removeLicenceKey(file.getProduct_id());

                    return true;
				}

                // An EPUB kept as a single file may have a sibling directory named after it, for
                // example /x/book.epub and /x/book, which is removed before the file itself below.
                String dirPath = file.getAssetFile().getAbsolutePath().substring(0, file.getAssetFile().getAbsolutePath().lastIndexOf("."));
                File dir = new File(dirPath);
                
                if (dir.exists() && dir.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(dir);
                    } catch (Exception e) {
                        if (!StringUtils.isBlank(e.getMessage())) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    }
                }

				EpubItem.removeItem(file.getProduct_id());
			} else if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
				// For a PDF only the item record is removed here; the file and other records are
				// handled by the delete below.
				PDFItem.removeItem(file.getProduct_id());
			} else if (StringUtils.equalsIgnoreCase(fileExt, "snap")) {
	        	PDFItem.removeItem(file.getProduct_id());
	        	
	        	// A snap asset is a directory, removed as a whole, so it returns true before the
	        	// single-file delete.
	        	File dir = file.getAssetFile();
	        	if (dir.exists() && dir.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(dir);
                    } catch (Exception e) {
                        if (!StringUtils.isBlank(e.getMessage())) {
                            Log.e(getClass().getSimpleName(), e.getMessage());
                        }
                    }
                }

				Product.removeProduct(file.getProduct_id());
				LicenceKey.removeLicenceKey(file.getProduct_id());
				return true;
			}

			// Product and licence records are removed only if the file is deleted; otherwise false
			// is returned, though any item record removed above stays gone.
			if (file.getAssetFile().delete()) {
                Product.removeProduct(file.getProduct_id());
                LicenceKey.removeLicenceKey(file.getProduct_id());

                file.setAssetFile(null);

                deleted = true;
            }
		}

        return deleted;
	}
	
	/**
	 * Matches the string product id, not the numeric id, and returns the first match;
	 * StringUtils.equals lets a null assetId match an asset whose product id is null.
	 */
	public LannelorAsset findAssetById(String assetId, List<LannelorAsset> assets) {
		for (LannelorAsset asset : assets) {
			if (StringUtils.equals(assetId, asset.getProduct_id())) {
				return asset;
			}
		}
		
		return null;
	}
	
	/**
	 * Passes the path, magazine type, ids, title and double-page flag to the PDF viewer with
	 * request code 1, the same code used for media.
	 */
	public void finishLoadingPdf(Activity activity, String pdfUrl, LannelorAsset file) {
		Intent myIntent;
		
		myIntent = new Intent(activity, ViewPDFCtrlActivity.class);
		String magazineType = file.getMagazine_type();
		boolean doublePageModeOnFirstPage = file.isDouble_page_mode_on_first_page();
		
		Bundle bundle = new Bundle();
		bundle.putString("pdfUrl", pdfUrl);
		bundle.putString("magazineType", magazineType);
		bundle.putString("productId", file.getProduct_id());
		bundle.putInt("productIntId", file.getId());
		bundle.putString("title", file.getTitle());
		bundle.putBoolean("doublePageModeOnFirstPage", doublePageModeOnFirstPage);
		myIntent.putExtras(bundle);
		activity.setResult(Activity.RESULT_OK, myIntent);
		activity.startActivityForResult(myIntent, 1);
	}

	private String getSavedAssetsXml() {
		try {
			File jsonXmlDir = new File(
					LannelorApplication.getInstance().getJsonFilesDir());
			File jsonXmlFile = new File(jsonXmlDir, LannelorApplication.getInstance()
					.getAssetManager().getSavedAssetsFileName());
			
			// A missing file throws here, so the method logs and returns null and the callers
			// treat that as no saved assets.
			FileInputStream fstream = new FileInputStream(jsonXmlFile);
			DataInputStream in = new DataInputStream(fstream);
			// readLine drops line breaks, so text inside an element that spans lines is joined
			// with no separator.
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			
			StringBuilder pdfsStr = new StringBuilder();
			while ((strLine = br.readLine()) != null) {
				pdfsStr.append(strLine);
			}
			// Closing the outer stream also closes the wrapped file stream.
			in.close();
			
			return pdfsStr.toString();
		} catch (Exception e) {
			if (!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}

			return null;
		}
	}

	private List<Element> getElements(String xml, String elementName)
			throws Exception {
		if (xml != null) {
			SAXBuilder parser = new SAXBuilder();
			// Never resolve external entities
			parser.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity resolves to empty content, so the parser does not read
					// any file or network resource for it.
					return new InputSource(new StringReader(""));
				}
			});
			Reader in = new StringReader(xml);
			Document xmlDocument = parser.build(in);

			// local-name() matches the element at any depth whatever its namespace prefix, so
			// "PDF" finds both PDF and ns:PDF.
			JDOMXPath xpath = new JDOMXPath("//*[local-name() = '" + elementName + "']");
			return xpath.selectNodes(xmlDocument);
		}

		// A null input, such as from a missing file, gives null rather than an empty list, and
		// callers check for it.
		return null;
	}

}
