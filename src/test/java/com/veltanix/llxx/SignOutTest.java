package com.veltanix.llxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.stub.Backend;
import com.veltanix.testing.Wait;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Signing out of a running class (back or the sign-out button): face check, "js" flush, period closed. */
public class SignOutTest extends StudyTestCase {

    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test(timeout = 60000)
    public void backWithRunningClassFlushesWaitingMinuteAndSignsOut() throws Exception {
        ActivityController<MainActivity> c = enter();
        MainActivity main = c.get();
        VideoPlayActivity video = play(startClass(c, 1)).get();
        int before = Backend.receivedSlices(WHO);
        // the link is down when the first minute closes: its slice waits in storage
        XLTCPRequestManager.getInstance(RuntimeEnvironment.getApplication()).close();
        study(70, () -> stored() > 0);
        video.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        // back on the menu with the class running: a face check, then the waiting minute and "js" go up
        main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前存在未签退学时，前往签退页面", d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        camera(main, SKIN);
        assertTrue(Wait.until(main::isFinishing, 10000));
        assertTrue(CourseListActivity.instance.isFinishing());
        Map<String, String> period = Backend.periods(WHO).get(0);
        assertEquals("1", period.get("periodStatus"));
        assertEquals("1", period.get("periodTime"));
        assertEquals(before + 1, Backend.receivedSlices(WHO));
        assertEquals(0, stored());
        assertNull(LUser.getLUser(main).getAccessToken());
        assertTrue(Wait.until(() -> !XLTCPRequestManager.ioSession.isConnected(), 5000));
    }

    @Test(timeout = 60000)
    public void signOutButtonNeedsAPassingFace() throws Exception {
        ActivityController<MainActivity> c = enter();
        MainActivity main = c.get();
        startClass(c, 1);
        // the button shows when the menu comes back with a class running
        c.pause().stop().restart().resume();
        View exit = main.findViewById(R.id.userExit);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        camera(main, "#3050C0");
        assertTrue(Wait.until(() -> "人脸比对识别率低，请重新拍照".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(main.isFinishing());
        assertEquals("", Backend.periods(WHO).get(0).get("endTime"));
        // a second try that passes signs out; no whole minute was learnt
        exit.performClick();
        camera(main, SKIN);
        assertTrue(Wait.until(main::isFinishing, 10000));
        assertEquals("2", Backend.periods(WHO).get(0).get("periodStatus"));
    }
}
