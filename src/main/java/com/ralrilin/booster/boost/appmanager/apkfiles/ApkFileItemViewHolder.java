/*
 * Child row of the expandable APK file list, showing an app icon, label, file path, formatted size
 * and checkbox for one BoostItemData. Rows whose data is null or has an empty package name keep
 * their space but show nothing. Checkbox clicks are forwarded to the holder's onClick, which comes
 * from the base class.
 */
package com.ralrilin.booster.boost.appmanager.apkfiles;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;

public class ApkFileItemViewHolder extends BaseItemViewHolder {
    private ImageView ivIcon;
    private CheckBox checkBox;
    private TextView tvTitle;
    private TextView tvSize;
    private TextView tvSubTitle;
    private View dividerView;

    public ApkFileItemViewHolder(GroupExpandableListView expandableListView, View itemView, final BaseViewHolder.OnViewHolderClickedListener listener) {
        super(expandableListView, itemView, listener);
        ivIcon = (ImageView) itemView.findViewById(R.id.item_uninstaller_iv_icon);
        checkBox = (CheckBox) itemView.findViewById(R.id.item_uninstaller_checkbox);
        tvTitle = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_lefttop);
        tvSubTitle = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_leftbottom);
        tvSize = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_right);
        dividerView = itemView.findViewById(R.id.item_uninstaller_divider);
    }

    @Override
    public void bindData(int groupIndex, int childIndex, boolean isLastChild, BaseItemData itemData) {
        super.bindData(groupIndex, childIndex, isLastChild, itemData);
        BoostItemData data = (BoostItemData) itemData;

        // Casting null is allowed, so this check still catches it, and it short-circuits before
        // getPackageName is called.
        if (itemData == null || TextUtils.isEmpty(data.getPackageName())) {
            ivIcon.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            tvTitle.setVisibility(View.INVISIBLE);
            tvSubTitle.setVisibility(View.INVISIBLE);
            tvSize.setVisibility(View.INVISIBLE);
            dividerView.setVisibility(View.INVISIBLE);

        } else {
            ivIcon.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.VISIBLE);
            tvSubTitle.setVisibility(View.VISIBLE);
            tvSize.setVisibility(View.VISIBLE);
            // The divider separates children, so the last child of a group shows none.
            if (!isLastChild) {
                dividerView.setVisibility(View.VISIBLE);
            } else {
                dividerView.setVisibility(View.INVISIBLE);
            }

            // The launcher icon is set first as a fallback: getApplicationIcon throws
            // NameNotFoundException when no app with this package name is installed, and the
            // fallback then stays.
            ivIcon.setImageResource(R.mipmap.ic_launcher);
            try {
                ivIcon.setImageDrawable(MBApplication.getContext().getPackageManager().getApplicationIcon(data.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            tvTitle.setText(data.getLabel());
            // setChecked fires no OnClickListener, so syncing the state here reports no click.
            checkBox.setChecked(data.isChecked());
            // A new listener is attached on each bind; taps go to the holder's onClick from the
            // base class, which this class doesn't override.
            View.OnClickListener onCheckedChangeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApkFileItemViewHolder.this.onClick(v);
                }
            };
            checkBox.setOnClickListener(onCheckedChangeListener);
            // FormattedSize supplies a value and a unit, which are joined without a space.
            FormattedSize descFs = new FormattedSize(data.getSize());
            tvSize.setText(descFs.value + descFs.unit);
            tvSubTitle.setText(data.getFilePath());
        }
    }
}
