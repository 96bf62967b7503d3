/*
 * String keys under which the learning module keeps the student's identity, learning-time figures
 * and token JSON in SharedPreferences. Each key's value equals its own name.
 */
package com.veltanix.llxx.bean;

/**
 * 常量：SP键值与播放器Key
 */
public class Constants {
    //学员身份证号、手机号（进入理论学习时保存）
    public static final String SP_KEY_REMOTE_IDCARD = "SP_KEY_REMOTE_IDCARD";
    public static final String SP_KEY_REMOTE_MOBILE = "SP_KEY_REMOTE_MOBILE";
    //学时信息（分钟）
    public static final String SP_KEY_needLearnTime = "SP_KEY_needLearnTime";
    public static final String SP_KEY_hasLearnTime = "SP_KEY_hasLearnTime";
    public static final String SP_KEY_todayCanLearnTime = "SP_KEY_todayCanLearnTime";
    //当前学员令牌信息（JSON）
    public static final String SP_KEY_LUSER = "SP_KEY_LUSER";
    //播放器Key（替代播放器不校验）
    public static final String NEU_PLAYER_API_KEY = "NEU_PLAYER_API_KEY";
}
