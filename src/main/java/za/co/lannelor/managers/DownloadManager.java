/*
 * Tracks and drives asset downloads for the app, keeping state in two places: three private
 * SharedPreferences files (the download queue, with an int pause/run status per product id; the
 * set of downloaded product ids; and stored file sizes) and an in-memory map from product id to
 * its running LannelorAssetDownloader task. Callers start work through prepareDownload,
 * startDownload, resumeDownloads or downloadAssets, and stop it through pauseDownload,
 * pauseDownloads or cancelDownload, each of which keeps the map and the queue preferences in step.
 * Progress is measured from the partial file on disk, which getDownloadFile finds by rebuilding
 * the same name getDownloadFileName produces. The remaining helpers read HTTP headers, pick the
 * request URL and target directory, and unpack zip archives recursively.
 */
package za.co.lannelor.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.domain.EpubItem;
import za.co.lannelor.domain.PDFItem;
import za.co.lannelor.downloaders.LannelorAssetDownloader;
import za.co.lannelor.downloaders.LannelorFileDownloader;
import za.co.lannelor.helpers.SettingsHelper;
import za.co.lannelor.notification.DownloadCompleteNotification;
import za.co.lannelor.tasks.download.AutoDownloadAsyncTask;
import za.co.lannelor.tasks.encryption.GetLicenceKey;
import za.co.lannelor.util.LANNELOR_CONSTANTS;

public class DownloadManager {

    /**
     * Keys are product ids; an id's presence means it is queued, and its int value is the
     * pause/run status.
     */
    private SharedPreferences downloadQueueSettings;
    /**
     * Only the key set is consulted here; presence of a product id means the asset counts as
     * downloaded.
     */
    private SharedPreferences downloadedProductsSettings;
    private SharedPreferences fileSizeSettings;

    /**
     * Only tasks started in this process are held here, so after a restart the queue preferences
     * can list ids with no entry in this map.
     */
    private Map<String,LannelorAssetDownloader> assetDownloaders = new HashMap<String,LannelorAssetDownloader>();

    public DownloadManager() {
        setup();
    }

    private void setup() {
        downloadQueueSettings = LannelorApplication.getInstance().getSharedPreferences("download_queue", Context.MODE_PRIVATE);
        downloadedProductsSettings = LannelorApplication.getInstance().getSharedPreferences("downloaded_products", Context.MODE_PRIVATE);
        fileSizeSettings = LannelorApplication.getInstance().getSharedPreferences("file_sizes", Context.MODE_PRIVATE);
    }

    public SharedPreferences getDownloadQueueSettings() {
        return downloadQueueSettings;
    }

    public SharedPreferences getDownloadedProductsSettings() {
        return downloadedProductsSettings;
    }

    public SharedPreferences getFileSizeSettings() {
        return fileSizeSettings;
    }

    public Map<String, LannelorAssetDownloader> getAssetDownloaders() {
        return assetDownloaders;
    }

    /**
     * Replaces the whole map, so any tasks held only by the old map are no longer reached by the
     * pause and cancel methods.
     */
    public void setAssetDownloaders(Map<String, LannelorAssetDownloader> assetDownloaders) {
        this.assetDownloaders = assetDownloaders;
    }

    /**
     * True for both paused and running entries, since any queued id counts regardless of its
     * status value.
     */
    public boolean isDownloading(LannelorAsset file) {
        Map<String, ?> downloadQueue = getDownloadQueueSettings().getAll();
        Set<String> queuedDownloads = downloadQueue.keySet();

        return queuedDownloads.contains(file.getProduct_id());
    }

    public boolean isPausedDownload(LannelorAsset file) {
        return isDownloading(file) && getPauseResumeStatus(file) == LANNELOR_CONSTANTS.DOWNLOAD_STATUS_PAUSED;
    }

    /**
     * Needs both a queue entry and a live task in the map; a queued id whose task was cancelled or
     * never started in this process reports false.
     */
    public boolean isDownloadInProgress(LannelorAsset file) {
        return isDownloading(file) && getAssetDownloaders().containsKey(file.getProduct_id());
    }

    public boolean isDownloaded(LannelorAsset file) {
        Map<String, ?> downloadedProducts = getDownloadedProductsSettings().getAll();
        Set<String> downloadedDownloads = downloadedProducts.keySet();

        return downloadedDownloads.contains(file.getProduct_id());
    }

