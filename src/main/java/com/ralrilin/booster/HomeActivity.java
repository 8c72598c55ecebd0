/*
 * Hosts the app's home screen: it keeps one MainFragment in the fragment container, routes
 * incoming intents and session events to it, and manages two delayed pop-ups, a memory-protection
 * permission prompt and a rate prompt. Each prompt has a Dialog field that also blocks duplicates,
 * and a HandlerTimer that shows it after a delay. Both prompts are gated by remote HSConfig values
 * and counters in BoostPrefs. onResume decides whether to show the memory prompt, and other code
 * calls showRateAlert after a module finishes. Back presses close float windows first, then pop
 * fragments, then need a second press within three seconds to exit.
 */
package com.ralrilin.booster;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ResidualJunkManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.battery.BatteryDoneFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.junk.StubbornJunkDoneFragment;
import com.ralrilin.booster.broadcast.MBBroadcastReceiver;
import com.ralrilin.booster.common.FragmentHostActivity;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.HandlerTimer;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.AppUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.IntentHandler;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ShortcutUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ToastUtils;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class HomeActivity extends FragmentHostActivity {
    /**
     * Set by the first back press on the last fragment and cleared by quitTipTask after 3000 ms; a
     * second press while it is true exits the app.
     */
    private volatile boolean backPressedOnce = false;

    /**
     * Set by processIntent when the intent carries startMainFrag, and consumed and cleared in
     * onResume.
     */
    private boolean showMainFragment;

    /**
     * Source label for the Main_Page_Viewed event; processIntent sets it to "Main" when the intent
     * gives none, and onResume clears it after logging, so each intent is logged at most once.
     */
    private String mainPageFrom = null;

    /**
     * Non-null from the moment the memory prompt is built until it is dismissed or cancelled, so
     * showMemoryProtectDialog uses it to refuse a second prompt.
     */
    private Dialog memoryProtectDialog;
    private HandlerTimer memoryAlertTask;

    /**
     * Works like memoryProtectDialog for the rate prompt: non-null blocks showRateAlert, and the
     * dismiss and cancel listeners reset it.
     */
    private Dialog rateAlertDialog;
    private HandlerTimer rateAlertTask;

    /**
     * Only used in onDestroy, where all of its pending callbacks and messages are removed.
     */
    private Handler handler = new Handler();
    private HandlerTimer quitTipTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Looks up the fragment by its class-name tag first, so a recreated activity reuses the
        // restored MainFragment instead of adding a second copy.
        mainFragment = (MainFragment) fragmentManager.findFragmentByTag(MainFragment.class.getName());
        if (mainFragment == null) {
            mainFragment = new MainFragment();

            // The fragment goes on the back stack, so the stack holds at least one entry;
            // onBackPressed relies on a count of 1 meaning only the home fragment is left.
            fragmentManager.beginTransaction().add(R.id.fragment_container, mainFragment, mainFragment.getClass().getName()).addToBackStack(mainFragment.getClass().getName()).commitAllowingStateLoss();
        }


        // The observers capture mainFragment, so it must be assigned above before any of these
        // events can fire.
        MBApplication.sessionTracker.addObserver(this, "CLEAN_BATTERY_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {


                mainFragment.navigateWithRedirect(BatteryDoneFragment.class, null, BaseFragment.Transition.NONE, BaseFragment.Transition.LIRO);
            }
        });
        // Restarts the app through SystemUtils with false, then routes the main fragment to the
        // stubborn-junk done screen.
        MBApplication.sessionTracker.addObserver(this, "STUBBORN_JUNK_CLEAN_DONE", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SystemUtils.restartApp(false);

                mainFragment.navigateWithRedirect(StubbornJunkDoneFragment.class, null, BaseFragment.Transition.NONE, BaseFragment.Transition.LIRO);
            }
        });
        // At the end of a session this refreshes BoostPrefs and cancels a pending memory prompt,
        // so it cannot appear after the user has left.
        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                Logger.debug("HS_SESSION_END:");
                MBBroadcastReceiver.onSessionEnd();
                BoostPrefs.refreshState();
                if (memoryAlertTask != null) {
                    memoryAlertTask.cancel();
                }
                if (memoryProtectDialog != null) {
                    memoryProtectDialog.dismiss();
                    memoryProtectDialog = null;
                }
            }
        });

        com.tormerio.alert.AlertManager.showAlerts();

        // The hardware-acceleration flag is only set from API 11 (HONEYCOMB) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Status and navigation bar colours can only be set from API 21, so older devices keep
        // their default colours.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.BLACK);
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // Handles the launch intent here, and onNewIntent handles later ones, so both paths set
        // showMainFragment and mainPageFrom the same way.
        processIntent(getIntent());
    }

    /**
     * Any exception thrown by the framework's onRestart is caught and printed instead of ending
     * the activity.
     */
    @Override
    protected void onRestart() {
        try {
            super.onRestart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read before refreshView, so the checks below use the fragment that was on top when the
        // activity resumed.
        BaseFragment currentFragment = getCurrentFragment();

        refreshView();

        reportUserType();

        Map<String, String> args = new ArrayMap<>();
        args.put("Resolution", DisplayUtils.getResolution());
        com.tormerio.app.analytics.Analytics.logEvent("Home_Opened", args);


        // The memory prompt and the page-view event only apply while MainFragment is the top
        // fragment; on other screens mainPageFrom stays set until a later resume on the main page.
        if (currentFragment != null && currentFragment instanceof MainFragment) {
            if (shouldShowMemoryAlert()) {
                showMemoryProtectDialog();
            }
            if (!TextUtils.isEmpty(mainPageFrom)) {
                Map<String, String> attrMap = new ArrayMap<>();
                attrMap.put("From", mainPageFrom);
                attrMap.put("Storage", String.valueOf(SystemUtils.getStorageUsagePercent()));
                com.tormerio.app.analytics.Analytics.logEvent("Main_Page_Viewed", attrMap);
                mainPageFrom = null;
            }
        }


        // Done after the checks above, so a startMainFrag intent opens MainFragment after the
        // prompt check has already run for this resume.
        if (showMainFragment) {
            mainFragment.navigateTo(MainFragment.class);
            showMainFragment = false;
        }


        // With the remote switch on (the default is true), the shortcut is added only once,
        // tracked by the isShortcutCreated flag. With it off, the flag is cleared and
        // removeShortcut runs on every resume, so turning the switch back on creates the shortcut
        // again.
        if (com.tormerio.commons.config.HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableShortcut")) {
          BoostPrefs.refreshState();
          if( !BoostPrefs.isShortcutCreated()){
              BoostPrefs.setShortcutCreated(true);
              ShortcutUtils.addShortcut();
          }

        } else {
            BoostPrefs.setShortcutCreated(false);
            ShortcutUtils.removeShortcut();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        // Pending timers are cancelled and open dialogs dismissed so that no callback shows a
        // window for a destroyed activity.
        if (quitTipTask != null) {
            quitTipTask.cancel();
        }
        if (rateAlertTask != null) {
            rateAlertTask.cancel();
        }
        if (memoryAlertTask != null) {
            memoryAlertTask.cancel();
        }
        if (memoryProtectDialog != null) {
            memoryProtectDialog.dismiss();
            memoryProtectDialog = null;
        }
        if (rateAlertDialog != null) {
            rateAlertDialog.dismiss();
            rateAlertDialog = null;
        }


        // Resets the scanner and manager singletons so the next launch starts with no cached scan
        // results.
        MemoryScanner.getInstance().reset();
        JunkScanner.getInstance().reset();
        FileScanner.getInstance().reset();
        ResidualJunkManager.getInstance().reset();
        BatteryMonitor.getInstance().resetScan();
        CpuBooster.getInstance().reset();
        AppListManager.getInstance().clearAll();

        handler.removeCallbacksAndMessages(null);

        Logger.debug("onDestory");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.info("onNewIntent:" + intent.toString());
        processIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A null intent is ignored. Otherwise the extras only set fields that onResume reads later,
     * and the intent itself goes on to IntentHandler with the main fragment.
     */
    private void processIntent(Intent intent) {
        Logger.info("processIntent");
        if (intent != null) {
            if (intent.getBooleanExtra("startMainFrag", false)) {
                showMainFragment = true;
            }
            mainPageFrom = intent.getStringExtra("Main_Page_Viewed");
            Logger.debug("main_page_viewed_from:" + mainPageFrom);

            // Any intent without a Main_Page_Viewed extra counts as coming from "Main", so
            // onResume logs a page view for it.
            if (TextUtils.isEmpty(mainPageFrom)) {
                mainPageFrom = "Main";
            }
            IntentHandler.handle(mainFragment, intent);
        }
    }

    /**
     * Checks eight package names and reports seven flags: the first two packages share the CM_User
     * flag. Each flag is logged right away as a YES/NO event, and all seven are collected as
     * "true"/"false" in argUserType for one combined event at the end.
     */
    private void reportUserType() {

        Map<String, String> argUserType = new ArrayMap<>();


        String param;
        if (AppUtils.isAppInstalled("com.cleanmaster.mguard") || AppUtils.isAppInstalled("com.cleanmaster.mguard_cn")) {
            argUserType.put("CM_User", "true");
            param = "YES";
        } else {
            argUserType.put("CM_User", "false");
            param = "NO";
        }

        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "CM_User", param);
        if (AppUtils.isAppInstalled("com.cleanmaster.boost")) {
            argUserType.put("CMSpeed_User", "true");
            param = "YES";
        } else {
            argUserType.put("CMSpeed_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "CMSpeed_User", param);

        if (AppUtils.isAppInstalled("com.apusapps.tools.booster")) {
            argUserType.put("APUS_User", "true");
            param = "YES";
        } else {
            argUserType.put("APUS_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "APUS_User", param);

        if (AppUtils.isAppInstalled("com.dianxinos.optimizer.duplay")) {
            argUserType.put("DUSpeed_User", "true");
            param = "YES";
        } else {
            argUserType.put("DUSpeed_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "DUSpeed_User", param);

        if (AppUtils.isAppInstalled("com.lazyswipe")) {
            argUserType.put("Omni_User", "true");
            param = "YES";
        } else {
            argUserType.put("Omni_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "Omni_User", param);

        if (AppUtils.isAppInstalled("com.lionmobi.powerclean")) {
            argUserType.put("PowerClean_User", "true");
            param = "YES";
        } else {
            argUserType.put("PowerClean_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "PowerClean_User", param);

        if (AppUtils.isAppInstalled("com.facebook.katana")) {
            argUserType.put("Facebook_User", "true");
            param = "YES";
        } else {
            argUserType.put("Facebook_User", "false");
            param = "NO";
        }
        com.ralrilin.booster.utils.Analytics.logEvent("User_Type", "Facebook_User", param);

        // Sends the combined map with all seven flags after the per-flag events above.
        com.tormerio.app.analytics.Analytics.logEvent("User_Type", argUserType);
    }

    /**
     * Returns true only when the prompt could still be useful and the current session falls on the
     * schedule built from three remote values. The prompt is not needed when usage access and
     * overlay permission are both granted, or when the user has already accepted it.
     */
    private boolean shouldShowMemoryAlert() {
        if ((PermissionManager.isUsageAccessGranted() && PermissionManager.canDrawOverlays()) || BoostPrefs.isMemoryProtectAccepted()) {
            return false;
        }

        int remoteConfig_MaxShowCount = com.tormerio.commons.config.HSConfig.getInteger(30, "Application", "MemoryProtectionEnableAlert", "Conditions", "MaxShowCount");
        int remoteConfig_MinSessionCount = com.tormerio.commons.config.HSConfig.getInteger(2, "Application", "MemoryProtectionEnableAlert", "Conditions", "MinSessionCount");
        int remoteConfig_SessionIntervalCount = com.tormerio.commons.config.HSConfig.getInteger(3, "Application", "MemoryProtectionEnableAlert", "Conditions", "SessionIntervalCount");


        int current_session_id = com.tormerio.app.framework.ActivityTracker.getSessionId();
        Logger.debug("current_session_id :" + current_session_id + " remoteConfig_MaxShowCount:" + remoteConfig_MaxShowCount + " remoteConfig_SessionIntervalCount:" + remoteConfig_SessionIntervalCount);

        // On a first launch, or the first launch after an upgrade, the base session is moved to
        // the current one, so the schedule counts from 1 again.
        if (com.tormerio.app.version.AlertGate.isFirstLaunch() || com.tormerio.app.version.AlertGate.isFirstLaunchSinceUpgrade()) {
            BoostPrefs.setMemoryAlertBaseSession(current_session_id);
        }


        // The alert shows on the MinSessionCount-th session and then every SessionIntervalCount sessions
        int current_show_session_id = current_session_id - BoostPrefs.getMemoryAlertBaseSession() + 1;
        // With the defaults (Min 2, Interval 3, Max 30), the matching show ids are 2, 5, 8, up to
        // 2 + 29*3 = 89. With base 10 and current session 14, the show id is 14 - 10 + 1 = 5,
        // which matches i = 1.
        for (int i = 0; i < remoteConfig_MaxShowCount; i++) {
            if (current_show_session_id == remoteConfig_MinSessionCount + i*remoteConfig_SessionIntervalCount) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the prompt right away but only shows it after 1500 ms. It returns early if the
     * float-window switch is off, a prompt already exists, the activity is finishing, or the
     * permission checks make the prompt unnecessary.
     */
    public void showMemoryProtectDialog() {
        if (!com.tormerio.commons.config.HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableFloatWindow")) {
            return;
        }
        if (memoryProtectDialog != null || isFinishing()) {
            return;
        }
        if (BoostPrefs.isMemoryProtectAccepted() || (PermissionManager.isUsageAccessGranted() && PermissionManager.canDrawOverlays())) {
            return;
        }
        // An open rate prompt is dismissed so the two dialogs never stack; its dismiss listener
        // clears rateAlertDialog.
        if( rateAlertDialog!=null){
            rateAlertDialog.dismiss();
        }

        // The counter goes up when the prompt is built, even if the delayed show later skips it,
        // and every event from this prompt carries the new count as Times.
        BoostPrefs.increaseMemoryAlertCount();
        final int times = BoostPrefs.getMemoryAlertCount();
        final Map<String, String> params = new ArrayMap<>();
        params.put("Times", String.valueOf(times));

        memoryProtectDialog = new Dialog(HomeActivity.this, R.style.dialog);
        memoryProtectDialog.setContentView(R.layout.alert_view_memory_protect);
        TextView txtTitle = (TextView) memoryProtectDialog.findViewById(R.id.txt_title);
        TextView txtBody = (TextView) memoryProtectDialog.findViewById(R.id.txt_body);
        ImageView btnClose = (ImageView) memoryProtectDialog.findViewById(R.id.btn_close);
        TextView btnOK = (TextView) memoryProtectDialog.findViewById(R.id.btn_grant);
        // Title, body and button text come from remote config, with the string resources as
        // fallbacks.
        String title = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_memory_protect_title), "Application", "MemoryProtectionEnableAlert", "Title");
        String body = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_memory_protect_body), "Application", "MemoryProtectionEnableAlert", "Body");
        String okMsg = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_memory_protect_ok), "Application", "MemoryProtectionEnableAlert", "ButtonOK");

        txtTitle.setText(title);
        txtBody.setText(body);
        btnOK.setText(okMsg);




        // The null check makes a second tap after dismissal do nothing, so the "later" event is
        // logged at most once per prompt.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (memoryProtectDialog != null) {
                    memoryProtectDialog.dismiss();
                    memoryProtectDialog = null;


                    com.tormerio.app.analytics.Analytics.logEvent("UsageAuthorize_Alert_Later_Viewed",params);
                    com.ralrilin.booster.utils.Analytics.logEvent("Alert","UsageAuthorize_Alert_Later_Viewed" , "Times_" + String.valueOf(times));
              }
            }
        });
        // Records acceptance before requesting the permissions, so shouldShowMemoryAlert and later
        // calls here return early even if the user then refuses in system settings.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (memoryProtectDialog != null) {
                    BoostPrefs.setMemoryProtectAccepted(true);
                    PermissionManager.requestOverlayPermission();
                    PermissionManager.getInstance().requestUsageAccess();
                    memoryProtectDialog.dismiss();
                    memoryProtectDialog = null;

                    com.tormerio.app.analytics.Analytics.logEvent("UsageAuthorize_Alert_Enable_Viewed",params);
                    com.ralrilin.booster.utils.Analytics.logEvent("Alert","UsageAuthorize_Alert_Enable_Viewed" , "Times_" + String.valueOf(times));
                }

            }
        });
        // Both listeners clear the field, so whatever closes the dialog (back key, button, or
        // session end), a new prompt can be built later.
        memoryProtectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                memoryProtectDialog = null;
            }
        });
        memoryProtectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                memoryProtectDialog = null;
            }
        });

        // The prompt is shown only if the session is still active when the 1500 ms timer fires;
        // otherwise it is dismissed and the field cleared. Errors from show() are caught so a
        // failed window add does not crash.
        memoryAlertTask = HandlerTimer.scheduleDelayed(new Runnable() {
            @Override
            public void run() {

                Logger.debug("isRunningForeground():" + com.tormerio.app.framework.ActivityTracker.isSessionActive());
                if (com.tormerio.app.framework.ActivityTracker.isSessionActive()) {
                    if (memoryProtectDialog != null && !isFinishing()) {
                        try {
                            memoryProtectDialog.show();

                            com.tormerio.app.analytics.Analytics.logEvent("UsageAuthorize_Alert_Viewed",params);
                            com.ralrilin.booster.utils.Analytics.logEvent("Alert","UsageAuthorize_Alert_Viewed" , "Times_" + String.valueOf(times));
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (memoryProtectDialog != null ) {
                        memoryProtectDialog.dismiss();
                        memoryProtectDialog = null;
                    }
                }
            }
        }, 1500);
    }

    /**
     * Splits a minute count into hours and minutes, leaving out a part that is zero: 125 gives "2
     * h 5 m", 60 gives "1 h ", and 0 gives an empty string.
     */
    private String formatDuration(int duration) {
        int hour = duration / 60;
        int min = duration % 60;
        String str = "";
        if (hour > 0) {
            str = hour + " h ";
        }
        if (min > 0) {
            str += min + " m";
        }

        return str;
    }


    /**
     * Shows the rate prompt after a module finishes; duration holds the module's result value,
     * formatted below according to moduleType. Checks run in order: positive value, per-module
     * remote switch (default off), main fragment visible, not yet rated, per-version, per-day and
     * per-session show counts each below their cap (default 3), done count at least MaxDoneCount
     * (default 3), and no prompt already open.
     */
    public void showRateAlert(final long duration, ThemeColors.ModuleType moduleType) {
        long remoteConfigMinValue = 0;
        if (duration <= remoteConfigMinValue) {
            return;
        }

        String moduleName = "";
        // Maps the module type to the key used for its remote-config subtree; any other type uses
        // the Memory settings.
        switch (moduleType) {
            case MEMORY:
                moduleName = "Memory";
                break;
            case JUNK:
                moduleName = "Junk";
                break;
            case CPU:
                moduleName = "CPU";
                break;
            case BATTERY:
                moduleName = "Battery";
                break;
            default:
                moduleName = "Memory";
                break;
        }
        Logger.debug("functionName:" + moduleName);
        if (!com.tormerio.commons.config.HSConfig.getBoolean(false, "Application", "RateAlert", moduleName, "Enable")) {
            return;
        }
        if (!mainFragment.isVisible()) {
            return;
        }


        if (BoostPrefs.isRated() ) {
            return;
        }


        final int remoteConfig_MaxShowCount_Version = com.tormerio.commons.config.HSConfig.getInteger(3, "Application", "RateAlert", "Conditions", "MaxShowCountVersion");
        int pref_show_count_version = BoostPrefs.getRateShowCountVersion();
        if (pref_show_count_version >= remoteConfig_MaxShowCount_Version) {
            return;
        }

        final int remoteConfig_MaxShowCount_Day = com.tormerio.commons.config.HSConfig.getInteger(3, "Application", "RateAlert", "Conditions", "MaxShowCountDay");
        int pref_show_count_day = BoostPrefs.getRateShowCountDay();
        if (pref_show_count_day >= remoteConfig_MaxShowCount_Day) {
            return;
        }

        final int remoteConfig_MaxShowCount_Session = com.tormerio.commons.config.HSConfig.getInteger(3, "Application", "RateAlert", "Conditions", "MaxShowCountSession");
        int pref_Count_Session = BoostPrefs.getRateShowCountSession();
        if (pref_Count_Session >= remoteConfig_MaxShowCount_Session) {
            return;
        }


        int remoteConfig_MaxDoneCount = com.tormerio.commons.config.HSConfig.getInteger(3, "Application", "RateAlert", "Conditions", "MaxDoneCount");
        int pref_show_count_done = BoostPrefs.getDoneCount();
        // Unlike the show counts, this gate waits for the done count to reach the threshold: with
        // the default 3, counts 0 to 2 return here.
        if (pref_show_count_done < remoteConfig_MaxDoneCount) {
            return;
        }


        if (rateAlertDialog != null || isFinishing()) {
            return;
        }

        // All four show counters and the last-show time are updated before the dialog exists, so
        // this attempt counts against the caps even if the delayed show never happens.
        BoostPrefs.setRateShowCountSession(pref_Count_Session + 1);
        BoostPrefs.setRateShowCountDay(pref_show_count_day + 1);
        BoostPrefs.setRateLastShowTime(System.currentTimeMillis());
        BoostPrefs.setRateShowCountVersion(pref_show_count_version + 1);


        rateAlertDialog = new Dialog(HomeActivity.this, R.style.dialog);
        rateAlertDialog.setContentView(R.layout.alert_view_rate);
        TextView txtGreatBoost = (TextView) rateAlertDialog.findViewById(R.id.txt_great_boost);
        TextView txtRateTip = (TextView) rateAlertDialog.findViewById(R.id.txt_rate_tip);
        TextView btnCancel = (TextView) rateAlertDialog.findViewById(R.id.btn_not_now);
        TextView btnOK = (TextView) rateAlertDialog.findViewById(R.id.btn_rate_now);


        // Memory and Junk values are shown as a size with a unit, CPU as a temperature in the
        // user's chosen scale, and Battery through formatDuration as hours and minutes. Any other
        // type leaves the text empty.
        String friendlyDuration = "";
        switch (moduleType) {
            case MEMORY:
            case JUNK:
                FormattedSize formattedSize = new FormattedSize(Float.valueOf(duration).longValue());
                friendlyDuration = formattedSize.value + formattedSize.unit;
                break;
            case CPU:
                friendlyDuration = duration + (BoostPrefs.isFahrenheit() ? getString(R.string.temperature_f) : getString(R.string.temperature_c));
                break;
            case BATTERY:
                int durationSec = (int) duration;
                friendlyDuration = formatDuration(durationSec);
                break;
        }
        // The three spans cover the whole formatted value, so it is drawn bold, coloured and
        // resized inside the title.
        SpannableStringBuilder builder = new SpannableStringBuilder(friendlyDuration);
        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.alarm_toast_faster_percent_color));
        StyleSpan style = new StyleSpan(Typeface.BOLD);
        AbsoluteSizeSpan textSize = new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.alarm_toast_faster_percent_size));
        builder.setSpan(color, 0, friendlyDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(style, 0, friendlyDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(textSize, 0, friendlyDuration.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String remoteConfig_Title = "";
        String remoteConfig_Body = "";
        String remoteConfig_rate_now = "";
        String remoteConfig_not_now = "";

        remoteConfig_Title = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_rate_great_boost), "Application", "RateAlert", moduleName, "Title");
        remoteConfig_Body = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_rate_tip), "Application", "RateAlert", moduleName, "Body");
        remoteConfig_rate_now = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_rate_rate_now), "Application", "RateAlert", moduleName, "ButtonOK");
        remoteConfig_not_now = com.tormerio.commons.config.HSConfig.getString(getString(R.string.txt_rate_not_now), "Application", "RateAlert", moduleName, "ButtonLater");


        // ToastUtils.formatWithSpans puts the styled value into the remote or default title
        // string.
        txtGreatBoost.setText(ToastUtils.formatWithSpans(remoteConfig_Title, builder));
        txtRateTip.setText(remoteConfig_Body);
        btnCancel.setText(remoteConfig_not_now);
        btnOK.setText(remoteConfig_rate_now);


        // Captured after the version counter went up, so Times is the number of this showing
        // within the version.
        final Map<String, String> params = new ArrayMap<>();
        params.put("Times", String.valueOf(BoostPrefs.getRateShowCountVersion()));


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (rateAlertDialog != null) {
                    rateAlertDialog.dismiss();
                    rateAlertDialog = null;

                    com.tormerio.app.analytics.Analytics.logEvent("Rate_Alert_Later_Clicked",params);
                    com.ralrilin.booster.utils.Analytics.logEvent("Alert","Rate_Alert_Later_Clicked" , "Times_" + String.valueOf(BoostPrefs.getRateShowCountVersion()));

                }
            }
        });
        // Opens the store page for this package, then marks the app as rated, which stops every
        // later call at the isRated check.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rateAlertDialog != null) {
                    com.tormerio.app.market.MarketUtils.openMarket(getPackageName());

                    com.tormerio.app.analytics.Analytics.logEvent("Rate_Alert_5Star_Clicked",params);
                    com.ralrilin.booster.utils.Analytics.logEvent("Alert","Rate_Alert_5Star_Clicked" , "Times_" + String.valueOf(BoostPrefs.getRateShowCountVersion()));

                    rateAlertDialog.dismiss();
                    rateAlertDialog = null;

                    BoostPrefs.setRated();
                }
            }
        });
        // Cancel only covers closing without a button (back key or outside touch), so
        // Rate_Alert_Canceled does not overlap with the button events.
        rateAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                rateAlertDialog = null;

                com.tormerio.app.analytics.Analytics.logEvent("Rate_Alert_Canceled");
                com.ralrilin.booster.utils.Analytics.logEvent("Alert","Rate_Alert_Canceled" );
            }
        });
        rateAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                rateAlertDialog = null;
            }
        });

        // The view event is logged before show(), so it is counted even if show() then throws.
        rateAlertTask = HandlerTimer.scheduleDelayed(new Runnable() {
            public void run() {
                Logger.debug("rateAlertDialog.show()");


                com.tormerio.app.analytics.Analytics.logEvent("Rate_Alert_Viewed",params);
                com.ralrilin.booster.utils.Analytics.logEvent("Alert","Rate_Alert_Viewed" , "Times_" + String.valueOf(BoostPrefs.getRateShowCountVersion()));

                rateAlertDialog.show();
                Logger.debug("rateAlertDialog.showed()");
            }
        }, 100);
    }

    /**
     * Back first closes an open battery or junk float window. Then it finishes the activity when
     * there is no current fragment, pops the stack when more than one entry remains, or asks for a
     * confirming second press on the last entry. When the current fragment reports back as
     * enabled, nothing further happens here.
     */
    @Override
    public void onBackPressed() {


        if (FloatWindowManager.getInstance().isBatteryFloatShowing()) {
            FloatWindowManager.getInstance().dismissBatteryFloat();
            refreshView();
            return;
        }
        // removeJunkFloat returns true only when it actually removed a window, so the press is
        // consumed only in that case.
        if (FloatWindowManager.getInstance().removeJunkFloat()) {
            refreshView();
            return;
        }

        BaseFragment baseFragment = getCurrentFragment();
        if (baseFragment == null) {
            isExiting = true;
            finish();
        } else if (!baseFragment.isBackEnabled()) {
            // One entry left means only the home fragment is showing, so a plain pop would leave
            // an empty container; the double-press exit is used instead.
            if (fragmentManager.getBackStackEntryCount() <= 1) {
                if (!backPressedOnce) {
                    backPressedOnce = true;
                    Toast.makeText(getApplicationContext(), R.string.tip_quit_message, Toast.LENGTH_SHORT).show();
                    // The 3000 ms window for the second press is set here; quitTipTask is kept so
                    // onDestroy can cancel it.
                    quitTipTask = HandlerTimer.scheduleDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedOnce = false;
                        }
                    }, 3000);
                } else {
                    isExiting = true;
                    super.onBackPressed();
                    exitApp();
                }
            } else {
                // Exceptions from popping the back stack are caught and printed, and the view is
                // refreshed for the fragment now on top.
                try {
                    super.onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshView();
            }
        }

    }

    /**
     * Closes the task as fully as the API level allows: from 21 it also removes the task from
     * recents, from 16 it finishes the whole affinity, and below that only this activity finishes.
     */
    private void exitApp() {
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
            finishAffinity();
            finish();
        } else if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity();
            finish();
        } else {
            finish();
        }
    }
}
