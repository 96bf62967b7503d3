/*
 * Receives WeChat Pay results. The WeChat API parses the launching intent, and onResp forwards the
 * response to MainActivity.mainInstance when it exists. The screen then closes either way, so a
 * result that arrives with no main page is dropped.
 */
package com.veltanix.changxingjiapei.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.veltanix.changxingjiapei.activity.MainActivity;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页，把支付结果交给主页
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ConstantsCxjp.WXPAY_APPID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handled when this activity is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (MainActivity.mainInstance != null) {
            MainActivity.mainInstance.payStatus(resp);
        }
        finish();
    }
}
