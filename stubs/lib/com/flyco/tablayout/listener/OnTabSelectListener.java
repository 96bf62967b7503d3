// Stand-in for com.flyco.tablayout.listener.OnTabSelectListener (FlycoTabLayout not served).
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    /** 点击了另一个标签 */
    void onTabSelect(int position);

    /** 点击了当前标签 */
    void onTabReselect(int position);
}
