/*
 * Header row of an expandable APK file list, showing a group title, info text and a checkbox. A
 * checkbox click doesn't change the group data: it reports the opposite of the group's current
 * checked flag to the shared listener. The box is re-synced from the data on the next bind.
 */
package com.ralrilin.booster.boost.appmanager.apkfiles;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class ApkFileGroupViewHolder extends BaseGroupViewHolder {

    private TextView tvTitle;
    private TextView tvInfo;
    private CheckBox checkBox;

    public ApkFileGroupViewHolder(GroupExpandableListView expandableListView, View itemView, final BaseViewHolder.OnViewHolderClickedListener listener) {
        super(expandableListView, itemView, listener);
        tvTitle = (TextView) itemView.findViewById(R.id.activity_apkfiles_tvInstalledLeft);
        tvInfo = (TextView) itemView.findViewById(R.id.activity_apkfiles_tvInstalledRight);
        checkBox = (CheckBox) itemView.findViewById(R.id.activity_apkfiles_checkboxInstalled);

        CheckBox.OnClickListener onCheckedChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupPosition and groupData are read at click time, so the click refers to the
                // group bound most recently, not the one present at construction.
                onViewHolderClickedListener.onGroupChecked(v, groupPosition, !groupData.isChecked(), groupData);
            }
        };
        checkBox.setOnClickListener(onCheckedChangeListener);
    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData groupData) {
        super.bindData(groupPosition, isExpanded, groupData);
        // Reads groupData after the base bindData call; a group of any other type throws
        // ClassCastException.
        BoostGroupData data = (BoostGroupData)this.groupData;
        // A null group hides the views with INVISIBLE, which keeps the row's size.
        if (data == null) {
            checkBox.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.INVISIBLE);
            tvInfo.setVisibility(View.INVISIBLE);
        } else {
            // Copies the list's expanded state into the data object on every bind.
            data.setIsExpanded(isExpanded);

            checkBox.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            tvInfo.setVisibility(View.VISIBLE);
            tvTitle.setText(data.getTitle());
            tvInfo.setText(data.getSubtitle());
            // setChecked fires no OnClickListener, so syncing the box here reports nothing.
            checkBox.setChecked(data.isChecked());
        }
    }
}
