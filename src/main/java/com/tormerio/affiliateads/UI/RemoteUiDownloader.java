/*
 * Downloads a zip from url to localPath + ".tmp.zip", unzips it into the folder localPath +
 * ".tmp", then renames that folder to localPath and reports the outcome to the DownloadListener.
 * Once the connection has been created, start does nothing on later calls. cancel stops the
 * connection and clears the listener. Failures found before the request starts are posted through
 * a Handler on the calling thread's Looper, while outcomes after the request come from
 * HSHttpConnection callbacks. Each local failure branch passes its own error code to HSError.
 */
package com.tormerio.affiliateads.UI;

import android.os.Handler;

import com.base.app.io.FileUtils;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Download a remote UI file, and unzip it to a local path
 */
public class RemoteUiDownloader {

    private String url;
    private String localPath;
    private DownloadListener listener;
    private HSHttpConnection downloadTask;
    private String logTag = "RemoteUI";

    /**
     * Only stores the URL and destination; no I/O happens until start.
     */
    public RemoteUiDownloader(String remoteUrl, String disPath) {
        url = remoteUrl;
        localPath = disPath;
    }
    // Callback for the result of a download
    public interface DownloadListener {
        void onDownloadFinished(RemoteUiDownloader task, String localPath);

        void onDownloadFailed(RemoteUiDownloader task, HSError error);
    }

    public void setListener(DownloadListener l) {
        listener = l;
    }


    public String getUrl() {
        return url;
    }

    /**
     * Downloads the zip to a temporary file, unzips it and moves the result to the local path.
     * The listener is told whether this succeeded or failed.
     */
    public void start() {
        // downloadTask is assigned only after the target-exists check, so a call that fails that
        // check leaves the instance able to start again.
        if (downloadTask != null) {
            return;
        }

        Logger.debug(logTag,
                String.format("start download RemoteUI(%s) to localPath(%s)", url, localPath));

        final File target = new File(localPath);
        // check if the target is already existed
        if (target.exists()) {
            Logger.debug(logTag, "Download path is already exists");
            postFailed(4, listener);
            return;
        }
        final File disFile = new File(localPath + ".tmp");

        downloadTask = new HSHttpConnection(url);
        final File zipfile = new File(localPath + ".tmp.zip");

        // clean existing zip
        if (zipfile.exists() && !zipfile.delete()) {
            Logger.debug(logTag,
                    String.format("Remove exiting downloadZipFile(%s) fail", zipfile.getPath()));
            postFailed(3, listener);
            return;
        }
        boolean newFileOK = true;
        try {
            // create new, if create fail report error
            newFileOK = zipfile.createNewFile();
        } catch (IOException e) {
            if (Logger.isDebugging()) {
                Logger.debug(logTag, e.toString());
            }
            newFileOK = false;
        }
        if (!newFileOK) {
            Logger.debug(logTag, String.format("Create downloadZipFile(%s) fail", zipfile.getPath()));
            postFailed(3, listener);
            return;
        }
        // The response body is written into the zip file.
        downloadTask.setDownloadFile(zipfile);
        downloadTask.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(HSHttpConnection task) {
                if (task.isSuccessful()) {
                    // Success needs both the unzip and the rename. Because the finished folder
                    // appears at localPath only through the rename, a partly unzipped tree never
                    // sits at the target. On failure, the temp folder is deleted.
                    if (unzip(zipfile, disFile) && disFile.renameTo(target)) {
                        notifyFinished(localPath, listener);
                    } else {
                        FileUtils.delete(disFile);
                        notifyFailed(2, listener);
                    }
                } else {
                    Logger.debug(logTag, String.format("Download remoteUI(%s) fail", url));
                    notifyFailed(1, listener);
                }
                // The zip is deleted whether the outcome was success or failure.
                zipfile.delete();
            }

            @Override
            public void onConnectionFailed(HSHttpConnection task, HSError error) {
                // The connection's own HSError is passed through instead of a local code.
                if (listener != null) {
                    listener.onDownloadFailed(RemoteUiDownloader.this, error);
                }
                // clean up downloaded stuff
                zipfile.delete();
            }
        });

        downloadTask.startAsync();
    }

    // unzip the downloaded zip to the target folder
    private boolean unzip(File zipFile, File targetFolder) {
        // Clean up
        FileUtils.delete(targetFolder);
        // mkdir needs the parent folder to exist; a temp folder left from earlier is cleared just
        // before this.
        if (!targetFolder.mkdir()) {
            Logger.debug("", String.format("mkdir %s for unzip fail", targetFolder.getPath()));
            return false;
        }

        InputStream in;
        try {
            in = new BufferedInputStream(new FileInputStream(zipFile));
        } catch (FileNotFoundException e) {
            if (Logger.isDebugging()) {
                Logger.debug(e.toString());
            }
            return false;
        }

        ZipInputStream zipInputStream = new ZipInputStream(in);
        try {
            ZipEntry zipEntry = null;
            final int BUFFER = 8192;
            byte data[] = new byte[BUFFER];
            // Resolved once, so each entry's canonical path is checked against the same base.
            String targetPath = targetFolder.getCanonicalPath();

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File unzipFile = new File(targetFolder, zipEntry.getName());
                // Refuse entries that would be written outside the target folder
                String unzipPath = unzipFile.getCanonicalPath();
                // Example: with target /a/x.tmp, an entry "../y" resolves to /a/y and is refused,
                // and /a/x.tmp2/z is refused by the separator check although it starts with the
                // same characters.
                if (!unzipPath.equals(targetPath) && !unzipPath.startsWith(targetPath + File.separator)) {
                    return false;
                }
                if (zipEntry.isDirectory()) {
                    // Directory entries are made with a single mkdir, so their parent must already
                    // exist; a file entry whose folder does not exist makes FileOutputStream
                    // throw, and unzip returns false.
                    if (!unzipFile.mkdir()) {
                        Logger.debug(logTag,
                                String.format("mkdir %s for unzipped dir fail", unzipFile.getPath()));
                        return false;
                    }
                } else {
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        int count = 0;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while ((count = zipInputStream.read(data)) != -1) {
                            fout.write(data, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error returns false; the caller then deletes the partly filled temp folder.
            return false;
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private void postFailed(final int errorCode, final DownloadListener listener) {
        if (listener != null) {
            // new Handler() binds to the calling thread's Looper, so start must run on a Looper
            // thread, and the failure arrives only after start returns.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFailed(errorCode, listener);
                }
            });
        }
    }

    private void notifyFinished(String localPath, DownloadListener listener) {
        if (listener != null) {
            listener.onDownloadFinished(this, localPath);
        }
    }

    private void notifyFailed(int errorCode, DownloadListener listener) {
        if (listener != null) {
            // The local error code is wrapped in an HSError whose message names the downloader.
            listener.onDownloadFailed(this,
                    new HSError(errorCode, "HSRemoteUIDownloader"));
        }
    }

    /**
     * Cancels the download if one was started and detaches the listener.
     */
    public void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        // The connection callbacks read this field when they run, so after cancel they report
        // nothing.
        listener = null;
    }
}
