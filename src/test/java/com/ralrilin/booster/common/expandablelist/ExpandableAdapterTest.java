package com.ralrilin.booster.common.expandablelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    public static class GroupHolderA extends BaseGroupViewHolder {
        public GroupHolderA(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
            super(listView, itemView, listener);
        }
    }

    public static class GroupHolderB extends BaseGroupViewHolder {
        public GroupHolderB(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
            super(listView, itemView, listener);
        }
    }

    public static class ChildHolder extends BaseItemViewHolder {
        public ChildHolder(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
            super(listView, itemView, listener);
        }
    }

    private final List<String> clicks = new ArrayList<>();

    private final BaseViewHolder.OnViewHolderClickedListener listener = new BaseViewHolder.OnViewHolderClickedListener() {
        @Override
        public void onGroupClicked(View v, int groupPosition, BaseGroupData groupData) {
            clicks.add("group " + groupPosition);
        }

        @Override
        public void onGroupChecked(View v, int groupPosition, boolean isChecked, BaseGroupData groupData) {
            clicks.add("group checked " + groupPosition);
        }

        @Override
        public void onChildClicked(View v, int groupPosition, int childPosition, BaseItemData childData) {
            clicks.add("child " + groupPosition + "/" + childPosition);
        }

        @Override
        public void onChildChecked(View v, int groupPosition, int childPosition, BaseItemData childData) {
            clicks.add("child checked " + groupPosition + "/" + childPosition);
        }
    };

    private static BaseGroupData group(int children) {
        BaseGroupData group = new BaseGroupData();
        for (int i = 0; i < children; i++) {
            BaseItemData item = new BaseItemData();
            item.setGroupData(group);
            group.addChild(item);
        }
        return group;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupsPastTheLayoutListsTakeTheLastEntryAndClicksReportTheirPositions() {
        GroupExpandableListView listView = new GroupExpandableListView(RuntimeEnvironment.getApplication());
        List<Class<? extends BaseGroupViewHolder>> groupHolders = Arrays.<Class<? extends BaseGroupViewHolder>>asList(GroupHolderA.class, GroupHolderB.class);
        List<Class<? extends BaseItemViewHolder>> childHolders = Arrays.<Class<? extends BaseItemViewHolder>>asList(ChildHolder.class);
        ExpandableAdapter adapter = new ExpandableAdapter(listView,
                Arrays.asList(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2),
                groupHolders, Arrays.asList(android.R.layout.simple_list_item_1), childHolders);
        List<BaseGroupData> groups = Arrays.asList(group(1), group(2), group(3));
        adapter.setDataSource(groups);
        adapter.setOnViewHolderClickedListener(listener);
        listView.setAdapter(adapter);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getGroupCount());
        assertEquals(0, adapter.getGroupType(0));
        assertEquals(1, adapter.getGroupType(1));
        assertEquals(1, adapter.getGroupType(2));
        assertEquals(0, adapter.getChildType(2, 1));

        View third = adapter.getGroupView(2, false, null, parent);
        assertTrue(third.getTag() instanceof GroupHolderB);
        View child = adapter.getChildView(2, 1, false, null, parent);
        assertSame(groups.get(2).getChildren().get(1), ((ChildHolder) child.getTag()).itemData);

        third.performClick();
        child.performClick();
        // A click handed on from another view of the row (its check area) is a check.
        ((ChildHolder) child.getTag()).onClick(new View(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("group 2", "child 2/1", "child checked 2/1"), clicks);
        // The group did not expand by itself.
        assertFalse(listView.isGroupExpanded(2));
    }

    @Test
    public void groupCheckPassesToChildrenAndChildChecksDecideTheGroup() {
        BaseGroupData group = group(2);
        group.setIsChecked(true);
        assertTrue(group.getChildren().get(0).isChecked());
        assertTrue(group.getChildren().get(1).isChecked());

        group.getChildren().get(0).switchCheckedState();
        assertFalse(group.isChecked());

        group.getChildren().get(0).switchCheckedState();
        assertTrue(group.isChecked());
    }
}
