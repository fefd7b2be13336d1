package za.co.lannelor.downloaders;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorAsset;

/**
 * Finds downloaded assets in a download folder. An epub is unpacked into a folder named by the
 * sanitized title (or by the product id when stored externally) and a .snap into a folder named
 * by the sanitized title; their archives are deleted once unpacked.
 */
public class LannelorFileDownloader {

    /**
     * Returns the file or folder in dir named fileName (ignoring case), else, for an epub, the
     * folder named by the sanitized title that it was unpacked into, else null.
     */
    public File findDownloadedFileHelper(File dir, String fileName, String title) {
        try {
            for (File file : findDownloadedFilesHelper(dir)) {
                if (StringUtils.equalsIgnoreCase(file.getName(), fileName)) {
                    return file;
                }
            }
            if (StringUtils.endsWithIgnoreCase(fileName, ".epub")) {
                File unpackedDir = new File(dir, LannelorAsset.sanitizeFileName(title));
                if (unpackedDir.isDirectory()) {
                    return unpackedDir;
                }
            }
        } catch (Exception e) {
            if (!StringUtils.isBlank(e.getMessage())) {
                Log.e("LannelorFileDownloader", e.getMessage());
            }
        }
        return null;
    }

    /**
     * The files and folders in dir; an empty list when dir does not exist.
     */
    public List<File> findDownloadedFilesHelper(File dir) {
        List<File> files = new ArrayList<File>();
        File[] dirFiles = dir.listFiles();
        if (dirFiles != null) {
            files.addAll(Arrays.asList(dirFiles));
        }
        return files;
    }
}
