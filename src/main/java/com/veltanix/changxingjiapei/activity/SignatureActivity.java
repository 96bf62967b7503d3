/*
 * Collects a handwritten signature, saves it as a JPEG in the public Pictures folder, then uploads
 * it and returns the server's file id to the caller. The pad's listener enables the Save and Clear
 * buttons only while something is drawn. Saving runs addJpgSignatureToGallery, which writes the
 * file through saveBitmapToJPG and records its path in `path`, and then calls uploadPic. uploadPic
 * posts the image as a hex string and, in both response callbacks, deletes the file at `path` and
 * re-enables Save. Saving must come first, because the upload's cleanup deletes whatever path that
 * step last stored.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.manager.ToastManager;
import com.veltanix.changxingjiapei.util.ImageUtil;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.util.ToastUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends BaseActivity {
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private Context mContext;


    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Set by saveBitmapToJPG before the file is opened, so it holds the latest attempted file even
     * when writing fails.
     */
    private String path = "";//上传结束后删除的签名图片路径

    public SignatureActivity() {
        mContext = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);


        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Buttons follow the pad's state: drawing enables both, clearing disables both.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });


        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before saving so a second tap cannot start another save or upload;
                // every path below, or an upload callback, re-enables it.
                mSaveButton.setEnabled(false);
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                // The upload starts only after the JPEG was written, because its callbacks delete
                // the file named in `path`.
                if (addJpgSignatureToGallery(signatureBitmap)) {
                    uploadPic(signatureBitmap);
                } else {
                    mSaveButton.setEnabled(true);

                }

            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. A grant does nothing here; a denial or an empty result
        // array shows a toast.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户同意使用write

            } else {
                ToastUtils.showToast(mContext, "读取数据权限获取失败");
            }


        }
    }


    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log appears on every
        // save after the first while the folder is still returned and used.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {


        path = photo.getAbsolutePath();
        // JPEG has no alpha, so the signature is drawn over a white ARGB_8888 copy of the same
        // size; without this, transparent areas would not come out white.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        // Quality 80 of 100. The stream is closed only after compress returns.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The name takes the current millisecond count, so a save at millisecond 123456 writes
            // Signature_123456.jpg under Pictures/SignaturePad.
            File photo = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            // Broadcasts the new file to the media scanner so it shows up in the device gallery.
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // False when the file could not be created or written; the caller then skips the upload.
        return result;
    }


    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        mContext.sendBroadcast(mediaScanIntent);
    }

    private void uploadPic(Bitmap signature) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The inherited dialog is shown on the UI thread and dismissed in both response
                // callbacks.
                dialog.show();
            }
        });

        Map<String, Object> params = new HashMap<>();

        //将bitmap转为字节数组
        byte[] bytes = ImageUtil.bitmap2byte(signature);
        //字节数组转为16进制的字符串
        String temStr = ImageUtil.byte2hex(bytes);

        // The hex string goes in the POST parameters, not as a multipart file.
        params.put("file", temStr);
        // Uses its own timestamp, so the uploaded name need not match the local Signature_ file
        // name.
        params.put("fileName", System.currentTimeMillis() + ".jpg");
        params.put("subjectBh", "0104");
        params.put("oldFileId", "");

        // The POST goes to the uploadPicInfo endpoint with a 30000 timeout value from
        // ConstantsCxjp.
        new XY_VolleyRequest<String>(this).stringRequest(com.android.volley.Request.Method.POST, addressManager.uploadPicInfo(), params,
                null,
                ConstantsCxjp.TIMEOUT_30, new XY_VolleyCallBackListener<String>() {


                    @Override
                    public void onSuccessResponse(String response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws when resultCode is missing; the catch below treats
                            // that as a failed upload.
                            String resultCode = jsonObject.getString("resultCode");
                            switch (resultCode) {
                                // Only the string "0" counts as success; any other code shows the
                                // retry toast and leaves the screen open.
                                case "0":
                                    ToastManager.showToast(mContext, "上传成功");
                                    // The server's record.fileBh is handed back to the caller as
                                    // the "fileId" extra on the launching intent.
                                    String fileBh = jsonObject.getJSONObject("record").getString("fileBh");
                                    getIntent().putExtra("fileId", fileBh);
                                    getIntent().putExtra("curriculumBh", getIntent().getStringExtra("curriculumBh"));
                                    // Returns the launching intent itself with RESULT_OK, so the
                                    // caller gets its own extras plus fileId.
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                    break;
                                default:
                                    ToastManager.showToast(mContext, "上传失败，请尝试重新上传");
                                    break;
                            }
                        } catch (Exception e) {
                            ToastManager.showToast(mContext, "上传失败，请尝试重新上传");
                            e.printStackTrace();
                        }
                        // Runs after both success and failure, so the local JPEG is deleted either
                        // way once the server has answered.
                        FileUtils.deleteFile(path);
                        mSaveButton.setEnabled(true);


                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        ToastManager.showToast(mContext, "上传失败，请尝试重新上传");
                        FileUtils.deleteFile(path);
                        mSaveButton.setEnabled(true);
                    }
                }
        );

    }

}
