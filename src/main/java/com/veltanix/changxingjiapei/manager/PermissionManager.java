/*
 * Requests camera plus external storage read and write in one go through RxPermissions, and
 * reports a single boolean to the listener.
 */
package com.veltanix.changxingjiapei.manager;

import android.Manifest;
import android.app.Activity;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.veltanix.changxingjiapei.listener.PermissionListener;

/**
 * 动态权限申请（相机、存储）
 */
public class PermissionManager {

    public static void requestPermissions(final PermissionListener listener, Activity mActivity) {
        // RxPermissions emits true only when all three permissions are granted. An error in the
        // stream is reported to the listener as false.
        new RxPermissions(mActivity).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> listener.requestPermission(granted), throwable -> {
                    throwable.printStackTrace();
                    listener.requestPermission(false);
                });
    }
}
