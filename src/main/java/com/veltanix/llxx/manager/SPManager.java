package com.veltanix.llxx.manager;

import android.content.Context;

import com.xuyang.utilcode.util.SPUtils;

import java.util.Map;

/**
 * Static wrapper over SPUtils. Every method delegates unchanged, so storage location and type
 * handling are those of SPUtils.
 */
public class SPManager {

	/**
	 * 保存数据
	 *
	 * @param context
	 * @param key
	 * @param object
	 */
	public static void put(Context context, String key, Object object) {
		SPUtils.put(context, key, object);
	}

	/**
	 * 得到保存的数据
	 *
	 * @param context
	 * @param key
	 * @param defaultObject
	 * @return
	 */
	public static Object get(Context context, String key, Object defaultObject) {
		return SPUtils.get(context, key, defaultObject);
	}

	/**
	 * 得到缓存文件中存的String类型的字符
	 *
	 * @param context
	 * @param key
	 * @param defaultObject
	 * @return
	 */
	public static String getString(Context context, String key, Object defaultObject) {
		// FaceDetectManager reads the reference face here under "tUserFaceCompare" with a ""
		// default.
		return SPUtils.getString(context, key, defaultObject);
	}

	/**
	 * 移除某个key值已经对应的值
	 *
	 * @param context
	 * @param key
	 */
	public static void remove(Context context, String key) {
		SPUtils.remove(context, key);
	}

	/**
	 * 清除所有数据
	 *
	 * @param context
	 */
	public static void clear(Context context) {
		SPUtils.clear(context);
	}

	/**
	 * 查询某个key是否存在
	 *
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean contains(Context context, String key) {
		return SPUtils.contains(context, key);
	}

	/**
	 * 返回所有的键值对
	 *
	 * @param context
	 * @return
	 */
	public static Map<String, ?> getAll(Context context) {
		return SPUtils.getAll(context);
	}
}
