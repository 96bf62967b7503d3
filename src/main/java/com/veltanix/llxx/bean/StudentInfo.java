/*
 * Student profile. It holds display name, avatar and contract flag, and the learned, required and
 * today's allowed minutes. It also holds the face-check settings: match rate, idle limit, photo
 * interval and first photo time, with an on/off switch.
 */
package com.veltanix.llxx.bean;

/**
 * 学员信息
 */
public class StudentInfo {
    private String name;
    private String photo;               //头像地址
    private String signcontract;        //是否已签合同，"1"已签
    private int hasLearnTime;           //已学时间（分钟）
    private int needLearnTime;          //需学时间（分钟）
    private int todayCanLearnTime;      //今日可学时间（分钟）
    private float samerate;             //人脸比对通过率（百分比）
    private int maxloselinktime;        //最大闲置时间（分钟）
    private int usefacerecognition;     //是否启用人脸识别，1启用
    private int takephotostime;         //拍照间隔（分钟）
    private int firstchecktime;         //首次拍照时间（分钟）
    private int interactCount;

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSigncontract() {
        return signcontract;
    }

    public int getHasLearnTime() {
        return hasLearnTime;
    }

    /**
     * Only the learned minutes, the required minutes and the interaction count have setters; every
     * other field can only be read from outside.
     */
    public void setHasLearnTime(int hasLearnTime) {
        this.hasLearnTime = hasLearnTime;
    }

    public int getNeedLearnTime() {
        return needLearnTime;
    }

    public void setNeedLearnTime(int needLearnTime) {
        this.needLearnTime = needLearnTime;
    }

    public int getTodayCanLearnTime() {
        return todayCanLearnTime;
    }

    public float getSamerate() {
        return samerate;
    }

    public int getMaxloselinktime() {
        return maxloselinktime;
    }

    public int getUsefacerecognition() {
        return usefacerecognition;
    }

    public int getTakephotostime() {
        return takephotostime;
    }

    public int getFirstchecktime() {
        return firstchecktime;
    }

    public void setInteractCount(int interactCount) {
        this.interactCount = interactCount;
    }
}
