/*
 * One avatar-change application: its status code, date, reason, and the paging info attached to
 * it, which is the only field with a setter.
 */
package com.veltanix.llxx.bean;

/**
 * 头像更换申请记录
 */
public class ApplyInfo {
    private String status;      //"0"审核中，"1"通过，"2"驳回
    private String applyDate;
    private String reason;
    private Page page;

    public String getStatus() {
        return status;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public String getReason() {
        return reason;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
