/*
 * Binds one AppInfo into an app list row: the icon is looked up through the package manager, then
 * the name, the install date and a checkbox whose changes go to the item-checked listener with the
 * adapter position. A null item hides every child view rather than clearing it. Subclasses call
 * this binding first and then fill the right-hand text. After layout, the checkbox's touch area is
 * widened through a touch delegate on its parent.
 */
package com.ralrilin.booster.boost.appmanager.viewholder;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemCheckedListener;
import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemClickListener;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.utils.DisplayUtils;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The basic ViewHolder displays AppInfo.
 *
 */

public class BaseAppInfoViewHolder
        extends MBRecyclerViewHolder<AppInfo> {

    protected ImageView icon;
    protected CheckBox checkBox;
    protected TextView tvRight;
    protected TextView tvLeftTop;
    protected TextView tvLeftBottom;
    /**
     * The format read from the string resource is overwritten in the constructor by the system
     * date format for the item's context, so this value never reaches a bind.
     */
    protected DateFormat dateFormat = new SimpleDateFormat(MBApplication.getInstance().getResources().getString(R.string.am_date_format));
    /**
     * Reused on every bind to hold the install time being formatted.
     */
    private Date date;
    private OnItemCheckedListener onCheckedChangeListener;

    public BaseAppInfoViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemCheckedListener onItemCheckedListener) {
        super(itemView, onItemClickListener);
        // Used by the checkbox handler that each bind installs.
        this.onCheckedChangeListener = onItemCheckedListener;
        icon = (ImageView) itemView.findViewById(R.id.item_uninstaller_iv_icon);
        checkBox = (CheckBox) itemView.findViewById(R.id.item_uninstaller_checkbox);
        tvRight = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_right);
        tvLeftTop = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_lefttop);
        tvLeftBottom = (TextView) itemView.findViewById(R.id.item_uninstaller_tv_leftbottom);
        dateFormat = android.text.format.DateFormat.getDateFormat(itemView.getContext());
    }

    @Override
    public void bindData(AppInfo data) {
        // A null item gives an empty row with all five views gone. The other branch makes them
        // visible again because a recycled holder may have hidden them.
        if (data == null) {
            checkBox.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            tvLeftBottom.setVisibility(View.GONE);
            tvLeftTop.setVisibility(View.GONE);
            tvRight.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            tvLeftBottom.setVisibility(View.VISIBLE);
            tvLeftTop.setVisibility(View.VISIBLE);
            tvRight.setVisibility(View.VISIBLE);
            // icon
            try {
                // If the package is not found, the exception is logged and the icon is
                // cleared.
                icon.setImageDrawable(MBApplication.getInstance().getPackageManager().getApplicationIcon(data.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                icon.setImageDrawable(null);
            }
            // Cleared so a recycled row shows no stale value; subclasses set it after this call
            // returns.
            tvRight.setText("");
            tvLeftTop.setText(data.getAppName());
            // set check change
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(data.isChecked());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCheckedChangeListener.onItemChecked(getAdapterPosition(), isChecked);
                }
            });

            // Posted so the hit rect is read after layout, when the checkbox has its final bounds.
            // The rect grows by 30dp at the top and bottom and 20dp on each side, so a 24dp-wide
            // box gets 64dp of touchable width. A parent holds one delegate, so each bind replaces
            // the last one.
            final View view = (View) checkBox.getParent();
            view.post(new Runnable() {

                @Override
                public void run() {
                    Rect rect = new Rect();
                    checkBox.getHitRect(rect);
                    rect.top -= DisplayUtils.dpToPx(30);
                    rect.bottom += DisplayUtils.dpToPx(30);
                    rect.left -= DisplayUtils.dpToPx(20);
                    rect.right += DisplayUtils.dpToPx(20);
                    view.setTouchDelegate(new TouchDelegate(rect, checkBox));
                }
            });
            // The install time in milliseconds is wrapped in a date and formatted with the system
            // date format.
            date = new java.sql.Date(data.getTimeInstalled());
            tvLeftBottom.setText(dateFormat.format(date));
        }
    }

}
