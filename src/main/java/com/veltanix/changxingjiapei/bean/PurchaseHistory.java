/*
 * Data holder for one purchase-history row: a course name plus total and finished counts.
 */
package com.veltanix.changxingjiapei.bean;

public class PurchaseHistory {

    private String curriculumName;
    /**
     * The counts are strings, so they must be parsed before computing progress.
     */
    private String totalCnt;
    private String finishCnt;

    public String getCurriculumName() {
        return curriculumName;
    }

    public void setCurriculumName(String curriculumName) {
        this.curriculumName = curriculumName;
    }

    public String getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(String totalCnt) {
        this.totalCnt = totalCnt;
    }

    public String getFinishCnt() {
        return finishCnt;
    }

    public void setFinishCnt(String finishCnt) {
        this.finishCnt = finishCnt;
    }
}
