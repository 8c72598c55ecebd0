/*
 * Shows the apps already on the memory boost ignore list or the battery ignore list, chosen by an
 * int argument, with a header count and an add button in the title bar. onCreate stores the
 * argument in the static dataSource and registers a remove observer and an add observer for that
 * list on the session tracker. onCreateView sets up the views and starts one sorted-list loader,
 * whose result becomes both ignoredApps and the adapter's list. From then on the observers edit
 * that shared list and update the count. The add button opens IgnoreListAddFragment with the same
 * data source in its bundle.
 */
package com.ralrilin.booster.ignorelist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.ignorelist.adapter.IgnoreListAdapter;
import com.ralrilin.booster.sortedtasks.SortedListTaskTwo;
import com.ralrilin.booster.sortedtasks.SortedListTaskOne;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class IgnoreListFragment extends BaseFragment {
    private IgnoreListAdapter adapter;
    private TextView headTitleView, countView;
    private MBRecyclerView recyclerView;
    private View headView, emptyView;
    private LinearLayoutManager layoutManager;
    private SortedListTaskOne loadTask;
    private SortedListTaskTwo batteryLoadTask;
    /**
     * Empty until a loader delivers. After onResult it is the same list object the adapter shows,
     * so the observers' edits reach the screen through notifyDataSetChanged.
     */
    private List<BoostItemData> ignoredApps = new ArrayList<>();

    // 0: memory boost ignore list, 1: battery ignore list
    public static int dataSource = 0;

    @Override
    public void initViews() {

    }

    @Override
    public void loadData() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the static value from an earlier instance is kept. A bundle without
        // the key gives getInt's default 0, the memory list.
        if (getArguments() != null) {
            dataSource = getArguments().getInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE");
        }

        // Each list gets its own pair of events. Any value other than 0 or 1 registers no
        // observers and, in onCreateView, sets no title and starts no load.
        if (dataSource == 0) {
            MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_REMOVE", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    final String packageName = arg.toString();
                    // The loop stops right after the first match, since carrying on with a
                    // for-each over a list just changed would throw
                    // ConcurrentModificationException. With duplicates, only the first entry goes.
                    // An unknown package leaves the list unchanged, but the count and the view are
                    // still refreshed.
                    for (final BoostItemData data : ignoredApps) {
                        if (data.getPackageName().equals(packageName)) {
                            ignoredApps.remove(data);
                            break;
                        }
                    }
                    // The count always comes from the list's size after the change. For example, 5
                    // entries and one removal show 4.
                    countView.setText(String.valueOf(ignoredApps.size()));
                    adapter.notifyDataSetChanged();
                }
            });
            MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_ADD", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The new entry goes to index 0 so it appears at the top. It is built from the
                    // package name alone, with 0L as the second value.
                    ignoredApps.add(0, new BoostItemData(arg.toString(), 0L));
                    countView.setText(String.valueOf(ignoredApps.size()));
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (dataSource == 1) {
            // Battery counterpart of the memory remove observer, with the same first-match
            // removal.
            MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_REMOVE", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    final String packageName = arg.toString();
                    for (final BoostItemData data : ignoredApps) {
                        if (data.getPackageName().equals(packageName)) {
                            ignoredApps.remove(data);
                            break;
                        }
                    }
                    countView.setText(String.valueOf(ignoredApps.size()));
                    adapter.notifyDataSetChanged();
                }
            });
            // Battery counterpart of the memory add observer, also inserting at the top.
            MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_ADD", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    ignoredApps.add(0, new BoostItemData(arg.toString(), 0L));
                    countView.setText(String.valueOf(ignoredApps.size()));
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_recycleview, inflater, container, savedInstanceState);

        setRightButtonVisible(true);
        setRightButtonBackground(R.drawable.selector_title_btn_add);
        setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps within ClickUtils' fast-double-click window do nothing.
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }
                // Navigation happens only when onAttach has set the listener.
                if (listener != null) {
                    if (dataSource == 0) {
                        // Each tap is logged to two analytics libraries, one event name per list.
                        com.tormerio.app.analytics.Analytics.logEvent("MemoryIgnoreList_Add_Clicked");
                        Analytics.logEvent("MemoryIgnoreList", "Add_Clicked");
                    }
                    if (dataSource == 1) {
                        com.tormerio.app.analytics.Analytics.logEvent("BatteryIgnoreList_Add_Clicked");
                        Analytics.logEvent("BatteryIgnoreList", "Add_Clicked");
                    }
                    // The add fragment reads this key in its onCreate, so both screens work on the
                    // same list.
                    Bundle bundle = new Bundle();
                    bundle.putInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE", dataSource);
                    navigateToWithBundle(IgnoreListAddFragment.class, bundle);
                }
            }
        });
        headView = rootView.findViewById(R.id.recycler_view_head);
        // Unlike the add screen, this screen shows the head view with the title and count.
        headView.setVisibility(View.VISIBLE);
        headTitleView = (TextView) rootView.findViewById(R.id.txt_head_title);
        // countView must be found before loading starts and before the observers can fire, since
        // all of them write to it.
        countView = (TextView) rootView.findViewById(R.id.txt_ignored_count);

        adapter = new IgnoreListAdapter();
        // The title and the loader are picked together from dataSource.
        if (dataSource == 0) {
            setTitleRes(R.string.txt_title_boost_ignore_list);
            loadBoostIgnoreList();
        } else if (dataSource == 1) {
            setTitleRes(R.string.txt_title_battery_ignore_list);
            loadBatteryIgnoreList();
        }
        // Shows the size as it stands when the view is built. After that, the finished load and the add
        // and remove observers set the count.
        countView.setText(String.valueOf(ignoredApps.size()));
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (MBRecyclerView) rootView.findViewById(R.id.expandableListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.empty_view);
        recyclerView.setEmptyView(emptyView);
        // 1 is DividerItemDecoration's vertical orientation, matching the layout manager.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // listener is inherited from BaseFragment. A host activity without the interface fails
            // at once, with a message naming it.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each loader still running is cancelled and its field cleared. A loader that already
        // finished has set its own field to null.
        if (batteryLoadTask != null) {
            batteryLoadTask.cancel(true);
            batteryLoadTask = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isBackEnabled() {
        // Logs the back press and returns false to BaseFragment.
        Analytics.logEvent("IgnoreList", "Back_Clicked");
        return false;
    }

    private void loadBoostIgnoreList() {
        // A boost loader still running is cancelled first, so only the latest one delivers.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new SortedListTaskOne(new ScanCallbacks.ScanListener() {
            @Override
            public void onResult(List<BoostItemData> list) {
                // The fragment and the adapter now hold the same list object, which the add and
                // remove observers change.
                ignoredApps = list;
                adapter.setApps(list);
                // Sets the count from the loaded list, overwriting the 0 shown while loading.
                countView.setText(String.valueOf(list.size()));
                loadTask = null;
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onProgress(ScanProgress mTaskProgressInfo) {
            }
        });
        // Runs with no parameters; the result arrives only through onResult.
        loadTask.execute(new Void[0]);
    }

    private void loadBatteryIgnoreList() {
        // A battery loader still running is cancelled first, as in loadBoostIgnoreList.
        if (batteryLoadTask != null) {
            batteryLoadTask.cancel(true);
        }
        batteryLoadTask = new SortedListTaskTwo(new ScanCallbacks.ScanListener() {
            @Override
            public void onResult(List<BoostItemData> list) {
                // The battery list is shared with the adapter the same way as the boost list.
                ignoredApps = list;
                adapter.setApps(list);
                countView.setText(String.valueOf(list.size()));
                batteryLoadTask = null;
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onProgress(ScanProgress mTaskProgressInfo) {
            }
        });
        batteryLoadTask.execute(new Void[0]);
    }
}
