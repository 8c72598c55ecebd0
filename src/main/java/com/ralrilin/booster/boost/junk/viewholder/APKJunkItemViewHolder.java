/*
 * Child row for an APK file entry. On top of the BoostItemViewHolder binding, it shows whether the
 * package is installed, the installed and APK versions, and the item's icon or a default junk
 * icon. Rows with no data or an empty package name are hidden with GONE.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class APKJunkItemViewHolder extends BoostItemViewHolder {

    /**
     * Extra text views, looked up by id in the constructor and filled by bindData for each APK
     * item.
     */
    protected TextView app_install_state;
    protected TextView installed_file_version;
    protected TextView apk_file_version;

    public APKJunkItemViewHolder(GroupExpandableListView view, View itemView, BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener) {
        super(view, itemView, onViewHolderClickedListener);

        app_install_state = (TextView) itemView.findViewById(R.id.app_install_state);
        installed_file_version = (TextView) itemView.findViewById(R.id.installed_file_version);
        apk_file_version = (TextView) itemView.findViewById(R.id.apk_file_version);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void bindData(int groupPosition, int childPosition, boolean isLastChild, BaseItemData itemData) {
        super.bindData(groupPosition, childPosition, isLastChild, itemData);
        final BoostItemData apkJunkItemData = (BoostItemData) itemData;
        // A null item casts without error, so this test is what keeps a missing item or an empty
        // package name out of the field reads below.
        if (itemData != null && !TextUtils.isEmpty(apkJunkItemData.getPackageName())) {

            app_install_state.setText(apkJunkItemData.file.isInstalled ? "Installed" : "Not Installed");

            // The installed version is shown only when the package is installed. Otherwise the
            // view is removed from the layout with GONE, while the APK version is always shown.
            if(apkJunkItemData.file.isInstalled){
                installed_file_version.setVisibility(View.VISIBLE);
                installed_file_version.setText("V " + apkJunkItemData.file.installedVersion);
            }
            else{
                installed_file_version.setVisibility(View.GONE);
            }
            apk_file_version.setText("V " + apkJunkItemData.file.apkVersion);


            // Uses the bundled junk icon when the item has no icon of its own.
            mIcon.setImageDrawable(apkJunkItemData.getIcon() == null ? MBApplication.getInstance().getResources().getDrawable(R.mipmap.junk_icon) : apkJunkItemData.getIcon());
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
