/*
 * Indexes the group "llxx" by class, so its routes are added only when something creates
 * ARouter$$Group$$llxx and calls loadInto.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

public class ARouter$$Root$$llxx implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    // The key "llxx" is the same group string that ARouter$$Group$$llxx uses for its route.
    routes.put("llxx", ARouter$$Group$$llxx.class);
  }
}
