/*
 * Shows the apps that can still be added to either the memory boost ignore list or the battery
 * ignore list, picked by an int argument. onCreate stores that argument in the static dataSource
 * and registers one observer on the session tracker for the matching add event. onCreateView
 * builds the list and starts one background sorted-list task, whose result becomes both
 * ignoredApps and the adapter's list. When the observer fires, the app with the reported package
 * is dropped from that shared list and the adapter is refreshed. onDestroy cancels whichever
 * loader has not yet delivered its result.
 */
package com.ralrilin.booster.ignorelist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.ignorelist.adapter.IgnoreListAddAdapter;
import com.ralrilin.booster.sortedtasks.SortedListTaskFour;
import com.ralrilin.booster.sortedtasks.SortedListTaskThree;
import com.ralrilin.booster.utils.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class IgnoreListAddFragment extends BaseFragment {
    private IgnoreListAddAdapter adapter;
    private MBRecyclerView recyclerView;
    private View headView, emptyView;
    private LinearLayoutManager layoutManager;
    private SortedListTaskThree loadTask;
    private SortedListTaskFour batteryLoadTask;
    /**
     * Starts empty and is replaced by the loader's result, which is the same list object handed to
     * the adapter, so a removal here shows on screen once notifyDataSetChanged runs.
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
        // Without arguments the static value left by an earlier instance stays in place. A bundle
        // lacking the key gives getInt's default 0, which selects the memory list.
        if (getArguments() != null) {
            dataSource = getArguments().getInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE");
        }
        // Only the event for the chosen list is observed. A value other than 0 or 1 registers no
        // observer, and onCreateView then loads nothing.
        if (dataSource == 0) {
            // Registered against this fragment; the event's argument is turned into a package name
            // with toString, so a null argument would fail here.
            MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_ADD", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    final String packageName = arg.toString();
                    // The loop stops right after the removal, because going on with a for-each
                    // over a list just changed would throw ConcurrentModificationException. So
                    // only the first entry with that package goes, and an unknown package leaves
                    // the list as it is but still refreshes.
                    for (final BoostItemData data : ignoredApps) {
                        if (data.getPackageName().equals(packageName)) {
                            ignoredApps.remove(data);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (dataSource == 1) {
            // Same handling as the memory observer, but for the battery list's add event.
            MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_ADD", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    final String packageName = arg.toString();
                    for (final BoostItemData data : ignoredApps) {
                        if (data.getPackageName().equals(packageName)) {
                            ignoredApps.remove(data);
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_recycleview, inflater, container, savedInstanceState);

        setTitleRes(R.string.txt_title_add_ignore_list);
        setRightButtonVisible(false);

        headView = rootView.findViewById(R.id.recycler_view_head);
        // The head view with the count stays hidden on this screen; IgnoreListFragment makes it
        // visible.
        headView.setVisibility(View.GONE);
        // Created before the load starts, since the loader's onResult passes its list to this
        // adapter.
        adapter = new IgnoreListAddAdapter();
        if (dataSource == 0) {
            loadBoostIgnoreList();
        } else if (dataSource == 1) {
            loadBatteryIgnoreList();
        }
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (MBRecyclerView) rootView.findViewById(R.id.expandableListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        emptyView = rootView.findViewById(R.id.empty_view);
        recyclerView.setEmptyView(emptyView);
        // 1 is DividerItemDecoration's vertical orientation, matching the vertical layout manager
        // above.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // listener is inherited from BaseFragment. A host activity that lacks the interface
            // fails at once, with a message naming that activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loaders are checked, since either one may have been started. onResult sets its
        // field to null, so a finished task is not cancelled here.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (batteryLoadTask != null) {
            batteryLoadTask.cancel(true);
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
        Analytics.logEvent("AddIgnoreList", "Back_Clicked");

        return false;
    }

    private void loadBoostIgnoreList() {
        // A boost loader still running is cancelled first, so only the newest one hands over a
        // list.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new SortedListTaskThree(new ScanCallbacks.ScanListener() {
            @Override
            public void onResult(List<BoostItemData> list) {
                // From here on the fragment and the adapter hold one list, which the add observer
                // edits.
                ignoredApps = list;
                adapter.setApps(ignoredApps);
                // Clearing the field marks the load as done, so onDestroy skips it.
                loadTask = null;
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onProgress(ScanProgress mTaskProgressInfo) {
            }
        });
        // Runs with no parameters; the list comes back only through onResult above.
        loadTask.execute(new Void[0]);
    }

    private void loadBatteryIgnoreList() {
        // A battery loader still running is cancelled first, as in loadBoostIgnoreList.
        if (batteryLoadTask != null) {
            batteryLoadTask.cancel(true);
        }
        batteryLoadTask = new SortedListTaskFour(new ScanCallbacks.ScanListener() {
            @Override
            public void onResult(List<BoostItemData> list) {
                // Shares the result list with the adapter, as in the boost loader.
                ignoredApps = list;
                adapter.setApps(ignoredApps);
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
