/*
 * Keeps style button content in step with remote config. registerConfigPath records a key path,
 * and refreshContents compares the contentUrl that config gives for each path with the URL in the
 * info saved in SharedPreferences. On a mismatch, downloadContent is posted to one worker thread,
 * where a RemoteUiDownloader unzips the content into a new timestamped folder under
 * files/HSStyleButton. When a download finishes, loadButtonInfo reads that folder's config.json,
 * saveButtonInfo stores the result as JSON, and a content_change event carrying the joined key is
 * dispatched on the main thread through notificationCenter. Refreshes also run on session start
 * and on config changes, and the static block needs AppContext to be ready when the class first
 * loads.
 */
package com.tormerio.affiliateads.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.base.app.io.FileUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventDispatcher;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage HSStyleButton, including download data, dispatch them to right button and save info to local storage .
 */
public class HSStyleButtonMgr {

    /**
     * Stored per button as Gson JSON: name is the joinKey result, contentPath the folder holding
     * config.json and the images, contentUrl the source URL, and configJson the raw config text.
     */
    static public class ButtonInfo {

        public String name;
        public String contentPath;
        public String contentUrl;
        public String configJson;

        @Override
        public String toString() {
            return new com.google.gson.Gson().toJson(this, ButtonInfo.class);
        }

        public static ButtonInfo fromJson(String infoJson) {
            return new com.google.gson.Gson().fromJson(infoJson, ButtonInfo.class);
        }
    }

    /**
     * Started in the static block; every downloadContent call is queued on its looper, so
     * downloads are set up one at a time.
     */
    private static HandlerThread workerThread = new HandlerThread("HSStyleButton");
    /**
     * Keyed by joinKey, holding the downloader that is running for each button.
     */
    private static Map<String, RemoteUiDownloader> downloaders = new HashMap<String, RemoteUiDownloader>();
    private static EventDispatcher notificationCenter = new EventDispatcher();
    /**
     * The paths that refreshContents iterates; entries are added by registerConfigPath and never
     * removed.
     */
    private static List<String[]> configPaths = new ArrayList<String[]>();

