package com.veltanix.llxx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.llxx.EntryTest;
import com.veltanix.llxx.StudyTestCase;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;
import com.veltanix.stub.Backend;
import com.veltanix.testing.Wait;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The TCP link (reconnect after a drop, heartbeats, deliberate close) and the HTTP fallback of slices. */
public class TcpLinkTest extends StudyTestCase {

    @Test(timeout = 30000)
    public void reconnectsAfterADropKeepsAliveAndStaysClosedWhenClosed() throws Exception {
        enter();
        IoSession first = XLTCPRequestManager.ioSession;
        first.closeNow();
        assertTrue(Wait.until(() -> XLTCPRequestManager.ioSession != first && XLTCPRequestManager.ioSession.isConnected(), 5000));
        // each idle period sends a heartbeat and its answer resets the count: six in a row keep the link
        IoSession s = XLTCPRequestManager.ioSession;
        for (int i = 0; i < 6; i++) {
            long read = s.getReadBytes();
            s.getHandler().sessionIdle(s, IdleStatus.BOTH_IDLE);
            assertTrue(Wait.until(() -> s.getReadBytes() > read, 5000));
        }
        assertTrue(s.isConnected());
        // a deliberate close is not retried (the first retry would come after 1 s)
        XLTCPRequestManager.getInstance(RuntimeEnvironment.getApplication()).close();
        Wait.until(() -> false, 1500);
        assertSame(s, XLTCPRequestManager.ioSession);
        assertFalse(s.isConnected());
    }

    @Test(timeout = 60000)
    public void minuteClosedWhileTheLinkWasDownGoesUpWithTheNext() throws Exception {
        VideoPlayActivity video = play(startClass(enter(), 1)).get();
        int before = Backend.receivedSlices(WHO);
        XLTCPRequestManager.getInstance(RuntimeEnvironment.getApplication()).close();
        study(70, () -> stored() > 0);
        // the first minute found no link (it reconnects): its slice waits
        assertEquals(before, Backend.receivedSlices(WHO));
        // the second, after the 2-minute face check, sends both, and each is answered and deleted once
        study(70, () -> shadowOf(video).peekNextStartedActivity() != null);
        camera(video, SKIN);
        assertTrue(Wait.until(() -> stored() == 0, 5000));
        assertEquals(before + 2, Backend.receivedSlices(WHO));
        // and neither goes up again with the third
        study(70, () -> Backend.receivedSlices(WHO) > before + 2);
        assertTrue(Wait.until(() -> stored() == 0, 5000));
        assertEquals(before + 3, Backend.receivedSlices(WHO));
    }

    /** Six unanswered heartbeats close the link on purpose, and the next link counts afresh. After a drop, a
     *  deliberate close calls off the retry still waiting. */
    @Test(timeout = 30000)
    public void lostHeartbeatsCloseTheLinkAndTheNextCountsAfresh() throws Exception {
        enter();
        XLTCPRequestManager link = XLTCPRequestManager.getInstance(RuntimeEnvironment.getApplication());
        IoSession s = XLTCPRequestManager.ioSession;
        // five went unanswered: the sixth closes the link, and no retry follows (its answer is not read)
        s.suspendRead();
        ReflectionHelpers.setField(link, "mKeepAliveCnt", 5);
        s.getHandler().sessionIdle(s, IdleStatus.BOTH_IDLE);
        assertTrue(s.isClosing());
        assertTrue(Wait.until(() -> !s.isConnected(), 5000));
        // the next slice connects again, and that link's first idle period keeps it
        link.postTheroryInfo();
        IoSession t = XLTCPRequestManager.ioSession;
        assertTrue(t != s && t.isConnected());
        t.getHandler().sessionIdle(t, IdleStatus.BOTH_IDLE);
        assertFalse(t.isClosing());
        // a drop schedules a retry after 1 s; a close before then calls it off
        t.closeNow();
        Wait.until(() -> false, 300);
        link.close();
        Wait.until(() -> false, 1500);
        assertSame(t, XLTCPRequestManager.ioSession);
    }

    /** A slice sent over TCP whose answer never came: it carries its frame's code, no longer NONEPOST. */
    private static XLSPManager.XLSPModel unanswered(int i) {
        XLSPManager.XLSPModel m = new XLSPManager.XLSPModel();
        m.tSJH = "13800138000";
        m.tSFZH = "110101199001011234";
        m.tKCBM = "1002";
        m.tKTBH = "1714525200";
        m.tTITLE = "安全驾驶基础知识";
        m.start = String.valueOf(1714525200000L + i * 60000);
        m.end = String.valueOf(1714525260000L + i * 60000);
        m.code = "-7";
        return m;
    }

    @Test(timeout = 30000)
    public void fiveUnansweredSlicesGoByHttp() {
        enter();
        Context app = RuntimeEnvironment.getApplication();
        XLSPManager sp = new XLSPManager();
        int before = Backend.receivedSlices(WHO);
        for (int i = 0; i < 4; i++) {
            sp.saveTheoryInfo(app, unanswered(i));
        }
        // four wait for HTTP
        XLTCPRequestManager.getInstance(app).postTheroryInfo();
        for (XLSPManager.XLSPModel m : sp.getTheoryInfo(app)) {
            assertEquals(XLSPManager.WAITHTTP, m.code);
        }
        // the fifth sends them all with putMinutePeriod; the answer clears them
        sp.saveTheoryInfo(app, unanswered(4));
        XLTCPRequestManager.getInstance(app).postTheroryInfo();
        assertTrue(Wait.until(() -> Backend.receivedSlices(WHO) == before + 5 && stored() == 0, 5000));
    }

    /** A slice that the HTTP upload has marked HTTPSEND while its TCP answer was still out: a heartbeat leaves
     *  the mark, so the answer of that upload clears it. */
    @Test(timeout = 30000)
    public void heartbeatLeavesASliceMarkedForHttp() throws Exception {
        enter();
        Context app = RuntimeEnvironment.getApplication();
        XLSPManager sp = new XLSPManager();
        XLSPManager.XLSPModel m = unanswered(0);
        m.code = XLSPManager.NONEPOST;
        sp.saveTheoryInfo(app, m);
        XLTCPRequestManager.getInstance(app).postTheroryInfo();
        assertTrue(Wait.until(() -> stored() == 0, 5000));
        m.code = XLSPManager.HTTPSEND;
        sp.saveTheoryInfo(app, m);
        IoSession s = XLTCPRequestManager.ioSession;
        long read = s.getReadBytes();
        s.getHandler().sessionIdle(s, IdleStatus.BOTH_IDLE);
        assertTrue(Wait.until(() -> s.getReadBytes() > read, 5000));
        assertEquals(XLSPManager.HTTPSEND, sp.getTheoryInfo(app).get(0).code);
    }

    @Test(timeout = 40000)
    public void unreachableServerGivesUpAfterFourRetries() {
        long t0 = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                EntryTest.handOffIntent().putExtra(MainActivity.EXTRA_REMOTE_TCPPORT, "40029")).setup().get();
        // retries after 1, 2, 4 and 8 s, then the learner is told and sent back
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && "网络异常，请稍后再试".equals(
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()), 30000));
        assertTrue(System.currentTimeMillis() - t0 >= 15000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }
}
