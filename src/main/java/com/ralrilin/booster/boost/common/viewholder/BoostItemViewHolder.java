/*
 * Binds a BoostItemData to a child row of the expandable list, showing its icon, label, formatted
 * size and checkbox. The last child of a group gets its own background and no divider. Rows
 * without a package name are blanked but keep their place. Clicks on the checkbox area go to the
 * base class's onClick handler.
 */
package com.ralrilin.booster.boost.common.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class BoostItemViewHolder extends BaseItemViewHolder
{
    protected ImageView mIcon;
    protected TextView mName;
    protected TextView mSize;
    protected CheckBox checkBox;

    protected View layout_checkbox;

    protected View child_divider;

    public BoostItemViewHolder(GroupExpandableListView listView, View itemView,
            BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener)
    {
        super(listView, itemView, onViewHolderClickedListener);
        mIcon = (ImageView)itemView.findViewById(R.id.app_icon);
        mName = (TextView)itemView.findViewById(R.id.app_name);
        mSize = (TextView)itemView.findViewById(R.id.app_size);
        checkBox = (CheckBox)itemView.findViewById(R.id.ckb_is_selected);
        layout_checkbox = itemView.findViewById(R.id.layout_checkbox);
        child_divider = itemView.findViewById(R.id.child_divider);
        // Forwards to the holder's own onClick, so the checkbox area triggers the same handler as
        // the row.
        if(layout_checkbox != null)
        {
            layout_checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    BoostItemViewHolder.this.onClick(v);
                }
            });
        }
    }

    @Override
    public void bindData(int groupPosition, int childPosition, boolean isLastChild, BaseItemData itemData)
    {
        super.bindData(groupPosition, childPosition, isLastChild, itemData);
        BoostItemData data = (BoostItemData)itemData;
        // Both branches set the background and the divider because holders are reused across
        // positions; otherwise a recycled row could keep the last-child look.
        if(isLastChild)
        {
            this.itemView.setBackgroundResource(R.drawable.expandable_last_child_background);
            this.child_divider.setVisibility(View.GONE);
        }
        else
        {
            // Opaque light grey, written as an ARGB int.
            this.itemView.setBackgroundColor(0xFFF6F7F8);
            this.child_divider.setVisibility(View.VISIBLE);
        }
        // Items with no package name, such as file entries without file.isValid, are hidden but keep
        // their space.
        if(itemData != null && !TextUtils.isEmpty(data.getPackageName()))
        {
            // The data loads its icon and label on first read, so the first bind of a row may look
            // them up through AppUtils.
            this.mIcon.setVisibility(View.VISIBLE);
            this.mName.setVisibility(View.VISIBLE);
            this.mSize.setVisibility(View.VISIBLE);
            this.mIcon.setImageDrawable(data.getIcon());
            this.mName.setText(data.getLabel());
            // The value and unit are written one after the other with no separator between them.
            FormattedSize formattedSize = new FormattedSize(Float.valueOf(data.getSize()).longValue());
            this.mSize.setText(formattedSize.value);
            this.mSize.append(formattedSize.unit);
            if(this.layout_checkbox != null)
            {
                this.layout_checkbox.setVisibility(View.VISIBLE);
                if(this.checkBox != null)
                {
                    this.checkBox.setVisibility(View.VISIBLE);
                    this.checkBox.setChecked(itemData.isChecked());
                }
            }
        }
        else
        {
            // INVISIBLE rather than GONE keeps a blank row the same height as a filled one.
            if(this.layout_checkbox != null)
            {
                this.layout_checkbox.setVisibility(View.INVISIBLE);
            }
            if(this.checkBox != null)
            {
                this.checkBox.setVisibility(View.INVISIBLE);
            }
            this.mIcon.setVisibility(View.INVISIBLE);
            this.mName.setVisibility(View.INVISIBLE);
            this.mSize.setVisibility(View.INVISIBLE);
        }
    }
}
