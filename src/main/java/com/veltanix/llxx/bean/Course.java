/*
 * Holds one course: its id, name, subject code, last study time and the id of the last video
 * studied, all as strings.
 */
package com.veltanix.llxx.bean;

/**
 * 课程
 */
public class Course {
    private String courseid;
    private String curriculum;          //课程名称
    private String subjectcode;         //科目编码
    private String updatedate;          //最近学习时间
    private String lastlearnsource;     //最近学习的视频id

    public String getCourseid() {
        return courseid;
    }

    public String getCurriculum() {
        return curriculum;
    }

    public String getSubjectcode() {
        return subjectcode;
    }

    public String getUpdatedate() {
        return updatedate;
    }

    public String getLastlearnsource() {
        return lastlearnsource;
    }
}
