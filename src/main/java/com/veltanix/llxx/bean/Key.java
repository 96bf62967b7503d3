/*
 * Field names of the JSON replies that the learning module reads.
 */
package com.veltanix.llxx.bean;

/**
 * 接口返回字段名
 */
public class Key {
    public static final String RESULT_CODE = "resultCode";
    public static final String RECORD = "record";
    public static final String MSG = "msg";
}
