// Stand-in for com.xuyang.utilcode.vendor.volley.XY_VolleyRequest (library not served): requests on the real
// Volley 1.2.1 with one app-wide queue, sent by OkHttpStack so that PATCH works too.
package com.xuyang.utilcode.vendor.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class XY_VolleyRequest<T> {

    private static RequestQueue sQueue;

    private final Context mContext;

    public XY_VolleyRequest(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static synchronized RequestQueue queue(Context context) {
        if (sQueue == null) {
            sQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new OkHttpStack()));
            sQueue.start();
        }
        return sQueue;
    }

    /**
     * 字符串请求；POST 时 params 作为表单字段提交
     *
     * @param method    Request.Method
     * @param params    表单参数，可为 null
     * @param headers   请求头，可为 null
     * @param timeoutMs 超时（毫秒），不重试
     */
    public void stringRequest(int method, String url, final Map<String, ?> params, final Map<String, String> headers,
                              int timeoutMs, final XY_VolleyCallBackListener<String> listener) {
        StringRequest request = new StringRequest(method, url, listener::onSuccessResponse, listener::onErrorResponse) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> form = new HashMap<>();
                if (params != null) {
                    for (Map.Entry<String, ?> e : params.entrySet()) {
                        form.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                    }
                }
                return form;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // 未声明字符集时按 UTF-8
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                return Response.success(new String(response.data, Charset.forName(charset)),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        send(request, timeoutMs);
    }

    /**
     * JSON 请求（可用 Request.Method.PATCH）
     *
     * @param jsonObject 请求体，可为 null
     * @param headers    请求头，可为 null
     * @param timeoutMs  超时（毫秒），不重试
     */
    public void jsonObjectRequest(int method, String url, JSONObject jsonObject, final Map<String, String> headers,
                                  int timeoutMs, final XY_VolleyCallBackListener<JSONObject> listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, jsonObject,
                listener::onSuccessResponse, listener::onErrorResponse) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }
        };
        send(request, timeoutMs);
    }

    private void send(Request<?> request, int timeoutMs) {
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        request.setShouldCache(false);
        queue(mContext).add(request);
    }
}
