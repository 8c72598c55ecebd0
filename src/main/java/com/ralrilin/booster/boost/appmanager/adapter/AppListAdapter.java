/*
 * Generic RecyclerView adapter that shows a list of T items, building each row by inflating one
 * layout and constructing a holder class by reflection. Holders receive the click and checked
 * listeners when they are constructed. So the listeners must be set before RecyclerView creates
 * holders; rows built earlier keep the listeners that were set at that time. Binding passes the
 * item at the row's position to the holder's bindData.
 */
package com.ralrilin.booster.boost.appmanager.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.boost.appmanager.viewholder.MBRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter<T> extends RecyclerView.Adapter {
    private MBRecyclerViewHolder holder;

    private List<T> data = new ArrayList<>();

    private OnItemClickListener clickListener;
    private OnItemCheckedListener checkedListener;

    private int layoutRes;
    private Class<? extends MBRecyclerViewHolder> holderClass;


    public interface OnItemCheckedListener {
        void onItemChecked(int index,boolean isChecked);
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public AppListAdapter(Class<? extends MBRecyclerViewHolder<T>> holderClass, int layoutRes) {
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    public MBRecyclerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the parent's layout params apply while
        // RecyclerView does the attaching.
        View view = LayoutInflater.from(MBApplication.getContext()).inflate(layoutRes, parent, false);
        try {
            // getConstructor finds only a public constructor taking exactly (View,
            // OnItemClickListener, OnItemCheckedListener), so the holder class must declare one.
            holder = holderClass.getConstructor(View.class, OnItemClickListener.class, OnItemCheckedListener.class).newInstance(view, clickListener, checkedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return holder;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((MBRecyclerViewHolder) holder).bindData(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setData(List<T> data) {
        // Keeps the caller's list itself; later edits to it show up only after another notify.
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemCheckedListener(OnItemCheckedListener checkedListener){
        this.checkedListener = checkedListener;
    }

}
