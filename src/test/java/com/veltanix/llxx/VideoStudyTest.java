package com.veltanix.llxx;

import static com.veltanix.llxx.EntryTest.dialog;
import static com.veltanix.llxx.EntryTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.llxx.vendor.neutvplayer.NeutvPlayerVideoView;
import com.veltanix.stub.Backend;
import com.veltanix.testing.Wait;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The video study screen, its minute slices over TCP and its face checks. */
public class VideoStudyTest extends StudyTestCase {

    @Test(timeout = 120000)
    public void studyMinuteSentOverTcpAndAcknowledged() throws Exception {
        Intent intent = startClass(enter(), 1);
        int before = Backend.receivedSlices(WHO);
        VideoPlayActivity video = play(intent).get();
        NeutvPlayerVideoView view = video.findViewById(R.id.videoView);
        ListView videos = video.findViewById(R.id.videoListView);
        assertEquals(2, videos.getAdapter().getCount());

        // the first minute: one slice stored, sent over TCP, acknowledged and deleted
        study(70, () -> stored() > 0 || Backend.receivedSlices(WHO) > before);
        assertTrue(Wait.until(() -> Backend.receivedSlices(WHO) == before + 1 && stored() == 0, 5000));
        assertTrue(((TextView) video.findViewById(R.id.play_time)).getText().toString().startsWith("已学习 00:01:0"));
        // V0201 (30 s) finished on the way: its progress went up as learnt and V0202 plays
        assertEquals("2", source("K002", "V0201").get("learnStatus").getAsString());
        assertEquals("30", source("K002", "V0201").get("laststation").getAsString());
        assertTrue(view.getPlayer().isPlaying());

        // at the first check time (2 min) the timer stops and the camera opens; a passing face goes up as "xxz",
        // and the timer, restarted, closes the second minute
        study(70, () -> shadowOf(video).peekNextStartedActivity() != null);
        assertEquals(120, TheoryManager.getInstance().tCurrentAccumulate);
        camera(video, SKIN);
        assertTrue(Wait.until(() -> "1".equals(Backend.periods(WHO).get(0).get("checks"))
                && Backend.receivedSlices(WHO) == before + 2 && stored() == 0, 10000));
        assertTrue(view.getPlayer().isPlaying());
    }

    /** On the video screen, three failed checks bring the dialog; after 继续比对 the base's capture of
     *  the learner's own face passes, and the clock runs again. */
    @Test(timeout = 120000)
    public void continueAfterThreeFailedChecksPasses() throws Exception {
        VideoPlayActivity video = play(startClass(enter(), 1)).get();
        study(130, () -> shadowOf(video).peekNextStartedActivity() != null);
        for (int i = 0; i < 3; i++) {
            camera(video, "#3366CC");
        }
        tap(dialog("人脸比对结果不通过"), DialogAction.POSITIVE);
        // the base's capture fails once more: the dialog is back and the wait spinner is gone
        camera(video, "#3366CC");
        MaterialDialog again = dialog("人脸比对结果不通过");
        assertFalse(video.dialog.isShowing());
        tap(again, DialogAction.POSITIVE);
        ShadowToast.reset();
        camera(video, SKIN);
        assertTrue(Wait.until(() -> "1".equals(Backend.periods(WHO).get(0).get("checks")), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof MaterialDialog
                && "人脸比对结果不通过".contentEquals(((MaterialDialog) d).getContentView().getText())).findFirst().orElse(null));
        long at = TheoryManager.getInstance().tCurrentAccumulate;
        study(5, () -> false);
        assertTrue(TheoryManager.getInstance().tCurrentAccumulate > at);
    }

    private static String status(ListView videos, int row) {
        return ((TextView) videos.getAdapter().getView(row, null, videos).findViewById(R.id.videoStatusTV)).getText().toString();
    }

    @Test(timeout = 60000)
    public void resumesLastSourceAndSwitchesFromTheList() throws Exception {
        VideoPlayActivity video = play(startClass(enter(), 0)).get();
        NeutvPlayerVideoView view = video.findViewById(R.id.videoView);
        ListView videos = video.findViewById(R.id.videoListView);
        // K001 resumes at V0102 (2nd of 3) from 125 s
        assertEquals("正在播放", status(videos, 1));
        assertEquals(125, view.getPlayer().getContentPosition() / 1000);
        study(10, () -> false);
        // a tap on V0101 saves V0102's progress and plays V0101 from the start
        shadowOf(videos).performItemClick(0);
        assertTrue(Wait.until(() -> view.getPlayer().isPlaying(), 5000));
        assertEquals("正在播放", status(videos, 0));
        assertEquals(0, view.getPlayer().getContentPosition());
        assertTrue(Wait.until(() -> "135".equals(source("K001", "V0102").get("laststation").getAsString()), 5000));
        // back in portrait saves V0101's progress and closes
        study(5, () -> false);
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(video.isFinishing());
        assertTrue(Wait.until(() -> "5".equals(source("K001", "V0101").get("laststation").getAsString()), 5000));
    }

    /** K003's second courseware has no sources: the first video is still the one that plays, from its start. */
    @Test(timeout = 60000)
    public void coursewareWithoutSourcesKeepsTheFirstVideo() throws Exception {
        VideoPlayActivity video = play(startClass(enter(), 2)).get();
        ListView videos = video.findViewById(R.id.videoListView);
        assertEquals(2, videos.getAdapter().getCount());
        assertEquals("正在播放", status(videos, 0));
        assertEquals(0, ((NeutvPlayerVideoView) video.findViewById(R.id.videoView)).getPlayer().getContentPosition() / 1000);
    }

    @Test(timeout = 60000)
    public void idleTimeoutStopsTheClass() throws Exception {
        ActivityController<VideoPlayActivity> c = play(startClass(enter(), 1));
        // a short absence: the class goes on
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        c.restart().resume();
        long at = TheoryManager.getInstance().tCurrentAccumulate;
        study(5, () -> false);
        assertTrue(TheoryManager.getInstance().isStart);
        assertTrue(TheoryManager.getInstance().tCurrentAccumulate >= at + 4);
        // past maxloselinktime (5 min): the class is no longer running and the learner is sent home
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        c.restart().resume();
        assertFalse(TheoryManager.getInstance().isStart);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.get().getString(R.string.out_of_time), d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(com.veltanix.changxingjiapei.activity.MainActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
