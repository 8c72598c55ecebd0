/*
 * Holds one group row of the boost list: a title, an optional subtitle and an icon resource, plus
 * the checked state and children kept by the base group class. The group's displayed size is not
 * stored; it is summed on demand from the checked children.
 */
package com.ralrilin.booster.boost.common.appinfo;

import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;

public class BoostGroupData extends BaseGroupData
{
    private int iconRes = 0;
    private String title;
    private String subtitle;

    public BoostGroupData()
    {

    }

    public BoostGroupData(String title, boolean isChecked)
    {
        this.setTitle(title);
        this.setIsChecked(isChecked);
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public void setIconRes(int iconRes)
    {
        this.iconRes = iconRes;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    /**
     * Sums the sizes of checked children only, so checked children of 10 and 30 bytes plus an
     * unchecked one of 50 give 40. Each checked child must be a BoostItemData or the cast throws;
     * unchecked children are never cast.
     */
    public long getTotalSize()
    {
        long size = 0;
        for(BaseItemData itemData : this.childrenList)
        {
            if(itemData.isChecked())
            {
                BoostItemData data = (BoostItemData)itemData;
                size += data.getSize();
            }
        }
        return size;
    }
}
