/*
 * Keeps study-time slices as one Gson-encoded JSON array in shared preferences under a single key.
 * Each operation reads the whole list, changes it in memory and writes the whole list back. The
 * static methods synchronize on the class so these read-modify-write steps don't interleave. Each
 * record carries a code (NONEPOST by default, or WAITHTTP or HTTPSEND) that TheoryManager uses to
 * pick which records to upload and which to clear.
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.manager.SPManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 创建类作为本地存储管理器
 */
public class XLSPManager {

    /**
     * 定义学时信息数据模型类
     */
    public static class XLSPModel {
        /**
         * Gson uses these field names as JSON keys, so renaming one loses that value in records
         * already saved.
         */
        String tSJH;
        String tSFZH;
        String tKCBM;
        String tKTBH;
        String tTITLE;
        String start;
        String end;
        String code = NONEPOST;
    }

    public static String NONE = "";

    public static String NONEPOST = "NONE";

    public static String WAITHTTP = "WAITHTTP";

    public static String HTTPSEND = "HTTPSEND";

    private static final String NAME_THEORY = "ZXJY_THEORY";

    private static String TAG = "XLSPManager";

    public void clearTheory(Context context) {
        SPManager.remove(context, NAME_THEORY);
    }

    /**
     * Calls deleteTheoryInfo once per stored record, and each call removes at most the first
     * HTTPSEND record. With three records stored, up to three HTTPSEND ones go and the rest stay.
     */
    public void clearSendTheory(Context context) {
        List<XLSPModel> tModels = getTheory(context, NAME_THEORY);
        // 每条记录执行一次删除，逐条清除已发送的学时数据
        for (XLSPModel model : tModels) {
            deleteTheoryInfo(context, HTTPSEND);
        }
    }

    public static synchronized void deleteTheoryInfo(Context context, String code) {
        List<XLSPModel> tModels = getTheory(context, NAME_THEORY);
        for (XLSPModel model : tModels) {
            if (Objects.equals(model.code, code)) {
                // Stopping right after the remove keeps the for-each from hitting a
                // ConcurrentModificationException.
                tModels.remove(model);
                break;
            }
        }
        SPManager.remove(context, NAME_THEORY);
        String json = new Gson().toJson(tModels);
        SPManager.put(context, NAME_THEORY, json);
        Log.e("ClientSessionHandler", "删除一条学时数据");
    }

    public static synchronized void updateTheoryInfo(Context context, XLSPModel tModel) {
        List<XLSPModel> tModels = getTheory(context, NAME_THEORY);
        for (XLSPModel model : tModels) {
            // The matching record is removed and its replacement is added at the end of the list.
            // If nothing matches, the list is written back unchanged.
            if (Objects.equals(model.end, tModel.end)) {
                tModels.remove(model);
                tModels.add(tModel);
                break;
            }
        }
        String json = new Gson().toJson(tModels);
        SPManager.remove(context, NAME_THEORY);
        SPManager.put(context, NAME_THEORY, json);
        Log.e("ClientSessionHandler", "更新一条学时数据");
        Log.e(TAG, "更新学时数据信息" + tModel.code);
    }

    public static synchronized void saveTheoryInfo(Context context, XLSPModel tModel) {
        List<XLSPModel> tModels = getTheory(context, NAME_THEORY);
        tModels.add(tModel);
        String json = new Gson().toJson(tModels);
        SPManager.remove(context, NAME_THEORY);
        SPManager.put(context, NAME_THEORY, json);
        Log.e("ClientSessionHandler", "收到一条学时数据");
        Log.e(TAG, "保存学时数据信息" + tModel.code);
    }

    public List<XLSPModel> getTheoryInfo(Context context) {
        return getTheory(context, NAME_THEORY);
    }

    /**
     * Each call decodes a new list from storage. Changes to it persist only after a save method
     * writes it back. The main thread and MINA's IO thread both read and write the list, so these
     * methods hold one lock for the class (a write removes the key before it puts the new list).
     */
    public static synchronized List<XLSPModel> getTheory(Context context, String keyName) {
        String json = (String) SPManager.get(context, keyName, NONE);
        // Getting the default back means nothing is stored yet, so an empty list is returned
        // instead of parsing.
        if (Objects.equals(json, NONE)) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<XLSPModel>>() {
        }.getType();
        List<XLSPModel> fromJson = gson.fromJson(json, type);
        for (int i =0; i<fromJson.size(); i++) {
            Log.e(TAG, "学时数据信息" + fromJson.get(i).code);
        }
        return fromJson;
    }
}