    /**
     * Returns 0 for ids not in the queue, which matches neither a paused check nor a stored status
     * unless a constant is 0.
     */
    public int getPauseResumeStatus(LannelorAsset file) {
        int status = 0;

        Map<String, ?> downloadQueue = getDownloadQueueSettings().getAll();
        Set<String> queuedDownloads = downloadQueue.keySet();

        if (queuedDownloads.contains(file.getProduct_id())) {
            status = getDownloadQueueSettings().getInt(file.getProduct_id(), 0);
        }

        return status;
    }

    /**
     * Cancelling with true lets each task's thread be interrupted, not only flagged.
     */
    public void pauseDownloads() {
        Set<Map.Entry<String, LannelorAssetDownloader>> entries = getAssetDownloaders().entrySet();

        //Pause currently running tasks...
        Iterator<Map.Entry<String, LannelorAssetDownloader>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LannelorAssetDownloader> entry = iterator.next();
            entry.getValue().cancel(true);
        }

        Map<String, ?> downloadQueue = getDownloadQueueSettings().getAll();
        Set<String> queuedDownloads = downloadQueue.keySet();

        //update queue settings...
        SharedPreferences.Editor editor = getDownloadQueueSettings().edit();
        Iterator<String> downloadIterator = queuedDownloads.iterator();
        // Every queued id is marked paused, including ones that had no running task in the map.
        while (downloadIterator.hasNext()) {
            String fileName = downloadIterator.next();
            editor.putInt(fileName, LANNELOR_CONSTANTS.DOWNLOAD_STATUS_PAUSED);
        }
        editor.commit();

