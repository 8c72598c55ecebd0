/*
 * Binds a group row that controls the charging module: a checkbox shows and flips
 * ChargingModuleManager's enabled state, and a tip text describes the current state. The state
 * reaches the row in two ways: bindData reads the manager directly, and an observer registered on
 * the session tracker under CHARGING_BOOST_OPENED pushes changes. Both paths end in
 * setCheckboxStateAndTip.
 */
package com.ralrilin.booster.boost.battery.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

import java.util.Observable;
import java.util.Observer;

public class ChargingBoostControlViewHolder extends BaseGroupViewHolder {
    private View chargeControlLayout;
    private CheckBox checkbox;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView tip;

    public ChargingBoostControlViewHolder(GroupExpandableListView parent, View itemView, BaseViewHolder.OnViewHolderClickedListener listener) {
        super(parent, itemView, listener);

        chargeControlLayout = itemView.findViewById(R.id.charge_control_layout);
        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        mIcon = (ImageView) itemView.findViewById(R.id.group_title_icon);
        mTitle = (TextView) itemView.findViewById(R.id.group_title);
        tip = (TextView) itemView.findViewById(R.id.tip);

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value is the negation of the manager's current state, not the checkbox's
                // checked state; each click also logs the same event through both analytics
                // helpers.
                ChargingModuleManager.setChargingModuleEnabled(!ChargingModuleManager.isChargingModuleEnabled());
                Analytics.logEvent("BatteryDetail_ChargeSwitch_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("ChargeLocker", "BatteryDetail_ChargeSwitch_Clicked");
            }
        });

        MBApplication.sessionTracker.addObserver(this, "CHARGING_BOOST_OPENED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // The notified value must be a non-null Boolean, because unboxing null throws
                // NullPointerException.
                boolean isOpened = (Boolean) o;
                setCheckboxStateAndTip(isOpened);
            }
        });
    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData data) {
        super.bindData(groupPosition, isExpanded, data);
        // Reads the inherited groupData field after super.bindData rather than the data parameter;
        // a null value hides the whole control and leaves the icon, title and checkbox as they
        // were.
        BoostGroupData boostGroupData = (BoostGroupData) groupData;

        if (boostGroupData == null) {
            chargeControlLayout.setVisibility(View.GONE);
            return;
        }
        chargeControlLayout.setVisibility(View.VISIBLE);

        // Resource ids are positive, so 0 or less means the group has no icon and the icon slot is
        // removed.
        if (boostGroupData.getIconRes() > 0) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setBackgroundResource(boostGroupData.getIconRes());
        } else {
            mIcon.setVisibility(View.GONE);
        }
        mTitle.setText(boostGroupData.getTitle());

        setCheckboxStateAndTip(ChargingModuleManager.isChargingModuleEnabled());
    }

    /**
     * Clicks on the row itself do nothing; only the checkbox listener from the constructor acts.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Checks the box to match isOpened, then picks tip2 when enabled and tip1 when disabled from
     * the application context's resources.
     */
    private void setCheckboxStateAndTip(boolean isOpened) {
        checkbox.setChecked(isOpened);
        if (isOpened) {
            tip.setText(MBApplication.getContext().getResources().getString(R.string.battery_charge_boost_control_tip2));
        } else {
            tip.setText(MBApplication.getContext().getResources().getString(R.string.battery_charge_boost_control_tip1));
        }
    }
}
