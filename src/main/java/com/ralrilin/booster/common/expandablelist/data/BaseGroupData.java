package com.ralrilin.booster.common.expandablelist.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of an expandable list: its children, checked and expanded state. Checking the group
 * checks or unchecks every child.
 */
public class BaseGroupData {

    protected List<BaseItemData> childrenList = new ArrayList<>();
    private boolean checked;
    private boolean expanded;

    public void addChild(BaseItemData child) {
        childrenList.add(child);
    }

    public void removeChild(BaseItemData child) {
        childrenList.remove(child);
    }

    public int getChildrenCount() {
        return childrenList.size();
    }

    public List<BaseItemData> getChildren() {
        return childrenList;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIsChecked(boolean checked) {
        this.checked = checked;
        for (BaseItemData child : childrenList) {
            child.setIsChecked(checked);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setIsExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    void updateCheckedFromChildren() {
        boolean all = !childrenList.isEmpty();
        for (BaseItemData child : childrenList) {
            if (!child.isChecked()) {
                all = false;
                break;
            }
        }
        checked = all;
    }
}
