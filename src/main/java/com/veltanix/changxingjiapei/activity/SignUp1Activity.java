/*
 * Collects three photos for identity verification of the registration stored as registerBh: an ID
 * card photo, a live face photo, and a final bare-head photo taken from the submit button. Each
 * onClick sets takePicIndex to choose the slot and then opens the camera. onActivityResult shrinks
 * and rotates the picture, previews it for the first two slots and hands it to uploadPic. Each
 * successful upload keeps the server's fileBh for its slot, and the third one calls beginCheck,
 * which posts all three file ids for verification. takePicIndex and the fileId fields are the
 * state these callbacks share.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.manager.CameraManagerCxjp;
import com.veltanix.changxingjiapei.manager.ToastManager;
import com.veltanix.changxingjiapei.util.ImageUtil;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.util.ImageUtils;
import com.xuyang.utilcode.util.SPUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class SignUp1Activity extends BaseActivity {
    /**
     * Intent extra naming the caller. The value "login" makes a successful verification open
     * MainActivity and also close the login screen.
     */
    public static String EXTRA_KEY_FROM = "key_from";


    private Context mContext = this;
    private ImageView imgCard; // 证件照片
    private ImageView imgFaceFront; // 人脸正面
    private ImageView hintImg1, hintImg2;
    private TextView nameTV, hintTv1, hintTv2;
    /**
     * 0 is the ID card, 1 the live face and 2 the bare-head photo. It is read again when the photo
     * returns and again when its upload answers, so it must still hold the slot the picture was
     * taken for.
     */
    private int takePicIndex = 0; // 拍照的Index
    /**
     * Each fileId starts empty and is replaced by the fileBh of that slot's last successful
     * upload. It is also sent as oldFileId on the slot's next upload.
     */
    private String fileId1 = ""; // 证照
    private String fileId2 = ""; // 活体照
    private String fileId3 = ""; // 正面免冠
    // 拍照用到的变量
    private String mPhotoPath;//拍照得到的照片地址
    private Uri mUri;//保存拍照图片的uri


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up1);
        // Recreated while the camera app was open: the photo's file, its slot and the uploads
        // done so far come back.
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
            mUri = savedInstanceState.getParcelable("mUri");
            takePicIndex = savedInstanceState.getInt("takePicIndex");
            fileId1 = savedInstanceState.getString("fileId1", "");
            fileId2 = savedInstanceState.getString("fileId2", "");
        }

        imgCard = findViewById(R.id.img1);
        imgFaceFront = findViewById(R.id.img2);
        hintImg1 = findViewById(R.id.img11);
        hintImg2 = findViewById(R.id.img22);
        hintTv1 = findViewById(R.id.tv11);
        hintTv2 = findViewById(R.id.tv22);
        nameTV = findViewById(R.id.tv1);

        TextView tvTitle = findViewById(R.id.tv_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AiDuZongYiJianTi-2.ttf");
        tvTitle.setTypeface(typeface);

        getName();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output location and slot, so onActivityResult can still find the
        // picture after the activity is recreated while the camera app is open; the first two file
        // ids are saved with them.
        outState.putString("mPhotoPath", mPhotoPath);
        outState.putParcelable("mUri", mUri);
        outState.putInt("takePicIndex", takePicIndex);
        outState.putString("fileId1", fileId1);
        outState.putString("fileId2", fileId2);
    }

    /**
     * 点击事件
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.ll1:
                takePicIndex = 0;
                takePic();
                break;
            case R.id.ll2:
                takePicIndex = 1;
                takePic();
                break;
            // The submit button does not submit directly. It takes the third photo, and that
            // photo's successful upload starts verification.
            case R.id.submit_btn:
                takePicIndex = 2;
                takePic();
                break;
        }
    }

    private void getName() {
        // The reply's record is the person's name, which is put into the instruction text.
        String url = addressManager.initUploadPage(SPUtils.getString(mContext, "registerBh", ""));
        new XY_VolleyRequest<String>(this).stringRequest(Request.Method.GET, url, null, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("resultCode").equals("0")) {
                        nameTV.setText("上传" + jsonObject.getString("record") + "本人身份证照片及正面免冠照。");
                    } else {
                        ToastManager.showToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, "" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastManager.showToast(mContext, "" + error.toString());
            }
        });
    }

    /**
     * 拍照组件
     */
    private void takePic() {
        // The camera manager reports the path and uri of the picture. Keeping them in fields is
        // what lets onActivityResult locate the file later.
        CameraManagerCxjp.CameraListener cameraListener = new CameraManagerCxjp.CameraListener() {
            @Override
            public void onPictureTaken(String photoPath, Uri uri) {
                mPhotoPath = photoPath;
                mUri = uri;
            }
        };
        CameraManagerCxjp cm = new CameraManagerCxjp();
        // The previous path and uri are passed in, along with the request code that
        // onActivityResult checks.
        cm.takePic(this, cameraListener, mPhotoPath, mUri, ConstantsCxjp.CAMERA_REQUEST_CODE);
    }

    /**
     * 拍照完成回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored, so the slot keeps its earlier
        // preview and file id.
        if (requestCode == ConstantsCxjp.CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            String picPath;
            // From Android 6.0 the path recorded by the listener is read; older versions use the
            // encoded path of the saved uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                picPath = mPhotoPath;
            } else {
                picPath = mUri.getEncodedPath();
            }
            try {
                // 无论如何都先得到原来的图片
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a quarter of the width and height, so a 4000 by 3000 capture becomes
                // 1000 by 750 and needs a sixteenth of the memory.
                options.inSampleSize = 4;
                Bitmap originalBitmap = BitmapFactory.decodeFile(picPath, options);

                // decodeFile returns null when the file is missing or cannot be decoded; the
                // method then stops here and nothing is uploaded.
                if (originalBitmap == null) {
                    ToastManager.showToast(mContext, "无法读取图片");
                    return;
                }
                Bitmap rotateBitmap = originalBitmap;
                // A landscape picture is turned by -90 degrees so that width and height swap. For
                // example, 1000 by 750 becomes 750 by 1000 before the 480 by 640 resize.
                if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                    rotateBitmap = ImageUtils.rotate(originalBitmap, -90, originalBitmap.getWidth(), originalBitmap.getHeight());
                }
                // 获取（调整尺寸后）的Base64
                final Bitmap newbitmap = ImageUtils.resizeImage(rotateBitmap, 480, 640);
                // The preview is made by encoding the resized bitmap as JPEG at quality 90 and
                // decoding it back, so it shows the picture after compression.
                final String previewBase64 = ImageUtils.encodeBitmapToBase64(newbitmap, Bitmap.CompressFormat.JPEG, 90);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only slots 0 and 1 have a preview; slot 2 goes straight to upload.
                        if (takePicIndex == 0) {
                            hintImg1.setVisibility(View.INVISIBLE);
                            hintTv1.setVisibility(View.INVISIBLE);
                            Bitmap bitmap = ImageUtils.decodeBase64ToBitmap(previewBase64);
                            imgCard.setImageBitmap(bitmap);
                        } else if (takePicIndex == 1) {
                            hintImg2.setVisibility(View.INVISIBLE);
                            hintTv2.setVisibility(View.INVISIBLE);
                            Bitmap bitmap = ImageUtils.decodeBase64ToBitmap(previewBase64);
                            imgFaceFront.setImageBitmap(bitmap);
                        }
                    }
                });
                // The resized bitmap is what gets uploaded, not the file. picPath is passed so it
                // can be sent as the name and deleted afterwards.
                uploadPic(picPath, newbitmap);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 上传图片
     */
    private void uploadPic(final String picPath, Bitmap newBitMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
        // 请求参数
        Map<String, String> map = new HashMap<>();
        // The image is sent as the hex text of the bytes produced by ImageUtil.bitmap2byte.
        map.put("file", ImageUtil.byte2hex(ImageUtil.bitmap2byte(newBitMap)));
        map.put("fileName", picPath);
        // subjectBh tells the server which kind of photo this is. oldFileId sends the slot's
        // previous file id, which is empty on its first upload.
        if (takePicIndex == 0) {
            map.put("subjectBh", "0101");
            map.put("oldFileId", fileId1);
        } else if (takePicIndex == 1) {
            map.put("subjectBh", "0102");
            map.put("oldFileId", fileId2);
        } else if (takePicIndex == 2) {
            map.put("subjectBh", "0102");
            map.put("oldFileId", fileId3);
        }

        // 请求接口
        String url = addressManager.uploadPicInfo();
        new XY_VolleyRequest<String>(this).stringRequest(Request.Method.POST, url, map, null, ConstantsCxjp.TIMEOUT_30, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                SignUp1Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String resultCode = jsonObject.getString("resultCode");
                    // On "0" the returned fileBh is stored for the current slot; the third slot
                    // starts verification instead of showing a toast.
                    switch (resultCode) {
                        case "0":
                            if (takePicIndex == 0) {
                                fileId1 = jsonObject.getJSONObject("record").getString("fileBh");
                                ToastManager.showToast(mContext, "上传成功");
                            } else if (takePicIndex == 1) {
                                fileId2 = jsonObject.getJSONObject("record").getString("fileBh");
                                ToastManager.showToast(mContext, "上传成功");
                            } else if (takePicIndex == 2) {
                                fileId3 = jsonObject.getJSONObject("record").getString("fileBh");
                                beginCheck();
                            }
                            break;
                        default:
                            ToastManager.showToast(mContext, "上传失败，请尝试重新拍照");
                            break;
                    }
                } catch (Exception e) {
                    ToastManager.showToast(mContext, "上传失败，请尝试重新拍照");
                    e.printStackTrace();
                }
                // 删除图片
                FileUtils.deleteFile(picPath);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                // A network failure leaves the slot's old file id in place.
                ToastManager.showToast(mContext, "上传失败，请尝试重新拍照");
                // 删除图片
                FileUtils.deleteFile(picPath);
            }
        });
    }

    /**
     * 开始核验
     */
    private void beginCheck() {
        // The file ids go in one JSON body. A slot that was never uploaded sends its empty id.
        dialog.show();
        String url = addressManager.verifyFaceInfo();
        Map<String, String> map = new HashMap<>();
        map.put("cardFrontPic", fileId1);//证件照图像的文件标识
        map.put("facePic", fileId2);//活体照图像的文件标识
        map.put("pickPic", fileId3);//头像照图片文件编号
        map.put("registerBh", SPUtils.getString(mContext, "registerBh", ""));//注册号码
        JSONObject jsonObject = new JSONObject(map);
        new XY_VolleyRequest<JSONObject>(mContext).jsonObjectRequest(Request.Method.POST, url, jsonObject, null, ConstantsCxjp.TIMEOUT_30, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                dialog.dismiss();
                try {
                    if (jsonObject.getString("resultCode").equals("0")) {
                        ToastManager.showToast(mContext, "核验成功");
                        // Objects.equals also handles a missing extra, which counts as not coming
                        // from login and only closes this screen.
                        if (Objects.equals(getIntent().getStringExtra(EXTRA_KEY_FROM), "login")) {
                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                            finish();
                            // Closes the login screen held in LoginActivity.mLoginInstance, so
                            // going back from MainActivity does not return to it.
                            LoginActivity.mLoginInstance.finish();
                        } else {
                            finish();
                        }
                    } else {
                        // On failure the server's msg is shown and the screen stays open with its
                        // file ids. The user can retake a photo and press submit again to repeat
                        // the check.
                        ToastManager.showLongToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, "" + e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                ToastManager.showToast(mContext, "" + volleyError.toString());
            }
        });
    }


}
