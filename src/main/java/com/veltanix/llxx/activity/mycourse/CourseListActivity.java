/*
 * Lists the user's courses, marks the one studied most recently, and opens VideoPlayActivity for a
 * tapped course, either at once or after a face check. getData loads the courses and sets
 * lastIndex to the row with the latest update date. The adapter and both launch paths treat that
 * row as the only one that may resume. A tap goes through pushCondition, which starts the player
 * if face auth already conforms; otherwise it records the wanted play mode and takes a photo, and
 * onActivityResult compares the photo and passes the outcome to finishFaceCompare. That method
 * starts the player now or, if the study task has not started yet, waits on TheoryManager's start
 * listener, which pushVideoPlayActivity and onDestroy clear.
 */
package com.veltanix.llxx.activity.mycourse;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.bean.Constants;
import com.veltanix.llxx.bean.Course;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.CameraManager;
import com.veltanix.llxx.manager.FaceDetectManager;
import com.veltanix.llxx.manager.SPManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.ActivityUtils;
import com.xuyang.utilcode.util.DateUtils;
import com.xuyang.utilcode.util.FileUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 课程列表
 */
public class CourseListActivity extends BaseActivity {
    /**
     * Request code for the player; the camera uses 8, so onActivityResult tells the two apart by
     * this value.
     */
    private static int PLAYER_CODE=1;
    private Context context=this;
    public static CourseListActivity instance;
    private ImageView backImg;

    private TextView learnedMinutesTV;
    private TextView remainingMinutesTV;
    private TextView requiredMinutesTV;

    private ListView listView;
    private CourseListAdapter adapter;
    private List<Course> courseList;

    /**
     * Index of the course with the latest update date, or -1 when no course has one; only this row
     * can offer resume.
     */
    private int lastIndex =0;//继续播放
    /**
     * The tapped row, kept for finishFaceCompare, which runs only after the photo has been
     * compared.
     */
    private int mPosition = 0; // 点击播放位置
    //拍照参数
    private String mPhotoPath;
    /**
     * mPhotoPath and mUri are filled by the camera listener and read in onActivityResult to locate
     * the photo.
     */
    private Uri mUri;

    /**
     * 0 means resume, 1 means start fresh after the resume prompt was declined, and 2 means a row
     * that got no resume prompt; only 0 makes finishFaceCompare resume.
     */
    private int playMode = 0;// 人脸比对后的播放方式标识

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        instance = this;
        learnedMinutesTV=findViewById(R.id.yxxxs);
        remainingMinutesTV=findViewById(R.id.wxxxs);
        requiredMinutesTV=findViewById(R.id.jxyqxs);

