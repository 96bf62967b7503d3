/*
 * Adapts the update library's HttpManager to the app's Volley helper. GET and POST both go through
 * one request method, which passes the params map, no headers and the TIMEOUT_15 timeout. It then
 * forwards the string body, or the error's toString, to the library callback. Requests use a
 * static application context, so init must run before any of them.
 */
package com.veltanix.changxingjiapei.vendor.appupdate.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.vector.update_app.HttpManager;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.Map;

/**
 * 版本更新的网络请求，走应用自己的Volley请求
 */
public class OkGoUpdateHttpUtil implements HttpManager {
    private static Context mContext;

    /**
     * 在Application中初始化
     */
    public static void init(Context context) {
        // Keeping the application context rather than the caller's context avoids holding on to a
        // screen after it closes.
        mContext = context.getApplicationContext();
    }

    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callBack) {
        request(Request.Method.GET, url, params, callBack);
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, final Callback callBack) {
        request(Request.Method.POST, url, params, callBack);
    }

    private void request(int method, String url, Map<String, String> params, final Callback callBack) {
        new XY_VolleyRequest<String>(mContext).stringRequest(method, url, params, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String response) {
                callBack.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callBack.onError(error.toString());
            }
        });
    }
}
