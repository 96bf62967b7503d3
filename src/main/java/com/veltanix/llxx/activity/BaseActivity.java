/*
 * Base activity that adds a face-check cycle to its subclasses, driven by lifecycle callbacks and
 * the shared TheoryManager singleton. onStop and onDestroy stamp an idle time, and onRestart
 * compares the gap against the student's allowed minutes; for the video screen an exceeded limit
 * opens a confirm dialog. Subclasses are told apart by testing their runtime class against fresh
 * instances of three activities. enterFaceDetectorActivity opens the camera with request code 8,
 * onActivityResult sends the photo to FaceDetectManager, and repeated failed compares open a
 * three-button dialog.
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.alibaba.android.arouter.launcher.ARouter;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.llxx.activity.synchpractice.PracticeSpecialActivity;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.CameraManager;
import com.veltanix.llxx.manager.CameraManager.CameraListener;
import com.veltanix.llxx.manager.FaceDetectManager;
import com.veltanix.llxx.manager.FaceDetectManager.CompleteFaceCompareListener;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.util.FileUtils;

/**
 * 
 * 功能：基类，在此处添加人脸检测机制<br/>
 */
public class BaseActivity extends FragmentActivity {
	private Context			context	= this;

	/**
	 * 是否只在本界面使用人脸对比
	 */
	public boolean			isOnlyUseInBase	= true;

	/**
	 * Progress dialog built in onCreate and shown while a face compare runs; it is not cancelable,
	 * so only the compare callback closes it.
	 */
	public MaterialDialog	dialog;
	/**
	 * Holds the last dialog from tXLDialog so a subclass can dismiss it; each call replaces the
	 * reference.
	 */
	public MaterialDialog	dialogShowMessage;

	/**
	 * Filled by the camera listener; onActivityResult reads the path on Android 6.0 (M) and later
	 * and the Uri's encoded path below that.
	 */
	private String			mPhotoPath;
	private Uri				mUri;

	/**
	 * 比对次数
	 */
	public int				mCompareTimes	= 0;

	/**
	 * 视频授课界面
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// isInstance is true when this activity's runtime class is VideoPlayActivity or one of its
		// superclasses, and the manager restarts only once face auth is CONFORM.
		if (this.getClass().isInstance(new VideoPlayActivity())) {
			if (TheoryManager.getInstance().isFaceAuth == TheoryManager.CONFORM) {

				TheoryManager.getInstance().tSetManagerStart();
			}
		}
	}

	/**
	 * 获取休眠时间
	 * 
	 * @return 是否超过最大闲置时间
	 */
	public Boolean isIdleTimeExceeded() {
		// A zero stamp means no stop has been recorded since start or since the last passing
		// compare, so idleness is not reported.
		if (TheoryManager.getInstance().tSleepTime == 0L) {
			return false;
		}

		// 最大闲置时间
		long maxIdleMillis = TheoryManager.getInstance().mStudentInfo.getMaxloselinktime() * 60 * 1000;
		// Example: a limit of 5 minutes gives 300000 ms; stopped at elapsed 1000000 and restarted
		// at 1400000, the gap is 400000, so this returns true. elapsedRealtime keeps counting
		// through deep sleep.
		if ((SystemClock.elapsedRealtime() - TheoryManager.getInstance().tSleepTime) > maxIdleMillis) {
			return true;
		}

		return false;
	}

	/**
	 * 休息时间重置
	 */
	public void resetSleepTime() {
		TheoryManager.getInstance().tSleepTime = SystemClock.elapsedRealtime();
	}

