/*
 * Checks the server for a new app version and shows the update dialog. checkUpdate sets up
 * UpdateAppManager to GET the detectionVersionUpdate URL through OkGoUpdateHttpUtil. The library
 * hands the reply to parseJson, which fills an UpdateAppBean. When that bean is marked for update,
 * hasNewApp shows the dialog; otherwise noNewApp shows a "latest version" toast, but only when
 * isShowMsg is true.
 */
package com.veltanix.changxingjiapei.manager;

import android.app.Activity;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.vendor.appupdate.http.OkGoUpdateHttpUtil;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.xuyang.utilcode.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManagerCxjp {
    private static String TAG = "UpdateManager";

    /**
     * isShowMsg separates a manual check, which confirms "no update", from a silent one.
     */
    public static void checkUpdate(final Activity activity, final boolean isShowMsg) {


        //获取更新地址从后台


        UpdateAppManager.Builder builder = new UpdateAppManager
                .Builder()
                //当前Activity
                .setActivity(activity)
                //更新地址

                .setHttpManager(new OkGoUpdateHttpUtil()).setUpdateUrl(AddressManagerCxjp.getInstance(activity).detectionVersionUpdate())
                .handleException(e -> e.printStackTrace())
                .setPost(false)
                .setTopPic(R.mipmap.top_8)
                .setThemeColor(ContextCompat.getColor(activity, R.color.standard_orange))
                .setUpdateDialogFragmentListener(updateAppBean -> {

                });
        builder.build().checkNewApp(new UpdateCallback() {
            @Override
            protected UpdateAppBean parseJson(String json) {
                // Logs the raw reply at error level on every check.
                Log.e(TAG, json);
                UpdateAppBean updateAppBean = new UpdateAppBean();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Any difference in version name counts as an update, not only a higher one:
                    // installed 1.2.0 against a server value of 1.1.0 is still offered. If record
                    // or appVersion is missing, getString throws and the bean is returned without
                    // the update flag.
                    if (!AppUtils.getAppVersionName(activity).equals(jsonObject.getJSONObject("record").getString("appVersion"))) {//如果版本一致则不更新
                        //显示更新
                        updateAppBean.setUpdate("Yes");
                        // Only the exact string "1" forces the update; any other value leaves it
                        // optional.
                        if (jsonObject.getJSONObject("record").getString("isForceUpdate").equals("1")) {//强制更新
                            updateAppBean.setConstraint(true);
                        }
                        updateAppBean.setUpdateDefDialogTitle(String.format("是否升级到%s版本？", jsonObject.getJSONObject("record").optString("appVersion")));
                    }
                    //新版本号
                    updateAppBean.setNewVersion(jsonObject.getJSONObject("record").optString("appVersion"));
                    //下载地址
                    updateAppBean.setApkFileUrl(jsonObject.getJSONObject("record").optString("downPath"));
                    updateAppBean.setUpdateLog(jsonObject.getJSONObject("record").optString("versionUpdateMsg"));//更新说明

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return updateAppBean;
            }

            @Override
            protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                // Shows the library's own dialog fragment, styled with the top picture and theme
                // colour from the builder.
                updateAppManager.showDialogFragment();
            }

            @Override
            public void onBefore() {
            }

            @Override
            public void onAfter() {
            }

            @Override
            public void noNewApp(String error) {
                // Without braces, only the toast call is governed by isShowMsg.
                if (isShowMsg)
                    ToastManager.showToast(activity, "已更新到最新版本");
            }

        });
    }


}
