// Stand-in for com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener (library not served).
package com.xuyang.utilcode.vendor.volley;

import com.android.volley.VolleyError;

/** 请求结果回调（主线程） */
public interface XY_VolleyCallBackListener<T> {

    void onSuccessResponse(T response);

    void onErrorResponse(VolleyError error);
}
