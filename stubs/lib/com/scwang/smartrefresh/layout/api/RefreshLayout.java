// Stand-in for com.scwang.smartrefresh.layout.api.RefreshLayout (SmartRefreshLayout not served): the members the
// app calls; SmartRefreshLayout implements it.
package com.scwang.smartrefresh.layout.api;

import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    /** 刷新布局本身 */
    ViewGroup getLayout();

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);

    /** 结束刷新状态 */
    RefreshLayout finishRefresh();

    /** 结束加载更多状态 */
    RefreshLayout finishLoadmore();

    /** true: 已全部加载，不再触发加载更多 */
    RefreshLayout setLoadmoreFinished(boolean finished);
}
