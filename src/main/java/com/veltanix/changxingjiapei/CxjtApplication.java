/*
 * Sets up the app process. Before ARouter starts, it fills ARouter's own SharedPreferences cache
 * with a fixed list of route-table class names and the current version name and code. It then
 * starts ARouter and the Volley-backed update HTTP helper. The cache has to be written before
 * ARouter.init runs, so that init reads these entries.
 */
package com.veltanix.changxingjiapei;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;
import com.veltanix.changxingjiapei.vendor.appupdate.http.OkGoUpdateHttpUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 功能：应用入口，初始化ARouter及版本更新的网络请求<br/>
 */
public class CxjtApplication extends Application {

    /**
     * 本应用及ARouter自身的路由表
     */
    private static final String[] ROUTE_TABLES = {"ARouter$$Root$$app", "ARouter$$Root$$llxx", "ARouter$$Providers$$llxx",
            "ARouter$$Root$$arouterapi", "ARouter$$Providers$$arouterapi"};

    @Override
    public void onCreate() {
        super.onCreate();
        // ARouter读取路由表缓存（版本未变时不再扫描dex），在此写入仓库中的路由表
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Set<String> tables = new HashSet<>();
            for (String table : ROUTE_TABLES) {
                // Each entry becomes a fully qualified class name under ARouter's generated root
                // package: the package, a dot, then a name such as ARouter$$Root$$app.
                tables.add(Consts.ROUTE_ROOT_PAKCAGE + Consts.DOT + table);
            }
            getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, MODE_PRIVATE).edit()
                    .putStringSet(Consts.AROUTER_SP_KEY_MAP, tables)
                    .putString(Consts.LAST_VERSION_NAME, info.versionName)
                    .putInt(Consts.LAST_VERSION_CODE, info.versionCode)
                    .apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This still runs when the package lookup failed, and in that case no cache was written
        // first.
        ARouter.init(this);
        OkGoUpdateHttpUtil.init(this);
    }
}