        // Clearing the map after cancelling makes isDownloadInProgress report false for all ids,
        // while isDownloading still holds because the queue keys remain.
        getAssetDownloaders().clear();
    }

    /**
     * Restarts queued downloads for assets the activity currently lists; the stored status values
     * are not read, so paused and running entries are treated alike.
     */
    public void resumeDownloads(LannelorMainActivity activity) {
        List<LannelorAsset> downloads = new ArrayList<LannelorAsset>();

        Map<String, ?> downloadQueue = getDownloadQueueSettings().getAll();
        Set<String> queuedDownloads = downloadQueue.keySet();

        //attempt to get the files to resume...
        for (String fileName : queuedDownloads) {
            // Product ids are matched ignoring case against the activity's current asset list.
            // Queued ids with no matching asset, or whose product shows a price (not paid for),
            // are not resumed.
            for (LannelorAsset file : activity.getAssetList()) {
                if (file.getProduct_id().equalsIgnoreCase(fileName) && !file.isShowPrice()) {
                    if (file != null) {
                        downloads.add(file);
                    }
                }
            }
        }

        // If the asset list holds duplicates, the same asset may appear twice here; the
        // containsKey check below skips the second copy because the first was already put in the
        // map.
        for (LannelorAsset file : downloads) {

            if (!getAssetDownloaders().containsKey(file.getProduct_id())) {

                //create new download task...
                LannelorAssetDownloader assetFileDownloadAsyncTask = new LannelorAssetDownloader(activity, file);

                //add new download task to the array with the other asset downloaders...
                getAssetDownloaders().put(file.getProduct_id(), assetFileDownloadAsyncTask);

                // Runs on the shared thread pool so several assets can download in parallel
                // instead of queuing behind one another on the serial executor.
                assetFileDownloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * The size is stored as a float, which holds whole numbers exactly only up to 16,777,216, so
     * larger byte counts may be stored rounded.
     */
    public void addContentLength(String fileName, double fileSize) {
        SharedPreferences.Editor editor = getFileSizeSettings().edit();
        editor.putFloat(fileName, (float)fileSize);
        editor.commit();
    }

    public void downloadAssets(LannelorMainActivity activity, List<LannelorAsset> assets) {
        //download assets in the background...
        AutoDownloadAsyncTask autoDownloadsAsyncTask = new AutoDownloadAsyncTask(activity, assets);
        // Before Honeycomb, executeOnExecutor is not available, so plain execute is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            autoDownloadsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            autoDownloadsAsyncTask.execute();
        }
    }

    /**
     * Decides between recording an already present file and fetching it: the file must exist,
     * match the expected byte size, and not already be in the user's downloads for the download to
     * be skipped.
     */
    public void prepareDownload(LannelorMainActivity activity, LannelorAsset asset) {
        long contentLength = 0;
        try {
            // If the stored size is missing or not numeric, contentLength stays 0 and only an
            // empty existing file would count as complete.
            contentLength = Long.parseLong(asset.getAsset_file_size());
        } catch (Exception e) {
            if(!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        boolean assetFileExists = false;
        if(asset.getAssetFile() != null && asset.getAssetFile().length() == contentLength && !LannelorApplication.getInstance().getUserManager().isUserDownload(asset.getProduct_id())) {
            assetFileExists = true;
        }

        //if asset file already exists, mock the download...
        if(assetFileExists) {
            // Calls go through the application's shared DownloadManager instance rather than this
            // object, so state lands in the instance the rest of the app reads.
            LannelorApplication.getInstance().getDownloadManager().mockDownload(activity, asset);
        }
        //else, start the download...
        else {
            LannelorApplication.getInstance().getDownloadManager().startDownload(activity, asset);
        }
    }

    public void startDownload(LannelorMainActivity activity, LannelorAsset downloadPDF) {
        // an asset with a live task is never started a second time
        if (getAssetDownloaders().containsKey(downloadPDF.getProduct_id())) {
            return;
        }

        //create new download task...
        LannelorAssetDownloader pdfDownloader = new LannelorAssetDownloader(activity, downloadPDF);

        // The task is started before it is registered in the map; the registry entry is what
        // cancelDownloadTask and isDownloadInProgress look up later.
        pdfDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //add new download task to the array with the other asset downloaders...
        LannelorApplication.getInstance().getDownloadManager().getAssetDownloaders().put(downloadPDF.getProduct_id(), pdfDownloader);
    }

    /**
     * Keeps the queue entry (marked paused) and the partial file, so resumeDownloads and progress
     * reporting can pick the asset up again.
     */
    public void pauseDownload(LannelorAsset downloadPDF) {
        cancelDownloadTask(downloadPDF);

        SharedPreferences.Editor editor = LannelorApplication.getInstance().getDownloadManager().getDownloadQueueSettings().edit();
        editor.putInt(downloadPDF.getProduct_id(), LANNELOR_CONSTANTS.DOWNLOAD_STATUS_PAUSED);
        editor.commit();

        Intent pausedDownloadIntent = new Intent();
        pausedDownloadIntent.setAction("com.lannelor.download.paused");
        pausedDownloadIntent.putExtra("com.lannelor.download.progress.product_id", downloadPDF.getProduct_id());
        // The percent sent is computed from the bytes already on disk against the asset's stored
        // size.
        pausedDownloadIntent.putExtra("com.lannelor.download.progress.percent", getDownloadProgressPercent(downloadPDF));
        pausedDownloadIntent.putExtra("com.lannelor.download.progress.file.size", true);
        LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(pausedDownloadIntent);
    }

    /**
     * Unlike pauseDownload, this deletes the partial file and drops the id from the queue, so
     * isDownloading becomes false.
     */
    public void cancelDownload(final LannelorAsset downloadPDF) {
        cancelDownloadTask(downloadPDF);

        File partFile = getDownloadFile(downloadPDF);
        if(partFile != null)
            partFile.delete();

        SharedPreferences.Editor editor = LannelorApplication.getInstance().getDownloadManager().getDownloadQueueSettings().edit();
        editor.remove(downloadPDF.getProduct_id());
        editor.commit();

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        // After a one second delay a progress broadcast at 100 percent is sent for the product id,
        // letting receivers of the progress action finish their display for it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent progressUpdateIntent = new Intent();
                progressUpdateIntent.setAction("com.lannelor.download.progress");
                progressUpdateIntent.putExtra("com.lannelor.download.progress.product_id", downloadPDF.getProduct_id());
                progressUpdateIntent.putExtra("com.lannelor.download.progress.percent", 100);
                progressUpdateIntent.putExtra("com.lannelor.download.progress.file.size", true);
                LocalBroadcastManager.getInstance(LannelorApplication.getInstance().getApplicationContext()).sendBroadcast(progressUpdateIntent);
            }
        }, 1000);
    }

    /**
     * The map entry is removed even when no task was stored, so the call is harmless for assets
     * that were never started.
     */
    private void cancelDownloadTask(LannelorAsset downloadPDF) {
        LannelorAssetDownloader task = LannelorApplication.getInstance().getDownloadManager().getAssetDownloaders().get(downloadPDF.getProduct_id());
        if(task != null) {
            task.cancel(true);
        }

        LannelorApplication.getInstance().getDownloadManager().getAssetDownloaders().remove(downloadPDF.getProduct_id());
    }

    /**
     * Treats an existing local file as a finished download: records it for the user, shows a
     * completion toast, requests a licence key if the content is marked encrypted, and sends the
     * completion notification.
     */
    public void mockDownload(LannelorMainActivity activity, LannelorAsset file) {
        LannelorApplication.getInstance().getUserManager().addDownload(file.getProduct_id());

        String msg = activity.getString(R.string.alert_dialog_download_complete, file.getTitle());
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

        //determine if we need to request licence key...
        boolean encrypted = false;
        // The extension is taken after the last dot of the asset URL; a URL with no dot yields the
        // whole URL, which matches no branch and leaves encrypted false.
        String fileExt = file.getAsset_url().substring(file.getAsset_url().lastIndexOf(".") + 1);
        if(StringUtils.equalsIgnoreCase(fileExt, "epub")) {

            EpubItem item = EpubItem.findItemByProductId(file.getProduct_id());
            if (item != null) {
                encrypted = item.isEncrypted();
            }

        } else if(StringUtils.equalsIgnoreCase(fileExt, "pdf") || StringUtils.equalsIgnoreCase(fileExt, "snap")) {

            PDFItem item = PDFItem.findItemByProductId(file.getProduct_id());
            if (item != null) {
                encrypted = item.isEncrypted();
            }

        }
        if (encrypted) {
            getLicenceKey(activity, file);
        }

        DownloadCompleteNotification.sendNotification(file.getTitle());
    }

    /**
     * The key task is created on the calling thread but started from the UI thread, where the
     * timeout Handler also gets its Looper.
     */
    public void getLicenceKey(LannelorMainActivity activity, final LannelorAsset file) {
        final GetLicenceKey getLicenceKey = new GetLicenceKey(activity, file, file.getProduct_id(), false, false, false, true);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    getLicenceKey.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getId());
                } else {
                    getLicenceKey.execute(file.getId());
                }

                //cancel the request after 20 seconds...
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The 20 second timeout only cancels a task still RUNNING; a finished task
                        // is left alone.
                        if (getLicenceKey.getStatus() == AsyncTask.Status.RUNNING) {
                            getLicenceKey.cancel(true);
                        }
                    }
                }, 20000);
            }
        });
    }

    /**
     * Finds the partial or complete file for an asset by name among files found in the internal
     * directory, plus the external epub directory when that setting is on; returns null when
     * nothing matches or any exception occurs.
     */
    public File getDownloadFile(LannelorAsset pdf) {
        try {
            File pdfFile = null;

            LannelorFileDownloader downloader = new LannelorFileDownloader();

            File dirPDF = new File(LannelorApplication.getInstance().getInternalFilesDir());
            List<File> downloadedPDFFiles = downloader.findDownloadedFilesHelper(dirPDF);

            if(SettingsHelper.isSaveEpubsToExternalStorage()) {
                File externalDirPDF = new File(LannelorApplication.getInstance().getExternalEpubsDir());
                List<File> externalDownloadedPDFFiles = downloader.findDownloadedFilesHelper(externalDirPDF);
                downloadedPDFFiles.addAll(externalDownloadedPDFFiles);
            }

            // The name is built the same way as in getDownloadFileName, e.g. with external storage
            // off, a title "Guide" and URL ending ".PDF" give sanitizeFileName("Guide.pdf"); with
            // it on, an epub uses the product id instead of the title.
            String fileExt = StringUtils.lowerCase(pdf.getAsset_url().substring(pdf.getAsset_url().lastIndexOf(".") + 1));

            String pdfFileName;
            if (SettingsHelper.isSaveEpubsToExternalStorage() && StringUtils.equals(fileExt, "epub")) {
                pdfFileName = LannelorAsset.sanitizeFileName(pdf.getProduct_id() + "." + fileExt);
            } else {
                pdfFileName = LannelorAsset.sanitizeFileName(pdf.getTitle() + "." + fileExt);
            }

            if (downloadedPDFFiles != null) {
                for (File file : downloadedPDFFiles) {
                    // Names compare ignoring case and the first match in list order wins, with
                    // internal files listed before external ones.
                    if (StringUtils.equalsIgnoreCase(file.getName(), pdfFileName)) {
                        pdfFile = file;
                        break;
                    }
                }
            }
            return pdfFile;

        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        return null;
    }

    /**
     * Returns 0 when the stored size cannot be parsed; otherwise e.g. 500,000 bytes on disk
     * against a size of 2,000,000 gives (0.25 * 100) cast to int = 25.
     */
    public int getDownloadProgressPercent(LannelorAsset pdf) {
        int percent = 0;

        boolean hasFileSize = true;
        long fileSize = 0;
        try {
            fileSize = Long.parseLong(pdf.getAsset_file_size());
        } catch (Exception e) {
            hasFileSize = false;
        }

        if (hasFileSize) {
            long contentLength = getDownloadContentLength(pdf);
            percent = (int) (((float) contentLength / (float) fileSize) * 100);
        }

        return percent;
    }

    /**
     * Returns 0 when no file is found, which also makes the progress percent 0.
     */
    public long getDownloadContentLength(LannelorAsset pdf) {
        long contentLength = 0;

        try {
            File pdfFile = getDownloadFile(pdf);
            if (pdfFile != null) {
                contentLength = pdfFile.length();
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        return contentLength;
    }

    /**
     * Extracts every entry into destinationDirectory, then recursively extracts any entry ending
     * in ".zip" into a folder named after it, e.g. "parts/a.zip" becomes "parts/a".
     */
    public void doUnzip(String inputZip, String destinationDirectory) throws IOException {
        int BUFFER = 4096;
        List<String> zipFiles = new ArrayList<String>();
        File sourceZipFile = new File(inputZip);
        File unzipDestinationDirectory = new File(destinationDirectory);
        // mkdir creates only the last directory level; the per-entry mkdirs below create the
        // parents of each extracted file.
        unzipDestinationDirectory.mkdir();
        // The trailing separator keeps a sibling such as "out2" from passing the prefix check
        // meant for "out".
        String destinationRoot = unzipDestinationDirectory.getCanonicalPath() + File.separator;

        ZipFile zipFile;

        // Open Zip file for reading
        zipFile = new ZipFile(sourceZipFile, ZipFile.OPEN_READ);

        // Create an enumeration of the entries in the zip file
        Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            ZipEntry entry = zipFileEntries.nextElement();
            String currentEntry = entry.getName();
            File destFile = new File(unzipDestinationDirectory, currentEntry);

            // skip entries that would land outside the destination directory
            if (!destFile.getCanonicalPath().startsWith(destinationRoot)) {
                continue;
            }

            // Nested zip paths are collected here and handled only after this archive is closed.
            if (currentEntry.endsWith(".zip")) {
                zipFiles.add(destFile.getAbsolutePath());
            }

            // grab file's parent directory structure
            File destinationParent = destFile.getParentFile();

            // create the parent directory structure if needed
            destinationParent.mkdirs();

            // An IOException on one entry is logged and shown as a storage-space toast, and
            // extraction continues with the next entry; the entry's streams are closed either way.
            BufferedInputStream is = null;
            BufferedOutputStream dest = null;
            try
            {
                // Directory entries write nothing; their folders come from the mkdirs of the
                // parent path.
                if (!entry.isDirectory()) {
                    is = new BufferedInputStream(zipFile
                            .getInputStream(entry));
                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];

                    // write the current file to disk
                    FileOutputStream fos = new FileOutputStream(destFile);
                    dest = new BufferedOutputStream(fos,
                            BUFFER);

                    // read and write until last byte is encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                }
            }
            catch (IOException ioe) {
                if(!StringUtils.isBlank(ioe.getMessage())) {
                    Log.e(this.getClass().getSimpleName(), ioe.getMessage());
                }

                Toast.makeText(LannelorApplication.getInstance(), LannelorApplication.getInstance().getString(R.string.check_storage_space), Toast.LENGTH_LONG).show();
            }
            finally {
                IOUtils.closeQuietly(dest);
                IOUtils.closeQuietly(is);
            }
        }
        zipFile.close();

        // unzip any nested zip files
        for (Iterator iter = zipFiles.iterator(); iter.hasNext();) {
            String zipName = (String)iter.next();
            // The recursion goes as deep as the archives nest; each nested zip is left in place
            // next to its extracted folder.
            doUnzip(zipName, zipName.substring(0,zipName.lastIndexOf(".zip")));
        }
    }

    /**
     * Returns the first Content-Length header value as a Double, e.g. "1048576" gives 1048576.0,
     * trying the exact-case key and then the lowercase one; returns null if neither is present or
     * parsing fails.
     */
    public Double getContentLength(HttpURLConnection connection) {
        Double contentLengthDouble = null;

        try {
            Map<String, List<String>> headerFields = connection.getHeaderFields();

            List<String> contentLengthList = headerFields.get("Content-Length");
            if(contentLengthList != null && !contentLengthList.isEmpty()) {
                String contentLength = contentLengthList.get(0);
                contentLengthDouble = Double.parseDouble(contentLength);
            } else {
                contentLengthList = headerFields.get("content-length");
                if(contentLengthList != null && !contentLengthList.isEmpty()) {
                    String contentLength = contentLengthList.get(0);
                    contentLengthDouble = Double.parseDouble(contentLength);
                }
            }
        } catch (Exception e) {
            if(!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        return contentLengthDouble;
    }

    /**
     * Reports true only when a Content-Range header is present in the response; any lookup failure
     * is logged and gives false.
     */
    public boolean acceptsRanges(HttpURLConnection connection) {

        try {
            Map<String, List<String>> headerFields = connection.getHeaderFields();

            List<String> acceptRanges = headerFields.get("Content-Range");
            if(acceptRanges != null && !acceptRanges.isEmpty()) {
                return true;
            }

        } catch (Exception e) {
            if(!StringUtils.isBlank(e.getMessage())) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }

        return false;
    }

    /**
     * Epub files go to the external epub directory when that setting is on; every other case uses
     * the internal files directory, matching where getDownloadFile searches.
     */
    public File getDownloadDirectory(String fileURL) {
        File dir;
        String fileExt = StringUtils.lowerCase(fileURL.substring(fileURL.lastIndexOf(".") + 1));
        if (SettingsHelper.isSaveEpubsToExternalStorage() && StringUtils.equals(fileExt, "epub")) {
            dir = new File(LannelorApplication.getInstance().getExternalEpubsDir());
        } else {
            dir = new File(LannelorApplication.getInstance().getInternalFilesDir());
        }
        return dir;
    }

    /**
     * Must stay in step with the name built in getDownloadFile, or progress and cancel will not
     * find the file written under this name.
     */
    public String getDownloadFileName(LannelorAsset lannelorAsset) {
        String fileName;

        String fileExt = StringUtils.lowerCase(lannelorAsset.getAsset_url().substring(lannelorAsset.getAsset_url().lastIndexOf(".") + 1));
        if (SettingsHelper.isSaveEpubsToExternalStorage() && StringUtils.equals(fileExt, "epub")) {
            fileName = LannelorAsset.sanitizeFileName(lannelorAsset.getProduct_id() + "." + fileExt);
        } else {
            fileName = LannelorAsset.sanitizeFileName(lannelorAsset.getTitle() + "." + fileExt);
        }

        return fileName;
    }

    /**
     * If getSnappboxIpAddress returns a non-blank address and a GET to its /health path answers
     * 200, the asset is requested from that host's /asset/ path plus the asset id; any other
     * status or any exception keeps the asset's own URL.
     */
    public String getDownloadRequestUrl(LannelorAsset lannelorAsset) {
        String assetUrl = lannelorAsset.getAsset_url();

        try {
            if (!StringUtils.isBlank(LannelorApplication.getInstance().getSnappboxIpAddress())) {
                String fileURL = "http://" + LannelorApplication.getInstance().getSnappboxIpAddress() + "/asset/" + lannelorAsset.getId();

                String snappboxHealthUrl = "http://" + LannelorApplication.getInstance().getSnappboxIpAddress() + "/health";
                HttpGet get = new HttpGet(snappboxHealthUrl);
                HttpClient httpClient = new DefaultHttpClient();
                // This is a synchronous network call, so the method blocks its caller until the
                // request completes or fails.
                HttpResponse response = httpClient.execute(get);

                if (response.getStatusLine().getStatusCode() == 200) {
                    assetUrl = fileURL;
                }
            }
        } catch (Exception e) {
            /* ignore */
        }

        return assetUrl;
    }

    /**
     * Marks the product as running in the queue preferences, which also adds it to the queue if it
     * was not there.
     */
    public void setDownloadRunning(final LannelorAsset lannelorAsset) {
        SharedPreferences.Editor editor = LannelorApplication.getInstance().getDownloadManager().getDownloadQueueSettings().edit();
        editor.putInt(lannelorAsset.getProduct_id(), LANNELOR_CONSTANTS.DOWNLOAD_STATUS_RUNNING);
        editor.commit();
    }
}
