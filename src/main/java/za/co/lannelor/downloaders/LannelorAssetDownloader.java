/*
 * Downloads one asset over HTTP on a background thread and resumes a partial file already on disk
 * with a Range request. Once the bytes are written, it inspects the file by its extension: EPUB
 * and snap archives are unpacked next to the download, and PDFs (including a snap's inner
 * content.pdf) are checked for encryption and registered as readable items. On the main thread,
 * onPostExecute picks the outcome from the returned file and two flags: a queued response (202)
 * does nothing more, an SSL failure restarts the download, and any other failure pauses it.
 * Progress and completion are sent as local broadcasts.
 */
package za.co.lannelor.downloaders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFNet;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.domain.Product;
import za.co.lannelor.helpers.PlatformApiHelper;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.notification.DownloadCompleteNotification;

/**
 * The AsyncTask returns the downloaded file on success and null on every failure, queue or cancel;
 * onPostExecute relies on that null plus snappboxQueued and restartDownload to choose its branch.
 */
public class LannelorAssetDownloader extends AsyncTask<Void, Integer, File> {

	public static final String TAG = LannelorAssetDownloader.class
			.getSimpleName();

	/**
	 * Action and extra keys for the progress broadcast built in updateDownloadProgress; receivers
	 * match on these strings.
	 */
	public static final String DOWNLOAD_PROGRESS_ACTION = "com.lannelor.download.progress";
	public static final String DOWNLOAD_PAUSED_ACTION = "com.lannelor.download.paused";
	public static final String DOWNLOAD_PROGRESS_EXTRA_PRODUCT_ID = DOWNLOAD_PROGRESS_ACTION
			+ ".product_id";
	public static final String DOWNLOAD_PROGRESS_EXTRA_PERCENT = DOWNLOAD_PROGRESS_ACTION
			+ ".percent";
	public static final String DOWNLOAD_PROGRESS_EXTRA_HAS_FILE_SIZE = DOWNLOAD_PROGRESS_ACTION
			+ ".file.size";

	private LannelorAsset lannelorAsset;
	private LannelorMainActivity activity;

	private String fileUrl;
	/**
	 * Overwritten in setup by the asset URL's extension, which decides how the finished file is
	 * processed.
	 */
	private String fileExt = "pdf";
	private String fileName = "";
	private File dir;
	private File downloadedFile;
	/**
	 * Byte count used for the Range offset and the percentage; it starts at the size of any
	 * partial file left from an earlier run.
	 */
	private long downloadedSize = 0;

	private boolean hasFileSize = true;
	private boolean showAlert = false;
	private boolean downloadStarted = false;
	/**
	 * Set only by the SSL handlers in doInBackground, and read on the main thread to start the
	 * asset again instead of pausing it.
	 */
	private boolean restartDownload = false;
	/**
	 * Set when the server answers 202; onPostExecute then only clears the download list entry.
	 */
	private boolean snappboxQueued = false;
	private boolean isFixedLayout = false;
	/**
	 * Filled in during post-processing and read in onPostExecute to request a licence key.
	 */
	private boolean isEncrypted = false;

	private boolean useGATracking;

	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	private String fileDir;

	public LannelorAssetDownloader(LannelorMainActivity activity, LannelorAsset lannelorAsset) {
		this.activity = activity;
		this.lannelorAsset = lannelorAsset;

		setup();
	}

	private void setup() {
		fileUrl = lannelorAsset.getAsset_url();
		// Takes the text after the last dot, lower-cased, so ".../book.EPUB" gives "epub"; a URL
		// with no dot yields the whole URL, which then falls through to the plain-file branch.
		fileExt = StringUtils.lowerCase(fileUrl.substring(fileUrl.lastIndexOf(".") + 1));
		dir = LannelorApplication.getInstance().getDownloadManager().getDownloadDirectory(fileUrl);
	}

	public LannelorMainActivity getActivity() {
		return activity;
	}

