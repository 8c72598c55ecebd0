package com.ralrilin.booster.common.scan;

import android.os.AsyncTask;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;

import java.util.List;

/**
 * A background load of app items reported to a ScanListener: onCompleted() when the work starts
 * (the scanners send the same call right after a scan starts), onProgress for each step and
 * onResult with the items.
 */
public abstract class ScanCallbacks extends AsyncTask<Void, ScanProgress, List<BoostItemData>> {

    public interface ScanListener {
        void onCompleted();

        void onProgress(ScanProgress progress);

        void onResult(List<BoostItemData> result);
    }

    private final ScanListener listener;

    public ScanCallbacks(ScanListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onCompleted();
    }

    @Override
    protected void onProgressUpdate(ScanProgress... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(List<BoostItemData> result) {
        listener.onResult(result);
    }
}
