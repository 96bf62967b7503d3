/*
 * Captures a face photo with the camera, turns it into a scaled JPEG Base64 string, previews it
 * and submits it. enterFaceDetector starts the camera with request code 8, and its listener
 * records the photo's path and Uri. onActivityResult later decodes, rotates and resizes that
 * image, then keeps it in avatarStr and in SPManager under SP_KEY_APPLY_PHOTO. Submit asks for
 * confirmation before upload POSTs the string. The stored key is removed on both create and
 * destroy, so a photo never carries over between visits.
 */
package com.veltanix.llxx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.llxx.R;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.CameraManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.util.ImageUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * After a successful upload it finishes, which triggers ApplyInfoActivity's reload for request
 * code 100.
 */
public class ApplyPhotoActivity extends BaseActivity {

    private Context context = this;
    private ImageView faceImg;
    private String mPhotoPath;
    private Uri mUri;
    private TextView uploadTV;
    /**
     * Stays null until a photo has been processed; submit does nothing while it is null or empty.
     */
    private String avatarStr = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPManager.remove(context,"SP_KEY_APPLY_PHOTO");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_photo);
        uploadTV = findViewById(R.id.uploadTV);
        faceImg = findViewById(R.id.faceimg);
        // Clears any photo left in preferences, so the request-100 branch cannot restore one from
        // an earlier visit.
        SPManager.remove(context,"SP_KEY_APPLY_PHOTO");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.submitTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog stands between the tap and the upload; dismissing it
                // sends nothing.
                if (!TextUtils.isEmpty(avatarStr)){
                    new MaterialDialog.Builder(context)
                            .title("用户信息提示")
                            .content("我们会尽快审核，过审后需要您重新进入\"理论学习\"，才能完成头像更换.")
                            .positiveText("确定")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    upload();
                                }
                            })
                            .show();
                }
            }
        });
        uploadTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterFaceDetector();
            }
        });
        faceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterFaceDetector();
            }
        });
    }

    private void enterFaceDetector() {
        isOnlyUseInBase = false;
        final CameraManager.CameraListener cameraListener = new CameraManager.CameraListener() {

            @Override
            public void onPictureTaken(String path, Uri uri) {
                mPhotoPath = path;
                mUri = uri;
            }
        };
        // Passes the last path and Uri, together with request code 8, which onActivityResult
        // matches to process the new image.
        new CameraManager().takePic(this, cameraListener, mPhotoPath, mUri, 8);
    }

    private void upload() {
        // Sets TheoryManager's restart state to ALERTCANCEL before the request goes out.
        TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTCANCEL;
        String url = AddressManager.uploadStuApplyPic();
        // The progress dialog is dismissed in both the success and the error callback.
        dialog.show();
        Map<String,String> postMap = new HashMap<String,String>();
        // The request body is a single field, newPhoto, carrying the Base64 JPEG.
        postMap.put("newPhoto",avatarStr);
        JSONObject jsonObject = new JSONObject(postMap);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization",LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<JSONObject>(this).jsonObjectRequest(Request.Method.POST, url, jsonObject, headerMap, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    String resultCode = response.getString("resultCode");
                    if (resultCode.equals("0")) {
                        ToastManager.showToast(context,"提交成功");
                        finish();
                    }else if (resultCode.equals("-2")) {
                        // On "-2", "2" is passed to XLTCPRequestManager's listener and the
                        // server's msg is shown; the activity stays open.
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                        ToastManager.showToast(context, response.getString("msg"));
                    }else {
                        ToastManager.showToast(context, response.getString("msg"));
                    }
                }catch (Exception e) {
                    ToastManager.showToast(context,getResources().getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // Appending "" shows the text "null" when the error carries no message.
                ToastManager.showToast(context, error.getMessage() + "");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==100){
            // If a photo string is stored, it restores the preview and avatarStr and hides the
            // upload prompt.
            if (!TextUtils.isEmpty(SPManager.getString(context,"SP_KEY_APPLY_PHOTO",""))){
                faceImg.setImageBitmap(ImageUtils.decodeBase64ToBitmap(SPManager.getString(context,"SP_KEY_APPLY_PHOTO","")));
                avatarStr = SPManager.getString(context,"SP_KEY_APPLY_PHOTO","");
                uploadTV.setVisibility(View.INVISIBLE);
            }
        }else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK) {

                final String path;
                // On Android M and above, the file path recorded by the listener is used; below
                // that, the encoded path of the Uri is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    path = mPhotoPath;
                } else {
                    path = mUri.getEncodedPath();
                }
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decodes at a quarter of the width and height, for example 4000x3000 becomes
                    // 1000x750, which keeps memory use low.
                    opts.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                    if (bitmap == null) {
                        ToastManager.showToast(context, "无法读取图片");
                        return;
                    }
                    // A landscape image is turned by -90 degrees so it is portrait before
                    // resizing, for example 1000x750 becomes 750x1000.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        //横屏，旋转
                        bitmap = ImageUtils.rotate(bitmap, -90, bitmap.getWidth(), bitmap.getHeight());
                    }
                    // Scaled to 480x640, then encoded below as JPEG at quality 90.
                    bitmap = ImageUtils.resizeImage(bitmap,480,640);
                    final String faceStr = ImageUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 90);
                    // Stored under the same key that the request-100 branch reads and that
                    // onCreate and onDestroy remove.
                    SPManager.put(context,"SP_KEY_APPLY_PHOTO",faceStr);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            faceImg.setImageBitmap(ImageUtils.decodeBase64ToBitmap(faceStr));
                        }
                    });
                    avatarStr  = faceStr;
                    uploadTV.setVisibility(View.INVISIBLE);
                    // The camera file is deleted only after encoding succeeds; if an exception is
                    // thrown earlier, it stays on disk.
                    FileUtils.deleteFile(path);
                } catch (Exception e) {
                    // A failure is only logged, and avatarStr keeps its previous value.
                    e.printStackTrace();
                }
            }
        }
    }

}
