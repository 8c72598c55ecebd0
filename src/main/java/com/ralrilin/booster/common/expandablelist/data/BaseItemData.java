package com.ralrilin.booster.common.expandablelist.data;

/**
 * A child row of an expandable list: its checked state and the group it belongs to.
 */
public class BaseItemData {

    // A new item is checked: the scanners never check their items, and a boost takes the checked ones.
    private boolean checked = true;
    private BaseGroupData groupData;

    public boolean isChecked() {
        return checked;
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
    }

    public void setGroupData(BaseGroupData groupData) {
        this.groupData = groupData;
    }

    /**
     * Flips the check; the group is then checked only while every child is.
     */
    public void switchCheckedState() {
        checked = !checked;
        if (groupData != null) {
            groupData.updateCheckedFromChildren();
        }
    }
}
