/*
 * Base for ad cards, giving each a moduleType that defaults to MAIN and a check for whether the
 * card's bottom edge is on screen.
 */
package com.ralrilin.booster.boost.ad;

import com.ralrilin.booster.alarm.ThemeColors.ModuleType;
import com.ralrilin.booster.boost.hardware.DisplayInfo;
import com.ralrilin.booster.common.BaseFragment;

public abstract class BaseAdFragment extends BaseFragment {

    public ModuleType moduleType = ModuleType.MAIN;
    protected int screenTopY;

    @Override
    public void initViews() {
    }

    private int updateScreenTop() {
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        screenTopY = location[1];
        return screenTopY;
    }

    /**
     * Visible means the root's screen top plus its height fits within the display height: a top of
     * 1500 and a height of 500 give 2000, which is not visible on a 1920 px display; no root view
     * gives false.
     */
    public boolean isAdVisible() {
        if (rootView != null) {
            DisplayInfo displayInfo = new DisplayInfo();
            return updateScreenTop() + rootView.getHeight() <= displayInfo.getHeight();
        }
        return false;
    }
}
