/*
 * Base for this module's screens. onCreate fetches the shared AddressManagerCxjp instance and
 * builds a wait dialog that cannot be cancelled, so subclasses may use addressManager and dialog
 * only after calling super.onCreate.
 */
package com.veltanix.changxingjiapei.base;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.manager.AddressManagerCxjp;

/**
 * 基类：请求时的等待对话框和接口地址
 */
public class BaseActivity extends FragmentActivity {
    /**
     * 请求时显示的等待对话框，调用方负责关闭
     */
    public MaterialDialog dialog;
    public AddressManagerCxjp addressManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addressManager = AddressManagerCxjp.getInstance(this);
        setDialog();
    }

    /**
     * 设置对话框
     */
    private void setDialog() {
        // progress(true, 0) makes the bar indeterminate, so the dialog shows waiting rather than a
        // percentage.
        dialog = new MaterialDialog.Builder(this).title(R.string.cxjt_please_wait).content(R.string.cxjt_loading).progress(true, 0).progressIndeterminateStyle(false).widgetColor(ContextCompat.getColor(this, R.color.standard_orange)).build();
        // 不可取消，只能由代码关闭
        dialog.setCancelable(false);
    }
}
