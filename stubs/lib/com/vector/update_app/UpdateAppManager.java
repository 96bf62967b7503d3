// Stand-in for com.vector.update_app.UpdateAppManager (update_app not served): checkNewApp fetches the update url
// through the app's HttpManager, lets UpdateCallback parse it, then calls hasNewApp when the bean says "Yes" and
// noNewApp otherwise. showDialogFragment shows a dialog with the bean's title and update log; the update button
// opens apkFileUrl (ACTION_VIEW); a forced update has no cancel and the dialog stays.
package com.vector.update_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class UpdateAppManager {

    /** 检查过程中的异常 */
    public interface ExceptionHandler {
        void onException(Exception e);
    }

    /** 用户取消（非强制）更新对话框 */
    public interface DialogListener {
        void onCancel(UpdateAppBean updateApp);
    }

    private final Builder mBuilder;
    private UpdateAppBean mUpdateApp;

    private UpdateAppManager(Builder builder) {
        mBuilder = builder;
    }

    /** 请求更新地址并按结果回调 */
    public void checkNewApp(final UpdateCallback callback) {
        callback.onBefore();
        HttpManager.Callback httpCallback = new HttpManager.Callback() {
            @Override
            public void onResponse(final String result) {
                mBuilder.activity.runOnUiThread(() -> {
                    callback.onAfter();
                    try {
                        mUpdateApp = callback.parseJson(result);
                    } catch (Exception e) {
                        mUpdateApp = null;
                        handle(e);
                    }
                    if (mUpdateApp != null && mUpdateApp.isUpdate()) {
                        callback.hasNewApp(mUpdateApp, UpdateAppManager.this);
                    } else {
                        callback.noNewApp("没有新版本");
                    }
                });
            }

            @Override
            public void onError(final String error) {
                mBuilder.activity.runOnUiThread(() -> {
                    callback.onAfter();
                    callback.noNewApp(error);
                });
            }
        };
        if (mBuilder.post) {
            mBuilder.httpManager.asyncPost(mBuilder.updateUrl, new HashMap<>(), httpCallback);
        } else {
            mBuilder.httpManager.asyncGet(mBuilder.updateUrl, new HashMap<>(), httpCallback);
        }
    }

    /** 显示更新对话框 */
    public void showDialogFragment() {
        final Activity activity = mBuilder.activity;
        if (mUpdateApp == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final UpdateAppBean bean = mUpdateApp;
        String title = !TextUtils.isEmpty(bean.getUpdateDefDialogTitle()) ? bean.getUpdateDefDialogTitle()
                : String.format("是否升级到%s版本？", bean.getNewVersion());
        // A plain AlertDialog is shown here in place of the library's own dialog fragment, so it
        // is not kept when the activity is recreated.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(bean.getUpdateLog())
                .setPositiveButton("升级", null)
                .setCancelable(!bean.isConstraint());
        if (mBuilder.topPic != 0) {
            builder.setIcon(mBuilder.topPic);
        }
        if (!bean.isConstraint()) {
            builder.setNegativeButton("取消", (d, which) -> d.cancel());
            builder.setOnCancelListener(d -> {
                if (mBuilder.dialogListener != null) {
                    mBuilder.dialogListener.onCancel(bean);
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        if (mBuilder.themeColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mBuilder.themeColor);
        }
        // 强制更新时点“升级”后对话框不关闭
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The library downloads and installs the APK itself. This stub only hands apkFileUrl
            // to whatever app can view it, and an empty url or no such app goes to the exception
            // handler.
            openApkUrl(activity, bean.getApkFileUrl());
            if (!bean.isConstraint()) {
                dialog.dismiss();
            }
        });
    }

    private void openApkUrl(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            handle(new IllegalArgumentException("apkFileUrl is empty"));
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            handle(e);
        }
    }

    private void handle(Exception e) {
        if (mBuilder.exceptionHandler != null) {
            mBuilder.exceptionHandler.onException(e);
        }
    }

    public static class Builder {
        private Activity activity;
        private HttpManager httpManager;
        private String updateUrl;
        private boolean post;
        private int topPic;
        private int themeColor;
        private ExceptionHandler exceptionHandler;
        private DialogListener dialogListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        /** true: POST 请求更新地址，否则 GET */
        public Builder setPost(boolean post) {
            this.post = post;
            return this;
        }

        /** 对话框图标 */
        public Builder setTopPic(int topPic) {
            this.topPic = topPic;
            return this;
        }

        /** “升级”按钮的颜色 */
        public Builder setThemeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder handleException(ExceptionHandler handler) {
            this.exceptionHandler = handler;
            return this;
        }

        public Builder setUpdateDialogFragmentListener(DialogListener listener) {
            this.dialogListener = listener;
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
