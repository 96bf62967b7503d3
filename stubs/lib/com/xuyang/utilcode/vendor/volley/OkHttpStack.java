// Part of the XY_VolleyRequest stand-in (com.xuyang.utilcode.vendor.volley not served): a Volley HTTP stack on the
// served OkHttp, which sends every Volley method including PATCH (the JDK's HttpURLConnection refuses PATCH).
package com.xuyang.utilcode.vendor.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient mClient = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeout = request.getTimeoutMs();
        OkHttpClient client = mClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            builder.header(e.getKey(), e.getValue());
        }
        builder.method(methodName(request.getMethod()), body(request));

        Response response = client.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return new HttpResponse(response.code(), headers);
        }
        return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(), responseBody.byteStream());
    }

    private static String methodName(int method) {
        switch (method) {
            case Request.Method.DEPRECATED_GET_OR_POST:
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                throw new IllegalStateException("Unknown method type " + method);
        }
    }

    /** POST/PUT/PATCH 总带请求体（可为空），其余不带 */
    private static RequestBody body(Request<?> request) throws AuthFailureError {
        int m = request.getMethod();
        if (m != Request.Method.POST && m != Request.Method.PUT && m != Request.Method.PATCH) {
            return null;
        }
        byte[] bytes = request.getBody();
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), bytes == null ? new byte[0] : bytes);
    }
}
