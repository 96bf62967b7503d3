/*
 * Checks the launch intent's server, TCP, identity and provider extras, copies them into static
 * AddressManager fields and SPManager, then asks TheoryManager for a token. Once student info
 * arrives, a signed student must pass minute-based progress and daily checks before the avatar is
 * loaded and a TCP connection starts. An unsigned student is sent to the contract screen first.
 * Camera, face-compare, photo and contract results return through onActivityResult under request
 * codes 8, 14 and 16. Local limit checks, TCP status strings, HTTP 403 and "-2" replies all end in
 * a code that backToMain turns into a dialog before the screen closes.
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.learnrecord.LearningRecordActivity;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.llxx.activity.synchpractice.KnowledgeListActivity;
import com.veltanix.llxx.bean.Constants;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.StudentInfo;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.CameraManager;
import com.veltanix.llxx.manager.FaceDetectManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.AppUtils;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.util.ImageUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Entry screen for remote theory learning. It reads host, TCP and identity values from the
 * launching intent, drives the session through the TheoryManager singleton, and ends through
 * backToMain, which picks its message from the code stored in sessionResultCode.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = "MainActivity";
    /**
     * The activity itself, kept as a field so anonymous listeners and lambdas can pass it where a
     * Context is needed, since inside them `this` is the listener.
     */
    Context context = this;
    /**
     * Intent extra keys for callers. onCreate finishes the screen when any of them is empty,
     * except the back route path. A boolean extra named "isTryToken", defaulting to true, is read
     * separately in onCreate and backToMain.
     */
    public static String EXTRA_REMOTE_HOSTURL = "remote_hosturl";
    public static String EXTRA_REMOTE_TCPADDRESS = "remote_tcpAddress";
    public static String EXTRA_REMOTE_TCPPORT = "remote_tcpPort";
    public static String EXTRA_REMOTE_AUTHORITY = "remote_authority";
    public static String EXTRA_REMOTE_IDCARD = "extra_idcard";
    public static String EXTRA_REMOTE_MOBILE = "extra_mobile";
    public static String EXTRA_REMOTE_HOSTCONTRACTURL = "remote_hostContractUrl";
    public static String EXTRA_REMOTE_HOSTFACECOMPAREURL = "remote_hostFaceCompareUrl";
    /**
     * The only optional key: its value goes into AddressManager.backRoutePath unchecked and may be
     * null.
     */
    public static String EXTRA_REMOTE_BACK_ROUTE_PATH = "remote_back_route_path";
    ImageView avatarImg;
    TextView nameTV;
    TextView progressTV;
    private ListView listView;
    /**
     * Kept as a field so the student-info callback can call notifyDataSetChanged on it.
     */
    MySimpleAdapter adapter;
    private Button signOutBtn;
    /**
     * Filled by the camera listener in goToFaceDetector and passed back into the next takePic
     * call. The request-8 branch of onActivityResult reads mPhotoPath on Android M and later, and
     * mUri's encoded path before that.
     */
    private String mPhotoPath;
    private Uri mUri;
    /**
     * Chooses the upload for a captured face. 0 sends it to firstAddAvatar (uploadStuChangePic),
     * and any other value to updateAvatar (uploadStuApplyPic). The camera-apply callback sets it
     * to 1, and every avatar prompt resets it to 0.
     */
    private int indexForAvatar = 0;
    /**
     * Set after a successful first upload so list clicks stop asking for a photo, even though
     * mStudentInfo.getPhoto() is still empty.
     */
    private Boolean isUpLoadPhoto = false;
    /**
     * When true, a face capture that passes ends the learning period (putMinutePeriod, then
     * syncPeriodRecord) instead of changing the avatar. It is cleared after use, on a failed
     * compare and on a cancelled camera.
     */
    private boolean isUserExit = false;//标识是否是用户自愿退出

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the identity values onCreate stored, so they do not outlast this screen.
        SPManager.remove(context, Constants.SP_KEY_REMOTE_IDCARD);
        SPManager.remove(context, Constants.SP_KEY_REMOTE_MOBILE);
    }

    /**
     * Every required extra is checked before any state is written, so a rejected launch leaves
     * AddressManager and SPManager as they were and finishes with a toast, without touching
     * sessionResultCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_llxx_main_new);
        if (getIntent() == null) {
            finish();
            return;
        } else {
            // Any empty server address or port string rejects the launch with the same toast as an
            // unparsable port below.
            if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_HOSTURL)) || TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_TCPADDRESS)) ||
                    TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_TCPPORT)) || TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_HOSTCONTRACTURL))
                    || TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_HOSTFACECOMPAREURL))) {
                ToastManager.showToast(context, "未获取到请求地址或TCP参数");
                finish();
                return;
            }
            // Identity check: both the id card and the mobile number must be non-empty here; their
            // length is checked later.
            if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_IDCARD)) || TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_MOBILE))) {
                ToastManager.showToast(context, "未获取到身份证号或手机号");
                finish();
                return;
            }
            // The provider authority is checked last and gets its own toast.
            if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_REMOTE_AUTHORITY))) {
                ToastManager.showToast(context, "未获取到Provider名称");
                finish();
                return;
            }
        }
        // Static fields, so these values stay set for the process after this screen is gone.
        AddressManager.hosturl = getIntent().getStringExtra(EXTRA_REMOTE_HOSTURL);
        AddressManager.tcpAddress = getIntent().getStringExtra(EXTRA_REMOTE_TCPADDRESS);
        // The port arrives as a string extra. A non-numeric value ends the entry like a missing
        // one.
        try {
            AddressManager.tcpPort = Integer.parseInt(getIntent().getStringExtra(EXTRA_REMOTE_TCPPORT));
        } catch (NumberFormatException e) {
            ToastManager.showToast(context, "未获取到请求地址或TCP参数");
            finish();
            return;
        }
        AddressManager.hostContractUrl = getIntent().getStringExtra(EXTRA_REMOTE_HOSTCONTRACTURL);
        AddressManager.hostFaceCompareUrl = getIntent().getStringExtra(EXTRA_REMOTE_HOSTFACECOMPAREURL);
        AddressManager.backRoutePath = getIntent().getStringExtra(EXTRA_REMOTE_BACK_ROUTE_PATH);
        AddressManager.authority = getIntent().getStringExtra(EXTRA_REMOTE_AUTHORITY);
        Log.e(TAG, AddressManager.hostFaceCompareUrl);
        avatarImg = findViewById(R.id.avatarImg);
        nameTV = findViewById(R.id.nameTV);
        progressTV = findViewById(R.id.progressTV);
        listView = findViewById(R.id.listView);
        signOutBtn = findViewById(R.id.userExit);
        // Sign-out stays hidden until onRestart sees an active session in TheoryManager.isStart.
        signOutBtn.setVisibility(View.INVISIBLE);
        // Resets the interaction counter on the shared student info before any session work
        // begins.
        TheoryManager.getInstance().mStudentInfo.setInteractCount(0);
        //清空sp
        SPManager.remove(context, Constants.SP_KEY_needLearnTime);
        // These keys must start empty: the limit checks in the student-info callback and in the
        // TCP result handler read them with default "0". Stale values from an earlier entry would
        // otherwise decide the 503, 504 and 505 outcomes.
        SPManager.remove(context, Constants.SP_KEY_hasLearnTime);
        SPManager.remove(context, Constants.SP_KEY_todayCanLearnTime);
        //初始化操作界面
        initListView();
        //保存首次进入页面的人员信息
        SPManager.put(context, Constants.SP_KEY_REMOTE_IDCARD, getIntent().getStringExtra(EXTRA_REMOTE_IDCARD));
        SPManager.put(context, Constants.SP_KEY_REMOTE_MOBILE, getIntent().getStringExtra(EXTRA_REMOTE_MOBILE));
        // Both values are already non-empty. Entry is refused with 502 only when both are shorter
        // than five characters, for example "1234" and "5678"; one long enough value is accepted.
        // In backToMain, 502 takes the error branch, whose confirm clears the user and finishes.
        if (SPManager.getString(context, Constants.SP_KEY_REMOTE_IDCARD, "").length() < 5 && SPManager.getString(context, Constants.SP_KEY_REMOTE_MOBILE, "").length() < 5) {
            TheoryManager.getInstance().sessionResultCode = "502";
            Log.e(TAG, "1");
            backToMain(true);
            return;
        }
        // The progress dialog stays up until the token callback runs, on success or failure.
        dialog.show();
        //获取Token
        TheoryManager.getInstance().getToken(getIntent().getBooleanExtra("isTryToken", true), this, (message, isSuccess) -> {
            dialog.dismiss();
            if (isSuccess) {
                TheoryManager.getInstance().tStudentComplete = new TheoryManager.TheoryCompleteListener() {
                    @Override
                    public void onCompleteListener(StudentInfo studentInfo) {
                        if (studentInfo != null) {
                            adapter.notifyDataSetChanged();
                            // "1" is the signed path. Any other value opens the contract screen,
                            // and request 16 in onActivityResult then runs the same three entry
                            // steps.
                            if (studentInfo.getSigncontract().equals("1")) {
                                nameTV.setText(studentInfo.getName());
                                if (TextUtils.isEmpty(String.valueOf(studentInfo.getHasLearnTime()))) {
                                    studentInfo.setHasLearnTime(0);
                                    SPManager.put(context, Constants.SP_KEY_hasLearnTime, "0");
                                }
                                // A need time of 0 is raised to 1 on the object and in SPManager,
                                // so the percentage below never divides by zero.
                                if (TextUtils.isEmpty(String.valueOf(studentInfo.getNeedLearnTime())) || String.valueOf(studentInfo.getNeedLearnTime()).equals("0")) {
                                    studentInfo.setNeedLearnTime(1);
                                    SPManager.put(context, Constants.SP_KEY_needLearnTime, "1");
                                }
                                // Integer percentage, truncated: 45 minutes learned of 120 needed
                                // gives 4500 / 120 = 37.
                                int progressPercent = (100 * studentInfo.getHasLearnTime() / studentInfo.getNeedLearnTime());
                                progressTV.setText("已学习时间" + studentInfo.getHasLearnTime() + "分钟，进度：" + progressPercent + "%");
                                //判断学习进度是否达到要求
                                int thisLearnTime = (int) (TheoryManager.getInstance().tCurrentAccumulate / 60);
                                // Entry is refused with 503 when stored minutes plus session
                                // minutes plus one would exceed the need. With need 120 and
                                // session 1, 118 learned gives 120, which is not greater, so entry
                                // continues; 119 learned gives 121 and stops it.
                                if (Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime, "0")) + thisLearnTime + 1 > Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime, "0"))) {
                                    TheoryManager.getInstance().sessionResultCode = "503";
                                    backToMain(true);
                                    return;
                                }
                                //判断当日学习时间
                                if (thisLearnTime >= Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_todayCanLearnTime, "0"))) {
                                    TheoryManager.getInstance().sessionResultCode = "504";
                                    backToMain(true);
                                    return;
                                }
                                //正常进入页面，检测头像
                                checkAvatar();
                                // The connecting dialog is dismissed in connectTCP's first connect
                                // callback (dialogShowMessage), whether or not the connect
                                // succeeded.
                                tXLDialog("请稍后", "正在拼命与服务器建立链接...");
                                connectTCP();
                            } else {
                                //签署协议
                                Intent intent = new Intent(context, NewContractActivity.class);
                                // Request 16 is handled in onActivityResult: OK continues as a
                                // signed entry, and any other result closes this screen.
                                startActivityForResult(intent, 16);
                            }
                        }
                    }
                };
            } else {
                // The token failure is recorded on the shared TheoryManager, but backToMain is not
                // called, so only the toast is shown before finishing.
                TheoryManager.getInstance().sessionResultCode = "404";
                ToastManager.showToast(context, message);
                finish();
            }
        });
        //人脸认证回调
        TheoryManager.getInstance().tCameraApply = new TheoryManager.CameraApplyCompleteListener() {
            @Override
            public void onCompleteListener() {
                // After the camera-apply step, child screens are closed and later captures go to
                // updateAvatar. The back-button flag and restart state are reset so
                // onActivityResult does not skip or block the next result.
                finishChildActivity();
                indexForAvatar = 1;
                TheoryManager.getInstance().isBackButtonAction = false;
                TheoryManager.getInstance().tOnReStartState = TheoryManager.NONE;
            }
        };
        TheoryManager.getInstance().toApply = new TheoryManager.ToApplyPhotoActivityCompleteListener() {
            @Override
            public void onCompleteListener() {
                // Clears the "face" entry that the request-14 branch of onActivityResult reads as
                // the new photo, so only a value stored after this point is used.
                SPManager.remove(context, "face");
                startActivity(new Intent(context, ApplyPhotoActivity.class));
            }
        };
    }

    /**
     * 启动人脸识别
     */
    private void goToFaceDetector() {
        isOnlyUseInBase = false;
        // Only records where the capture went. Request code 8, passed to takePic, matches the
        // onActivityResult branch that reads mPhotoPath or mUri.
        CameraManager.CameraListener cameraListener = new CameraManager.CameraListener() {
            @Override
            public void onPictureTaken(String photoPath, Uri uri) {
                mPhotoPath = photoPath;
                mUri = uri;
            }
        };
        CameraManager manager = new CameraManager();
        manager.takePic(this, cameraListener, mPhotoPath, mUri, 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While isBackButtonAction is true every result is ignored. Callers of goToFaceDetector in
        // this class set it to false before the capture starts.
        if (TheoryManager.getInstance().isBackButtonAction) {
            return;
        }
        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                String path;
                // Android M and later use the file path the camera listener reported. Earlier
                // versions use the URI's encoded path instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    path = mPhotoPath;
                } else {
                    path = mUri.getEncodedPath();
                }
                dialog.show();
                // Final copy so the anonymous listener can delete the file after the compare.
                final String photoPath = path;
                FaceDetectManager.CompleteFaceCompareListener completeFaceCompareListener = new FaceDetectManager.CompleteFaceCompareListener() {
                    @Override
                    public void completeFaceCompare(boolean isSuccess, String message, String photo) {
                        // mCompareTimes counts failures in a row, and any success resets it to 0.
                        // The third failure in a row sets ALERTOUTCOUNT and calls
                        // overCompareTimes. A failure also clears isUserExit, so a sign-out
                        // attempt must start over.
                        if (isSuccess) {
                            mCompareTimes = 0;
                        } else {
                            mCompareTimes++;
                            isUserExit = false;
                        }
                        if (mCompareTimes >= 3) {
                            TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTOUTCOUNT;
                            overCompareTimes();
                        }
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(message)) {
                            ToastManager.showToast(context, message);
                        }
                        // The temporary capture is deleted whatever the compare result.
                        FileUtils.deleteFile(photoPath);//删除图片
                        // The remaining steps run only while TheoryManager.isFaceAuth equals
                        // CONFORM.
                        if (TheoryManager.getInstance().isFaceAuth != TheoryManager.CONFORM) {
                            return;
                        }
                        // Once the compare limit has been reached, sign-out intent is dropped and
                        // no upload or period record follows.
                        if (TheoryManager.getInstance().tOnReStartState == TheoryManager.ALERTOUTCOUNT) {
                            isUserExit = false;
                            return;
                        }
                        // A sign-out capture that passed closes the period: putMinutePeriod runs
                        // with type "js", and its callback calls syncPeriodRecord whatever success
                        // flag it receives.
                        if (isUserExit && isSuccess) {
                            TheoryManager.getInstance().putMinutePeriod(new TheoryManager.StartCompleteListener() {
                                @Override
                                public void onCompleteListener(boolean isSuccess) {
                                    syncPeriodRecord();
                                }
                            }, "js");
                            isUserExit = false;
                        } else {
                            // Otherwise a non-empty photo from the compare becomes the avatar. The
                            // "face" entry is removed first so a request-14 result cannot reuse
                            // it.
                            if (!TextUtils.isEmpty(photo)) {
                                SPManager.remove(context, "face");
                                if (indexForAvatar == 0) {
                                    firstAddAvatar(photo);
                                } else {
                                    updateAvatar(photo);
                                }
                            }
                            // With no running session, isFaceAuth goes back to NONE so CONFORM
                            // does not carry over to a later capture.
                            if (!TheoryManager.getInstance().isStart) {
                                TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                            }
                        }
                    }
                };
                FaceDetectManager.handlePicPath(completeFaceCompareListener, path, context);
            } else {
                // A cancelled camera drops any pending sign-out.
                isUserExit = false;
            }
        } else if (requestCode == 14) {
            // Request 14 repeats the post-compare steps without checking resultCode, and takes the
            // photo from the SPManager "face" entry instead of a compare callback.
            if (TheoryManager.getInstance().isFaceAuth != TheoryManager.CONFORM) {
                return;
            }
            if (TheoryManager.getInstance().tOnReStartState == TheoryManager.ALERTOUTCOUNT) {
                isUserExit = false;
                return;
            }
            if (isUserExit) {//如果是用户退出,人脸认证通过后结束学习周期
                TheoryManager.getInstance().putMinutePeriod(new TheoryManager.StartCompleteListener() {
                    @Override
                    public void onCompleteListener(boolean isSuccess) {
                        syncPeriodRecord();
                    }
                }, "js");
                isUserExit = false;
            } else {
                String photo = SPManager.getString(context, "face", "");
                if (!TextUtils.isEmpty(photo)) {
                    SPManager.remove(context, "face");
                    if (indexForAvatar == 0) {
                        firstAddAvatar(photo);
                    } else {
                        updateAvatar(photo);
                    }
                }
                if (!TheoryManager.getInstance().isStart) {
                    TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                }
            }
        } else if (requestCode == 16) {
            if (resultCode == RESULT_OK) {
                //签署后同已签署时一样进入：姓名、头像、TCP链接
                nameTV.setText(TheoryManager.getInstance().mStudentInfo.getName());
                checkAvatar();
                tXLDialog("请稍后", "正在拼命与服务器建立链接...");
                connectTCP();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sign-out is offered only while TheoryManager reports an active session.
        if (TheoryManager.getInstance().isStart) {
            signOutBtn.setVisibility(View.VISIBLE);
        } else {
            signOutBtn.setVisibility(View.INVISIBLE);
        }
        if (TheoryManager.getInstance().mStudentInfo != null) {
            // Zero or missing need time skips the refresh. Otherwise, for example, "30" learned of
            // "60" needed shows 50%.
            if (Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime, "0")) != 0) {//必备数据校验
                int progressPercent = (100 * Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime, "0")) / Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime, "0")));
                progressTV.setText("已学习时间" + Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime, "0")) + "分钟，进度：" + progressPercent + "%");
            }
        }
    }

    /**
     * 连接TCP长链接
     */
    final void connectTCP() {
        // Connection setup runs on a new thread. Each callback moves its UI work back to the main
        // thread through avatarImg.post.
        new Thread(() -> {
            XLTCPRequestManager.getInstance(context).connect(new XLTCPRequestManager.CompleteListener() {
                @Override
                public void onCompleteListener(boolean isSuccess) {
                    avatarImg.post(() -> {
                        dialogShowMessage.dismiss();
                        // A failed first connect ends the session with NOCONNECT while the app is
                        // in the foreground. In the background it calls connectTCP again, which
                        // starts another thread for each retry.
                        if (!isSuccess) {//连接失败
                            TheoryManager.getInstance().sessionResultCode = "NOCONNECT";
                            if (AppUtils.isAppForeground(context)) {
                                backToMain(false);
                            } else {
                                connectTCP();
                            }
                        }
                    });
                }
            });
            // These listeners are assigned after connect is called, on the same worker thread. A
            // failure reported through tReconnectComplete ends the session with NOCONNECT right
            // away, with no foreground check.
            XLTCPRequestManager.getInstance(context).tReconnectComplete = new XLTCPRequestManager.CompleteListener() {
                @Override
                public void onCompleteListener(boolean isSuccess) {
                    avatarImg.post(() -> {
                        if (!isSuccess) {//连接失败
                            TheoryManager.getInstance().sessionResultCode = "NOCONNECT";
                            backToMain(false);
                        }
                    });
                }
            };
            XLTCPRequestManager.getInstance(context).tResultComplete = new XLTCPRequestManager.ReciveCompleteListener() {
                @Override
                public void onCompleteListener(String resultString) {
                    //接收服务器返回的登录状态，0正常，1数据异常，2用户登录异常，3学习时间异常
                    //注意，回调地址是Thread
                    avatarImg.post(() -> {
                        // Every status string is stored as sessionResultCode before it is checked.
                        // Any value other than "0" ends the session through backToMain(false), and
                        // "2" also shows a long toast first.
                        TheoryManager.getInstance().sessionResultCode = resultString;
                        if (!Objects.equals(resultString, "0")) {
                            if (resultString.equals("2")) {
                                ToastManager.showLongToast(context, "已在其他设备上登录");
                            }
                            backToMain(false);
                        } else {
                            //判断当日学习时间
                            int thisLearnTime = (int) (TheoryManager.getInstance().tCurrentAccumulate / 60);
                            int totalLearnTime = Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime, "0")) + (int) (TheoryManager.getInstance().tCurrentAccumulate / 60);
                            if (thisLearnTime >= Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_todayCanLearnTime, "0"))) {
                                TheoryManager.getInstance().sessionResultCode = "504";
                                backToMain(false);
                                return;
                            }
                            if (totalLearnTime >= Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime, "0"))) {
                                TheoryManager.getInstance().sessionResultCode = "505";
                                backToMain(false);
                            }
                        }
                    });
                }
            };
        }).start();
    }

    /**
     * 同步学习周期
     */
    private void syncPeriodRecord() {
        // Posts the period record as JSON with learnBh from TheoryManager.tSPManager_KTBH, the
        // student id from LUser, the face match rate and face image from TheoryManager statics,
        // and learn type "js".
        String url = AddressManager.syncPeriodRecord();
        //POST参数
        String learnBh = "learnBh";
        String studentBh = "studentBh";
        String terminalName = "安卓";
        // Device description built as brand/release/model/app version name, joined with slashes.
        String terminalType = Build.BRAND + "/" + Build.VERSION.RELEASE + "/"
                + Build.MODEL + "/" + AppUtils.getAppVersionName(context);
        String sameRate = "sameRate";//比对率
        // The rate is turned into a string by concatenation with an empty string.
        final String sameRate_value = "" + TheoryManager.tPostFaceRate;
        String photo = "photo";//认证人脸Base64
        final String photo_value = TheoryManager.tPostFaceString;
        String learnType = "learnType";
        final String learnType_value = "js";
        Map<String, String> requestBodyMap = new HashMap<>();
        requestBodyMap.put(learnBh, TheoryManager.tSPManager_KTBH);
        requestBodyMap.put(studentBh, LUser.getLUser(context).getStudentId());
        requestBodyMap.put("terminalName", terminalName);
        requestBodyMap.put("terminalType", terminalType);
        requestBodyMap.put(sameRate, sameRate_value);
        requestBodyMap.put(photo, photo_value);
        requestBodyMap.put(learnType, learnType_value);
        JSONObject jsonObject = new JSONObject(requestBodyMap);
        //设置请求头
        Map<String, String> headerMap = new HashMap<>();
        // The access token is sent as the Authorization header exactly as stored, with no prefix.
        headerMap.put("Authorization", LUser.getLUser(context).getAccessToken());
        // 15000 is the request timeout in milliseconds.
        new XY_VolleyRequest<JSONObject>(context).jsonObjectRequest(Request.Method.POST, url, jsonObject, headerMap, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    String resultCode = jsonObject.getString("resultCode");
                    // resultCode "0" ends everything locally: session flags are reset, TCP is
                    // closed on a background thread, child screens are closed, the stored user is
                    // cleared and this screen finishes. Any other code, or a reply that cannot be
                    // parsed, only shows a retry toast.
                    if (resultCode.equals("0")) {
                        TheoryManager.getInstance().isStart = false;
                        TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    XLTCPRequestManager.getInstance(context).close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                        finishChildActivity();
                        LUser.setLUser(context, null);
                        finish();
                    } else {
                        ToastManager.showToast(context, "签退失败，请重试");
                    }
                } catch (Exception e) {
                    ToastManager.showToast(context, "签退失败，请重试");
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // HTTP 403 is treated like TCP status "2" and ends the session through
                // backToMain(false). Any other network error only shows a toast, so the session
                // stays open.
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 403) {
                    TheoryManager.getInstance().sessionResultCode = "2";
                    backToMain(false);
                    return;
                }
                ToastManager.showToast(context, "签退失败，请重试,(网络原因)");
            }
        });
    }

    /**
     * Uploads a base64 face as the first avatar. On "0" the image is decoded and shown, kept in
     * TheoryManager.tUserFaceCompare and in SPManager "tUserFaceCompare", and isUpLoadPhoto is
     * set. "-2" is passed to the TCP result listener as "2", ending the session. Other codes offer
     * a retake.
     */
    private void firstAddAvatar(final String base64) {
        String url = AddressManager.uploadStuChangePic();
        dialog.show();
        //上传
        Map<String, String> requestBodyMap = new HashMap<>();
        requestBodyMap.put("newImg", base64);
        JSONObject jsonObject = new JSONObject(requestBodyMap);
        //设置请求头
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<JSONObject>(this).jsonObjectRequest(Request.Method.POST, url, jsonObject, headerMap, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                dialog.dismiss();
                try {
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("0")) {
                        Bitmap bitmap = ImageUtils.decodeBase64ToBitmap(base64);
                        avatarImg.setImageBitmap(bitmap);
                        TheoryManager.getInstance().tUserFaceCompare = bitmap;
                        SPManager.put(context, "tUserFaceCompare", base64);
                        isUpLoadPhoto = true;
                    } else if (resultCode.equals("-2")) {
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    } else {
                        tXLAlert("用户信息提示", "未检测到用户人脸信息（或存在异常），请重试", (dialog, which) -> {
                            indexForAvatar = 0;
                            TheoryManager.getInstance().isBackButtonAction = false;
                            goToFaceDetector();
                        });
                    }
                } catch (Exception e) {
                    ToastManager.showToast(context, getResources().getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                // Falls back to the load_fail string when Volley gives no message.
                if (volleyError.getLocalizedMessage() == null) {
                    ToastManager.showToast(context, getResources().getString(R.string.load_fail));
                } else {
                    ToastManager.showToast(context, volleyError.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 更改头像
     *
     * @param photo 头像Base64
     */
    private void updateAvatar(String photo) {
        // Sets the restart state to ALERTCANCEL before the request is sent, so it holds whatever
        // the upload returns.
        TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTCANCEL;
        String url = AddressManager.uploadStuApplyPic();
        dialog.show();
        Map<String, String> requestBodyMap = new HashMap<>();
        requestBodyMap.put("newPhoto", photo);
        JSONObject jsonObject = new JSONObject(requestBodyMap);
        //设置请求头
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<JSONObject>(this).jsonObjectRequest(Request.Method.POST, url, jsonObject, headerMap, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                dialog.dismiss();
                try {
                    String resultCode = jsonObject.getString("resultCode");
                    // The server's msg is shown for every parsed reply. A non-zero code also
                    // finishes this screen, while success leaves the displayed avatar unchanged.
                    ToastManager.showToast(context, jsonObject.getString("msg"));
                    if (!resultCode.equals("0")) {
                        finish();
                    }
                } catch (Exception e) {
                    ToastManager.showToast(context, getResources().getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                ToastManager.showToast(context, "" + volleyError.getMessage());
            }
        });
    }

    /**
     * Builds four rows from parallel arrays read by the same index. The arrays must keep equal
     * length and the order that setListViewClickEvent's switch relies on: 0 courses, 1 practice, 2
     * records, 3 questions.
     */
    private void initListView() {
        int[] images = {R.drawable.main_list_item1, R.drawable.main_list_item2, R.drawable.main_list_item3, R.drawable.main_list_4};
        String[] titles = {"我的课程", "同步练习-(不计学时)", "学习记录", "常见问题"};
        // Empty progress texts; MySimpleAdapter hides the progress view on every row anyway.
        String[] progress = {"", "", "", ""};
        String[] details = {"驾驶员培训理论视频学习", "驾驶员培训理论习题练习", "驾驶员培训理论学习记录", "常见问题解答"};
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < images.length; i++) {
            // The raw map takes mixed values: an int drawable id and strings, keyed by the names
            // passed to the adapter.
            Map map = new HashMap();
            map.put("img", images[i]);
            map.put("title", titles[i]);
            map.put("progress", progress[i]);
            map.put("detail", details[i]);
            list.add(map);
        }
        //创建SimpleAdapter适配器将数据绑定到item显示控件上
        adapter = new MySimpleAdapter(this,
                list,
                R.layout.layout_main_listview,
                new String[]{"img", "title", "progress", "detail"},
                new int[]{R.id.img, R.id.titleTV, R.id.progressItemTV, R.id.detailTV});
        listView.setAdapter(adapter);
    }

    /**
     * 设置ListView的点击事件
     */
    private void setListViewClickEvent() {
        // Installed only from checkAvatar, so rows do nothing before it runs. A click is refused,
        // in order, when there is no server connection, the token is shorter than 10 characters or
        // the student id is shorter than 5. A missing photo, unless one was uploaded here, prompts
        // a capture.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (!TheoryManager.getInstance().isSeverConnect) {
                ToastManager.showToast(context, "等待与服务器建立链接");
                return;
            }
            if (LUser.getLUser(context).getAccessToken().length() < 10) {
                ToastManager.showToast(context, "用户验证信息不存在");
                return;
            }
            if (LUser.getLUser(context).getStudentId().length() < 5) {
                ToastManager.showToast(context, "学员编号不存在");
                return;
            }
            if (TextUtils.isEmpty(TheoryManager.getInstance().mStudentInfo.getPhoto()) && !isUpLoadPhoto) {//如果未获取到用户头像信息，提示拍照认证
                tXLAlert("用户信息提示", "未检测到用户头像信息，请拍照进行认证", (dialog, which) -> {
                    indexForAvatar = 0;
                    TheoryManager.getInstance().isBackButtonAction = false;
                    goToFaceDetector();
                });
            } else {
                // Row positions follow the array order in initListView.
                switch (i) {
                    case 0:
                        startActivity(new Intent(context, CourseListActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(context, KnowledgeListActivity.class));
                        break;
                    case 2:
                        startActivity(new Intent(context, LearningRecordActivity.class));
                        break;
                    case 3:
                        Intent intentWeb = new Intent(context, WebViewActivity.class);
                        // The common-questions address goes to WebViewActivity under the "url"
                        // extra.
                        intentWeb.putExtra("url", AddressManager.queryCommonQuestions());
                        startActivity(intentWeb);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 获取购课信息
     */
    private void checkBuyCourseInfo() {
        // GET with the access token. "-2" is passed to the TCP result listener as "2", other
        // non-zero codes show the server msg, and "0" does nothing. Parse errors are only printed,
        // and network errors show load_fail.
        String url = AddressManager.getBuyCourseInfo();
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<String>(context).stringRequest(Request.Method.GET, url, null, headerMap, 15000, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String resultCode = jsonObject.getString("resultCode");
                    if (!resultCode.equals("0")) {
                        if (resultCode.equals("-2")) {
                            XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                        } else {
                            ToastManager.showToast(context, jsonObject.getString("msg"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastManager.showToast(context, getString(R.string.load_fail));
            }
        });
    }

    /**
     * 检测头像信息
     */
    final void checkAvatar() {
        // With no photo URL, the face-compare bitmap is cleared and a capture is requested. Here
        // the click listener is installed at once; with a photo it is installed only after the
        // image has loaded.
        if (TextUtils.isEmpty(TheoryManager.getInstance().mStudentInfo.getPhoto())) {
            TheoryManager.getInstance().tUserFaceCompare = null;//未获取到头像数据
            tXLAlert("用户信息提示", "未检测到用户头像信息，请上传用户头像", (dialog, which) -> {
                indexForAvatar = 0;
                TheoryManager.getInstance().isBackButtonAction = false;
                goToFaceDetector();
            });
            setListViewClickEvent();
        } else {
            // Glide loads the photo URL as a bitmap without writing it to its disk cache.
            Glide.with(context).load(TheoryManager.getInstance().mStudentInfo.getPhoto()).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap glideBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    try {
                        // On any load problem backToMain(false) uses whatever sessionResultCode
                        // holds. If that is "0", it clears the user and finishes without a dialog.
                        if (glideBitmap == null) {
                            ToastManager.showToast(context, "加载头像失败");
                            backToMain(false);
                            return;
                        }
                        // The bitmap is compressed at quality 40 before use. That same bitmap is
                        // shown, kept in TheoryManager.tUserFaceCompare, and stored in SPManager
                        // as JPEG base64 at quality 100.
                        glideBitmap = ImageUtils.compressByQuality(glideBitmap, 40);
                        avatarImg.setImageBitmap(glideBitmap);
                        TheoryManager.getInstance().tUserFaceCompare = glideBitmap;
                        SPManager.put(context, "tUserFaceCompare", ImageUtils.encodeBitmapToBase64(glideBitmap, Bitmap.CompressFormat.JPEG, 100));
                        setListViewClickEvent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastManager.showToast(context, "加载头像失败");
                        backToMain(false);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    ToastManager.showToast(context, "加载头像失败");
                    backToMain(false);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Back with an active session clears tStartComplete and asks for a sign-out face capture.
        // Without a session, TCP is closed on a background thread and the screen finishes. Unlike
        // the hardware back key, this leaves the stored user as it is.
        if (viewId == R.id.back) {
            if (TheoryManager.getInstance().isStart) {//当前存在未签退情况，检测一次人脸
                TheoryManager.getInstance().tStartComplete = null;
                tXLAlert("用户信息提示", "当前存在未签退学时，前往签退页面", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        isUserExit = true;
                        TheoryManager.getInstance().isBackButtonAction = false;
                        goToFaceDetector();
                    }
                });
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XLTCPRequestManager.getInstance(context).close();
                    }
                }).start();
                finish();
            }
        } else if (viewId == R.id.userExit) {
            // The sign-out button skips the prompt and goes straight to a sign-out capture.
            isUserExit = true;
            TheoryManager.getInstance().isBackButtonAction = false;
            goToFaceDetector();
        } else if (viewId == R.id.ll1) {//问题反馈
            startActivity(new Intent(context, FeedbackActivity.class));
        } else if (viewId == R.id.ll2) {//申请信息维护
            startActivity(new Intent(context, ApplyInfoActivity.class));
        } else if (viewId == R.id.avatarImg) {
            // Tapping the avatar starts a capture whose result takes the first-upload path.
            indexForAvatar = 0;
            TheoryManager.getInstance().isBackButtonAction = false;
            goToFaceDetector();
        }
    }


    /**
     * 回到主页
     *
     * @param isReturn 为true时确认后直接退出，否则确认后进行人脸认证签退
     */
    public void backToMain(boolean isReturn) {
        // Session flags are reset, TCP is closed on a background thread and child screens are
        // closed before the code is read, so every outcome below leaves the session ended.
        TheoryManager.getInstance().isStart = false;
        TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XLTCPRequestManager.getInstance(context).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        finishChildActivity();
        // Code "0" finishes quietly after clearing the user.
        if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "0")) {
            LUser.setLUser(context, null);
            finish();
        } else {
            String message = "";
            String resultCode = TheoryManager.getInstance().sessionResultCode;
            // Codes other than 3, 4, 503, 504 and 505 get an error dialog whose confirm clears the
            // user and finishes. "1", "2", "NOCONNECT" and "502" each have their own text. "404"
            // keeps the literal text "404", and any other code gets the transmission message.
            if (!(resultCode.equals("3") || resultCode.equals("4") || resultCode.equals("503") || resultCode.equals("504") || resultCode.equals("505"))) {
                message = "404";
                if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "1")) {
                    message = "数据处理异常，请稍后再试";
                } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "2")) {
                    message = "账号已在其他设备登录";
                } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "NOCONNECT")) {
                    message = "网络异常，请稍后再试";
                } else if (!Objects.equals(TheoryManager.getInstance().sessionResultCode, "404")) {
                    if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "502")) {
                        message = "学员身份信息异常";
                    } else {
                        message = "数据传输异常，请检查网络连接是否正确";
                    }
                }
                tXLAlert("提示", message, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        LUser.setLUser(context, null);
                        finish();
                    }
                });
                // Reset to "0" as soon as the dialog is queued, so a later backToMain call with no
                // new code finishes without a dialog.
                TheoryManager.getInstance().sessionResultCode = "0";
            } else {
                // For limit and timing codes, isReturn picks the confirm action. True clears the
                // user and finishes; false starts a sign-out face capture with isUserExit set. The
                // code is not reset in this branch.
                if (isReturn) {
                    if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "3")) {
                        message = "已经太晚了，您该休息一会儿";
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "4")) {
                        message = "登录超时，请重新进入理论学习";
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "503")) {
                        // The isTryToken extra, default true, picks between the trial-over text
                        // and the quota-reached text for 503, 504 and 505.
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "理论学习时长已学满";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "504")) {
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "今日的学习内容已完成，请明天继续学习吧(^-^)";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "505")) {
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "学习任务已完成(^-^)";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    }
                    tXLAlert("提示", message, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            LUser.setLUser(context, null);
                            finish();
                        }
                    });
                } else {
                    // Same code-to-message mapping as the isReturn branch; only the confirm action
                    // differs.
                    if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "3")) {
                        message = "已经太晚了，您该休息一会儿";
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "4")) {
                        message = "登录超时，请重新进入理论学习";
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "503")) {
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "理论学习时长已学满";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "504")) {
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "今日的学习内容已完成，请明天继续学习吧(^-^)";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    } else if (Objects.equals(TheoryManager.getInstance().sessionResultCode, "505")) {
                        if (!getIntent().getBooleanExtra("isTryToken", true)) {
                            message = "学习任务已完成(^-^)";
                        } else {
                            message = "试学时间已到，请您回到主页后，重新进入远程理论进行购买。";
                        }
                    }
                    tXLAlert("提示", message, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            isUserExit = true;
                            TheoryManager.getInstance().isBackButtonAction = false;
                            goToFaceDetector();
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes the course list, video and learning record screens through their static instance
     * fields, skipping any that are null.
     */
    private void finishChildActivity() {
        if (CourseListActivity.instance != null) {
            CourseListActivity.instance.finish();
        }
        if (VideoPlayActivity.instance != null) {
            VideoPlayActivity.instance.finish();
        }
        if (LearningRecordActivity.instance != null) {
            LearningRecordActivity.instance.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With an active session the sign-out prompt is queued and false is returned without
        // calling super.onKeyDown, so default back handling does not run and the screen stays
        // open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TheoryManager.getInstance().isStart) {//当前存在未签退情况，检测一次人脸
                TheoryManager.getInstance().tStartComplete = null;
                tXLAlert("用户信息提示", "当前存在未签退学时，前往签退页面", (dialog, which) -> {
                    isUserExit = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TheoryManager.getInstance().isBackButtonAction = false;
                        }
                    }).start();
                    goToFaceDetector();
                });
            } else {
                // Without a session, TCP is closed and the stored user is cleared on a background
                // thread, then default back handling runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XLTCPRequestManager.getInstance(context).close();
                        LUser.setLUser(context, null);
                    }
                }).start();
                return super.onKeyDown(keyCode, event);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * SimpleAdapter that binds the four keys as usual, then hides progressItemTV on every row.
     */
    public static class MySimpleAdapter extends SimpleAdapter {

        MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // super.getView inflates or reuses the row and binds its values. Hiding afterwards
            // keeps the view hidden even on reused rows.
            view = super.getView(i, view, viewGroup);
            //获取到子View
            (view.findViewById(R.id.progressItemTV)).setVisibility(View.GONE);
            return view;
        }
    }
}
