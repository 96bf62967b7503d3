/*
 * One study-time entry with its times, validity, remark and credited minutes, all kept as strings,
 * plus a settable Page for paging.
 */
package com.veltanix.llxx.bean;

/**
 * 学时记录
 */
public class LearningRecord {
    private String startTime;
    private String endTime;
    private String periodStatus;    //"1"有效，"2"无效
    private String remark;
    private String periodTime;      //有效时长（分钟）
    private Page page;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPeriodStatus() {
        return periodStatus;
    }

    public String getRemark() {
        return remark;
    }

    public String getPeriodTime() {
        return periodTime;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
