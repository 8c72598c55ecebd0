/*
 * Holds the display state and callbacks for one row of the settings list: title, tip, badge text,
 * check state, which of checkbox and arrow show, whether the row is a group header, and whether it
 * is enabled. A view holder reads every field on each bind. Listeners elsewhere mutate the object
 * and then ask the adapter to redraw, so the row is always redrawn from this object.
 */
package com.ralrilin.booster.settings;

import android.view.View;
import android.widget.CompoundButton;

public class SettingItem {

    private View.OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * Defaults to an empty string rather than null. The holder always shows the badge view, so an
     * item with no badge set shows that view empty.
     */
    private String badge = "";
    private String title;
    private String tip;
    private boolean checked = false;

    private boolean checkboxVisible = false;
    private boolean arrowVisible = false;
    /**
     * Group rows are inflated from a separate layout, picked by the adapter's view type.
     */
    private boolean group = false;

    private boolean enabled = true;


    public SettingItem (String title, String tip) {
        this.title = title;
        this.tip = tip;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return checkedChangeListener;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public boolean isCheckboxVisible() {
        return checkboxVisible;
    }

    public void setCheckboxVisible(boolean checkboxVisible) {
        this.checkboxVisible = checkboxVisible;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getTitle() {
        return title;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isArrowVisible() {
        return arrowVisible;
    }

    public void setArrowVisible(boolean arrowVisible) {
        this.arrowVisible = arrowVisible;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