        backImg=findViewById(R.id.back);
        listView=findViewById(R.id.listView);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both minute counts come from strings in SPManager, defaulting to "0". Remaining is
        // needed minus learned: 300 needed and 120 learned shows 180, and it goes negative when
        // learned exceeds needed.
        learnedMinutesTV.setText(Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime,"0"))+"分钟");
        requiredMinutesTV.setText(Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime,"0"))+"分钟");
        int diff=Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_needLearnTime,"0"))-Integer.valueOf(SPManager.getString(context, Constants.SP_KEY_hasLearnTime,"0"));
        remainingMinutesTV.setText(diff + "分钟");
        courseList=new ArrayList<>();
        adapter = new CourseListAdapter(context, R.layout.layout_course_list,courseList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pushCondition(position);
            }
        });
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A start notice that comes after this screen is closed must not open the player from it.
        TheoryManager.getInstance().tStartComplete = null;
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * GET request with only the access-token header and a 15000 ms timeout; on success the list is
     * replaced, not appended to.
     */
    private void getData(){
        String url = AddressManager.courseInfo();
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());

        XY_VolleyRequest<String> xyVolleyRequest = new XY_VolleyRequest<>(this);
        xyVolleyRequest.stringRequest(Request.Method.GET, url, null, headers, 15000, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.getString("resultCode");
                    if (resultCode.equals("0")) {
                        Gson gson = new Gson();
                        List<Course> temp = gson.fromJson(jsonObject.getJSONArray("record").toString(), new TypeToken<List<Course>>() {}.getType());

                        // Only courses with a non-empty update date take part in picking the
                        // latest one.
                        List<Date> dateList=new ArrayList<>();
                        for (int i=0;i<temp.size();i++){
                            if (!TextUtils.isEmpty(temp.get(i).getUpdatedate())){
                                dateList.add(DateUtils.stringToDate(temp.get(i).getUpdatedate()));
                            }
                        }
                        if (dateList.size()!=0) {
                            Date dateMax = DateUtils.maxDate(dateList);
                            for (int i = 0; i < temp.size(); i++) {
                                if (!TextUtils.isEmpty(temp.get(i).getUpdatedate())) {
                                    // The match compares the original string with the max date
                                    // formatted back by DateUtils, so it only hits when both
                                    // formats agree. If several rows share the latest value, the
                                    // last one wins; if none matches, lastIndex keeps its earlier
                                    // value.
                                    if (temp.get(i).getUpdatedate().equals(DateUtils.dateToString(dateMax))) {
                                        lastIndex = i;
                                    }
                                }
                            }
                        }else {
                            // With no dated course, -1 matches no position, so no row is marked or
                            // offered resume.
                            lastIndex=-1;
                        }
                        courseList.clear();
                        courseList.addAll(temp);
                        adapter.notifyDataSetChanged();
                    } else if (resultCode.equals("-2")){
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    }else {
                        ToastManager.showToast(context,jsonObject.getString("msg"));
                        // Any other code shows the server's message and closes the screen.
                        finish();
                    }
                } catch (Exception e) {
                    // JSON or Gson parse errors are caught here and shown as a load failure,
                    // leaving the list as it was.
                    ToastManager.showToast(context,getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastManager.showToast(context,getString(R.string.load_fail));
            }
        });

    }
    public class CourseListAdapter extends ArrayAdapter<Course> {

        private int resourceID;

        private Context context;

        public CourseListAdapter(Context context, int textViewResourceID, List<Course> objects) {
            super(context, textViewResourceID, objects);
            resourceID = textViewResourceID;
            this.context = context;
        }

        /**
         * Each call inflates a new row view rather than reusing convertView. The state label is
         * made visible on every row, but only the lastIndex row gets the resume text and orange
         * colour; the others keep the layout's text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Course course = getItem(position);
            RelativeLayout itemView = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resourceID, itemView,true);
            TextView titleCourse=itemView.findViewById(R.id.title_course);
            TextView stateCourse=itemView.findViewById(R.id.state_course);

            titleCourse.setText(course.getCurriculum());
            stateCourse.setVisibility(View.VISIBLE);

            if (position==lastIndex){
                stateCourse.setText("继续播放");
                stateCourse.setTextColor(ContextCompat.getColor(context, R.color.standard_orange));
            }
            return itemView;
        }
    }

    /**
     * 判断是继续播放 还是播放新视频
     */
    private void finishFaceCompare(boolean pass){
        // A failed comparison stops here; the failure count is kept in onActivityResult.
        if (!pass){
            return;
        }
        boolean isContinue = false;
        // Only playMode 0 resumes; modes 1 and 2 both start the course without the last learn
        // source.
        if (playMode == 0){
            isContinue = true;
        }

        if (TheoryManager.getInstance().isStart) {//课程已经开始
            pushVideoPlayActivity(isContinue, mPosition);
        } else {
            // 弹框等待学习任务
            if (ActivityUtils.isActivityAlive(this)) {
                tXLDialog("提示","等待服务器下发学习任务...");
            }
            // The listener reads playMode and mPosition when it fires, not when it is set, so
            // later changes to those fields change what opens.
            TheoryManager.getInstance().tStartComplete = new TheoryManager.StartCompleteListener() {
                @Override
                public void onCompleteListener(boolean isStarted) {
                    if (dialogShowMessage != null) {
                        dialogShowMessage.dismiss();
                    }
                    if (isStarted) {
                        if (playMode == 0) {
                            pushVideoPlayActivity(true, mPosition);
                        } else {
                            pushVideoPlayActivity(false, mPosition);
                        }

                    } else {
                        // If the task did not start, TheoryManager's start and face-auth flags are
                        // reset, and result "2" goes to the request manager's listener.
                        TheoryManager.getInstance().isStart = false;
                        TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    }
                }
            };
        }
    }

    private void pushCondition(final int position){
        mPosition = position;
        // When face auth already conforms, no photo is taken and the player opens directly, with
        // the same resume prompt for the last-studied row.
        if (TheoryManager.getInstance().isFaceAuth == TheoryManager.CONFORM) {
            TheoryManager.getInstance().tSPManager_KCBM = courseList.get(position).getSubjectcode();

            final Intent intent=new Intent(context, VideoPlayActivity.class);
            intent.putExtra("courseid",courseList.get(position).getCourseid());
            intent.putExtra("title",courseList.get(position).getCurriculum());
            if (position==lastIndex && ! TextUtils.isEmpty(courseList.get(position).getUpdatedate())) {
                new MaterialDialog.Builder(this)
                        .title("提示")
                        .content("是否续播上一次的视频")
                        .positiveText("续播")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Resume adds the last learn source to the intent; cancel starts
                                // the same course without it.
                                intent.putExtra("lastlearnsource",courseList.get(position).getLastlearnsource());
                                startActivityForResult(intent,PLAYER_CODE);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startActivityForResult(intent,PLAYER_CODE);
                            }
                        })
                        .show();
            }else {
                startActivityForResult(intent,PLAYER_CODE);
            }
        } else {
            //面部识别
            if (position == lastIndex&&!TextUtils.isEmpty(courseList.get(position).getUpdatedate())) {
                new MaterialDialog.Builder(this)
                        .title("提示")
                        .content("是否续播上一次的视频")
                        .positiveText("续播")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                playMode = 0;//继续播放
                                enterFaceDetectorActivity();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                playMode = 1;//播放新课程
                                enterFaceDetectorActivity();
                            }
                        })
                        .show();

            } else {
                playMode = 2;
                enterFaceDetectorActivity();
            }

        }
    }

    /**
     * Starts the camera with request code 8. The listener stores the photo's path and Uri, which
     * onActivityResult reads when that code returns.
     */
    private void enterFaceDetectorActivity() {
        isOnlyUseInBase = false;
        TheoryManager.getInstance().startNewCamera(context);
        CameraManager.CameraListener cameraListener = new CameraManager.CameraListener() {
            @Override
            public void onPictureTaken(String photoPath, Uri photoUri) {
                // 获取保存结果
                mPhotoPath = photoPath;
                mUri = photoUri;
            }
        };
        // 启动相机
        CameraManager cameraManager = new CameraManager();
        cameraManager.takePic(this, cameraListener, mPhotoPath, mUri, 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLAYER_CODE){
            // Reloading after the player returns moves lastIndex and the resume marker to the
            // latest progress.
            getData();
        }else if (requestCode == 8) {//相机
            // A cancelled camera changes nothing, and no comparison runs.
            if (resultCode == RESULT_OK) {
                final String oldPath;
                // From API 23 (M) on, the stored file path is used; below it, the encoded path of
                // the Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    oldPath = mPhotoPath;
                } else {
                    oldPath = mUri.getEncodedPath();
                }
                dialog.show();
                FaceDetectManager.handlePicPath(new FaceDetectManager.CompleteFaceCompareListener() {
                    @Override
                    public void completeFaceCompare(boolean success, String message, String faceImageBase64) {
                        // mCompareTimes counts failures in a row: fail, fail, pass goes 1, 2, 0,
                        // while three failures in a row reach 3 and trigger the over-limit
                        // handling.
                        if (success) {//面部识别成功 清空次数
                            mCompareTimes = 0;
                        } else {//面部识别失败
                            mCompareTimes++;
                        }
                        if (mCompareTimes >= 3) {
                            TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTOUTCOUNT;
                            overCompareTimes();
                        }
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(message)) {
                            ToastManager.showToast(context,message);
                        }
                        // The photo file is deleted whatever the result, and only then is the
                        // outcome passed to finishFaceCompare.
                        FileUtils.deleteFile(oldPath);
                        finishFaceCompare(success);
                    }
                }, oldPath, context);
            }
        }
    }
    /**
     * When isContinue, the last learn source is attached, but only for the lastIndex row with an
     * update date. Every other case starts the player without it.
     */
    public void pushVideoPlayActivity(boolean isContinue, final int position){
        TheoryManager.getInstance().tSPManager_KCBM = courseList.get(position).getSubjectcode();
        final Intent intent=new Intent(context, VideoPlayActivity.class);
        intent.putExtra("courseid",courseList.get(position).getCourseid());
        intent.putExtra("title",courseList.get(position).getCurriculum());
        if (position==lastIndex && ! TextUtils.isEmpty(courseList.get(position).getUpdatedate())) {
            if (isContinue) {
                intent.putExtra("lastlearnsource", courseList.get(position).getLastlearnsource());
                startActivityForResult(intent, PLAYER_CODE);
            } else {
                startActivityForResult(intent, PLAYER_CODE);
            }
        }else {
            startActivityForResult(intent,PLAYER_CODE);
        }
        // Clears the start listener once the player is launched, so a later start notice does not
        // launch it again.
        TheoryManager.getInstance().tStartComplete = null;
    }
}
