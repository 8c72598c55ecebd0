/*
 * Base screen for the app's fragments: it reads navigation arguments, builds a shared title bar
 * with back, settings and notification-block buttons, and sends every navigation request to the
 * host activity, which must implement OnFragmentInteractionListener. inflateLayout inflates a
 * layout, wires the title bar, calls initViews and schedules onRootViewLaidOut after the first
 * layout pass. navigateWithRedirect swaps a requested boost screen for its scan or done screen
 * from the current scanner state before the listener performs the change. Pending handler work,
 * layout listeners and session observers are released in onDestroyView, onDestroy and onDetach.
 */
package com.ralrilin.booster.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.battery.BatteryDoneFragment;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.battery.BatteryScanFragment;
import com.ralrilin.booster.boost.cpu.CpuDoneFragment;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuScanFragment;
import com.ralrilin.booster.boost.junk.JunkDoneFragment;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.boost.junk.JunkScanFragment;
import com.ralrilin.booster.boost.memory.MemoryDoneFragment;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.notification.block.NotificationBlockPrefs;
import com.ralrilin.booster.notification.block.NotificationUtils;
import com.ralrilin.booster.settings.SettingsFragment;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    /**
     * Read from the FROM_FRAGEMENT argument in onCreate; Bundle.getString yields null when the key
     * is absent, so this can become null once arguments exist.
     */
    protected String fromFragment = "";
    /**
     * Read from BOOST_MODE in onCreate, 0 when absent; navigateWithRedirect puts this key into the
     * bundle for the junk and memory done screens.
     */
    protected int boostMode = 0;
    protected FragmentManager childFragmentManager;
    protected ImageView notificationButton;
    protected View titleView;
    protected View backButton;
    protected View rightButton;
    protected TextView titleLabel;
    protected GradientDrawable titleBackground;
    /**
     * Bound to the thread that constructs the fragment; its queued callbacks are dropped on
     * navigation and in releaseResources.
     */
    protected Handler handler = new Handler();
    /**
     * Pending one-shot layout listeners keyed by the view they watch, so they can be removed one
     * at a time or all at release.
     */
    protected HashMap<View, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new HashMap<>();
    /**
     * Picks the title background color in inflateLayout, so a subclass must set it before that
     * call to change it.
     */
    protected ThemeColors.ModuleType themeMode = ThemeColors.ModuleType.MAIN;
    /**
     * The host activity cast in onAttach; every navigation call is delivered through it and
     * skipped while it is null.
     */
    protected OnFragmentInteractionListener listener;
    private Activity activity;
    public View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener interface fails here with a
        // ClassCastException naming the activity.
        try {
            this.listener = (BaseFragment.OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

        try {
            this.listener = (BaseFragment.OnFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.tormerio.commons.utils.Logger.debug("onCreate:" + this);
        childFragmentManager = getChildFragmentManager();
        // Arguments are read only when present, so a fragment created without a bundle keeps its
        // field defaults.
        if (getArguments() != null) {
            fromFragment = getArguments().getString("FROM_FRAGEMENT");
            boostMode = getArguments().getInt("BOOST_MODE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        com.tormerio.commons.utils.Logger.debug("onCreateView:" + this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Hook run once, through the listener set in inflateLayout, after the root view's first global
     * layout; the base version only logs.
     */
    public void onRootViewLaidOut() {
        com.tormerio.commons.utils.Logger.debug("onRootViewLayoutFinished:" + this);
    }

    @Override
    public void onStart() {
        com.tormerio.commons.utils.Logger.debug("onStart:" + this);
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        com.tormerio.commons.utils.Logger.debug("onHiddenChanged:" + this + " hidden:" + hidden);
    }

    public void onStacked() {
        com.tormerio.commons.utils.Logger.debug("onStacked:" + this);
    }

    /**
     * Called by the host once the enter transition of this screen has ended.
     */
    public void onShown() {
        com.tormerio.commons.utils.Logger.debug("onShown:" + this);
    }

    @Override
    public void onDestroyView() {
        this.releaseResources();
        com.tormerio.commons.utils.Logger.debug("onDestroyView:" + this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.releaseResources();
        com.tormerio.commons.utils.Logger.debug("onDestroy:" + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.releaseResources();
        com.tormerio.commons.utils.Logger.debug("onDetach:" + this);
        super.onDetach();
    }

    public void inflateLayout(int layoutResId, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(layoutResId, container, false);
        this.titleView = this.rootView.findViewById(R.id.title_view);
        // A clickable root consumes touches, so taps do not fall through to a screen stacked
        // underneath.
        this.rootView.setClickable(true);
        this.titleView.setVisibility(View.VISIBLE);
        this.notificationButton = (ImageView) this.rootView.findViewById(R.id.title_notification_button);
        // The button starts hidden with an icon chosen from the notification-block state;
        // setNotificationButtonVisible shows it.
        this.notificationButton.setBackgroundResource(getNotificationButtonIcon());
        this.notificationButton.setVisibility(View.GONE);
        this.notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click ever logs the "new" events and marks the button clicked, which
                // changes the icon chosen next time; later clicks log whether a new-block badge is
                // pending and whether blocking is allowed.
                if(NotificationBlockPrefs.isButtonNeverClicked()) {
                    Analytics.logEvent("Main_Noti_New_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("Main", "Noti_New_Clicked");
                    NotificationBlockPrefs.markButtonClicked();
                } else {
                    boolean blocks = NotificationBlockPrefs.isNewBlockComing();
                    Analytics.logEvent("Main_Noti_Clicked", "MessageBadge", blocks?"YES":"NO", "Authorized",
                            com.ralrilin.booster.alarm.BlockedNotificationManager.isBlockAllowed() ?"YES" : "NO");
                    com.ralrilin.booster.utils.Analytics.logEvent("Main", "Noti_Clicked", blocks?"YES":"NO");
                }
                NotificationUtils.openNotificationBlockPage(BaseFragment.this.getActivity());
            }
        });
        // initViews runs before titleBackground, backButton, titleLabel and rightButton are
        // assigned below, so title-bar setters called from it would hit null fields; only
        // rootView, titleView and notificationButton are ready.
        this.initViews();
        // mutate gives this view its own drawable state, so setting the color does not recolor
        // other views sharing the same background resource.
        this.titleBackground = (GradientDrawable) this.titleView.getBackground().mutate();
        this.titleBackground.setColor(ThemeColors.getBackgroundColor(this.themeMode));
        // The default back action is goBack; setBackButtonClickListener replaces it.
        this.backButton = this.titleView.findViewById(R.id.title_back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    BaseFragment.this.goBack();
                }
            }
        });
        this.titleLabel = (TextView) this.titleView.findViewById(R.id.title_label);
        this.titleLabel.setText(R.string.app_name);
        // The settings button is wired here but hidden just below; a subclass shows it with
        // setRightButtonVisible(true) or rebinds it with setRightButtonClickListener.
        this.rightButton = this.titleView.findViewById(R.id.title_right_button);
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    Analytics.logEvent("Main_Settings_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("Main", "Settings_Clicked");
                    BaseFragment.this.navigateToDefault(SettingsFragment.class);
                }

            }
        });
        this.setRightButtonVisible(false);
        this.addLayoutListener(this.rootView, new Runnable() {
            @Override
            public void run() {
                BaseFragment.this.onRootViewLaidOut();
            }
        });
    }

    public int getNotificationButtonIcon() {
        // Three-way pick: never clicked gives the "new" icon, else a pending new block gives the
        // badge icon, else the plain icon.
        return NotificationBlockPrefs.isButtonNeverClicked()? R.drawable.selector_title_btn_notification_new:
                NotificationBlockPrefs.isNewBlockComing()?R.drawable.selector_title_btn_notification_badge:R.drawable.selector_title_btn_notification;
    }

    public void addLayoutListener(final View target, final Runnable callback) {
        ViewTreeObserver vto = target.getViewTreeObserver();
        // One-shot listener: removes itself on the first layout pass
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before callback runs, so layout changes made by the callback cannot
                // trigger it again.
                BaseFragment.this.removeLayoutListener(target);
                callback.run();
            }
        };
        vto.addOnGlobalLayoutListener(layoutListener);
        // Tracked by target so a listener that never fired is still removed in releaseResources.
        this.layoutListeners.put(target, layoutListener);
    }

    /**
     * Before API 16 only the older removeGlobalOnLayoutListener name exists; the map entry for
     * target is dropped even when no listener is stored.
     */
    public void removeLayoutListener(View target) {
        if (this.layoutListeners != null && this.layoutListeners.size() != 0) {
            ViewTreeObserver.OnGlobalLayoutListener listener = this.layoutListeners.get(target);
            if (listener != null) {
                if (Build.VERSION.SDK_INT < 16) {
                    target.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                } else {
                    target.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                }
            }

            this.layoutListeners.remove(target);
        }
    }

    /**
     * Detaches each tracked listener from its view's observer, then clears the map in one step
     * after iteration, so the map is not changed while being iterated.
     */
    public void removeAllLayoutListeners() {
        if (this.layoutListeners != null && this.layoutListeners.size() != 0) {
            Iterator<Map.Entry<View, ViewTreeObserver.OnGlobalLayoutListener>> iterator = this.layoutListeners.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<View, ViewTreeObserver.OnGlobalLayoutListener> entry = iterator.next();
                View target = entry.getKey();
                ViewTreeObserver.OnGlobalLayoutListener listener = entry.getValue();
                if (listener != null) {
                    if (Build.VERSION.SDK_INT < 16) {
                        target.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                    } else {
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                    }
                }
            }

            this.layoutListeners.clear();
        }
    }

    /**
     * Passes null as the target class, leaving the host to choose the screen to return to.
     */
    public void goBack() {
        this.navigateTo(null);
    }

    public void navigateTo(Class<? extends BaseFragment> newFragmentClass) {
        // This screen's queued work is dropped first, so delayed callbacks do not run after it has
        // asked to leave.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.listener != null) {
            this.listener.onNavigate(this, newFragmentClass);
        }

    }

    /**
     * The navigation helpers below all go through navigateWithRedirect; the default and bundle
     * forms use LIRO for both enter and exit.
     */
    public void navigateToDefault(Class<? extends BaseFragment> newFragmentClass) {
        this.navigateWithRedirect(newFragmentClass, new Bundle(), Transition.LIRO, Transition.LIRO);
    }

    public void navigateToWithBundle(Class<? extends BaseFragment> newFragmentClass, Bundle bundle) {
        this.navigateWithRedirect(newFragmentClass, bundle, Transition.LIRO, Transition.LIRO);
    }

    public void navigateToWithTransition(Class<? extends BaseFragment> newFragmentClass, Bundle bundle, Transition transition) {
        this.navigateWithRedirect(newFragmentClass, bundle, transition, transition);
    }

    // Redirects a boost fragment to its scan or done screen depending on the current state
    public void navigateWithRedirect(Class<? extends BaseFragment> newFragmentClass, Bundle bundle, Transition enterTransition, Transition exitTransition) {
        // realNewFragment and realBunlde start as the request and are replaced only by the
        // branches below; any class other than the four boost screens passes through unchanged.
        Class realNewFragment = newFragmentClass;
        Bundle realBunlde = bundle;
        if (newFragmentClass == BatteryFragment.class) {
            // Battery: an unchecked session goes to the done screen; a checked one goes to the
            // scan screen when the scan is stale, to the done screen when no app has usage to
            // sort, and otherwise to BatteryFragment with battery_enter_mode defaulting to 2.
            if (!BatteryMonitor.getInstance().isSessionChecked()) {
                realNewFragment = BatteryDoneFragment.class;
                realBunlde = bundle;
            } else {
                Logger.debug("MBBatteryManager.getInstance().isScanExpired():" + BatteryMonitor.getInstance().isScanExpired());
                if (BatteryMonitor.getInstance().isScanExpired()) {
                    Logger.debug("BatteryScanFragment:");
                    realNewFragment = BatteryScanFragment.class;
                    realBunlde = bundle;
                } else if (BatteryMonitor.getInstance().sortAppsByUsage().size() == 0) {
                    realNewFragment = BatteryDoneFragment.class;
                    realBunlde = bundle;
                } else {
                    // A null bundle is replaced so the default can be added; a battery_enter_mode
                    // already set by the caller is kept.
                    if (bundle == null) {
                        bundle = new Bundle();
                    }

                    if (!bundle.containsKey("battery_enter_mode")) {
                        bundle.putInt("battery_enter_mode", 2);
                    }
                    realBunlde = bundle;
                }
            }
        } else if (newFragmentClass == JunkFragment.class) {
            // Junk: when unavailable, the done screen gets BOOST_MODE 2 unless the caller set it;
            // when the scan is stale, the scan screen; otherwise JunkFragment as requested.
            if (!JunkScanner.getInstance().isAvailable()) {
                if (bundle == null) {
                    bundle = new Bundle();
                }

                if (!bundle.containsKey("BOOST_MODE")) {
                    bundle.putInt("BOOST_MODE", 2);
                }

                realBunlde = bundle;
                realNewFragment = JunkDoneFragment.class;
            } else if (JunkScanner.getInstance().isScanExpired()) {
                realNewFragment = JunkScanFragment.class;
                realBunlde = bundle;
            }
        } else if (newFragmentClass == MemoryFragment.class) {
            // Memory has no scan redirect: it goes to the done screen, with BOOST_MODE defaulting
            // to 1, only when unavailable.
            if (!MemoryScanner.getInstance().isAvailable()) {
                if (bundle == null) {
                    bundle = new Bundle();
                }

                if (!bundle.containsKey("BOOST_MODE")) {
                    bundle.putInt("BOOST_MODE", 1);
                }

                realBunlde = bundle;
                realNewFragment = MemoryDoneFragment.class;
            }
        } else if (newFragmentClass == CpuFragment.class) {
            // CPU: an inactive boost goes to the done screen with cpu_cool always set to 2,
            // overwriting any caller value; a stale scan goes to the scan screen.
            if (!CpuBooster.getInstance().isCpuBoostActive()) {
                if (bundle == null) {
                    bundle = new Bundle();
                }

                bundle.putInt("cpu_cool", 2);
                realBunlde = bundle;
                realNewFragment = CpuDoneFragment.class;
            } else if (CpuBooster.getInstance().isScanExpired()) {
                realNewFragment = CpuScanFragment.class;
                realBunlde = bundle;
            }
        }

        // Example: a request for JunkFragment with an empty bundle while the junk scanner is
        // unavailable reaches the listener as JunkDoneFragment with BOOST_MODE 2.
        if (this.listener != null) {
            this.listener.onNavigateWithOptions(this, realNewFragment, realBunlde, enterTransition, exitTransition);
        }

    }

    public abstract void initViews();

    public abstract void loadData();

    public abstract boolean isBackEnabled();

    /**
     * The title-bar setters below dereference fields assigned in inflateLayout, so they work only
     * after it has run.
     */
    public void setRightButtonVisible(boolean visible) {
        this.rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Standard style shows the back button with no title margin; the other style hides it and
     * indents the title. Any label click listener is cleared, and the cast needs the label's
     * parent to be a RelativeLayout.
     */
    public void setTitleBarStyle(boolean isStandardStyle) {
        this.backButton.setVisibility(isStandardStyle ? View.VISIBLE : View.GONE);
        this.titleLabel.setOnClickListener(null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.titleLabel.getLayoutParams();
        if (isStandardStyle) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins((int) this.getResources().getDimension(R.dimen.custom_title_bar_title_left_margin), 0, 0, 0);
        }

        this.titleLabel.setLayoutParams(layoutParams);
        this.titleLabel.invalidate();
    }

    /**
     * Replaces the default goBack action; a null listener leaves the back button doing nothing,
     * and taps ClickUtils flags as fast repeats are ignored.
     */
    public void setBackButtonClickListener(final View.OnClickListener listener) {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick() && listener != null) {
                    listener.onClick(v);
                }

            }
        });
    }

    public void setRightButtonBackground(int backgroundResId) {
        this.rightButton.setBackgroundResource(backgroundResId);
    }

    public void setTitleBackgroundColor(int color) {
        this.titleBackground.setColor(color);
        this.titleView.invalidate();
    }

    public void setTitleRes(int titleRes) {
        this.titleLabel.setText(titleRes);
    }

    public void setTitle(String titleText) {
        this.titleLabel.setText(titleText);
    }

    public void setTitleVisible(boolean visible) {
        this.titleLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNotificationButtonVisible(boolean visible) {
        // Any request to show is overridden to hidden unless BlockedNotificationManager reports
        // active.
        if(!BlockedNotificationManager.isActive()) {
            visible = false;
        }

        this.notificationButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightButtonClickListener(final View.OnClickListener listener) {
        this.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick() && listener != null) {
                    listener.onClick(v);
                }

            }
        });
    }

    /**
     * Shared cleanup run from three lifecycle callbacks; its handler and listener steps do nothing
     * when already cleared.
     */
    public void releaseResources() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        this.removeAllLayoutListeners();
        MBApplication.sessionTracker.removeObservers(this);
    }

    /**
     * Implemented by the host activity; onNavigate carries the target class alone, or null for
     * back, while onNavigateWithOptions also carries the arguments bundle and the enter and exit
     * transitions.
     */
    public interface OnFragmentInteractionListener {
        void onNavigate(BaseFragment fragment, Class<? extends BaseFragment> fragmentClass);

        void onNavigateWithOptions(BaseFragment fragment, Class<? extends BaseFragment> fragmentClass, Bundle bundle, Transition enterTransition, Transition exitTransition);
    }

    /**
     * Each constant pairs an enter and an exit animation resource for a screen change; NONE holds
     * 0 for both.
     */
    public static enum Transition {
        NONE(0, 0),
        LIRO(R.anim.push_left_in, R.anim.push_right_out),
        TIBO(R.anim.slide_in_top, R.anim.slide_out_bottom),
        SLOW_TIBO(R.anim.slide_in_top_slow, R.anim.slide_out_bottom_slow),
        FAST_FIFO(R.anim.fade_in_fast, R.anim.fade_out_fast),
        FIFO(R.anim.fade_in, R.anim.fade_out),
        SCALE(R.anim.scale_in, R.anim.scale_out);

        public final int enterAnimRes;
        public final int exitAnimRes;

        private Transition(int enterAnimRes, int exitAnimRes) {
            this.enterAnimRes = enterAnimRes;
            this.exitAnimRes = exitAnimRes;
        }
    }
}
