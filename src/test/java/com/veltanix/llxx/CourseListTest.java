/*
 * Robolectric tests for the llxx course list, where a face photo must pass comparison before a
 * class starts. openCourses enters through EntryTest's helpers, opens the first menu entry and
 * fills the shared fields that every test then uses. Tests fake the camera with EntryTest.shoot
 * and answer MaterialDialogs with dialog and tap. They then check which screen was started and the
 * TheoryManager singleton's class state. Replies and dialogs arrive asynchronously, so most steps
 * wait through Wait.until with a 10 s limit.
 */
package com.veltanix.llxx;

import static com.veltanix.llxx.EntryTest.dialog;
import static com.veltanix.llxx.EntryTest.enter;
import static com.veltanix.llxx.EntryTest.handOffIntent;
import static com.veltanix.llxx.EntryTest.shoot;
import static com.veltanix.llxx.EntryTest.started;
import static com.veltanix.llxx.EntryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.veltanix.llxx.activity.ApplyPhotoActivity;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** 课程列表与人脸比对、三次失败对话框。 */
public class CourseListTest extends AppTestCase {

    /**
     * Solid colors for the fake camera. As the tests show, FACE passes the stub's comparison and
     * OTHER fails it.
     */
    static final int FACE = 0xFFF2C7A5, OTHER = 0xFF3050A0;

    /**
     * Main screen entered by openCourses. ApplyPhotoActivity launches are read through it.
     */
    private MainActivity main;
    /**
     * Kept so a test can destroy the course list mid-flow.
     */
    private ActivityController<CourseListActivity> controller;
    private CourseListActivity courses;
    private ListView list;

    /**
     * Must run first in every test. It enters with ready=true, opens the first menu item and
     * builds the course list from the Intent that main started.
     */
    private void openCourses() {
        main = enter(handOffIntent(), true);
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        controller = Robolectric.buildActivity(CourseListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        courses = controller.get();
        list = courses.findViewById(R.id.listView);
        // The stub serves three courses, and the adapter fills asynchronously.
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 3, 10000));
    }

    private String text(int id) {
        return ((TextView) courses.findViewById(id)).getText().toString();
    }

    private void toast(String text) {
        // The expected text doubles as the assertion message, so a timeout names the missing
        // toast.
        assertTrue(text, Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void resumedCourseStartsClassAfterFaceCheck() throws IOException {
        openCourses();
        // 45 minutes learned of 120 required leaves 75 remaining, matching the third label.
        assertEquals("45分钟", text(R.id.yxxxs));
        assertEquals("120分钟", text(R.id.jxyqxs));
        assertEquals("75分钟", text(R.id.wxxxs));
        // K001 有续播点：该行标“继续播放”，点开先问是否续播
        assertEquals("继续播放", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.state_course)).getText().toString());
        shadowOf(list).performItemClick(0);
        tap(dialog("是否续播上一次的视频"), DialogAction.POSITIVE);
        shoot(courses, FACE);
        // The player launches only after the comparison and the server's class start, so the test
        // polls for the pending launch.
        assertTrue(Wait.until(() -> shadowOf(courses).peekNextStartedActivityForResult() != null, 10000));
        Intent player = shadowOf(courses).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("K001", player.getStringExtra("courseid"));
        // The resume point is passed only because the resume prompt was accepted.
        assertEquals("V0102", player.getStringExtra("lastlearnsource"));
        // 服务器收到 ks：开了以本次课堂编号为号的学时周期
        assertTrue(TheoryManager.getInstance().isStart);
        // The stub's first learning period carries the class number TheoryManager keeps in the
        // static tSPManager_KTBH.
        assertEquals(TheoryManager.tSPManager_KTBH, Backend.periods(EntryTest.IDCARD).get(0).get("learnBh"));
        // 课堂已开始：别的课程不再比对，直接播放
        shadowOf(list).performItemClick(1);
        player = shadowOf(courses).getNextStartedActivityForResult().intent;
        assertEquals("K002", player.getStringExtra("courseid"));
        // K002 has no resume point, so no source is passed.
        assertNull(player.getStringExtra("lastlearnsource"));
    }

    @Test
    public void threeFailedComparesOfferApplication() throws IOException {
        openCourses();
        // K002 无续播点：直接拍照；照片不是本人，比对失败
        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(1);
            shoot(courses, OTHER);
            toast("人脸比对识别率低，请重新拍照");
            ShadowToast.reset();
        }
        // The third failure switches from the toast to the dialog.
        shadowOf(list).performItemClick(1);
        shoot(courses, OTHER);
        // 课程列表上“继续比对”只关掉对话框
        tap(dialog("人脸比对结果不通过"), DialogAction.POSITIVE);
        // No new launch and the list still open show that the positive button only dismissed the
        // dialog.
        assertNull(shadowOf(courses).peekNextStartedActivityForResult());
        assertFalse(courses.isFinishing());
        // 第四次失败再弹出；申请审核：关闭课程列表，打开照片申请
        shadowOf(list).performItemClick(1);
        shoot(courses, OTHER);
        tap(dialog("人脸比对结果不通过"), DialogAction.NEUTRAL);
        assertTrue(courses.isFinishing());
        assertEquals(ApplyPhotoActivity.class.getName(), started(main));
        // After the failures and the application path, no class is running.
        assertFalse(TheoryManager.getInstance().isStart);
    }

    /** 比对通过、等服务器开课时本页被关掉（如系统回收）：开课通知随后到达，也不从关掉的本页打开播放 */
    @Test
    public void startNoticeAfterLeavingOpensNoPlayer() throws Exception {
        openCourses();
        shadowOf(list).performItemClick(1);
        shoot(courses, FACE);
        // 一次只处理一条主线程消息，直到比对结果装上开课监听（开课应答还没处理）
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (TheoryManager.getInstance().tStartComplete == null && System.currentTimeMillis() < end) {
            // Sleeps when the queue is empty, because background work posts its messages later.
            // The loop gives up after 10 s.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        assertFalse(TheoryManager.getInstance().isStart);
        // Destroys the course list while the start reply is still pending.
        controller.pause().stop().destroy();
        // The start notice must still mark the class as started, even though the page that asked
        // is gone.
        assertTrue(Wait.until(() -> TheoryManager.getInstance().isStart, 10000));
        // The destroyed page must not launch the player.
        assertNull(shadowOf(courses).peekNextStartedActivityForResult());
    }

    /** 拒绝相机权限、或照片存不下时，都不打开相机，并说明原因 */
    @Test
    public void refusedPermissionOrNoPhotoFileOpensNoCamera() throws IOException {
        openCourses();
        String[] camera = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // enter() in openCourses granted these, so they are denied again to reach the refusal
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(camera);
        // Clears earlier launches, so the null checks below only see what this click starts.
        shadowOf(courses).clearNextStartedActivities();
        shadowOf(list).performItemClick(1);
        refuse(courses);
        assertEquals("权限申请失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(courses).getNextStartedActivityForResult());

        // 照片目录的位置上是个文件：临时照片文件建不成
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        File pictures = courses.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The same directory-to-file swap as in the sign-up test makes creating the temporary
        // photo file fail.
        assertTrue(pictures.delete() && pictures.createNewFile());
        shadowOf(list).performItemClick(1);
        assertEquals("照片文件创建失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(courses).getNextStartedActivityForResult());
    }
}
