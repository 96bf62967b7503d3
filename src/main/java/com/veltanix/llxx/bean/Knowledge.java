/*
 * One chapter, with its number, name and an accuracy value stored as a float fraction.
 */
package com.veltanix.llxx.bean;

/**
 * 章节（知识点）
 */
public class Knowledge {
    private String chapterbh;
    private String chaptername;
    private float accuracy;     //正确率，0~1

    public String getChapterbh() {
        return chapterbh;
    }

    public String getChaptername() {
        return chaptername;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
