package com.tormerio.affiliateads.UI;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;
import com.tormerio.commons.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use this class as a button with extensible style.
 * You can use different style for the same button identified by a unique key path.
 * Each style has a normal and a press icon which can be set at runtime. You can also set the red point at runtime.
 *
 * setConfigPath: Set the key path. When the content of a config path changed, an event will be dispatched
 * and the HSStyleButton reloads its button info and notifies its ContentChangeListener.
 *
 * setStyle: Set style according to style name. The style name should appear in config json file.
 *
 * The config file is a json file named config.json. Bellow is the json file sample:
 *
 *  {
 *      "ver": "1.0",
 *      "defaultStyle": "default",
 *      "styles": [
 *          {
 *              "name": "default",
 *              "normal": "n1.png",
 *              "press": "p1.png"
 *          },
 *          {
 *              "name": "a",
 *              "normal": "n2.png",
 *              "press": "p2.png",
 *              "redPointPosition": [7, 7]
 *          }
 *      ]
 *   }
 */
public class HSStyleButton extends StyleButtonBase{

    protected String localPath;
    protected String[] configPath;
    protected String currentStyle;
    protected Handler mainHandler;
    protected HSStyleButtonMgr.ButtonInfo buttonInfo;
    private EventListener contentChangeReceiver;
    private ContentChangeListener contentChangeListener;

    /**
     * Config json parsed by gson, should keep fields name the same as json content.
     */
    protected static class ButtonConfig {
        public String ver;
        public String defaultStyle;
        public List<Style> styles;

        /**
         * These two are not in the JSON; fromJson fills them from styles.
         */
        public List<String> styleNameList;
        public Map<String, ButtonConfig.Style> styleMap;

        static public class Style {
            public String name;
            public String normal;
            public String press;
            public List<Float> redPointPosition;
        }

        /**
         * Gson returns null for null or empty input, and every caller checks for that. The JSON is
         * expected to have a styles array. With duplicate style names, both entries go into the
         * list, but the later one wins in the map.
         */
        public static ButtonConfig fromJson(String configJson) {
            ButtonConfig result = new com.google.gson.Gson().fromJson(configJson, ButtonConfig.class);
            if (result != null) {
                result.styleNameList = new ArrayList<String>();
                result.styleMap = new HashMap<String, ButtonConfig.Style>();
                for (ButtonConfig.Style style : result.styles) {
                    result.styleNameList.add(style.name);
                    result.styleMap.put(style.name, style);
                }
            }

            return result;
        }
    }

    /**
     * Notified when the content of the button changed.
     */
    public interface ContentChangeListener {
        public void onContentChange(String defaultStyle, List<String> styleNameList);
    }

    public HSStyleButton(Context context) {
        super(context);
        registerContentReceiver();
    }

    public void setContentChangeListener(ContentChangeListener contentChangeListener) {
        this.contentChangeListener = contentChangeListener;
    }

    /**
     * Set a local content path. If no button info is loaded yet, the content of this path is loaded
     * and its default style is applied.
     */
    public void loadLocalContent(String path) {
        // Only the first local path is accepted; later calls are ignored.
        if (!TextUtils.isEmpty(localPath)) {
            if (Logger.isDebugging()) {
                Logger.debug("Default local path already set");
            }
            return;
        }
        localPath = path;
        // Info loaded from the config path takes precedence, so local content applies only when
        // nothing was loaded yet.
        if (buttonInfo == null) {
            HSStyleButtonMgr.ButtonInfo info = HSStyleButtonMgr.loadButtonInfo(configPath, localPath, localPath);
            if (info != null) {
                ButtonConfig config = ButtonConfig.fromJson(info.configJson);
                if (config != null) {
                    buttonInfo = info;
                    setStyle(config.defaultStyle);
                }
            }
        }
    }

