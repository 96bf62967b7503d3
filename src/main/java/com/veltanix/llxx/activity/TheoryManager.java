/*
 * Tracks a student's class session as one shared instance. getToken checks the device clock
 * against the server, stores the login record, then loads the student profile into mStudentInfo
 * and shared preferences. A face-check result from startNewCamera reaches setIsFaceAuth, where
 * CONFORM either opens a session (upload stored slices, then post a "ks" record with a new session
 * number) or posts an "xxz" record for the open one. tSetManagerStart, pauseManager and endManager
 * move a small state machine that drives the shared Chronometer, and tAddCalculateTime stores each
 * elapsed slice through XLSPManager and triggers an upload. Results return through listener fields
 * set by callers, and token failures go to XLTCPRequestManager's tResultComplete as "2".
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Chronometer;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.veltanix.llxx.bean.Constants;
import com.veltanix.llxx.bean.Key;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.StudentInfo;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.AppUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:学员学时信息管理类
 */
public class TheoryManager {

    /**
     * Codes used by isFaceAuth and tCurrentState. ALERTOUTCOUNT and PAUSE share the value 202, so
     * a comparison on the number alone treats them as the same.
     */
    public static final int ALERTCANCEL = 200;
    public static final int ALERTOUTCOUNT = 202;
    public static final int CONFORM = 101;
    static final int END = 203;
    static final int INCONFORM = 102;
    public static final int NONE = 100;
    static final int PAUSE = 202;
    static final int START = 201;

    private static String TAG = "TheoryManager";
    private static TheoryManager instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static TheoryManager getInstance() {
        if (instance == null) {
            synchronized (TheoryManager.class) {
                if (instance == null) {
                    instance = new TheoryManager();
                }
            }
        }
        return instance;
    }

    private TheoryManager() {
    }

    /**
     * Wall-clock millis, as a string, when the current slice began. tSetManagerStart sets it and
     * tAddCalculateTime moves it forward, so each stored slice starts where the previous one
     * ended.
     */
    private String splinterStart;
    /**
     * True only after a "ks" post returned resultCode "0". getToken clears it, and setIsFaceAuth
     * uses it to choose between opening a session and posting "xxz".
     */
    public boolean isStart = false;
    public boolean isBackButtonAction = false;


    public Boolean isSeverConnect = false;

    //当前面部识别步骤
    public int isFaceAuth = NONE;

    /**
     * Only NONE, START and END are assigned. START stops tSetManagerStart from restarting a
     * running slice, and END makes endManager return at once.
     */
    private int tCurrentState = NONE;

    XLSPManager tSPManager = new XLSPManager();

    public Context mContext;

    public Bitmap tUserFaceCompare = null;

    /**
     * Sent as sameRate and photo with every sync post. This class only reads these two static
     * fields.
     */
    public static float tPostFaceRate = 0;

    public static String tPostFaceString = null;

    /**
     * The current session number, static and shared. syncPeriodRecord sets it on each "ks", and
     * every slice and "xxz" post uses it until the next one.
     */
    public static String tSPManager_KTBH = null;
    /**
     * Copied into each stored slice as tKCBM and tTITLE, then uploaded as chapterSign and
     * periodInfo.
     */
    public String tSPManager_KCBM = null;

    public String tSPManager_Content = null;

    //当前课堂累计时间
    public long tCurrentAccumulate = 0;

    /**
     * 学员信息
     */
    public StudentInfo mStudentInfo = new StudentInfo();

    //成绩完成与否
    String sessionResultCode = "0";

    /**
     * Set by a caller. Every successful token response sets it back to null, and each use here
     * checks for null first.
     */
    public Chronometer timer = null;

    public Boolean isCameraShow = false;

    public long tSleepTime = 0;

    public int tOnReStartState = NONE;
    public long tJustShow = 0;

    CameraApplyCompleteListener tCameraApply;
    public CameraCompleteListener tCameraComplete;

