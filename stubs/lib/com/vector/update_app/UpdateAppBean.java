// Stand-in for com.vector.update_app.UpdateAppBean (update_app not served): what parseJson fills in.
package com.vector.update_app;

public class UpdateAppBean {

    /** "Yes" 表示有新版本 */
    private String update;
    private String newVersion;
    private String apkFileUrl;
    private String updateLog;
    private String updateDefDialogTitle;
    /** 是否强制更新 */
    private boolean constraint;

    public boolean isUpdate() {
        return "Yes".equals(update);
    }

    /**
     * Setters here return void, while the library's UpdateAppBean setters return the bean so that
     * calls on it can be chained.
     */
    public void setUpdate(String update) {
        this.update = update;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getApkFileUrl() {
        return apkFileUrl;
    }

    public void setApkFileUrl(String apkFileUrl) {
        this.apkFileUrl = apkFileUrl;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public void setUpdateLog(String updateLog) {
        this.updateLog = updateLog;
    }

    public String getUpdateDefDialogTitle() {
        return updateDefDialogTitle;
    }

    public void setUpdateDefDialogTitle(String updateDefDialogTitle) {
        this.updateDefDialogTitle = updateDefDialogTitle;
    }

    public boolean isConstraint() {
        return constraint;
    }

    public void setConstraint(boolean constraint) {
        this.constraint = constraint;
    }
}
