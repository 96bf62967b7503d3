package com.veltanix.llxx.activity.synchpractice;

import com.veltanix.llxx.activity.BaseActivity;

/**
 * 专项练习界面（未开放）：仅供BaseActivity判断界面类型
 */
public class PracticeSpecialActivity extends BaseActivity {
}