    /**
     * Set the key path of this button used in the config.
     *
     * Buttons that should show the same content use the same key path, such as:
     *      configPath = new String[]{"test", "cleanButton"};
     * otherwise a different key path is used, like:
     *      configPath = new String[]{"test", "storageButton", "cleanButton"};
     *
     * @param buttonConfigPath key of this button
     */
    public void setConfigPath(String... buttonConfigPath) {

        // The config path can be set only once per button.
        if (configPath != null ) {
            if (Logger.isDebugging()) {
                Logger.debug("Config path already set");
            }
            return;
        }
        configPath = buttonConfigPath;

        // Registering may queue a download on the manager's worker thread. Any new content arrives
        // later through the content-change event.
        HSStyleButtonMgr.registerConfigPath(buttonConfigPath);

        HSStyleButtonMgr.ButtonInfo info = HSStyleButtonMgr.getButtonInfo(configPath);
        // With nothing stored yet, getButtonInfo returns an empty info whose configJson is null.
        // fromJson then yields null and the button keeps its current look.
        ButtonConfig config = ButtonConfig.fromJson(info.configJson);
        if (config != null) {
            buttonInfo = info;
            setStyle(config.defaultStyle);
        }
    }

    /**
     * Please make sure that you have set the config path before calling this method.
     * Set the button style by indicated style name. The style name should appear in the config file.
     *
     * @param styleName the name appear in the config file json to indicate the button style
     */
    public void setStyle(String styleName) {
        if (buttonInfo == null) {
            if (Logger.isDebugging()) {
                Logger.debug("button info is null");
            }
            return;
        }
        // The JSON is parsed again on every call, so the latest buttonInfo is always used.
        final ButtonConfig config = ButtonConfig.fromJson(buttonInfo.configJson);
        ButtonConfig.Style style = config == null ? null : config.styleMap.get(styleName);
        if (style != null) {
            // Image names are resolved relative to contentPath, e.g. contentPath + "/n1.png". A
            // file that cannot be opened leaves getBitmap() null, which is checked below.
            InputStream normalStream = HSStyleButtonMgr.openInputStream(buttonInfo.contentPath + "/" + style.normal);
            InputStream pressStream = HSStyleButtonMgr.openInputStream(buttonInfo.contentPath + "/" + style.press);
            BitmapDrawable normal = new BitmapDrawable(getContext().getResources(), normalStream);
            BitmapDrawable press = new BitmapDrawable(getContext().getResources(), pressStream);
            closeQuietly(normalStream);
            closeQuietly(pressStream);
            // Without a normal icon the style is not applied, and currentStyle keeps its old
            // value.
            if (normal.getBitmap() == null) {
                if (Logger.isDebugging()) {
                    Logger.debug("style " + styleName + " pic normal not exist");
                }
            } else {
                if (press.getBitmap() == null) {
                    if (Logger.isDebugging()) {
                        Logger.debug("style " + styleName + " pic press not exist");
                    }
                    // A missing press icon falls back to the normal one, so pressing shows no
                    // change.
                    press = normal;
                }
                setNormalAndPressIcons(normal, press);
                // The position is applied only with exactly two values: right, then top, both in
                // dp.
                if (style.redPointPosition != null && style.redPointPosition.size() == 2) {
                    setRedDotPosition(style.redPointPosition.get(0), style.redPointPosition.get(1));
                }
                currentStyle = styleName;
            }
        } else {
            if (Logger.isDebugging()) {
                Logger.debug("Style name " + styleName + " not exist, set to default style");
            }
            // The fallback to the default style happens once. The equality check stops endless
            // recursion when the default style itself is missing.
            if (config != null && !config.defaultStyle.equals(styleName)) {
                setStyle(config.defaultStyle);
            }
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void registerContentReceiver() {
        mainHandler = new Handler(Looper.getMainLooper());
        contentChangeReceiver = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                // Every button receives every content-change event, so each one filters on its own
                // joined key. A button with no config path compares against "".
                if (event.getString("buttonName").equals(HSStyleButtonMgr.joinKey(configPath))) {
                    initViews();
                }
            }
        };

        HSStyleButtonMgr.getNotificationCenter().register("com.tormerio.hs_style_button.notification.content_change", contentChangeReceiver);
    }

    /**
     * This only swaps in the new info and tells the listener. The style is not reapplied here; the
     * listener decides which style to set.
     */
    protected void initViews() {

        HSStyleButtonMgr.ButtonInfo info = HSStyleButtonMgr.getButtonInfo(configPath);
        ButtonConfig config = ButtonConfig.fromJson(info.configJson);
        if (config != null) {
            buttonInfo = info;
            if (contentChangeListener != null) {
                contentChangeListener.onContentChange(config.defaultStyle, config.styleNameList);
            }
        }
    }
}
