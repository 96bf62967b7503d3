/*
 * Adds the only route in the "llxx" group, pointing "/llxx/MainActivity" at the llxx module's
 * MainActivity as an activity destination.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.veltanix.llxx.activity.MainActivity;

import java.util.Map;

public class ARouter$$Group$$llxx implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Map.put replaces values, so a second entry with this key would overwrite this one.
    atlas.put("/llxx/MainActivity", RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, "/llxx/mainactivity", "llxx", null, -1, Integer.MIN_VALUE));
  }
}
