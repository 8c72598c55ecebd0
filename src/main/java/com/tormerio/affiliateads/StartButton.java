/*
 * A styled button that opens the app wall on click and shows a red dot once a configured number of
 * minutes has passed since the dot was last dismissed. All buttons share one static dispatcher, so
 * a click on any button broadcasts the hide event to every registered button. Visibility is
 * checked again at creation, at each session start and at each config change. The dismissal time
 * is kept in shared preferences under a key built from the button's config path.
 */
package com.tormerio.affiliateads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import com.tormerio.affiliateads.UI.HSStyleButton;
import com.tormerio.affiliateads.UI.HSStyleButtonMgr;
import com.tormerio.affiliateads.appwall.AppWallManager;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.c.events.EventBus;
import com.tormerio.c.events.EventDispatcher;
import com.tormerio.c.events.EventListener;
import com.tormerio.commons.utils.Event;

import java.util.Calendar;
import java.util.Date;

public class StartButton extends HSStyleButton implements EventListener {

    /**
     * Static, so show and hide events reach every StartButton registered with it.
     */
    private static EventDispatcher eventBus = new EventDispatcher();
    private boolean needsRefresh;

    private StartButton(Context context) {
        super(context);
        needsRefresh = false;
    }

    /**
     * Returns null below ICE_CREAM_SANDWICH_MR1, so callers must handle a missing button.
     */
    public static StartButton create(Context context, String adsFormat, String styleName) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return null;
        } else {
            StartButton button = new StartButton(context);
            button.setupButton(adsFormat, styleName);
            return button;
        }
    }

    /**
     * Replaces the base initialization with a flag; the base version runs later through
     * callBaseRefresh when the first session start event arrives.
     */
    @Override
    protected void initViews() {
        needsRefresh = true;
    }

    private void callBaseRefresh() {
        super.initViews();
    }

    @Override
    public void onReceive(String eventName, Event event) {
        switch (eventName) {
            case "notification_show_red_point":
                showRedDot();
                break;
            case "notification_hide_red_point":
                // The read time is saved only when the dot was visible, so repeated hide
                // broadcasts do not restart the interval.
                if (isRedDotVisible()) {
                    hideRedDot();
                    markReadTime();
                }
                break;
            case "hs.diverse.session.SESSION_START":
                refreshVisibility();
                if(needsRefresh) {
                    needsRefresh = false;
                    callBaseRefresh();
                }
                break;
            case "hs.commons.config.CONFIG_CHANGED":
                refreshVisibility();
                break;
        }
    }

    /**
     * setConfigPath must run before refreshVisibility, which builds its config keys from
     * configPath.
     */
    private void setupButton(String adsFormat, String styleName) {
        loadLocalContent(styleName);
        setConfigPath("libAffiliateAds", "StartButton", adsFormat);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppWallManager.getInstance().showWall(getContext());
                eventBus.broadcast("notification_hide_red_point");
            }
        });
        eventBus.register("notification_hide_red_point", this);
        eventBus.register("notification_show_red_point", this);
        EventBus.subscribe("hs.diverse.session.SESSION_START", this);
        EventBus.subscribe("hs.commons.config.CONFIG_CHANGED", this);
        refreshVisibility();
    }

    private void refreshVisibility() {
        // showRedPoint defaults to true; when it is turned off, the hide event is broadcast to
        // every button.
        if(!HSConfig.getBoolean(true, HSStyleButtonMgr.appendToPath(configPath, "showRedPoint"))) {
            eventBus.broadcast("notification_hide_red_point");
        } else {
            Date lastTime = getLastReadTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(lastTime);
            // The interval is in minutes, with a default of 14400, so the dot returns ten days
            // after the last dismissal. With no stored time, the default 0 puts the deadline long
            // past, so the dot shows at once.
            int interval = HSConfig.getInteger(14400, HSStyleButtonMgr.appendToPath(configPath, "TimeInterval"));
            cal.add(Calendar.MINUTE, interval);
            Date nextTime = cal.getTime();
            Date now = new Date();
            if(now.after(nextTime)) {
                eventBus.broadcast("notification_show_red_point");
            }
        }
    }

    private void markReadTime() {
        Date now = new Date();
        String pkgName = getContext().getPackageName();
        SharedPreferences preferences = getContext().getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        // The key carries the joined config path, so each configured button keeps its own read
        // time.
        preferences.edit().putLong("com.tormerio.affiliateads.startbutton.read.time." + HSStyleButtonMgr.joinKey(configPath), now.getTime()).commit();
    }

    private Date getLastReadTime() {
        String pkgName = getContext().getPackageName();
        SharedPreferences preferences = getContext().getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        long lastTime = preferences.getLong("com.tormerio.affiliateads.startbutton.read.time." + HSStyleButtonMgr.joinKey(configPath), 0);
        return new Date(lastTime);
    }
}
