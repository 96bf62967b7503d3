// Stand-in for com.vector.update_app.HttpManager (update_app not served): the network port UpdateAppManager
// fetches the update information through; the app supplies it (OkGoUpdateHttpUtil).
package com.vector.update_app;

import java.util.Map;

public interface HttpManager {

    /** GET 请求，结果交给 callBack */
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    /** POST 请求，结果交给 callBack */
    void asyncPost(String url, Map<String, String> params, Callback callBack);

    /** 网络请求回调 */
    interface Callback {

        /** 响应体 */
        void onResponse(String result);

        /** 错误信息 */
        void onError(String error);
    }
}
