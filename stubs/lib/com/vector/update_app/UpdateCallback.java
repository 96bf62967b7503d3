// Stand-in for com.vector.update_app.UpdateCallback (update_app not served): the steps of checkNewApp.
package com.vector.update_app;

public abstract class UpdateCallback {

    /** 把服务器的响应解析为 UpdateAppBean */
    protected abstract UpdateAppBean parseJson(String json);

    /** 有新版本，默认弹出更新对话框 */
    protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
        updateAppManager.showDialogFragment();
    }

    /** 请求前 */
    public void onBefore() {
    }

    /** 请求后（成功或失败） */
    public void onAfter() {
    }

    /** 没有新版本或请求失败 */
    public void noNewApp(String error) {
    }
}
