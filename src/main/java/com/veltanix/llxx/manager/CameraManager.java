/*
 * Requests camera and storage permissions at run time and, once they are granted, creates an empty
 * JPEG file in the app's external pictures folder, builds a URI for it and starts the camera
 * activity with that URI as its output. The caller receives the file path and URI through
 * CameraListener before the camera opens. It must read the photo itself when its activity gets the
 * result for the request code it passed.
 */
package com.veltanix.llxx.manager;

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

/**
 * 打开相机,并获取拍照后图片
 */
public class CameraManager {

    private String mCameraSavePath;//相机拍摄图片的保存地址
    private Uri mUri;

    /**
     * cameraSavePath and uri are stored here but replaced in goCamera before the listener sees
     * them. The error consumer runs only if the permission request itself fails; a refused
     * permission opens no camera.
     */
    public void takePic(final Activity activity, final CameraListener listener, String cameraSavePath, Uri uri, final int code) {
        this.mCameraSavePath = cameraSavePath;
        this.mUri = uri;
        RxPermissions rxPermission = new RxPermissions(activity);
        rxPermission
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) {
                        // RxPermissions emits true only when all three permissions are granted, so
                        // a single refusal is enough to land in the toast branch.
                        if (result) {
                            goCamera(activity, code, listener);
                        } else {
                            ToastManager.showToast(activity, "权限申请失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        ToastManager.showToast(activity, "权限申请失败" + throwable.getLocalizedMessage());
                    }
                });
    }

    private void goCamera(Activity activity, int code, CameraListener listener) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        File photoFile = null;
        try {
            photoFile = createImageFile(activity);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Without a file for the photo there is nothing to hand the camera.
            ToastManager.showToast(activity, "照片文件创建失败");
            return;
        }
        mCameraSavePath = photoFile.getPath();
        // From API level M up, the camera app is given a content URI from FileProvider, which
        // requires AddressManager.authority to name a provider configured for this folder by the
        // time this runs; below M a plain file URI is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mUri = FileProvider.getUriForFile(activity,
                    AddressManager.authority,
                    photoFile);
        } else {
            mUri = Uri.fromFile(new File(mCameraSavePath));
        }
        // The listener is called before the camera starts, so the path and URI it receives point
        // to an empty file until the camera activity returns a result.
        listener.onPictureTaken(mCameraSavePath, mUri);
        // Grants the receiving camera app read access to the URI passed as EXTRA_OUTPUT.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        activity.startActivityForResult(takePictureIntent, code);
    }

    private File createImageFile(Activity activity) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the timestamped prefix and the
        // suffix, so two photos taken in the same second still get distinct names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        mCameraSavePath = image.getAbsolutePath();
        return image;
    }


    /**
     * 获取拍照后的图片
     */
    public interface CameraListener {
        void onPictureTaken(String cameraSavePath, Uri uri);
    }
}
