/*
 * Shows installed apps on five tabs (app size, frequency, junk size, date, name), each built by
 * its own SuperUninstallerPage, and uninstalls the selected apps one at a time. Selection lives in
 * the AppListManager singleton. The uninstall button sums the selected size for its label and
 * hands the first selected app of the current tab's group to UninstallController. When the system
 * uninstall screen closes, onResume asks the controller for the result, and the success or failure
 * callback starts the next selected app until none is left. APPINFO_CHANGED notifications, such as
 * those sent by AppInfo.setChecked, refresh the button and the empty cover.
 */
package com.ralrilin.booster.boost.appmanager.superuninstaller;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.appmanager.view.UninstallAnimDialog;
import com.ralrilin.booster.common.BaseActivity;
import com.ralrilin.booster.common.format.FormattedSize;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SuperUninstallerActivity extends BaseActivity implements UninstallController.UninstallCallback {

    private ImageView backButton;
    private ImageView rightButton;
    private ViewGroup titleBar;
    private ViewGroup coverView;
    private TextView titleLabel;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Button uninstallButton;
    /**
     * Created once and reused; shown when a chain of uninstalls ends with nothing selected.
     */
    private UninstallAnimDialog noSelectionDialog = UninstallAnimDialog.newInstance();

    private String[] tabTitles;
    /**
     * Five slots each, one per tab title; initViews fills both arrays and onDestroy walks every
     * page controller.
     */
    private View[] pageViews = new View[5];
    private SuperUninstallerPage[] pageControllers = new SuperUninstallerPage[5];
    private SuperUninstallerPagerAdapter pagerAdapter;
    /**
     * Last size shown on the button; it is reported to analytics on the next uninstall click.
     */
    private long selectedSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("SuperUninstaller_AppSize_Viewed");
        setContentView(R.layout.activity_super_uninstaller);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        initActivity();
    }

    private void initActivity() {
        // Clears every selection before views are built, so each visit starts with the button
        // disabled.
        AppListManager.getInstance().deselectAll();
        initViews();
        setupListeners();
        updateCoverVisibility();
        // Registered with this activity as owner; onDestroy removes it with removeObservers(this).
        MBApplication.sessionTracker.addObserver(this, "APPINFO_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshUi();
            }
        });
    }

    @Override
    protected void onResume() {
        // Reads the pending uninstall result first, so its callback can update the lists and start
        // the next uninstall before the button is relabelled.
        UninstallController.getInstance().handleUninstallResult();
        updateUninstallButton();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Every slot was filled in initViews, so each page gets onDestroy.
        for (int i = 0; i < pageControllers.length; i++) {
            pageControllers[i].onDestroy();
        }
        MBApplication.sessionTracker.removeObservers(this);
        super.onDestroy();
    }


    // Deliberately saves no state and does not call super.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    private void initViews() {
        Resources resources = getResources();
        tabTitles = new String[]{
                resources.getString(R.string.am_appsize),
                resources.getString(R.string.am_frequency),
                resources.getString(R.string.am_junksize),
                resources.getString(R.string.am_date),
                resources.getString(R.string.am_name)};

        titleBar = (ViewGroup) findViewById(R.id.appmanger_titleview);
        backButton = (ImageView) titleBar.findViewById(R.id.title_back_button);
        titleLabel = (TextView) titleBar.findViewById(R.id.title_label);
        rightButton = (ImageView) titleBar.findViewById(R.id.title_right_button);
        titleBar.setBackgroundColor(ContextCompat.getColor(this, R.color.header_background));
        titleLabel.setText(getResources().getString(R.string.am_app_manager));
        rightButton.setVisibility(View.GONE);
        coverView = (ViewGroup) findViewById(R.id.superuninstaller_vgCover);
        viewPager = (ViewPager) findViewById(R.id.superuninstaller_viewpager);
        tabLayout = (TabLayout) findViewById(R.id.superuninstaller_tablayout);
        // Tab i, page i and title i share an index, and the index is also passed to the page.
        for (int i = 0; i < pageViews.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]));
            pageControllers[i] = new SuperUninstallerPage(this, i);
            pageViews[i] = pageControllers[i].getView();
        }
        pagerAdapter = new SuperUninstallerPagerAdapter(pageViews, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, which are the same
        // tabTitles.
        tabLayout.setupWithViewPager(viewPager);
        uninstallButton = (Button) findViewById(R.id.superuninstaller_btn_uninstall);
    }

    private void setupListeners() {
        uninstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> map = new HashMap<>();
                map.put("CurrentPage_Num", String.valueOf(viewPager.getCurrentItem()));
                map.put("CurrentPage_Uninstalled_Size", String.valueOf(selectedSize));
                // The count is the number of selected apps.
                map.put("CurrentPage_Uninstalled_Count", String.valueOf(AppListManager.getInstance().getSelectedItems().size()));
                int num = AppListManager.getInstance().getSelectedItems().size();
                String apps = "";
                for (int i = 0; i < num; i++) {
                    if (i == num - 1) {
                        apps += AppListManager.getInstance().getSelectedItems().get(i).getAppName();
                    } else {
                        apps += AppListManager.getInstance().getSelectedItems().get(i).getAppName() + ", ";
                    }
                }
                map.put("CurrentPage_Uninstalled_AppNames", apps);

                Analytics.logEvent("SuperUninstaller_Uninstall_Clicked", map);
                // The first app comes from the group at the current page index, so uninstalling on
                // the date tab takes the first selected app in group 3; if that is null,
                // startUninstall does nothing.
                AppListManager.getInstance().clearAllApps();
                UninstallController.getInstance().startUninstall(v.getContext(),
                        AppListManager.getInstance().findFirstSelected(AppListManager.getInstance().getGroups().get(viewPager.getCurrentItem())),
                        SuperUninstallerActivity.this);

            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the tab order set in initViews.
                switch (position) {
                    case 0:
                        Analytics.logEvent("SuperUninstaller_AppSize_Viewed");
                        break;
                    case 1:
                        Analytics.logEvent("SuperUninstaller_Frequency_Viewed");
                        break;
                    case 2:
                        Analytics.logEvent("SuperUninstaller_JunkSize_Viewed");
                        break;
                    case 3:
                        Analytics.logEvent("SuperUninstaller_Date_Viewed");
                        break;
                    case 4:
                        Analytics.logEvent("SuperUninstaller_Name_Viewed");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    private void updateUninstallButton() {
        // The size is narrowed to long before it drives both the label and the selectedSize field.
        long size = (long) AppListManager.getInstance().calculateSelectedSize();
        selectedSize = size;
        if (size == 0) {
            uninstallButton.setText(R.string.am_uninstall);
            uninstallButton.setEnabled(false);
        } else {
            uninstallButton.setEnabled(true);
            FormattedSize formattedSize = new FormattedSize(size);
            uninstallButton.setText(String.format("%s (%s%s)", getString(R.string.am_uninstall), formattedSize.value, formattedSize.unit));
        }
    }

    @Override
    public void onUninstallSucceeded() {
        // Broadcasts first so observers, including this activity's refreshUi, redraw after the app
        // was removed.
        MBApplication.sessionTracker.sendNotification("APPINFO_CHANGED");

        // The removed app has already left its group, so this finds the next selected one in the
        // same tab.
        AppInfo nextInfo = AppListManager.getInstance()
                .findFirstSelected(AppListManager.getInstance()
                        .getGroups().get(viewPager.getCurrentItem())
                );

        if (nextInfo == null) {
            // The dialog opens only if it is not already showing and the manager's all-apps list
            // is not empty.
            if (!noSelectionDialog.isVisible() && AppListManager.getInstance().getAllApps().size() > 0) {
                noSelectionDialog.show(getSupportFragmentManager(), "");
            }
        } else {
            UninstallController.getInstance().startUninstall(SuperUninstallerActivity.this, nextInfo, SuperUninstallerActivity.this);
        }
    }

    @Override
    public void onUninstallFailed() {
        AppInfo fillInfo = AppListManager.getInstance()
                .findFirstSelected(AppListManager.getInstance()
                        .getGroups().get(viewPager.getCurrentItem())
                );
        // Unchecks the app that stayed installed so the following lookup moves past it instead of
        // returning the same app again.
        fillInfo.setChecked(false);
        refreshUi();

        AppInfo nextInfo = AppListManager.getInstance()
                .findFirstSelected(AppListManager.getInstance()
                        .getGroups().get(viewPager.getCurrentItem())
                );
        if (nextInfo == null) {
            if (!noSelectionDialog.isVisible() && AppListManager.getInstance().getAllApps().size() > 0) {
                noSelectionDialog.show(getSupportFragmentManager(), "");
            }
        } else {
            UninstallController.getInstance().startUninstall(SuperUninstallerActivity.this, nextInfo, SuperUninstallerActivity.this);
        }
    }

    private void updateCoverVisibility() {
        // The empty state depends only on group 0, the app-size tab's group.
        boolean isEmpty = AppListManager.getInstance().getGroups().get(0).size() == 0;
        coverView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        uninstallButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by the APPINFO_CHANGED observer and the failure path.
     */
    private void refreshUi() {
        updateUninstallButton();
        updateCoverVisibility();
    }
}
