/*
 * Child row for residual junk, showing an icon, a label, a formatted size and an empty-folder note
 * when the size is 0 or less. bindData sets the row background by its position in the group. On
 * every bind it also attaches new listeners for the check box area and the whole row, which pass
 * the bound positions and data to onChildChecked and onChildClicked. The holder's own onClick does
 * nothing.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;

import java.util.HashMap;
import java.util.Map;

public class ResidualJunkItemViewHolder extends BaseItemViewHolder {

    protected ImageView mIcon;
    protected TextView mName;
    protected TextView mSize;
    protected CheckBox checkBox;

    protected View child_divider;

    protected  View layout_checkbox;
    protected View tv_empty;
    public ResidualJunkItemViewHolder(GroupExpandableListView expandableListView, View itemView, BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener) {
        super(expandableListView, itemView, onViewHolderClickedListener);

        mIcon = (ImageView) itemView.findViewById(R.id.app_icon);
        mName = (TextView) itemView.findViewById(R.id.app_name);
        mSize = (TextView) itemView.findViewById(R.id.app_size);
        checkBox = (CheckBox) itemView.findViewById(R.id.ckb_is_selected);

        layout_checkbox = itemView.findViewById(R.id.layout_checkbox);

        child_divider = itemView.findViewById(R.id.child_divider);
        tv_empty = itemView.findViewById(R.id.tv_empty_folder);
    }

    @Override
    public void bindData(final int groupPosition, final int childPosition, boolean isLastChild, final BaseItemData viewData) {
        super.bindData(groupPosition, childPosition, isLastChild, viewData);

        final BoostItemData boostAppItemData = (BoostItemData) viewData;

        // The last child gets the closing background and no divider. Every other child gets a
        // fixed solid color and a visible divider.
        if(isLastChild) {
            itemView.setBackgroundResource(R.drawable.expandable_last_child_background);
            child_divider.setVisibility(View.GONE);
        }
        else {
            itemView.setBackgroundColor(0xFFF6F7F8);
            child_divider.setVisibility(View.VISIBLE);
        }
        // The three views are made visible on every bind, so a row never keeps an earlier hidden
        // state.
        mIcon.setVisibility(View.VISIBLE);
        mName.setVisibility(View.VISIBLE);
        mSize.setVisibility(View.VISIBLE);

        mIcon.setImageDrawable(boostAppItemData.getIcon());
        mName.setText(boostAppItemData.getLabel());

        FormattedSize size = new FormattedSize(Float.valueOf(boostAppItemData.getSize()).longValue());
        mSize.setText(size.value);
        mSize.append(size.unit);
        // A size of 0 or less shows the empty-folder note; for example, a size of 0 shows the
        // formatted zero next to the note.
        if(boostAppItemData.getSize() <=0)
        {
            tv_empty.setVisibility(View.VISIBLE);
        }
        else
        {
            tv_empty.setVisibility(View.GONE);
        }
        // A new listener is set on each bind, so it captures this row's positions and data.
        layout_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics is logged only when the item is checked at tap time. The first event's
                // map uses the label as the key and the package name as the value, and the second
                // event goes through the app's own Analytics utility.
                if(viewData.isChecked()) {
                    Map<String, String> paramter = new HashMap<>();
                    paramter.put(boostAppItemData.getLabel(), boostAppItemData.getPackageName());
                    Analytics.logEvent("Residual_Child_Checkbox_Clicked",paramter);
                    com.ralrilin.booster.utils.Analytics.logEvent("junk", "Residual_ChildCheckbox_Clicked", boostAppItemData.getPackageName());
                }
                // The checked state is not changed here; the listener decides, and the fragment's
                // listener flips it.
                onViewHolderClickedListener.onChildChecked(v,  groupPosition,  childPosition,  viewData);
            }
        });

        // The check box shows the data's current state, so a redraw after onChildChecked shows the
        // change.
        checkBox.setChecked(viewData.isChecked());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewHolderClickedListener.onChildClicked(v,  groupPosition,  childPosition,  viewData);
            }
        });
    }

    /**
     * Row and check box taps go to the listeners set in bindData, so this override is empty.
     */
    @Override
    public void onClick(View v) {

    }
}
