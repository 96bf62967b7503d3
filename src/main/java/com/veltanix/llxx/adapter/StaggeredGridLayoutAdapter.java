/*
 * Adapter base that leaves view-holder creation and item binding to subclasses, and wires the
 * inherited item click for each bound row.
 */
package com.veltanix.llxx.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 瀑布流适配器：子类创建并绑定数据条目
 */
public abstract class StaggeredGridLayoutAdapter<T> extends RecyclerViewAdapter<T> {

    public StaggeredGridLayoutAdapter(List<T> mDataList) {
        super(mDataList);
    }

    /**
     * 创建数据条目的ViewHolder
     */
    public abstract RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType);

    protected abstract void onBindItemView(RecyclerView.ViewHolder holder, T model);

    protected abstract void onBindHeaderView(View headerView);

    protected abstract void onBindFooterView(View footerView);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter position is used directly as the list index, so every row must map to one
        // mDataList entry. The click is rebound on each bind, so it reports the current position.
        onBindItemView(holder, mDataList.get(position));
        bindItemClick(holder, position);
    }
}
