/*
 * A course feedback screen that reuses all of FeedbackFragment1's behaviour and differs only in
 * the type code that getType returns.
 */
package com.veltanix.llxx.fragment;

/**
 * 课程反馈：与平台反馈相同，只是反馈类型为"2"
 */
public class FeedbackFragment2 extends FeedbackFragment1 {

    public static FeedbackFragment2 getInstance() {
        return new FeedbackFragment2();
    }

    @Override
    protected String getType() {
        return "2";
    }
}
