/*
 * Stores the current student's access token and id as Gson JSON under SP_KEY_LUSER. getLUser never
 * returns null, and setLUser with null removes the entry.
 */
package com.veltanix.llxx.bean;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.veltanix.llxx.manager.SPManager;

/**
 * 学员令牌信息，由获取Token接口的record映射，以JSON保存在SP中
 */
public class LUser {
    private String accessToken;
    private String studentId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getStudentId() {
        return studentId;
    }

    /**
     * 获取当前学员，未保存时返回空对象（字段为null）
     */
    public static LUser getLUser(Context context) {
        String json = SPManager.getString(context, Constants.SP_KEY_LUSER, "");
        // An empty or missing entry skips parsing. Gson can still return null for a literal null
        // JSON, and the next line turns that into an empty LUser as well.
        LUser lUser = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, LUser.class);
        return lUser == null ? new LUser() : lUser;
    }

    /**
     * 保存当前学员，传null清除
     */
    public static void setLUser(Context context, LUser lUser) {
        if (lUser == null) {
            SPManager.remove(context, Constants.SP_KEY_LUSER);
        } else {
            SPManager.put(context, Constants.SP_KEY_LUSER, new Gson().toJson(lUser));
        }
    }
}
