/*
 * Takes a full-size photo with the system camera. takePic asks for camera and storage permissions
 * through RxPermissions and, only if all are granted, goCamera creates a unique temp JPEG in the
 * app's external Pictures folder. It then builds a Uri for that file: a FileProvider content Uri
 * from Android M on, a plain file Uri before that. The path and Uri go to the listener before the
 * capture intent is launched, so the caller knows where to read the photo when the result for
 * requestCode arrives. The two fields keep the most recent path and Uri and are overwritten on
 * each call.
 */
package com.veltanix.changxingjiapei.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraManagerCxjp {

    private String mCameraSavePath;
    private Uri    mUri;

    /**
     * The savePath and uri arguments are stored, but goCamera replaces both once it has created a
     * file.
     */
    public void takePic(Activity mActivity, CameraListener listener, String savePath,Uri uri, int requestCode) {
        mCameraSavePath = savePath;
        mUri = uri;
        //动态权限申请
        new RxPermissions(mActivity).request(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    // A refused permission opens no camera.
                    if (granted) {
                        // RxPermissions reports one combined result for all three permissions, so
                        // a single refusal lands in the else branch.
                        goCamera(mActivity, requestCode, listener);
                    } else {
                        ToastManager.showToast(mActivity, "权限申请失败");
                    }
                }, new Consumer<Throwable>() {
                    // Errors from the permission stream show a toast with the throwable's message
                    // instead of opening the camera.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastManager.showToast(mActivity, "权限申请失败" + throwable.getLocalizedMessage());
                    }
                });
    }

    private void goCamera(Activity mActivity, int requestCode, CameraListener listener) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 0);
        File photoFile = null;
        try {
            photoFile = createImageFile(mActivity);
        } catch (IOException e) {
            e.printStackTrace();
            // Without a file for the photo there is nothing to hand the camera.
            ToastManager.showToast(mActivity, "照片文件创建失败");
            return;
        }

        mCameraSavePath = photoFile.getPath();
        // From Android M on, a content Uri from FileProvider is used, built with the app's
        // authority; older versions get a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mUri = FileProvider.getUriForFile(mActivity, AddressManagerCxjp.authority_cxjp, photoFile);
        } else {
            mUri = Uri.fromFile(new File(mCameraSavePath));
        }
        // The listener hears about the path and Uri before the camera opens, because the camera
        // result itself does not repeat where the image went.
        listener.onPictureTaken(mCameraSavePath, mUri);
        // The read grant and EXTRA_OUTPUT together let the camera app write the full image to the
        // Uri.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        mActivity.startActivityForResult(takePictureIntent, requestCode);
    }

    private File createImageFile(Activity mActivity) throws IOException {
        // The prefix has the form JPEG_yyyyMMdd_HHmmss_. createTempFile adds a unique number
        // before .jpg, so two shots in the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCameraSavePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Receives the output path and Uri just before the capture intent is started.
     */
    public interface CameraListener {
        void onPictureTaken(String savePath, Uri uri);
    }
}