	/**
	 * Replaces the activity used for later dialogs, toasts and the download list.
	 */
	public void setActivity(LannelorMainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	public File doInBackground(Void... params) {
		FileOutputStream f = null;
		InputStream in = null;
		HttpURLConnection c = null;
		URL u = null;

		// The extension was taken in setup from the asset URL, not from this request URL, so both
		// must refer to the same kind of file.
		fileName = LannelorApplication.getInstance().getDownloadManager()
				.getDownloadFileName(lannelorAsset);
		fileUrl = LannelorApplication.getInstance().getDownloadManager()
				.getDownloadRequestUrl(lannelorAsset);

		if (StringUtils.isBlank(fileUrl) || StringUtils.isBlank(fileName)) {
			return null;
		}
		

		// Skips the download entirely when the activity reports the back button was pressed.
		if (activity.isBackPressed()) {
			return null;
		}

		try {
			dir.mkdirs();
			downloadedFile = new File(dir, fileName);
			// Strips the last extension from the full path, so ".../abc.epub" unpacks into
			// ".../abc/".
			fileDir = downloadedFile.getAbsolutePath().substring(0, downloadedFile.getAbsolutePath().lastIndexOf(".")) + "/";
			if (downloadedFile.exists())
				downloadedSize = downloadedFile.length();

			u = new URL(fileUrl);
			c = (HttpURLConnection) u.openConnection();

			// We set the range header to pick up where we left
			// off.
			if (downloadedSize > 0) {
				// With 4096 bytes on disk this asks for "bytes=4096-", the remainder of the file.
				c.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
			}

			c.setRequestProperty("Accept", "*/*");
			c = PlatformApiHelper.addAgentUserHeader(c);
			c.setRequestMethod("GET");
			c.setUseCaches(false);
			c.setDoInput(true);
			c.setDoOutput(false);
			c.connect();

			// A 202 means the server accepted the request but has nothing to send yet, so the
			// asset is paused and no bytes are read.
			if (c.getResponseCode() == 202) {
				LannelorApplication.getInstance().getDownloadManager().pauseDownload(lannelorAsset);
				snappboxQueued = true;
				return null;
			} else if (!downloadStarted) {
				
				// Runs once per task: marks the asset running and lists its product id in the
				// activity until onPostExecute removes it.
				LannelorApplication.getInstance().getDownloadManager().setDownloadRunning(lannelorAsset);
				getActivity().getDownloadList().add(lannelorAsset.getProduct_id());
				downloadStarted = true;
			}

			// Get the response headers; a resumed answer's Content-Length is only the rest, so the
			// part already on disk is added to count against the whole file
			boolean isResume = LannelorApplication.getInstance()
					.getDownloadManager().acceptsRanges(c);
			// Held as a double so the division below is not integer division. Example: 4096 bytes
			// on disk and a resumed Content-Length of 6144 give 10240; after 1024 more bytes, 5120
			// / 10240 reports 50%.
			double fileSize = LannelorApplication.getInstance()
					.getDownloadManager().getContentLength(c) + (isResume ? downloadedSize : 0);

			// The file is opened in append mode only when the server accepts ranges. Otherwise the
			// response overwrites the partial file from the start, and is counted from 0.
			if (!isResume) {
				// Restarts the count because the response body is the whole file, which overwrites
				// the partial one.
				downloadedSize = 0;
			}
			f = new FileOutputStream(downloadedFile, isResume);
			in = c.getInputStream();

			byte[] buffer = new byte[8192];
			int len1 = 0;
			int percent = 0;
			while ((len1 = in.read(buffer)) > 0) {
				// stop writing once the task has been cancelled; the part is neither unpacked nor
				// registered
				if (isCancelled()) {
					f.close();
					return null;
				}

				downloadedSize += len1;
				// A negative total would give a negative ratio; Math.max pins the percent at 0 in
				// that case.
				percent = (int) ((Math.max((downloadedSize / fileSize), 0)) * 100);
				// Progress is published before the chunk is written, so it counts bytes read
				// rather than bytes on disk.
				publishProgress(percent);
				f.write(buffer, 0, len1);
			}
			
			// Both streams are closed here so the file is complete on disk before the readers and
			// the unzip open it.
			in.close();
			f.close();
			
			// EPUB: layout and encryption flags are read from the archive, which is unpacked into
			// fileDir; the asset then points at that directory.
			if (StringUtils.equals(fileExt, "epub")) {
				EpubReader epubReader = new EpubReader();
				isFixedLayout = epubReader.isFixedLayout(downloadedFile.getAbsolutePath(), "UTF-8");
				isEncrypted = epubReader.isEncrypted(downloadedFile.getAbsolutePath(), "UTF-8");
				LannelorApplication.getInstance().getDownloadManager().doUnzip(downloadedFile.getAbsolutePath(), fileDir);
				EpubItem epubItem = new EpubItem();
				epubItem.setProductId(lannelorAsset.getProduct_id());
				epubItem.setLastPageNumber(0);
				epubItem.setFixedLayout(isFixedLayout);
				epubItem.setEncrypted(isEncrypted);
				EpubItem.addItem(epubItem, true);
				lannelorAsset.setAssetFile(new File(fileDir));
			} else if (StringUtils.equals(fileExt, "pdf")) {
				// PDFNet is initialised before any PDFDoc is opened.
				PDFNet.initialize(
						activity,
						"YOUR_PDFNET_LICENSE_KEY");
				PDFDoc doc = new PDFDoc(downloadedFile.getAbsolutePath());
				// Marked encrypted only when the document is encrypted and the default security
				// handler cannot open it.
				if (doc.isEncrypted()) {
					if (!doc.initSecurityHandler()) {
						isEncrypted = true;
					}
				}
				doc.close();
				PDFItem pdfItem = new PDFItem();
				pdfItem.setProductId(lannelorAsset.getProduct_id());
				pdfItem.setLastPageNumber(0);
				pdfItem.setEncrypted(isEncrypted);
				PDFItem.addItem(pdfItem, true);
				lannelorAsset.setAssetFile(downloadedFile);
			} else if (StringUtils.equals(fileExt, "snap")) {
				LannelorApplication.getInstance().getDownloadManager().doUnzip(downloadedFile.getAbsolutePath(), fileDir);
				String pdfUrl = fileDir+"content.pdf";
				PDFNet.initialize(
						activity,
						"YOUR_PDFNET_LICENSE_KEY");
				PDFDoc doc = new PDFDoc(pdfUrl);
				if (doc.isEncrypted()) {
					if (!doc.initSecurityHandler()) {
						isEncrypted = true;
					}
				}
				doc.close();
				PDFItem pdfItem = new PDFItem();
				pdfItem.setProductId(lannelorAsset.getProduct_id());
				pdfItem.setLastPageNumber(0);
				pdfItem.setEncrypted(isEncrypted);
				PDFItem.addItem(pdfItem, true);
				lannelorAsset.setAssetFile(new File(fileDir));
			} else {
				// Any other extension is handed over as the raw downloaded file with no
				// processing.
				lannelorAsset.setAssetFile(downloadedFile);
			}
			return downloadedFile;
		} catch (SSLHandshakeException e) {
			// Both SSL failures set restartDownload, so onPostExecute starts the asset again;
			// every other handler only logs and leads to a pause.
			Log.v(TAG, "SSL exception. Retrying", e);
			restartDownload = true;
		} catch (SSLProtocolException p) {
			Log.v(TAG, "SSL exception. Retrying", p);
			restartDownload = true;
		} catch (PDFNetException e) {
			Log.e(TAG, "Error handling PDF", e);
		} catch (FileNotFoundException e) {
			// No point in trying again
			Log.e(TAG, "Download not found", e);
		} catch (ProtocolException e) {
			// No point in trying again
			Log.e(TAG, "Could not download", e);
		} catch (MalformedURLException e) {
			// We have a bad url, no point in trying again
			Log.e(TAG, "Bad URL", e);
		} catch (IOException e) {
			// This might be an issue with permissions on the device,
			// rather inform the user than try again
			Log.e(TAG, "Could not write download", e);
		} catch (Exception e) {
			// Catches anything else, including failures from the unzip and the EPUB reader.
			Log.e(TAG, "Error downloading", e);
		} finally {
			// the streams and the connection are let go on every outcome, a failure or a 202 too
			IOUtils.closeQuietly(f);
			IOUtils.closeQuietly(in);
			if (c != null) {
				c.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		// Sends one analytics event per download, and only when tracking is enabled.
		if (useGATracking) {
			// Get the GoogleAnalytics singleton.
			mGaInstance = GoogleAnalytics.getInstance(activity);

			// Use the GoogleAnalytics singleton to get a Tracker.
			mGaTracker = mGaInstance.getTracker(SettingsHelper
					.getGoogleAnalyticsTrackingId());

			mGaTracker.sendEvent("Asset Actions", "Asset Download",
					lannelorAsset.getTitle(), null);
		}
	}

	@Override
	protected void onPostExecute(File result) {
		try {
			// Done first so the product leaves the activity's download list on every outcome,
			// including a queued one.
			getActivity().getDownloadList().remove(lannelorAsset.getProduct_id());
			if (snappboxQueued) {
				return;
			}
			// Failure without an SSL retry: pause the asset and tell the user.
			if (result == null && !restartDownload) {
				LannelorApplication.getInstance().getDownloadManager().pauseDownload(lannelorAsset);
				Toast.makeText(activity, R.string.cannot_download_file, Toast.LENGTH_LONG).show();
			} else if (result == null && restartDownload) {
				// The entry for this task is dropped from the manager's downloaders before
				// startDownload is asked to begin the asset again.
				LannelorApplication.getInstance().getDownloadManager().getAssetDownloaders().remove(lannelorAsset.getProduct_id());
				LannelorApplication.getInstance().getDownloadManager().startDownload(activity, lannelorAsset);
				restartDownload = false;
			} else {
	
				// Snap and EPUB archives are deleted because their contents now live in fileDir; a
				// PDF stays because it is the asset file itself.
				if (StringUtils.equals(fileExt, "snap")) {
					try {
						result.delete();
					} catch (Exception e) {
						if(!StringUtils.isBlank(e.getMessage())) {
							Log.e(getClass().getSimpleName(), e.getMessage());
						}
					}
				} else if (StringUtils.equals(fileExt, "epub")) {
					try {
						result.delete();
					} catch (Exception e) {
						if(!StringUtils.isBlank(e.getMessage())) {
							Log.e(getClass().getSimpleName(), e.getMessage());
						}
					}
				}
				// Sends a final 100% broadcast even if the last computed percent was lower.
				updateDownloadProgress(100);
				getActivity().getDownloadList().remove(lannelorAsset.getProduct_id());
				Product.addProduct(Product
						.createProductFromLannelorAsset(lannelorAsset));
				LannelorApplication.getInstance().getUserManager()
				.addDownload(lannelorAsset.getProduct_id());
				// send update intent
				Intent downloadCompleteIntent = new Intent();
				downloadCompleteIntent.setAction("com.lannelor.download.complete");
				LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(downloadCompleteIntent);
				String msg = activity.getString(R.string.alert_dialog_download_complete, lannelorAsset.getTitle());
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
				
				// Removes the product from the persisted download queue; commit writes
				// synchronously.
				SharedPreferences.Editor queueEditor = LannelorApplication.getInstance().getDownloadManager().getDownloadQueueSettings().edit();
				queueEditor.remove(lannelorAsset.getProduct_id());
				queueEditor.commit();
				
				LannelorApplication.getInstance().getDownloadManager().getAssetDownloaders().remove(lannelorAsset.getProduct_id());	
				// Encrypted content triggers a licence key request for this asset.
				if (isEncrypted) {
					LannelorApplication.getInstance().getDownloadManager().getLicenceKey(activity, lannelorAsset);
				}
				
				DownloadCompleteNotification.sendNotification(lannelorAsset.getTitle());
			}
		} catch(Exception e) {
			// Exceptions here are logged only when they carry a non-blank message; otherwise they
			// are dropped silently.
			if(!StringUtils.isBlank(e.getMessage())) {
				Log.e(getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Forwards each percent as a broadcast rather than touching views directly.
		updateDownloadProgress(values[0]);

		// Shows the unknown-size alert only when both flags hold; the OK button just dismisses it.
		if (!hasFileSize && showAlert) {
			Dialog alert = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.unknown_file_size)
					.setNeutralButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			alert.show();
		}

	}

	/**
	 * Sends the product id, the percent and the hasFileSize flag as one local broadcast to
	 * receivers inside the app.
	 */
	private void updateDownloadProgress(int downloadProgressPercent) {
		Intent progressUpdateIntent = new Intent();
		progressUpdateIntent
				.setAction(LannelorAssetDownloader.DOWNLOAD_PROGRESS_ACTION);
		progressUpdateIntent.putExtra(
				DOWNLOAD_PROGRESS_EXTRA_PRODUCT_ID,
				lannelorAsset.getProduct_id());
		progressUpdateIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA_PERCENT,
				downloadProgressPercent);
		progressUpdateIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA_HAS_FILE_SIZE,
				hasFileSize);
		LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext())
				.sendBroadcast(progressUpdateIntent);
	}
	
}
