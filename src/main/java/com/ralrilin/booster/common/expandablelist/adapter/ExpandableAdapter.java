package com.ralrilin.booster.common.expandablelist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter of a GroupExpandableListView. Group n is drawn with the n-th group layout and holder
 * class, its children with the n-th child layout and holder class; a group past the end of a list
 * takes the list's last entry. Holders are made by reflection with the constructor
 * (GroupExpandableListView, View, OnViewHolderClickedListener).
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {

    private final GroupExpandableListView listView;
    private final List<Integer> groupLayoutIds;
    private final List<Class<? extends BaseGroupViewHolder>> groupHolderClasses;
    private final List<Integer> childLayoutIds;
    private final List<Class<? extends BaseItemViewHolder>> childHolderClasses;
    private List<BaseGroupData> dataSource = new ArrayList<>();
    private BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener;
    private Integer backgroundColor;

    public ExpandableAdapter(GroupExpandableListView listView, List<Integer> groupLayoutIds,
                             List<Class<? extends BaseGroupViewHolder>> groupHolderClasses,
                             List<Integer> childLayoutIds, List<Class<? extends BaseItemViewHolder>> childHolderClasses) {
        this.listView = listView;
        this.groupLayoutIds = groupLayoutIds;
        this.groupHolderClasses = groupHolderClasses;
        this.childLayoutIds = childLayoutIds;
        this.childHolderClasses = childHolderClasses;
    }

    public ExpandableAdapter(GroupExpandableListView listView, int groupLayoutId,
                             Class<? extends BaseGroupViewHolder> groupHolderClass,
                             int childLayoutId, Class<? extends BaseItemViewHolder> childHolderClass) {
        this(listView, Collections.singletonList(groupLayoutId),
                Collections.<Class<? extends BaseGroupViewHolder>>singletonList(groupHolderClass),
                Collections.singletonList(childLayoutId),
                Collections.<Class<? extends BaseItemViewHolder>>singletonList(childHolderClass));
    }

    public void setDataSource(List<BaseGroupData> dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnViewHolderClickedListener(BaseViewHolder.OnViewHolderClickedListener listener) {
        this.onViewHolderClickedListener = listener;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return dataSource == null ? 0 : dataSource.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dataSource.get(groupPosition).getChildrenCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dataSource.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dataSource.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getGroupTypeCount() {
        return groupLayoutIds.size();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return Math.min(groupPosition, groupLayoutIds.size() - 1);
    }

    @Override
    public int getChildTypeCount() {
        return childLayoutIds.size();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return Math.min(groupPosition, childLayoutIds.size() - 1);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        BaseGroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(groupLayoutIds.get(type), parent, false);
            holder = newHolder(groupHolderClasses.get(type), convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseGroupViewHolder) convertView.getTag();
        }
        holder.onViewHolderClickedListener = onViewHolderClickedListener;
        if (backgroundColor != null) {
            convertView.setBackgroundColor(backgroundColor);
        }
        holder.bindData(groupPosition, isExpanded, dataSource.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int type = getChildType(groupPosition, childPosition);
        BaseItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(childLayoutIds.get(type), parent, false);
            holder = newHolder(childHolderClasses.get(type), convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseItemViewHolder) convertView.getTag();
        }
        holder.onViewHolderClickedListener = onViewHolderClickedListener;
        holder.bindData(groupPosition, childPosition, isLastChild,
                dataSource.get(groupPosition).getChildren().get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private <T extends BaseViewHolder> T newHolder(Class<T> holderClass, View itemView) {
        try {
            return holderClass.getConstructor(GroupExpandableListView.class, View.class,
                    BaseViewHolder.OnViewHolderClickedListener.class)
                    .newInstance(listView, itemView, onViewHolderClickedListener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
        }
    }
}
