/*
 * Downloads up to three media urls for one ad into a folder and reports the resulting file URIs to
 * a ResultListener. run() fetches each non-empty url in turn through downloadFile(), which returns
 * a file URI string or null on failure. The listener is called on callbackHandler when one is
 * given, otherwise directly on the thread running run(). Overall success means every supplied url
 * yielded a file.
 */
package com.tormerio.nativeads.base;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.Logger;

import java.io.File;

public class MediaDownloadRunnable implements Runnable {
    private Handler callbackHandler;
    private String firstUrl;
    private String secondUrl;
    private String thirdUrl;
    private String adId = "";
    private String folderPath = "";
    private ResultListener resultListener = null;

    public interface ResultListener {
        void onDownloadFinished(boolean success, String firstFilePath, String secondFilePath, String thirdFilePath);
    }

    public MediaDownloadRunnable(String firstUrl, String secondUrl, String thirdUrl, String path, String id, Handler handler, ResultListener listener) {
        this.firstUrl = firstUrl;
        this.secondUrl = secondUrl;
        this.thirdUrl = thirdUrl;
        this.folderPath = path;
        this.adId = id;
        this.callbackHandler = handler;
        this.resultListener = listener;
    }

    @Override
    public void run() {
        boolean success = false;
        Logger.debug("HSLog.MediaDownloadRunnable", "MediaDownloadRunnable::run()");
        // With no listener there is nobody to report to, so nothing is downloaded.
        if (this.resultListener == null) {
            Logger.debug("HSLog.MediaDownloadRunnable", "MediaDownloadRunnable::run(), result listener is null");
        } else if (TextUtils.isEmpty(this.folderPath)) {
            Logger.debug("HSLog.MediaDownloadRunnable", "MediaDownloadRunnable::run(), folder path is empty or null");
            // This early failure is reported on the running thread even when callbackHandler is
            // set.
            this.resultListener.onDownloadFinished(false, "", "", "");
        } else {
            String firstFilePath = "";
            String secondFilePath = "";
            String thirdFilePath = "";
            if (!TextUtils.isEmpty(this.firstUrl)) {
                // The name is the ad id's hash followed by the hash of url plus current time, e.g.
                // id hash 12 and saveName hash -345 give "12-345", so repeated downloads of one
                // url rarely collide.
                String saveName = this.firstUrl + String.valueOf(System.currentTimeMillis());
                firstFilePath = downloadFile(this.firstUrl, this.folderPath, this.adId.hashCode() + String.valueOf(saveName.hashCode()));
            }
            if (!TextUtils.isEmpty(this.secondUrl)) {
                String saveName2 = this.secondUrl + String.valueOf(System.currentTimeMillis());
                secondFilePath = downloadFile(this.secondUrl, this.folderPath, this.adId.hashCode() + String.valueOf(saveName2.hashCode()));
            }
            if (!TextUtils.isEmpty(this.thirdUrl)) {
                String saveName3 = this.thirdUrl + String.valueOf(System.currentTimeMillis());
                thirdFilePath = downloadFile(this.thirdUrl, this.folderPath, this.adId.hashCode() + String.valueOf(saveName3.hashCode()));
            }
            // A download counts as successful when every given url produced a file
            boolean firstSuccess = TextUtils.isEmpty(this.firstUrl) == TextUtils.isEmpty(firstFilePath);
            // A failed download returns null, which TextUtils.isEmpty treats as empty, so a given
            // url with no path fails while an omitted url counts as success.
            boolean secondSuccess = TextUtils.isEmpty(this.secondUrl) == TextUtils.isEmpty(secondFilePath);
            boolean thirdSuccess = TextUtils.isEmpty(this.thirdUrl) == TextUtils.isEmpty(thirdFilePath);
            if (firstSuccess && secondSuccess && thirdSuccess) {
                success = true;
            }
            if (this.callbackHandler == null) {
                // Paths of failed downloads are passed to the listener as null, not "".
                this.resultListener.onDownloadFinished(success, firstFilePath, secondFilePath, thirdFilePath);
            } else {
                // Copied into finals so the posted anonymous Runnable can capture them.
                final boolean finalSuccess = success;
                final String finalFirstPath = firstFilePath;
                final String finalSecondPath = secondFilePath;
                final String finalThirdPath = thirdFilePath;
                this.callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MediaDownloadRunnable.this.resultListener.onDownloadFinished(finalSuccess, finalFirstPath, finalSecondPath, finalThirdPath);
                    }
                });
            }
        }
    }

    private String downloadFile(String fileUrl, String folderPath, String fileName) {
        Logger.debug("HSLog.MediaDownloadRunnable", "downloadFile(), Start Download The File, file url = " + fileUrl + ", folder path = " + folderPath + ", file name = " + fileName);
        String uriString = null;
        File folderFile = new File(folderPath);
        if (!folderFile.exists()) {
            // mkdir creates only the last folder level, so the parent of folderPath must already
            // exist.
            folderFile.mkdir();
        }
        File file = new File(folderPath, fileName);
        HSHttpConnection httpConnection = new HSHttpConnection(fileUrl);
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(30000);
        httpConnection.setDownloadFile(file);
        // isSuccessful() is read right after this call, so the download is expected to have
        // finished when it returns.
        httpConnection.startSync();
        if (!httpConnection.isSuccessful()) {
            if (file.exists()) {
                // Removes any partial file so a failed download leaves nothing behind in the
                // folder.
                file.delete();
            }
            Logger.debug("HSLog.MediaDownloadRunnable", "downloadFile(), Download Finish, Failed!");
        } else {
            Logger.debug("HSLog.MediaDownloadRunnable", "downloadFile(), Download Finish, Success!");
            uriString = Uri.fromFile(file).toString();
        }
        return uriString;
    }
}
