/*
 * Registers one activity route, which maps the key "/cxjt/MainActivity" to that module's
 * MainActivity class under the group "cxjt".
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.veltanix.changxingjiapei.activity.MainActivity;

import java.util.Map;

public class ARouter$$Group$$cxjt implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // The map key keeps its capital letters while the stored path is lower-cased, and no parameter
    // types are given.
    atlas.put("/cxjt/MainActivity", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/cxjt/mainactivity", "cxjt", null, -1, Integer.MIN_VALUE));
  }
}