    static {
        workerThread.start();
        // mkdir creates only the last level, and the app files directory above it already exists.
        File rootDir = new File(getRootDir());
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        // Refresh contents on session begin and CONFIG_CHANGED
        EventBus.subscribe("hs.diverse.session.SESSION_START", new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                refreshContents();
            }
        });
        EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                refreshContents();
            }
        });
    }

    /**
     * The body is empty on purpose; a call forces class loading, so the event subscriptions become
     * active.
     */
    public static void initialize() {
        // Calling this loads the class and runs its static setup
    }

    public static void registerConfigPath(String... buttonConfigPath) {
        if (!configPaths.contains(buttonConfigPath)) {
            configPaths.add(buttonConfigPath);
            refreshContents();
        }
    }

    public static String[] appendToPath(String[] configPath, String append) {
        // Example: {"test","cleanButton"} plus "contentUrl" gives
        // {"test","cleanButton","contentUrl"}, a new array used as the HSConfig key path; the
        // input array is not changed.
        String[] newPath = Arrays.copyOf(configPath, configPath.length + 1);
        newPath[newPath.length - 1] = append;
        return newPath;
    }

    private static void refreshContents() {

        for (final String[] configPath : configPaths) {
            // Null or empty paths have no config key and are skipped.
            if (configPath == null || configPath.length == 0) {
                continue;
            }
            ButtonInfo info = getButtonInfo(configPath);
            String contentUrl = HSConfig.getString("", appendToPath(configPath, "contentUrl"));
            // With nothing saved, getButtonInfo returns an empty ButtonInfo whose contentUrl is
            // null, so a configured URL never matches it and a download is queued.
            if (!contentUrl.equals(info.contentUrl)) {
                // Posting moves the download setup off the caller's thread and onto the worker
                // looper.
                Handler handler = new Handler(workerThread.getLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        downloadContent(configPath);
                    }
                });
            }
        }
    }

    private static String getRootDir() {
        return AppContext.getContext().getFilesDir().getPath() + "/HSStyleButton";
    }

    static public String joinKey(String... configPath) {
        // Example: {"test","cleanButton"} becomes "test,cleanButton," with a trailing comma, and
        // null becomes ""; this string is used for the preference key, the downloaders key and the
        // event payload.
        String result = "";
        if (configPath != null) {
            for (String p : configPath) {
                result = result + p + ",";
            }
        }
        return result;
    }

    public static InputStream openInputStream(String path) {
        InputStream is = null;
        try {
            if (path.startsWith("assets://")) {
                is = AppContext.getContext().getResources().getAssets().open(path.substring("assets://".length()));
            } else {
                File file = new File(path);
                is = new FileInputStream(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Returns null when contentPath/config.json cannot be opened. Otherwise it starts from the
     * saved info for the path and overwrites all four fields.
     */
    public static ButtonInfo loadButtonInfo(String[] configPath, String contentUrl, String contentPath) {

        ButtonInfo info = null;
        InputStream configInputStream = openInputStream(contentPath + "/config.json");
        if (configInputStream != null) {
            info = getButtonInfo(configPath);
            info.name = joinKey(configPath);
            info.contentUrl = contentUrl;
            info.contentPath = contentPath;
            info.configJson = "";
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(configInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                // Lines are joined with no separator; this is harmless for JSON, because
                // whitespace between tokens carries no meaning.
                while ((receiveString = bufferedReader.readLine()) != null ) {
                    info.configJson = info.configJson + receiveString;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    configInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return info;
    }

    private static void downloadContent(final String[] configPath) {

        final String buttonName = joinKey(configPath);
        String contentUrl = HSConfig.getString("", appendToPath(configPath, "contentUrl"));
        RemoteUiDownloader downloader = downloaders.get(buttonName);
        // A running download for the same URL makes this call a no-op. A different URL cancels the
        // old downloader, which also drops its listener, so the old download reports nothing.
        if (downloader != null) {
            if (downloader.getUrl().equals(contentUrl)) {
                return;
            }
            downloader.cancel();
        }

        if (Logger.isDebugging()) {
            Logger.debug("Start download content : " + contentUrl);
        }

        // A millisecond timestamp gives each download a new folder name, which RemoteUiDownloader
        // needs because it refuses a target that already exists.
        final String contentPath = getRootDir() + "/" + new Date().getTime();
        final String url = contentUrl;
        downloader = new RemoteUiDownloader(contentUrl, contentPath);
        downloaders.put(buttonName, downloader);
        downloader.setListener(new RemoteUiDownloader.DownloadListener() {

            @Override
            public void onDownloadFinished(RemoteUiDownloader downloader, String savedPath) {

                // Removing the entry lets a later refresh start a new download for this button.
                downloaders.remove(buttonName);
                // A null result means the unzipped content has no readable config.json, so the
                // folder is deleted instead of being saved.
                ButtonInfo info = loadButtonInfo(configPath, url, contentPath);
                if (info != null) {
                    saveButtonInfo(info);
                    if (Logger.isDebugging()) {
                        Logger.debug("Download content success : " + contentPath);
                    }
                    Event event = new Event();
                    event.putString("buttonName", buttonName);
                    // HSStyleButton receivers compare buttonName with the joinKey of their own
                    // path and reload only on a match.
                    notificationCenter.dispatchOnMainThread("com.tormerio.hs_style_button.notification.content_change", event);
                } else {
                    FileUtils.delete(new File(contentPath));
                    if (Logger.isDebugging()) {
                        Logger.debug("Download content zip file invalid");
                    }
                }
            }

            @Override
            public void onDownloadFailed(RemoteUiDownloader downloader, HSError err) {
                downloaders.remove(buttonName);
                if (Logger.isDebugging()) {
                    Logger.debug("Download content failed : " + url);
                }
            }
        });

        downloader.start();
    }

    private static void saveButtonInfo(ButtonInfo info) {
        Context context = AppContext.getContext();
        // The same preference file, named after the package, and the same key prefix are read by
        // getButtonInfo.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The key is the prefix plus joinKey, e.g.
        // "com.tormerio.hs_style_button.info.test,cleanButton,". commit writes synchronously.
        preferences.edit().putString("com.tormerio.hs_style_button.info." + info.name, info.toString()).commit();
    }

    public static ButtonInfo getButtonInfo(String[] configPath) {

        Context context = AppContext.getContext();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing entry reads as "" and gives an empty ButtonInfo, so callers get an object
        // rather than null when nothing was saved.
        String infoString = preferences.getString("com.tormerio.hs_style_button.info." + joinKey(configPath), "");
        if (!TextUtils.isEmpty(infoString)) {
            return ButtonInfo.fromJson(infoString);
        } else {
            return new ButtonInfo();
        }
    }

    public static EventDispatcher getNotificationCenter() {
        return notificationCenter;
    }
}