    /**
     * Must be set before getToken succeeds, because getStudentInfo calls it without a null check.
     * It receives null on every failure.
     */
    TheoryCompleteListener tStudentComplete = null;

    /**
     * Told whether the "ks" post opened the session. It is optional and checked for null before
     * each call.
     */
    public StartCompleteListener tStartComplete = null;

    ToApplyPhotoActivityCompleteListener toApply;

    public interface ToApplyPhotoActivityCompleteListener {
        void onCompleteListener();
    }

    public interface CameraApplyCompleteListener {
        void onCompleteListener();
    }

    public interface StartCompleteListener {
        void onCompleteListener(boolean isStart);
    }

    interface CompleteListener {
        void onCompleteListener(String error, boolean isSuccess);
    }

    interface TheoryCompleteListener {
        void onCompleteListener(StudentInfo info);
    }

    public interface CameraCompleteListener {
        void onCompleteListener(String face, boolean isSame);
    }

    /**
     * 获取学员唯一标识符，并保存token
     */
    void getToken(final boolean isTry, final Context context, final CompleteListener complete) {
        // Resets the session flags first, so a new login always starts with no open session and no
        // face result.
        mContext = context;
        isStart = false;
        isFaceAuth = NONE;
        String url;
        // isTry picks the trial endpoint. Both endpoints take the value stored under
        // SP_KEY_REMOTE_IDCARD, or an empty string when none is stored.
        if (isTry) {
            url = AddressManager.getTryToken(SPManager.getString(context, Constants.SP_KEY_REMOTE_IDCARD, ""));
        } else {
            url = AddressManager.getToken(SPManager.getString(context, Constants.SP_KEY_REMOTE_IDCARD, ""));
        }
        XY_VolleyRequest<String> stringXY_volleyRequest = new XY_VolleyRequest<>(mContext);
        stringXY_volleyRequest.stringRequest(
                Request.Method.GET,
                url, null,
                null,
                15000, new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String resultCode = jsonObject.getString(Key.RESULT_CODE);
                            switch (resultCode) {
                                case "0":
                                    //成功
                                    //校准时间
                                    String systemDate1 = jsonObject.getJSONObject("record").getLong("systemDate") + "";
                                    Long l = Long.valueOf(systemDate1);
                                    long l1 = System.currentTimeMillis();
                                    long l2 = l1 - l;
                                    timer = null;
                                    // Refuses the login when the device clock differs from the
                                    // server's systemDate by more than 300000 ms, in either
                                    // direction. For example, a device 360000 ms ahead gives l2 =
                                    // 360000 and fails, while one 240000 ms behind gives -240000
                                    // and passes.
                                    if (Math.abs(l2) > 300000) {
                                        //系统时间错误，请检查
                                        complete.onCompleteListener("系统时间有误，请检查。\n时间问题会影响学时不能正常上传", false);
                                    } else {
                                        Gson gson = new Gson();
                                        // The record is saved as the logged-in user before
                                        // anything else runs, because getStudentInfo and every
                                        // later post read its access token for the Authorization
                                        // header.
                                        LUser lUser = gson.fromJson(jsonObject.getJSONObject("record").toString(), LUser.class);
                                        LUser.setLUser(context, lUser);

                                        //获取成功
                                        setIsFaceAuth(context, NONE);
                                        //获取学员
                                        getStudentInfo();
                                        // Success is reported right away, after the face state is
                                        // reset to NONE. The student profile arrives later and
                                        // asynchronously, through tStudentComplete.
                                        complete.onCompleteListener(null, true);
                                    }

                                    break;
                                // On "-2" the caller's listener is never called. Only
                                // XLTCPRequestManager hears about it, with "2".
                                case "-2":
                                    //TOKEN 验证失败
                                    XLTCPRequestManager.getInstance(mContext).tResultComplete.onCompleteListener("2");
                                    break;
                                default:
                                    complete.onCompleteListener(jsonObject.getString("msg"), false);
                            }
                        } catch (Exception e) {
                            // Any parse failure, such as a missing record or systemDate, is
                            // reported as a failed login.
                            e.printStackTrace();
                            complete.onCompleteListener("JSON Convert Error - function name getToken", false);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        complete.onCompleteListener("获取学员唯一标识符失败", false);
                    }
                });
    }

    /**
     * 获取学员所有需要的数据
     */
    private void getStudentInfo() {
        // Posts an empty JSON body with the token header. On "0" it replaces mStudentInfo and
        // mirrors the needed, done and today-allowed time totals into shared preferences as
        // strings.
        String url = AddressManager.getStuInfo();
        Map<String, Object> stringObjectMap = new HashMap<>();
        JSONObject jsonObject = new JSONObject(stringObjectMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(mContext).getAccessToken());
        //jsonRequest
        XY_VolleyRequest<JSONObject> volleyRequest = new XY_VolleyRequest<>(mContext);
        volleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers,
                15000, new XY_VolleyCallBackListener<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        try {
                            Log.e(TAG, response.toString());
                            String resultCode = response.getString(Key.RESULT_CODE);
                            switch (resultCode) {
                                case "0":
                                    //成功
                                    Gson gson = new Gson();
                                    mStudentInfo = gson.fromJson(response.getJSONObject(Key.RECORD).toString(), StudentInfo.class);
                                    SPManager.put(mContext, Constants.SP_KEY_needLearnTime, String.valueOf(mStudentInfo.getNeedLearnTime()));
                                    SPManager.put(mContext, Constants.SP_KEY_hasLearnTime, String.valueOf(mStudentInfo.getHasLearnTime()));
                                    SPManager.put(mContext, Constants.SP_KEY_todayCanLearnTime, String.valueOf(mStudentInfo.getTodayCanLearnTime()));
                                    // A freshly loaded profile restarts the running total for the
                                    // current class at zero.
                                    tCurrentAccumulate = 0;
                                    tStudentComplete.onCompleteListener(mStudentInfo);
                                    break;
                                case "-2":
                                    //TOKEN 验证失败
                                    XLTCPRequestManager.getInstance(mContext).tResultComplete.onCompleteListener(
                                            "2");
                                    break;
                                default:
                                    // Other codes, exceptions and network errors all end with
                                    // tStudentComplete receiving null, except "-2", which only
                                    // signals the token failure.
                                    tStudentComplete.onCompleteListener(null);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage());
                            e.printStackTrace();
                            tStudentComplete.onCompleteListener(null);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tStudentComplete.onCompleteListener(null);
                    }
                });
    }

    /**
     * Stores the face-check state and drops tCameraComplete. Only CONFORM leads to network work:
     * "ks" then syncPeriodRecord while no session is open, or an "xxz" post once one is.
     */
    void setIsFaceAuth(final Context context, int state) {
        isFaceAuth = state;
        tCameraComplete = null;
        //当开始时，请求同步开始时间
        if (state == CONFORM) {
            if (!isStart) {
                // The "ks" upload sends every stored slice. Its callback ignores the boolean and
                // opens the session even after a failed upload. On "-2" or a 403 the callback
                // never runs, so no session opens.
                putMinutePeriod(new TheoryManager.StartCompleteListener() {
                    @Override
                    public void onCompleteListener(boolean isStart) {
                        syncPeriodRecord(context);
                    }
                }, "ks");
            } else {
                // The session is already open, so this posts an "xxz" record under the current
                // session number with the latest face rate and photo.
                String url = AddressManager.syncPeriodRecord();

                Map<String, Object> stringObjectMap = new HashMap<>();
                stringObjectMap.put("learnBh", tSPManager_KTBH);
                stringObjectMap.put("studentBh", LUser.getLUser(context).getStudentId());
                stringObjectMap.put("terminalName", "安卓");
                stringObjectMap.put("terminalType", android.os.Build.BRAND + "/" +
                        android.os.Build.VERSION.RELEASE + "/" + android.os.Build.MODEL + "/" +
                        AppUtils.getAppVersionName(mContext));
                stringObjectMap.put("sameRate", String.valueOf(tPostFaceRate));
                stringObjectMap.put("photo", tPostFaceString);
                stringObjectMap.put("learnType", "xxz");
                JSONObject jsonObject = new JSONObject(stringObjectMap);

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", LUser.getLUser(context).getAccessToken());
                XY_VolleyRequest<JSONObject> volleyRequest = new XY_VolleyRequest<>(context);
                volleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers,
                        15000, new XY_VolleyCallBackListener<JSONObject>() {
                            @Override
                            public void onSuccessResponse(JSONObject response) {
                                try {
                                    String code = response.getString("resultCode");
                                    // A non-"0" code sends "-1" to XLTCPRequestManager and shows
                                    // the server's msg as a toast. A "0" needs nothing further.
                                    if (!code.equals("0")) {
                                        //验证失败
                                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener(
                                                "-1");
                                        ToastManager.showToast(context, response.getString("msg"));
                                    }
                                } catch (Exception e) {
                                    XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener(
                                            "-1");
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A 403 counts as a token failure ("2"). Other errors, including
                                // timeouts with no networkResponse, send "-1".
                                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                                    //TOKEN 验证失败
                                    XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener(
                                            "2");
                                } else {
                                    XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener(
                                            "-1");
                                }
                            }
                        });
            }
        }
    }

    //开学
    private void syncPeriodRecord(final Context context) {
        // Starts a class by creating a new session number and posting it with learnType "ks".
        // tStartComplete, if set, receives the outcome.
        String url = AddressManager.syncPeriodRecord();
        //获取Key
        TheoryManager.getInstance();
        // A new session number for each opened session: whole seconds since the epoch, as a
        // string. For example, 1234567890 ms gives "1234567", so two opens within the same second
        // share a number.
        TheoryManager.tSPManager_KTBH = System.currentTimeMillis() / 1000 + "";

        Map<String, Object> stringObjectMap = new HashMap<>();
        stringObjectMap.put("learnBh", tSPManager_KTBH);
        stringObjectMap.put("studentBh", LUser.getLUser(context).getStudentId());
        stringObjectMap.put("terminalName", "安卓");
        // terminalType joins brand, OS release, model and app version with slashes. The "xxz" post
        // builds it the same way.
        stringObjectMap.put("terminalType", android.os.Build.BRAND + "/" +
                android.os.Build.VERSION.RELEASE + "/" + android.os.Build.MODEL + "/" +
                AppUtils.getAppVersionName(mContext));
        stringObjectMap.put("sameRate", String.valueOf(tPostFaceRate));
        stringObjectMap.put("photo", tPostFaceString);
        stringObjectMap.put("learnType", "ks");
        JSONObject jsonObject = new JSONObject(stringObjectMap);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());
        XY_VolleyRequest<JSONObject> volleyRequest = new XY_VolleyRequest<>(context);
        volleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers,
                15000, new XY_VolleyCallBackListener<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        try {
                            String code = response.getString("resultCode");
                            // Only resultCode "0" counts as started. Any other code leaves isStart
                            // false but still calls tStartComplete.
                            isStart = code.equals("0");
                            if (TheoryManager.getInstance().tStartComplete != null) {
                                TheoryManager.getInstance().tStartComplete.onCompleteListener(isStart);
                            }

                        } catch (Exception e) {
                            if (TheoryManager.getInstance().tStartComplete != null) {
                                TheoryManager.getInstance().tStartComplete.onCompleteListener(false);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isStart = false;
                        // On 403 only the token-failure signal fires, and tStartComplete is not
                        // told.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            //TOKEN 验证失败
                            XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener(
                                    "2");
                        } else {
                            if (TheoryManager.getInstance().tStartComplete != null) {
                                TheoryManager.getInstance().tStartComplete.onCompleteListener(isStart);
                            }
                        }
                    }
                });
    }

    /**
     * Starts a slice only when one is not already running, so repeated calls keep the first start
     * time. The chronometer base is reset to now so the display counts from zero.
     */
    void tSetManagerStart() {
        if (tCurrentState != START) {
            tCurrentState = START;
            splinterStart = String.valueOf(System.currentTimeMillis());
            if (timer != null) {
                timer.start();
                timer.setBase(SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Only a running slice can pause. This stops the chronometer and moves to END without storing
     * the slice; tAddCalculateTime must be called to keep the time.
     */
    void pauseManager() {
        if (tCurrentState == START) {
            endTimer();
            tCurrentState = END;
        }
    }

    /**
     * After a pause this returns at once and leaves the state at END. From NONE or START it stops
     * the chronometer and goes back to NONE. tSetManagerStart works from either END or NONE.
     */
    public void endManager() {
        if (tCurrentState == END) return;
        endTimer();
        tCurrentState = NONE;
    }

    private void endTimer() {
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Closes the slice from splinterStart to now, tags it with the session fields and the values
     * stored under SP_KEY_REMOTE_MOBILE and SP_KEY_REMOTE_IDCARD, saves it and asks
     * XLTCPRequestManager to upload. The new record's code stays NONEPOST, so a putMinutePeriod
     * call sends it only for "ks" or "js".
     */
    public void tAddCalculateTime() {
        XLSPManager.XLSPModel tModel = new XLSPManager.XLSPModel();
        tModel.start = splinterStart;
        tModel.end = String.valueOf(System.currentTimeMillis());
        tModel.tKTBH = tSPManager_KTBH;
        tModel.tKCBM = tSPManager_KCBM;
        tModel.tTITLE = tSPManager_Content;
        tModel.tSJH = SPManager.getString(mContext, Constants.SP_KEY_REMOTE_MOBILE, "");
        tModel.tSFZH = SPManager.getString(mContext, Constants.SP_KEY_REMOTE_IDCARD, "");
        tSPManager.saveTheoryInfo(mContext, tModel);
        //保存后即开始同步
        XLTCPRequestManager.getInstance(mContext).postTheroryInfo();
        // The next slice starts from a fresh reading taken after the save and upload call, so a
        // short gap between slices is not counted.
        splinterStart = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Uploads stored slices. "ks" or "js" sends every stored record, and any other learnType sends
     * only WAITHTTP ones. Records are marked HTTPSEND and saved before the request, so after a
     * failed request, calls other than "ks" or "js" skip them.
     */
    void putMinutePeriod(final TheoryManager.StartCompleteListener complete, final String learnType) {
        String url = AddressManager.putMinutePeriod();
        Map<String, Object> stringObjectMap = new HashMap<>();
        JSONArray jsonArray = new JSONArray();
        // Each stored slice becomes one entry built from tKTBH, tTITLE, start and tKCBM. Its end
        // time is not sent.
        for (XLSPManager.XLSPModel xlspModel :
                tSPManager.getTheoryInfo(TheoryManager.getInstance().mContext)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("periodBh", xlspModel.tKTBH);
                jsonObject.put("periodInfo", xlspModel.tTITLE);
                jsonObject.put("startTime", xlspModel.start);
                jsonObject.put("chapterSign", xlspModel.tKCBM);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (learnType.equals("ks") || learnType.equals("js")) {
                xlspModel.code = XLSPManager.HTTPSEND;

                jsonArray.put(jsonObject);
                // updateTheoryInfo finds the stored copy by its end value and replaces the first
                // record with that value.
                tSPManager.updateTheoryInfo(TheoryManager.getInstance().mContext, xlspModel);

            } else if (xlspModel.code.equals(XLSPManager.WAITHTTP)) {

                xlspModel.code = XLSPManager.HTTPSEND;

                jsonArray.put(jsonObject);
                tSPManager.updateTheoryInfo(TheoryManager.getInstance().mContext, xlspModel);
            }
        }
        // With nothing to send, no request is made and the caller is told it succeeded, so a
        // session can still open with no stored slices.
        if (jsonArray.length() == 0) {
            complete.onCompleteListener(true);
            return;
        }

        stringObjectMap.put("periodList", jsonArray);
        JSONObject jsonObject = new JSONObject(stringObjectMap);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(mContext).getAccessToken());
        XY_VolleyRequest<JSONObject> volleyRequest = new XY_VolleyRequest<>(mContext);
        volleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers,
                15000, new XY_VolleyCallBackListener<JSONObject>() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        try {
                            String resultCode = response.getString("resultCode");
                            switch (resultCode) {
                                // Codes "0" and "3" both clear the records marked HTTPSEND and
                                // report success.
                                case "0":
                                    tSPManager.clearSendTheory(TheoryManager.getInstance().mContext);
                                    complete.onCompleteListener(true);
                                    break;
                                case "3":
                                    tSPManager.clearSendTheory(TheoryManager.getInstance().mContext);
                                    complete.onCompleteListener(true);
                                    break;
                                // On "-2" the caller's listener is not called. Only the token
                                // failure is signalled, and the records stay marked HTTPSEND.
                                case "-2":
                                    //TOKEN 验证失败
                                    XLTCPRequestManager.getInstance(mContext).tResultComplete.onCompleteListener(
                                            "2");
                                    break;
                                default:
                                    complete.onCompleteListener(false);
                            }
                        } catch (Exception e) {
                            // A response that can't be parsed counts as a failed upload. The
                            // records stay marked HTTPSEND, so only a later "ks" or "js" call
                            // resends them.
                            complete.onCompleteListener(false);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            //TOKEN 验证失败
                            XLTCPRequestManager.getInstance(mContext).tResultComplete.onCompleteListener(
                                    "2");
                        } else {
                            complete.onCompleteListener(false);
                        }
                    }
                });
    }

    public void tCameraShow(final Context context) {
    }

    public void startCamera(final Context context, CameraCompleteListener tFaceComplete,
                            final int imageUrl) {

    }

    /**
     * Installs a listener that maps a face comparison to CONFORM or INCONFORM. isCameraShow blocks
     * reinstalling, and this class never sets it back to false, so a caller must clear it before
     * another check can be set up.
     */
    public void startNewCamera(final Context context) {
        if (!isCameraShow) {
            // Resetting to NONE also drops any earlier listener before the new one is stored.
            setIsFaceAuth(context, NONE);

            isCameraShow = true;
            tCameraComplete = new CameraCompleteListener() {
                @Override
                public void onCompleteListener(String face, boolean isSame) {
                    if (isSame) {
                        setIsFaceAuth(context, CONFORM);
                    } else {
                        setIsFaceAuth(context, INCONFORM);
                    }
                }
            };
        }
    }

    /**
     * 提交错题集
     * @param questionBh
     */
    public void submitAnswer(String questionBh, String status){
        // Posts one question's status as a one-element questionList with the stored token. Both
        // callbacks are empty, so the caller gets no result, and a JSON error is only printed.
        final String url = AddressManager.putWrongQue();
        try {

            JSONObject questionInfo = new JSONObject();
            questionInfo.put("questionBh", questionBh);   //题库ID
            questionInfo.put("status", status);

            JSONArray questionListArray=new JSONArray();
            questionListArray.put(questionInfo);

            JSONObject resultInfo = new JSONObject();
            resultInfo.put("questionList", questionListArray);

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", LUser.getLUser(mContext).getAccessToken());
            XY_VolleyRequest<JSONObject> volleyRequest = new XY_VolleyRequest<>(mContext);
            volleyRequest.jsonObjectRequest(Request.Method.POST, url, resultInfo, headers,
                    15000, new XY_VolleyCallBackListener<JSONObject>() {
                        @Override
                        public void onSuccessResponse(JSONObject response) {
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
