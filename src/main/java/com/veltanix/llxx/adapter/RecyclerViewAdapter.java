/*
 * Base RecyclerView adapter that keeps the caller's list and takes its item count from it.
 * Subclasses can attach a click handler that reports the bound position to one optional listener.
 */
package com.veltanix.llxx.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 列表适配器基类：持有数据列表，条目点击回调数据下标
 */
public abstract class RecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<T> mDataList;

    private OnItemClickListener mOnItemClickListener;

    public RecyclerViewAdapter(List<T> mDataList) {
        this.mDataList = mDataList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * 条目点击时回调position（数据下标）
     */
    protected void bindItemClick(RecyclerView.ViewHolder holder, final int position) {
        // The position is captured at bind time, but the listener is looked up at click time. A
        // listener set after binding therefore still fires, but the index goes stale if the list
        // changes without a rebind.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