	/**
	 * 重启 查看是否超时 超时显示人脸识别
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Dropping isStart and setting face auth to NONE makes the CONFORM checks below and in
		// onStart skip restarting the manager.
		if (isIdleTimeExceeded()) {
			TheoryManager.getInstance().isStart = false;
			TheoryManager.getInstance().isFaceAuth = TheoryManager.NONE;
		}

		boolean result = false;
		boolean resultStudy = false;
		boolean resultVideo = false;
		boolean courseList = false;

		// Each flag tests whether this screen's class is, or is a superclass of, one of the three
		// face-checked screens; other subclasses get nothing from the rest of this method.
		resultStudy = this.getClass().isInstance(new PracticeSpecialActivity());
		resultVideo = this.getClass().isInstance(new VideoPlayActivity());
		courseList = this.getClass().isInstance(new CourseListActivity());
		result = resultStudy || resultVideo || courseList;
		if (result) {
			// tSleepTime has not changed since the first check, so this gives the same result;
			// only the video screen gets the timeout dialog.
			if (isIdleTimeExceeded() && resultVideo) {
				this.tXLAlertDouble(getResources().getString(R.string.hint), getResources().getString(R.string.out_of_time), new SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Confirm acts only when face recognition is enabled (value 1): it stops
						// the shared timer and, unless the camera is already showing, clears
						// tJustShow and returns to the home route.
						if (TheoryManager.getInstance().mStudentInfo.getUsefacerecognition() == 1) {
							TheoryManager.getInstance().timer.stop();
							if (TheoryManager.getInstance().isCameraShow) {
								return;
							}
							TheoryManager.getInstance().tJustShow = 0L;
							finishAll();
						}
					}
				}, new SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						finish();
					}
				});

				if (TheoryManager.getInstance().isFaceAuth == TheoryManager.CONFORM) {

					TheoryManager.getInstance().tSetManagerStart();
				}
			}

			// An ALERTCANCEL state clears face auth and closes the practice or video screen;
			// onCreate resets this state to NONE, so a newly created screen is not affected.
			if (TheoryManager.getInstance().tOnReStartState == TheoryManager.ALERTCANCEL) {
				if (resultStudy || resultVideo) {
					TheoryManager.getInstance().setIsFaceAuth(context, TheoryManager.NONE);
					finish();
				}
			}
		}
	}

	/**
	 * 关闭所有界面返回主页
	 */
	public void finishAll() {
		// Without a home route nothing is closed; the user stays here and only sees a toast.
		if (TextUtils.isEmpty(AddressManager.backRoutePath)) {
			ToastManager.showToast(context, "未获取到返回主页路径");
			return;
		}
		// finishAffinity closes this activity and those below it in the task with the same
		// affinity, then ARouter opens the home route.
		finishAffinity();
		ARouter.getInstance().build(AddressManager.backRoutePath).navigation();
	}

