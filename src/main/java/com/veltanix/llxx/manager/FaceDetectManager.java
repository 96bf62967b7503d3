/*
 * Compares a freshly taken photo against the user's stored reference face through the face
 * comparison endpoint, then turns the outcome into shared TheoryManager state and a callback.
 * handlePicPath shrinks, orients and Base64-encodes the photo on the calling thread, then posts it
 * together with the reference image. Each response, error or parse failure is routed to
 * getUIResult, which runs on the UI thread. getUIResult decides pass or fail by comparing
 * TheoryManager.tPostFaceRate, a percentage, with the student's required rate, so that field must
 * be set before the call.
 */
package com.veltanix.llxx.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.llxx.activity.TheoryManager;
import com.xuyang.utilcode.util.ImageUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;

import org.json.JSONObject;

public class FaceDetectManager {

    public interface CompleteFaceCompareListener {
        void completeFaceCompare(boolean isPass, String msg, String photo);
    }

    /**
     * 提供发送人脸检测的方法
     */
    public static void handlePicPath(final CompleteFaceCompareListener completeFaceCompareListener
            , String picPath, final Context context) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding at a quarter of each dimension cuts memory sixteenfold: a 4000 by 3000
            // photo decodes to about 1000 by 750.
            options.inSampleSize = 4;
            Bitmap originalBitmap = BitmapFactory.decodeFile(picPath, options);
            if (originalBitmap == null) {
                completeFaceCompareListener.completeFaceCompare(false, "无法读取图片", "");
                return;
            }
            // Landscape images are turned by -90 degrees so the photo is in portrait form before
            // being resized to 480 by 640.
            if (originalBitmap.getWidth() > originalBitmap.getHeight()) {
                originalBitmap = ImageUtils.rotate(originalBitmap, -90, originalBitmap.getWidth(), originalBitmap.getHeight());
            }
            originalBitmap = ImageUtils.resizeImage(originalBitmap, 480, 640);
            final String faceStr = ImageUtils.encodeBitmapToBase64(originalBitmap, Bitmap.CompressFormat.JPEG, 90);

            // Without a reference in TheoryManager no request is sent, yet face auth is set to
            // CONFORM while the listener receives false with the encoded photo. The uploaded
            // reference itself is read from preferences under the key "tUserFaceCompare", not from
            // this field.
            if (TheoryManager.getInstance().tUserFaceCompare == null) {
                TheoryManager.getInstance().isCameraShow = false;
                TheoryManager.getInstance().isFaceAuth = TheoryManager.CONFORM;
                completeFaceCompareListener.completeFaceCompare(false, "原始图片为空", faceStr);
                return;
            }
            // Clearing the rate and the stored photo first stops a result from an earlier
            // comparison from counting for this one.
            TheoryManager.tPostFaceRate = 0;
            TheoryManager.tPostFaceString = null;
            String url = AddressManager.getFaceCompare();
            HashMap<String, String> map = new HashMap<>();
            map.put("imageB", faceStr);
            map.put("imageA", SPManager.getString(context, "tUserFaceCompare", ""));
            JSONObject jsonObject = new JSONObject(map);
            XY_VolleyRequest<JSONObject> jsonObjectXY_VolleyRequest = new XY_VolleyRequest<>
                    (TheoryManager.getInstance().mContext);
            jsonObjectXY_VolleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject
                    , null, 15000, new XY_VolleyCallBackListener<JSONObject>() {
                        @Override
                        public void onSuccessResponse(JSONObject result) {
                            try {
                                if (result.getString("resultCode").equals("0")) {
                                    JSONObject record = result.getJSONObject("record");
                                    String similarity = record.getString("similarity");
                                    // Similarity arrives as a fraction in a string, so "0.87"
                                    // becomes 87.0, which passes when the student's required rate
                                    // is 87 or less.
                                    TheoryManager.tPostFaceRate = Float.parseFloat(similarity) * 100;
                                    getUIResult(completeFaceCompareListener, faceStr, "", context);
                                } else {
                                    TheoryManager.tPostFaceRate = 0;
                                    getUIResult(completeFaceCompareListener, faceStr, result.getString("msg"), context);
                                }
                            } catch (Exception e) {
                                TheoryManager.tPostFaceRate = 0;
                                e.printStackTrace();
                                getUIResult(completeFaceCompareListener, faceStr, "" + e.getLocalizedMessage(), context);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            TheoryManager.tPostFaceRate = 0;
                            // Prefixing with an empty string turns a null error text into "null",
                            // so such errors still take the message branch in getUIResult.
                            getUIResult(completeFaceCompareListener, faceStr, "" + volleyError.getLocalizedMessage(), context);
                        }
                    });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            completeFaceCompareListener.completeFaceCompare(false, "" + e.getLocalizedMessage(), "");
        }
    }

    /**
     * 根据上传结果修改UI并把结果返回给Activity
     */
    public static void getUIResult(final CompleteFaceCompareListener completeFaceCompareListener
            , final String faceStr, final String msg, final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The context is cast to Activity to reach the UI thread, so it must be one. A
                // rate of 87 against a required 80 passes, and 75 against 80 fails.
                if (TheoryManager.getInstance().mStudentInfo.getSamerate() <= TheoryManager.tPostFaceRate) {
                    TheoryManager.tPostFaceString = faceStr;
                    TheoryManager.getInstance().isFaceAuth = TheoryManager.CONFORM;
                    TheoryManager.getInstance().tOnReStartState = TheoryManager.NONE;

                    TheoryManager.getInstance().isCameraShow = false;
                    if (TheoryManager.getInstance().tCameraComplete != null) {
                        TheoryManager.getInstance().tCameraComplete.onCompleteListener(null, true);
                    }
                    completeFaceCompareListener.completeFaceCompare(true, "人脸比对通过", faceStr);
                } else {
                    // A failure with no message means the comparison ran but scored too low; the
                    // camera state is left as it is and the user is asked to take another photo.
                    TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                    if (TextUtils.isEmpty(msg)) {
                        completeFaceCompareListener.completeFaceCompare(false, "人脸比对识别率低，请重新拍照", faceStr);
                    } else {
                        // A non-empty message means a server or local error. It is shown as a
                        // toast, which is why the listener then gets empty text, and the camera is
                        // closed with a false completion.
                        ToastManager.showToast(context, msg);

                        TheoryManager.tPostFaceRate = 0;
                        TheoryManager.getInstance().isCameraShow = false;
                        if (TheoryManager.getInstance().tCameraComplete != null) {
                            TheoryManager.getInstance().tCameraComplete.onCompleteListener(null, false);
                        }
                        completeFaceCompareListener.completeFaceCompare(false, "", faceStr);
                    }
                }
            }
        });
    }

}
