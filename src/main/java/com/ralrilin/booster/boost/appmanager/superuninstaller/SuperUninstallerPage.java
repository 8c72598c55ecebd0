/*
 * Builds one pager page that lists installed apps in a RecyclerView. The type number picks both
 * the row view holder and the sort order fetched from the AppListManager singleton. The page takes
 * the adapter's check callback and the uninstall dialog's request callback, and registers with the
 * session tracker so that an APPINFO_CHANGED event redraws the list. A row click opens an
 * uninstall dialog for the tapped item. onDestroy must be called to drop the observer, close any
 * open dialog and clear the manager's listeners.
 */
package com.ralrilin.booster.boost.appmanager.superuninstaller;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.appmanager.view.DividerDecoration;
import com.ralrilin.booster.boost.appmanager.view.UninstallDialog;
import com.ralrilin.booster.boost.appmanager.viewholder.AppJunkSizeViewHolder;
import com.ralrilin.booster.boost.appmanager.viewholder.AppSizeViewHolder;
import com.ralrilin.booster.boost.appmanager.viewholder.FrequencyViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SuperUninstallerPage implements AppListAdapter.OnItemCheckedListener, UninstallDialog.UninstallRequestListener {
    protected RecyclerView recyclerView;
    protected SuperUninstallerActivity activity;
    protected AppListAdapter<AppInfo> adapter;

    protected View rootView;
    private UninstallDialog dialog;
    /**
     * This is the same list the adapter receives in initViews, and click and check positions index
     * into it directly.
     */
    private List<AppInfo> items = new ArrayList<>();

    public SuperUninstallerPage(SuperUninstallerActivity activity, int type) {
        this.activity = activity;

        // Runs before the observer is added, so the adapter already exists when an APPINFO_CHANGED
        // callback calls notifyDataSetChanged.
        initViews(type);
        MBApplication.sessionTracker.addObserver(this, "APPINFO_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                adapter.notifyDataSetChanged();
            }
        });

    }

    public View getView() {
        return rootView;
    }


    private void initViews(int type) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.viewpager_super_uninstaller_item, null);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.superuninstaller_item_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        recyclerView.addItemDecoration(new DividerDecoration(activity, R.drawable.shape_divider_horizontal));

        // Type 0 and any unlisted value sort by size, 1 sorts by usage with frequency rows, 2 by
        // count with junk-size rows, 3 by date and 4 by name. Types 3 and 4 reuse the size row
        // holder. For example, type 7 falls to default and behaves like type 0.
        switch (type) {
            case 0: {
                adapter = new AppListAdapter<>(AppSizeViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedBySize();
            }
            break;
            case 1: {
                adapter = new AppListAdapter<>(FrequencyViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedByUsage();
            }
            break;
            case 2: {
                adapter = new AppListAdapter<>(AppJunkSizeViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedByCount();
            }
            break;
            case 3: {
                adapter = new AppListAdapter<>(AppSizeViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedByDate();
            }
            break;
            case 4: {
                adapter = new AppListAdapter<>(AppSizeViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedByName();
            }
            break;
            default: {
                adapter = new AppListAdapter<>(AppSizeViewHolder.class, R.layout.list_item_super_uninstaller);
                items = AppListManager.getInstance().getSortedBySize();
            }
            break;
        }
        adapter.setOnItemCheckedListener(this);
        adapter.setOnItemClickListener(new AppListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only the latest dialog is kept so that onDestroy can dismiss it; a dialog opened
                // by an earlier click is no longer tracked.
                dialog = UninstallDialog.newInstance(activity.getSupportFragmentManager(), items.get(position), SuperUninstallerPage.this);
                dialog.show(activity.getSupportFragmentManager(), String.valueOf(0));
            }
        });

        adapter.setData(items);
        recyclerView.setAdapter(adapter);


    }

    @Override
    public void onUninstall() {

    }

    @Override
    public void onItemChecked(int position, boolean checked) {
        // Keeps the checked flag on the AppInfo in this page's list rather than in the row view.
        items.get(position).setChecked(checked);
    }

    public void onDestroy() {
        // Removes observers registered with this page as owner, such as the APPINFO_CHANGED one
        // added in the constructor.
        MBApplication.sessionTracker.removeObservers(this);
        // isVisible keeps dismiss from being called on a dialog that was never shown or is already
        // closed.
        if (dialog != null && dialog.isVisible()) dialog.dismiss();
        AppListManager.getInstance().unregisterLoadListener();
        AppListManager.getInstance().unregisterProcessListener();
    }
}