	/**
	 * 进入人脸检测界面
	 */
	private void enterFaceDetectorActivity() {
		// The flag lets onActivityResult process the photo, and the request code 8 passed to
		// takePic must match the one checked there.
		isOnlyUseInBase = true;
		TheoryManager.getInstance().startNewCamera(context);
		CameraListener listener = new CameraListener() {

			@Override
			public void onPictureTaken(String path, Uri uri) {
				mPhotoPath = path;
				mUri = uri;
			}
		};

		CameraManager cameraManager = new CameraManager();
		cameraManager.takePic(this, listener, mPhotoPath, mUri, 8);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A compare starts only for a completed capture with request code 8 and the flag set; a
		// cancelled capture does nothing here.
		if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				if (isOnlyUseInBase) {
					String photoPath;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						photoPath = mPhotoPath;
					} else {
						photoPath = mUri.getEncodedPath();
					}
					// dialog exists only after onCreate has run setDialog; the compare callback
					// dismisses it whatever the outcome.
					dialog.show();
					FaceDetectManager.handlePicPath(new CompleteFaceCompareListener() {

						@Override
						public void completeFaceCompare(boolean result, String msg, String photo) {
							dialog.dismiss();
							if (result) {
								// A pass clears the failure count and the idle stamp, so
								// isIdleTimeExceeded gives false until the next onStop.
								mCompareTimes = 0;
								TheoryManager.getInstance().tSleepTime = 0L;
							} else {
								mCompareTimes = mCompareTimes + 1;
							}

							// Failures add up across attempts: three in a row reach 3 and open the
							// limit dialog; choosing continue and failing again gives 4, still >=
							// 3, so each further failure reopens it until a pass or the review
							// button resets the count.
							if (mCompareTimes >= 3) {
								TheoryManager.getInstance().tOnReStartState = TheoryManager.ALERTOUTCOUNT;
								overCompareTimes();
							}

							// The shared timer runs only after a pass and stops on any failure,
							// including the one that opens the limit dialog.
							if (result) {
								if (TheoryManager.getInstance().timer != null) {
									TheoryManager.getInstance().timer.start();
								}
							} else {
								if (TheoryManager.getInstance().timer != null) {
									TheoryManager.getInstance().timer.stop();
								}
							}

							// The photo file is removed once the compare reports back, whatever
							// the outcome.
							FileUtils.deleteFile(photoPath);
						}

					}, photoPath, context);
				}
			}
		}
	}

	/**
	 * 取消拍摄
	 */
	public void cancelTakePic() {
		// Applies the same exit rule as the end of onRestart: after a cancelled alert, practice
		// and video screens clear face auth and close.
		boolean resultStudy = this.getClass().isInstance(new PracticeSpecialActivity());
		boolean resultVideo = this.getClass().isInstance(new VideoPlayActivity());
		this.getClass().isInstance(new CourseListActivity());

		if (TheoryManager.getInstance().tOnReStartState == TheoryManager.ALERTCANCEL) {
			if (resultStudy || resultVideo) {
				TheoryManager.getInstance().setIsFaceAuth(context, TheoryManager.NONE);
				finish();
			}
		}
	}

	/**
	 * 拍照比较三次，然后弹出三个按钮
	 */
	public void overCompareTimes() {
		boolean resultStudy = this.getClass().isInstance(new PracticeSpecialActivity());
		boolean resultVideo = this.getClass().isInstance(new VideoPlayActivity());
		this.getClass().isInstance(new CourseListActivity());

		// The state is cleared before the dialog opens, so a second call without a fresh
		// ALERTOUTCOUNT shows nothing.
		if (TheoryManager.getInstance().tOnReStartState == TheoryManager.ALERTOUTCOUNT) {
			TheoryManager.getInstance().tOnReStartState = TheoryManager.NONE;

			// Callbacks bind by position: the first to the negative "取消" button, which closes
			// practice or video screens; the second to the positive "继续比对" button, which reopens
			// the camera; the third to the neutral "申请审核" button.
			tXLAlertThrid(this, "提示", "人脸比对结果不通过", "继续比对", "取消", "申请审核", new SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					if (resultStudy || resultVideo) {
						finish();
					}
				}
			}, new SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					if (resultStudy || resultVideo) {
						enterFaceDetectorActivity();
					}
				}
			}, new SingleButtonCallback() {

				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					// Review resets the failure count and then notifies both apply listeners held
					// by TheoryManager.
					mCompareTimes = 0;
					/*手动申请审核	  */
					TheoryManager.getInstance().tCameraApply.onCompleteListener();
					TheoryManager.getInstance().toApply.onCompleteListener();
				}
			});
		}
	}

	/**
	 * 界面暂停
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// This stamp starts the idle interval that onRestart measures; the video screen also
		// pauses the manager.
		resetSleepTime();
		if (this.getClass().isInstance(new VideoPlayActivity())) {
			TheoryManager.getInstance().pauseManager();
		}
	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The stamp is refreshed here too, and the video screen ends the manager rather than
		// pausing it.
		resetSleepTime();

		if (this.getClass().isInstance(new VideoPlayActivity())) {
			TheoryManager.getInstance().endManager();
		}
	}

	/**
	 * 基类初始界面化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// Each new subclass instance clears the restart state shared through TheoryManager,
		// dropping any pending ALERTCANCEL or ALERTOUTCOUNT.
		TheoryManager.getInstance().tOnReStartState = TheoryManager.NONE;

		setDialog();
	}

	/**
	 * 设置对话框
	 */
	private void setDialog() {
		// Indeterminate spinner tinted with the standard orange; making it non-cancelable keeps
		// the back key from closing it during a compare.
		dialog = new MaterialDialog.Builder(this).title(R.string.please_wait).content(R.string.loading).progress(true, 0).progressIndeterminateStyle(false).widgetColor(ContextCompat.getColor(this, R.color.standard_orange)).build();
		dialog.setCancelable(false);
	}

	/**
	 * 提示框
	 * @param title
	 * @param content
	 */
	public void tXLDialog(String title, String content) {
		dialogShowMessage = new MaterialDialog.Builder(this).title(title).content(content).progress(true, 0).progressIndeterminateStyle(false).widgetColor(ContextCompat.getColor(this, R.color.standard_orange)).build();
		dialogShowMessage.setCancelable(false);
		dialogShowMessage.show();
	}

	/**
	 * 提示框按钮
	 * @param title
	 * @param content
	 * @param finish
	 */
	public void tXLAlert(String title, String content, SingleButtonCallback finish) {
		// Each alert is made non-cancelable after show, so only its buttons close it.
		new MaterialDialog.Builder(this).title(title).content(content).positiveText("确定").onPositive(finish).show().setCancelable(false);

	}

	/**
	 * 警告提示框
	 * @param title
	 * @param content
	 * @param positive
	 * @param negative
	 */
	public void tXLAlertDouble(String title, String content, SingleButtonCallback positive, SingleButtonCallback negative) {
		new MaterialDialog.Builder(this).title(title).content(content).positiveText("确定").negativeText("取消").onPositive(positive).onNegative(negative).show().setCancelable(false);
	}

	/**
	 * 警告提示框
	 * @param context
	 * @param title
	 * @param content
	 * @param positive
	 * @param negative
	 * @param neutral
	 * @param finish
	 * @param postive
	 * @param neutralCall
	 */
	public void tXLAlertThrid(Context context, String title, String content, String positive, String negative, String neutral, SingleButtonCallback finish, SingleButtonCallback postive, SingleButtonCallback neutralCall) {

		// Parameter names don't follow button order: finish binds to the negative button, postive
		// to the positive one and neutralCall to the neutral one.
		new MaterialDialog.Builder(context).title(title).content(content).positiveText(positive).negativeText(negative).neutralText(neutral).onNegative(finish).onPositive(postive).onNeutral(neutralCall).show().setCancelable(false);
	}
}
