/*
 * Shows one app's name, size, version, install date, data size and icon in a dialog with no title,
 * and lets the user uninstall that app. newInstance stores the AppInfo, FragmentManager and
 * listener in fields, and bindViews reads them when the view is created. The uninstall button
 * clears AppListManager's apps, notifies the listener, hands the app to UninstallController and
 * then dismisses this dialog. On success the animated UninstallAnimDialog is shown through the
 * stored FragmentManager; on failure the app is unchecked. Both outcomes send "APPINFO_CHANGED"
 * through the session tracker.
 */
package com.ralrilin.booster.boost.appmanager.view;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.appmanager.superuninstaller.UninstallController;
import com.ralrilin.booster.common.format.FormattedSize;

import java.text.DateFormat;

public class UninstallDialog extends DialogFragment {

	/**
	 * Called when the user confirms, before the uninstall result is known.
	 */
	public interface UninstallRequestListener {
		void onUninstall();
	}

	private View contentView;

	private TextView appNameText;
	private TextView appSizeText;
	private TextView appVersionText;
	private TextView appDateText;
	private TextView appDataSizeText;
	private ImageView appIcon;
	private ImageView closeButton;
	private Button uninstallButton;

	private AppInfo appInfo;
	private DateFormat dateFormat;

	/**
	 * Built together with this fragment, so the success callback can show it even after this
	 * dialog has dismissed itself.
	 */
	private UninstallAnimDialog uninstallAnimDialog = UninstallAnimDialog.newInstance();

	/**
	 * Used only in the success callback to show the animation dialog.
	 */
	private FragmentManager fragmentManager;

	private UninstallRequestListener listener;

	public void setListener(UninstallRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Values are set through setters, not an arguments bundle, and no state is saved, so a
	 * recreated instance has a null appInfo.
	 */
	public static UninstallDialog newInstance(FragmentManager fragmentManager, AppInfo appInfo, UninstallRequestListener listener) {
		UninstallDialog fragment = new UninstallDialog();
		fragment.setAppInfo(appInfo);
		fragment.setFragmentManager(fragmentManager);
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.shape_roundcorner_bg_rect);

		contentView = inflater.inflate(R.layout.alert_uninstall_single_app, container, false);

		bindViews();

		return contentView;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	private void bindViews() {
		appNameText = (TextView)contentView.findViewById(R.id.alert_uninstall_single_app_tvAppName);
		appSizeText = (TextView)contentView.findViewById(R.id.alert_uninstall_single_app_tvAppSize);
		appVersionText = (TextView)contentView.findViewById(R.id.alert_uninstall_single_app_tvVersion);
		appDateText = (TextView)contentView.findViewById(R.id.alert_uninstall_single_app_tvDate);
		appDataSizeText = (TextView)contentView.findViewById(R.id.alert_uninstall_single_app_tvDataSize);
		appIcon = (ImageView)contentView.findViewById(R.id.alert_uninstall_single_app_ivIcon);
		closeButton = (ImageView)contentView.findViewById(R.id.alert_uninstall_single_app_ivClose);
		uninstallButton = (Button)contentView.findViewById(R.id.alert_uninstall_single_app_btnUninstall);

		// With no appInfo, the texts stay at their layout values and neither button gets a click
		// handler.
		if (appInfo != null) {
			Resources resources = getResources();

			// The date format follows the device's locale and date settings.
			dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

			FormattedSize formattedAppSize = new FormattedSize(appInfo.getAppSize());
			FormattedSize formattedJunkSize = new FormattedSize(appInfo.getJunkSize());

			appNameText.setText(appInfo.getAppName());
			// Each line is the resource label followed directly by the value, with no separator
			// added here.
			appSizeText.setText(String.format("%s%s%s",
					resources.getString(R.string.am_app_size),
					formattedAppSize.value, formattedAppSize.unit));
			appVersionText.setText(String.format("%s%s",
					resources.getString(R.string.am_app_version),
					appInfo.getVersion()));
			appDateText.setText(String.format("%s%s",
					resources.getString(R.string.am_app_date),
					dateFormat.format(Long.valueOf(appInfo.getTimeInstalled()))));
			appDataSizeText.setText(String.format("%s%s%s",
					resources.getString(R.string.am_data_size),
					formattedJunkSize.value, formattedJunkSize.unit));

			// If the package cannot be found, the stack trace is printed and the layout's default
			// icon stays.
			try {
				appIcon.setImageDrawable(MBApplication.getInstance().getPackageManager().getApplicationIcon(appInfo.getPackageName()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});

			uninstallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The app list is cleared and the listener notified before the uninstall is
					// requested.
					AppListManager.getInstance().clearAllApps();
					listener.onUninstall();
					UninstallController.getInstance().startUninstall(v.getContext(), appInfo, new UninstallController.UninstallCallback() {
						@Override
						public void onUninstallSucceeded() {
							MBApplication.sessionTracker.sendNotification("APPINFO_CHANGED");
							// The same UninstallAnimDialog instance is reused, so it is not shown
							// again while it is already visible.
							if (!uninstallAnimDialog.isVisible()) {
								uninstallAnimDialog.show(fragmentManager, "");
							}
						}

						@Override
						public void onUninstallFailed() {
							// On failure the app is unchecked before the change is broadcast.
							appInfo.setChecked(false);
							MBApplication.sessionTracker.sendNotification("APPINFO_CHANGED");
						}
					});

					// The dialog closes right away, without waiting for the uninstall result.
					dismiss();
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}


	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
}
