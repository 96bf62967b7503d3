/*
 * Callback that reports whether a requested permission was granted.
 */
package com.veltanix.changxingjiapei.listener;

public interface PermissionListener {
    void requestPermission(boolean isGranted);
}
