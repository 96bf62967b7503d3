/*
 * Plays the videos of one course in a NeutvPlayer view while the shared TheoryManager chronometer
 * counts study seconds and, at set counts, stops itself and starts a face-photo check. onCreate
 * reads the course id, title and last-learned source from the intent; refreshInfo then calls
 * getData, which fetches the course's sources, flattens them into videoList, picks the video and
 * start position, loads the player and builds the course-list tab. onActivityResult compares the
 * captured photo and restarts or keeps stopped the timer and playback. Playback end, back presses
 * and the back view post the current source's status and position through updateSourceStatus.
 * State is shared through static fields and the TheoryManager singleton.
 */
package com.veltanix.llxx.activity.mycourse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.bean.Constants;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.SourceInfo;
import com.veltanix.llxx.fragment.CourseListFragment;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.CameraManager;
import com.veltanix.llxx.manager.FaceDetectManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.manager.ToastManager;
import com.veltanix.llxx.vendor.neutvplayer.NetworkUtil;
import com.veltanix.llxx.vendor.neutvplayer.NeutvPlayerControlView;
import com.veltanix.llxx.vendor.neutvplayer.NeutvPlayerVideoView;
import com.neutv.neutvplayer.ui.NeutvMediaSource;
import com.neutv.neutvplayer.ui.NeutvPlayer;
import com.neutv.neutvplayer.util.ScreenUtil;
import com.xuyang.utilcode.util.ActivityUtils;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.util.TimeUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoPlayActivity extends BaseActivity {

    /**
     * Filled from the intent in onCreate; getStringExtra returns null when an extra is absent, so
     * these defaults can become null, which the later isEmpty and equals checks tolerate.
     */
    private String extra_courseid = "";
    private String extra_title = "";
    private String extra_lastlearnsource = "";
    public static final String EXTRA_COURSE_ID = "courseid";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LASTLEARNSOURCE = "lastlearnsource";
    private NeutvPlayerVideoView videoView;
    /**
     * The activity itself serves as the Context for toasts, requests, preferences and the face
     * compare.
     */
    private Context context = VideoPlayActivity.this;
    /**
     * Stays null until getData picks a source; TextUtils.isEmpty treats null and "" alike, which
     * the selection logic relies on.
     */
    private String videoUrl = null;
    private RelativeLayout titleBar;
    /**
     * Set after the first orientation callback, so the first portrait report does not call
     * changeToPortrait.
     */
    private boolean hasCreated = false;


    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the page fragments; initFragment appends one CourseListFragment per call.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Page titles looked up by page position in MyPagerAdapter.
     */
    private final String[] mTitles = {"内容", "讨论", "提问"};
    private MyPagerAdapter mAdapter;
    /**
     * Points at the most recently created instance; onDestroy clears it only if it still points at
     * the destroyed one, so an older screen being destroyed does not clear a newer one.
     */
    public static VideoPlayActivity instance;

    /**
     * Every source of every courseware in server order, one map per source with the keys title,
     * detail, path, currentSourceId, currentCourseWarecode and learnStatus; currentIndex indexes
     * into it.
     */
    private List<Map<String, String>> videoList = new ArrayList<>();

    private String currentSourceId = "";                                                            //当前章节id
    private String currentCourseWarecode = "";                                                      //当前课件id
    public static int currentIndex;                                                                 //当前看到哪一个视频
    public static int lastStation;                                                                  //视频跳转进度
    public static String learnStatus = "";                                                          //视频完成状态
    /**
     * Counts entries appended to videoList in getData, so totalSize - 1 is the index of the entry
     * just added.
     */
    private int totalSize = 0;                                                                      //视频总数
    private NeutvMediaSource mediaSource;
    /**
     * Sent as resourcestatus: initPlayer sets "1" for each newly loaded video and notifyEnd sets
     * "2" when one finishes.
     */
    private String resourceStatus = "";
    /**
     * Cleared on every tick and before each face check, set only from the idle dialog; after a
     * face compare it chooses between resuming with the media source and resuming the current
     * playback.
     */
    private boolean isDuringStudy = false;
    /**
     * Set when notifyStart finds the idle time exceeded; while true, isPlaying and a matching
     * compare outside study do not resume playback. A successful compare clears it.
     */
    boolean isLongTime = false;
    /**
     * Passed into takePic and filled by the camera listener; onActivityResult reads mPhotoPath on
     * API 23 and above and mUri below.
     */
    private String mPhotoPath;
    private Uri mUri;
    private TextView backTitleTV, tTheoryTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);
        instance = this;
        backTitleTV = findViewById(R.id.backTitle);
        tTheoryTime = findViewById(R.id.play_time);
        viewPager = findViewById(R.id.vp);
        tabLayout = findViewById(R.id.tl);
        extra_courseid = getIntent().getStringExtra(EXTRA_COURSE_ID);
        extra_title = getIntent().getStringExtra(EXTRA_TITLE);
        extra_lastlearnsource = getIntent().getStringExtra(EXTRA_LASTLEARNSOURCE);
        backTitleTV.setText(extra_title);
        // lastStation is static. It is cleared here only when no last source is given. Otherwise
        // it keeps its old value until getData overwrites it for the matching source, or clears
        // it when no source matches.
        if (TextUtils.isEmpty(extra_lastlearnsource)) {
            lastStation = 0;
        }
        NeutvPlayer.setApiKey(Constants.NEU_PLAYER_API_KEY, this);
        titleBar = findViewById(R.id.rl);
        videoView = findViewById(R.id.videoView);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 限制锁屏

        // Starts the asynchronous fetch; the player is only created once the response arrives in
        // getData.
        refreshInfo();

        // The counter lives in TheoryManager and keeps its value across screens; it is lowered by
        // one here and raised by one on each counted tick.
        --TheoryManager.getInstance().tCurrentAccumulate;
        // From here on, every caller that starts or stops TheoryManager's timer drives this
        // screen's chronometer.
        TheoryManager.getInstance().timer = findViewById(R.id.chronometerplay);
        // Runs on each chronometer tick in a fixed order: connection check, sleep reset, time
        // display, online-time report, counter increments, then the face-check gate.
        TheoryManager.getInstance().timer.setOnChronometerTickListener(chronometer -> {

            // While the server is not connected the dialog is shown and the tick returns before
            // counting, so disconnected seconds are never added; the alive check avoids showing a
            // dialog on a finishing activity.
            if (!TheoryManager.getInstance().isSeverConnect) {
                if (ActivityUtils.isActivityAlive(VideoPlayActivity.this)) {
                    dialog.show();
                }
                return;
            } else {
                dialog.dismiss();
            }

            /** 休眠时间检测 */
            resetSleepTime();

            if (TheoryManager.getInstance().tCurrentAccumulate > 0) {
                // The counter is in seconds, so it is multiplied by 1000 for the clock string,
                // e.g. 125 becomes 125000 ms.
                tTheoryTime.setText("已学习 " + TimeUtils.millis2StringClock(TheoryManager.getInstance().tCurrentAccumulate * 1000));
            }

            // 计算在线时间
            if (TheoryManager.getInstance().tCurrentAccumulate % 60 == 0
                    && TheoryManager.getInstance().tCurrentAccumulate != 0) {
                TheoryManager.getInstance().tAddCalculateTime();
            }
            isDuringStudy = false;
            TheoryManager.getInstance().tCurrentAccumulate++;
            // tJustShow counts ticks since the last face check and is reset to 0 when one starts;
            // the first 50 ticks after a reset return early so a check cannot fire again at once.
            TheoryManager.getInstance().tJustShow++;
            if (TheoryManager.getInstance().tJustShow <= 50) {
                return;
            }
            // Uses the counter after its increment. Example: takephotostime 10 and firstchecktime
            // 2 fire at 120, then at 600, 1200 and so on, provided more than 50 ticks have passed
            // since the last check.
            if ((TheoryManager.getInstance().tCurrentAccumulate % (TheoryManager.getInstance().mStudentInfo.getTakephotostime() * 60) == 0
                    || (TheoryManager.getInstance().tCurrentAccumulate == TheoryManager.getInstance().mStudentInfo.getFirstchecktime() * 60))
                    && TheoryManager.getInstance().tCurrentAccumulate != 0) {

                // Only with face recognition set to 1; the timer is stopped first, and if the
                // camera is already showing the tick returns with the timer left stopped.
                if (TheoryManager.getInstance().mStudentInfo.getUsefacerecognition() == 1) {
                    TheoryManager.getInstance().timer.stop();
                    if (TheoryManager.getInstance().isCameraShow) {    //已进入拍照不用再调用了
                        return;
                    }
                    TheoryManager.getInstance().tJustShow = 0;
                    isDuringStudy = false;

                    int hasLearnTime = Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime, "0"));
                    goToFaceDetector();
                }
            }
        });
    }

    /**
     * Clearing isOnlyUseInBase marks the capture as this screen's, so onActivityResult compares it
     * instead of returning; request code 8 is the one onActivityResult matches, and the listener
     * stores the photo location for it.
     */
    private void goToFaceDetector() {
        isOnlyUseInBase = false;
        TheoryManager.getInstance().startNewCamera(context);
        CameraManager.CameraListener cameraListener = new CameraManager.CameraListener() {
            @Override
            public void onPictureTaken(String photoPath, Uri photoUri) {
                mPhotoPath = photoPath;
                mUri = photoUri;
            }
        };
        CameraManager cameraManager = new CameraManager();
        cameraManager.takePic(VideoPlayActivity.this, cameraListener, mPhotoPath, mUri, 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one goToFaceDetector passes to takePic.
        if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                // A capture that BaseActivity started has already been compared there.
                if (isOnlyUseInBase) {
                    return;
                }
                String photoPath;
                // On API 23 and above the file path stored by the camera listener is used; below
                // it, the encoded path of the stored Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    photoPath = mPhotoPath;
                } else {
                    photoPath = mUri.getEncodedPath();
                }
                Log.e("jkn890", "photoPath===" + photoPath);
                // Shown for the duration of the compare and dismissed first thing in the callback.
                dialog.show();
                FaceDetectManager.handlePicPath(new FaceDetectManager.CompleteFaceCompareListener() {
                    @Override
                    public void completeFaceCompare(boolean matchResult, String message, String faceImageBase64) {
                        dialog.dismiss();
                        // A match resets sleep time and the failure count. A mismatch counts up:
                        // the first two failures retake the photo at once, and the third failure
                        // in a row sets ALERTOUTCOUNT and calls overCompareTimes.
                        if (matchResult) {
                            TheoryManager.getInstance().tSleepTime = 0;
                            mCompareTimes = 0;
                        } else {
                            mCompareTimes++;
                            if (mCompareTimes >= 3) {
                                TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTOUTCOUNT;
                                overCompareTimes();
                            } else {
                                goToFaceDetector();
                            }
                        }
                        if (!TextUtils.isEmpty(message)) {
                            ToastManager.showToast(context, message);
                        }
                        // Outside study a match restarts the timer and resumes with the media
                        // source unless the idle flag is set; during study it resumes the current
                        // playback. A mismatch keeps the timer stopped either way, and the photo
                        // file is deleted after both outcomes.
                        if (!isDuringStudy) {
                            if (matchResult){
                                TheoryManager.getInstance().timer.start();
                                if (!isLongTime)
                                    videoView.resume(mediaSource);
                                isLongTime = false;
                            }else{
                                TheoryManager.getInstance().timer.stop();
                            }
                        } else {
                            if (matchResult){
                                TheoryManager.getInstance().timer.start();
                                videoView.resume();
                                isLongTime = false;
                            }else{
                                TheoryManager.getInstance().timer.stop();
                            }
                        }

                        FileUtils.deleteFile(photoPath);
                    }
                }, photoPath, context);
            } else {
                // Any result other than RESULT_OK counts as a cancelled capture: flags a back
                // action, clears the camera state, sets ALERTCANCEL, tells tCameraComplete
                // "cancel", resets face auth when study has not started, then calls cancelTakePic.
                TheoryManager.getInstance().isBackButtonAction = true;
                TheoryManager.getInstance().isCameraShow = false;
                TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTCANCEL;
                if (null != TheoryManager.getInstance().tCameraComplete) {
                    TheoryManager.getInstance().tCameraComplete.onCompleteListener("cancel",false);
                }
                if (!TheoryManager.getInstance().isStart) {
                    TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                }
                cancelTakePic();
            }
        }
    }
    /**
     * Stops any running shared timer, stores the title in TheoryManager and fetches the source
     * list.
     */
    private void refreshInfo(){
        if (TheoryManager.getInstance().timer != null) {
            TheoryManager.getInstance().timer.stop();
        }
        TheoryManager.getInstance().tSPManager_Content =extra_title;
        getData();
    }

    /**
     * Releases any previous player before initPlayer builds a new one.
     */
    private void loadVideo() {
        if (null != videoView) {
            videoView.releaseSelfPlayer();
        }
        initPlayer();
    }

    private void initPlayer() {
        // Without a network connection, or if building or playing the source throws, a toast is
        // shown and the screen finishes.
        if (NetworkUtil.isNetworkConnected(this)) {
            try {
                resourceStatus = "1";
                mediaSource = new NeutvMediaSource(videoUrl);
                mediaSource.setDisplayName("返回");
                // The seek bar is disabled, and listeners are attached before play so the start
                // and end callbacks reach this screen.
                videoView.setSeekBarEnable(false);
                initVideoListener();
                videoView.play(mediaSource);
                videoView.resume(mediaSource);
                // lastStation is in seconds, so a resume point of 90 starts playback at 90000 ms;
                // zero leaves playback at the start.
                if (lastStation!=0){
                    videoView.play(mediaSource,lastStation*1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastManager.showLongToast(VideoPlayActivity.this, "无网络连接，请检查手机网络并重新启动程序");
                finish();
            }
        } else {
            ToastManager.showLongToast(VideoPlayActivity.this, "无网络连接，请检查手机网络并重新启动程序");
            finish();
        }
    }


    /**
     * GETs the course's sources with the user's access token in the Authorization header and a
     * 15000 ms timeout, then, for resultCode "0", walks every courseware and every source in it.
     */
    private void getData() {
        String url = AddressManager.sourceInfo(extra_courseid);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());
        XY_VolleyRequest<String> xyVolleyRequest = new XY_VolleyRequest<>(VideoPlayActivity.this);
        xyVolleyRequest.stringRequest(Request.Method.GET, url, null, headers, 15000, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String volleyResult) {
                try {
                    JSONObject jsonObject = new JSONObject(volleyResult);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("0")) {
                        List<SourceInfo> sourceInfoList = new Gson().fromJson(jsonObject.getJSONArray("record").toString(),
                                new TypeToken<List<SourceInfo>>() {
                                }.getType());
                        if (null != sourceInfoList && sourceInfoList.size() != 0) {
                            for (int i = 0; i < sourceInfoList.size(); i++) {
                                if (null != sourceInfoList.get(i).getSourceinfolist() && sourceInfoList.get(i).getSourceinfolist().size() != 0) {
                                    for (int j = 0; j < sourceInfoList.get(i).getSourceinfolist().size(); j++) {
                                        // A source whose id equals the last-learned source becomes
                                        // the current video, with its courseware id and its
                                        // laststation parsed as seconds.
                                        if (sourceInfoList.get(i).getSourceinfolist().get(j).getSourceid().equals(extra_lastlearnsource)) {
                                            videoUrl = sourceInfoList.get(i).getSourceinfolist().get(j).getSourceurl();
                                            currentSourceId = sourceInfoList.get(i).getSourceinfolist().get(j).getSourceid();
                                            currentCourseWarecode = sourceInfoList.get(i).getCoursewareid();
                                            lastStation = Integer.valueOf(sourceInfoList.get(i).getSourceinfolist().get(j).getLaststation());   //视频跳转进度
                                        }
                                        Map<String, String> video = new HashMap<>();
                                        video.put("title", sourceInfoList.get(i).getCoursewarename());
                                        video.put("detail", sourceInfoList.get(i).getSourceinfolist().get(j).getName());
                                        video.put("path", sourceInfoList.get(i).getSourceinfolist().get(j).getSourceurl());
                                        video.put("currentSourceId", sourceInfoList.get(i).getSourceinfolist().get(j).getSourceid());
                                        video.put("currentCourseWarecode", sourceInfoList.get(i).getCoursewareid());
                                        video.put("learnStatus", sourceInfoList.get(i).getSourceinfolist().get(j).getLearnStatus());
                                        videoList.add(video);
                                        totalSize++;
                                        // Compares each appended entry's url with videoUrl, so the
                                        // last entry carrying that url sets currentIndex. Example:
                                        // a match at the third source of the first courseware
                                        // gives totalSize 3 and currentIndex 2.
                                        if (!TextUtils.isEmpty(videoUrl) && videoUrl.equals(sourceInfoList.get(i).getSourceinfolist().get(j).getSourceurl())) {
                                            currentIndex = totalSize - 1;
                                        }
                                    }
                                    // If nothing matched, the first source of the first courseware
                                    // that has sources is played from index 0, from its start.
                                    if (TextUtils.isEmpty(videoUrl)) {   //没点击的情况下
                                        // When the matching source lies in a later courseware,
                                        // this fallback is applied first and then overwritten by
                                        // the match, including lastStation and currentIndex.
                                        videoUrl = sourceInfoList.get(i).getSourceinfolist().get(0).getSourceurl();
                                        currentSourceId = sourceInfoList.get(i).getSourceinfolist().get(0).getSourceid();
                                        currentCourseWarecode = sourceInfoList.get(i).getCoursewareid();
                                        currentIndex = 0;
                                        lastStation = 0;
                                    }
                                } else if (TextUtils.isEmpty(videoUrl)) {
                                    // A courseware without sources keeps a video already chosen.
                                    videoUrl = "";
                                    currentSourceId = "";
                                    currentCourseWarecode = "";
                                }
                            }
                        } else {
                            // An empty or missing list leaves an empty url, and loadVideo is still
                            // called with it.
                            videoUrl = "";
                            currentSourceId = "";
                            currentCourseWarecode = "";
                        }
                        // Called once, after every courseware has been added to videoList.
                        loadVideo();
                    } else {
                        // "-2" passes "2" to XLTCPRequestManager's tResultComplete listener; any
                        // other code shows the server's msg. No video is loaded on either path.
                        if (resultCode.equals("-2")) {
                            XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                        } else {
                            String msg = jsonObject.getString("msg");
                            ToastManager.showToast(context, msg);
                        }
                    }
                    // initFragment runs on success, on a non-zero code, after a parse exception
                    // and on a network error, so the list tab is built in every outcome, with
                    // videoList and videoUrl as they stand.
                    initFragment();
                } catch (Exception e) {
                    initFragment();
                    ToastManager.showToast(context, getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                initFragment();
                ToastManager.showToast(context, getString(R.string.load_fail));
            }
        });
    }

    /**
     * 设置组件监听
     */
    private void initVideoListener() {
        // In portrait the back control posts the current status and finishes; the listener returns
        // false in both orientations.
        videoView.setBackListener((v, isPortrait) -> {
            if (isPortrait) {
                updateSourceStatus();
                finish();
            }
            return false;
        });

        /**
         * 横竖屏切换监听.
         */
        videoView.setOrientationListener(orientation -> {
            // 0 switches to the portrait layout, skipped for the very first callback, and 1 to
            // full screen.
            if (orientation == 0) {
                if (hasCreated)
                    changeToPortrait();
            } else if (orientation == 1) {
                changeToLandscape();
            }
            hasCreated = true;
        });
        videoView.setMyListener(new NeutvPlayerVideoView.MyListener() {
            @Override
            public void notifyStart() {
                Log.e("isPlaying","notifyStart");
                // When idle too long, playback and timer stop and a two-button dialog is shown:
                // one button sets isDuringStudy and calls finishAll, the other resets the study
                // state and the counter, posts the status and finishes. Otherwise the counter is
                // lowered by one before the timer starts again.
                if (isIdleTimeExceeded()){
                    //太久没有操作
                    isLongTime = true;
                    videoView.pause();
                    TheoryManager.getInstance().timer.stop();
                    TheoryManager.getInstance().isStart = false;
                    tXLAlertDouble(getResources().getString(R.string.hint),
                            getResources().getString(R.string.out_of_time),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    isDuringStudy = true;
                                    finishAll();
                                }
                            }, new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    TheoryManager.getInstance().isStart = false;
                                    TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                                    TheoryManager.getInstance().tCurrentAccumulate = 0;
                                    updateSourceStatus();
                                    finish();
                                }
                            });
                }else{
                    TheoryManager.getInstance().tCurrentAccumulate--;
                    TheoryManager.getInstance().timer.start();
                    videoView.resume();
                }
            }

            @Override
            public void notifyEnd() {
                // The status is posted before currentSourceId advances, so it reports the finished
                // source. Example: with five videos, index 3 moves to 4, while index 4 takes the
                // final branch.
                resourceStatus = "2";
                updateSourceStatus();
                if ((currentIndex + 1) < videoList.size()) {
                    currentIndex = currentIndex + 1;
                    videoUrl = videoList.get(currentIndex).get("path");
                    // The next video starts from its beginning; refreshInfo reads lastStation in
                    // initPlayer, so it must be cleared first.
                    lastStation = 0;
                    learnStatus = "";
                    refreshInfo(videoUrl, currentIndex);
                    // The list fragment is only refreshed while it is attached.
                    if (courseListFragment.isAdded()) {
                        courseListFragment.refresh(videoUrl, currentIndex);
                    }
                    currentSourceId = videoList.get(currentIndex).get("currentSourceId");
                    currentCourseWarecode = videoList.get(currentIndex).get("currentCourseWarecode");
                } else {
                    //结束视频播放
                    Timer timer = new Timer();
                    // After one second TheoryManager.endManager runs on the UI thread, and
                    // cancelling the Timer ends its background thread.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TheoryManager.getInstance().endManager();
                                    timer.cancel();
                                }
                            });
                        }
                    }, 1000);

                }
            }

            @Override
            public void isPlaying(Boolean play) {
                // Pausing resets sleep time and stops the timer so paused time is not counted;
                // playing resumes unless the idle flag is set.
                if (play){
                    Log.e("isPlaying","isPlaying-s");
                    if (!isLongTime)
                        videoView.resume();
                }else{
                    resetSleepTime();
                    Log.e("isPlaying","isPlaying-e");
                    TheoryManager.getInstance().timer.stop();
                }
            }

            @Override
            public void isHaveKey(Boolean key) {
                Log.e("isPlaying","isHaveKey");
            }
        });
        videoView.setFullScreenListener(new NeutvPlayerControlView.ExoClickListener() {
            @Override
            public boolean onClick(View v, boolean isPortrait) {
                return false;
            }
        });

    }

    /**
     * Reloads the player for the given url, starting at whatever lastStation holds, then takes the
     * source and courseware ids from videoList. The parameter shadows the static currentIndex,
     * which is not changed here, and an index outside videoList throws.
     */
    public  void refreshInfo(String currentVideoPath, int currentIndex){
       if (TheoryManager.getInstance().timer != null) {
           TheoryManager.getInstance().timer.stop();
       }
        videoUrl = currentVideoPath;
        if (null != videoView) {
            videoView.releaseSelfPlayer();
        }
        initPlayer();
        currentSourceId = videoList.get(currentIndex).get("currentSourceId");
        currentCourseWarecode = videoList.get(currentIndex).get("currentCourseWarecode");
   }


    /**
     * POSTs the current source's id, status, course and courseware ids as JSON with the access
     * token; the response and any error are ignored.
     */
    public void updateSourceStatus() {
        String url = AddressManager.updateSourceStatus();
        Map<String, Object> params = new HashMap<>();
        params.put("resourcebh", currentSourceId);
        params.put("resourcestatus", resourceStatus);
        if (null != videoView) {
            if (null != videoView.getPlayer()) {
                // The millisecond position is cut to whole seconds, e.g. 95400 ms becomes 95;
                // without a player the field is left out.
                params.put("laststation", (int)videoView.getPlayer().getContentPosition() / 1000);                 //视频播放进度
            }
        }
        params.put("courseid", extra_courseid);
        params.put("coursewareid", currentCourseWarecode);


        Map<String, String> headers = new HashMap<>();
        JSONObject jsonObject = new JSONObject(params);
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());
        XY_VolleyRequest<JSONObject> xyVolleyRequest = new XY_VolleyRequest<>(context);
        xyVolleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject volleyResult) {
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    /**
     * 切换为竖屏
     */
    private void changeToPortrait() {
        // Returns early when the title bar is already visible, so repeated portrait callbacks
        // change nothing.
        if (titleBar != null && titleBar.getVisibility() == View.VISIBLE) {
            return;
        }
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window window = getWindow();
        window.setAttributes(attr);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Height is nine sixteenths of the screen height, e.g. 1920 gives 1080, placed below the
        // title bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getScreenHeight(this) * 9 / 16);
        params.addRule(RelativeLayout.BELOW, R.id.rl);
        videoView.setLayoutParams(params);
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换为全屏
     */
    private void changeToLandscape() {
        // Returns early when the title bar is already gone; otherwise it is hidden before the
        // window goes full screen and the video fills its parent.
        if (titleBar != null) {
            if (titleBar.getVisibility() == View.GONE) {
                return;
            }
            titleBar.setVisibility(View.GONE);
        }
        WindowManager.LayoutParams attr = getWindow().getAttributes();
        attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getWindow();
        window.setAttributes(attr);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes on return only once face auth is CONFORM; onPause and onStop always
        // pause.
        if (TheoryManager.getInstance().isFaceAuth == TheoryManager.CONFORM){
            videoView.resume(mediaSource);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        videoView.pause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player with the screen.
        videoView.releaseSelfPlayer();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In portrait, back posts the status and finishes; in landscape it only turns the player
        // back and consumes the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (videoView.isPortrait()) {
                updateSourceStatus();
                finish();
                return false;
            } else {
                videoView.toggleControllerOrientation();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // The back view posts the current status before finishing.
            case R.id.back:
                updateSourceStatus();
                finish();
                break;
        }
    }

    private void initFragment() {
        // Builds the list from videoList and videoUrl as they stand and binds a fresh adapter and
        // the tabs to the pager.
        courseListFragment = new CourseListFragment(videoList, videoUrl);
        mFragments.add(courseListFragment);
        // viewpager加载adapter
        mAdapter = new MyPagerAdapter(getFragmentManager());
        viewPager.setAdapter(mAdapter);
        // TabLayout 加载viewpager
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    private CourseListFragment courseListFragment;



    /**
     * Serves the pages in mFragments with titles from mTitles; returning POSITION_NONE makes the
     * pager re-create every page whenever the data set changes instead of keeping existing ones.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
