/*
 * Tests the learning-record list's pull-to-load paging and the chapter practice screen reached
 * from the llxx menu, and exposes enter and open for the other test classes. Pull gestures are
 * synthesized as touch events, after which the main looper is advanced past the screen's 2 s
 * delay. A network failure is simulated by pointing AddressManager.hosturl at an unused port for
 * the duration of one step. The menu list rows map to screens by index: 0 opens courses, 1 the
 * chapter list, 2 the records and 3 the FAQ.
 */
package com.veltanix.llxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.learnrecord.LearningRecordActivity;
import com.veltanix.llxx.activity.synchpractice.KnowledgeActivity;
import com.veltanix.llxx.activity.synchpractice.KnowledgeListActivity;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Learning records and chapter practice, reached through the llxx menu rows. */
public class RecordsAndPracticeTest extends AppTestCase {

    /** Enters llxx from the hand-off intent and waits until the menu rows answer. */
    static MainActivity enter() {
        return EntryTest.enter(EntryTest.handOffIntent(), true);
    }

    /** Taps a menu row and returns the screen it starts, created and shown. */
    static <T extends android.app.Activity> T open(MainActivity main, int row, Class<T> type) {
        // The row is an adapter position in the menu ListView. The started class is asserted
        // before the build so a wrong row fails clearly.
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(row);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A finger drag on the refresh layout, then the 2 s the screen waits before it loads. */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // From 400 to 100 the y values are 400, 250, 100 and 100: DOWN, two MOVEs, then UP at the
        // end point, 20 ms apart at x = 100. An upward drag pulls up to load more, and 100 to 400
        // pulls down to refresh.
        float[] ys = {fromY, (fromY + toY) / 2, toY, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0);
            v.dispatchTouchEvent(e);
            // Obtained events come from a shared pool, so each is released after dispatch.
            e.recycle();
        }
        // The load starts only after this 2 s, so assertions that follow a drag see its effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    /** While it runs, the llxx API is out of reach (a port where nothing listens). */
    private static void offline(Runnable step) {
        // The host is restored in finally, so a failed assertion inside step cannot leave later
        // steps or tests offline.
        String host = AddressManager.hosturl;
        AddressManager.hosturl = "http://remote.example:40019/";
        try {
            step.run();
        } finally {
            AddressManager.hosturl = host;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsPageRefreshAndLoadMore() {
        LearningRecordActivity rec = open(enter(), 2, LearningRecordActivity.class);
        ListView list = rec.findViewById(R.id.refreshListView);
        View layout = rec.findViewById(R.id.refreshLayout);
        // The first page holds 20 records.
        assertTrue(Wait.until(() -> list.getCount() == 20, 10000));
        // 新的在前：第15行是5月7日无效的一条
        View row = list.getAdapter().getView(14, null, list);
        assertEquals("2024-05-07 09:00:00--- 09:00:40", text(row, R.id.dateTV));
        assertEquals("学时状态：无效(人脸比对未通过)", text(row, R.id.stateTV));
        assertEquals("有效时长0分", text(row, R.id.timeTV));
        assertEquals("学时状态：有效", text(list.getAdapter().getView(0, null, list), R.id.stateTV));

        // 滑到底再上拉：网络不通时提示失败；再上拉，第2页接在后面
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        offline(() -> {
            drag(layout, 400, 100);
            assertTrue(Wait.until(() -> rec.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        // The failed load adds nothing and does not advance the page, because the next pull still
        // fetches page 2.
        assertEquals(20, list.getCount());
        drag(layout, 400, 100);
        assertTrue(Wait.until(() -> list.getCount() == 21, 10000));
        assertTrue(text(list.getAdapter().getView(20, null, list), R.id.dateTV).startsWith("2024-05-01 09:00:00"));
        // 已是最后一页
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        drag(layout, 400, 100);
        // Page 2 returned one row, so another pull-up answers at once with load_all and no Wait is
        // needed.
        assertEquals(rec.getString(R.string.load_all), ShadowToast.getTextOfLatestToast());
        assertEquals(21, list.getCount());

        // 回到顶部下拉刷新：从第1页重来，不重复
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(layout, 100, 400);
        assertEquals("刷新完成", ShadowToast.getTextOfLatestToast());
        // A refresh replaces the rows with page 1: the count drops from 21 to 20 instead of
        // growing.
        assertTrue(Wait.until(() -> list.getCount() == 20, 10000));
    }

    @Test
    public void chapterPracticeJudgesPostsAndPages() {
        MainActivity main = enter();
        KnowledgeListActivity grid = open(main, 1, KnowledgeListActivity.class);
        RecyclerView chapters = grid.findViewById(R.id.recyclerView);
        // childCount > 0 ensures the rows are laid out, so findViewHolderForAdapterPosition does
        // not return null.
        assertTrue(Wait.until(() -> chapters.getAdapter().getItemCount() == 3 && chapters.getChildCount() > 0, 10000));
        View first = chapters.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("道路交通信号", text(first, R.id.title));
        assertEquals("正确率0.0%", text(first, R.id.rate));
        first.performClick();
        Intent next = shadowOf(grid).getNextStartedActivity();
        // The chapter id reaches the practice screen through EXTRA_BH.
        assertEquals("CH01", next.getStringExtra(KnowledgeActivity.EXTRA_BH));
        KnowledgeActivity q = Robolectric.buildActivity(KnowledgeActivity.class, next).setup().get();
        TextView counter = q.findViewById(R.id.exam_title);
        TextView verdict = q.findViewById(R.id.answer_title);
        // The counter reads position over the questions loaded so far, which becomes 22 after page
        // 2 below.
        assertTrue(Wait.until(() -> "1/20".contentEquals(counter.getText()), 10000));

        // 单选：点选即判，答对后2秒进入下一题
        q.findViewById(R.id.radioButton).performClick();
        assertEquals("回答正确", verdict.getText().toString());
        // A correct answer is stored as "1" for the question id, and a wrong one as "0".
        assertTrue(Wait.until(() -> "1".equals(Backend.answers("S0001").get("Q0101")), 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("2/20", counter.getText().toString());

        // 判断题：两个选项，答错留在本题并记为错
        assertEquals(View.GONE, q.findViewById(R.id.radioButton3).getVisibility());
        q.findViewById(R.id.radioButton2).performClick();
        assertEquals("回答错误", verdict.getText().toString());
        assertEquals("正确答案：A", ((TextView) q.findViewById(R.id.answer_titleright)).getText().toString());
        assertTrue(Wait.until(() -> "0".equals(Backend.answers("S0001").get("Q0102")), 5000));
        assertEquals("2/20", counter.getText().toString());

        // 多选（1,2,3）：点选不判，确认时判；少选为错
        q.findViewById(R.id.next_button).performClick();
        q.findViewById(R.id.next_button).performClick();
        // Two presses of next move from question 2 to 4 without answering question 3.
        assertEquals("4/20", counter.getText().toString());
        View sure = q.findViewById(R.id.answersure);
        assertEquals(View.VISIBLE, sure.getVisibility());
        q.findViewById(R.id.radioButton).performClick();
        q.findViewById(R.id.radioButton2).performClick();
        // While options are picked no verdict is shown; judging waits for the confirm button.
        assertEquals(View.GONE, q.findViewById(R.id.answerbase1).getVisibility());
        sure.performClick();
        assertEquals("回答错误", verdict.getText().toString());
        // 两次作答各发一个请求，先等错的那次到达
        assertTrue(Wait.until(() -> "0".equals(Backend.answers("S0001").get("Q0104")), 5000));
        q.findViewById(R.id.radioButton3).performClick();
        // Picking option 3 leaves option 2 checked, so the selection is now 1, 2 and 3.
        assertTrue(((RadioButton) q.findViewById(R.id.radioButton2)).isChecked());
        sure.performClick();
        assertEquals("回答正确", verdict.getText().toString());
        assertTrue(Wait.until(() -> "1".equals(Backend.answers("S0001").get("Q0104")), 5000));
        // 答对后不等2秒就点下一题：只前进一题
        q.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Counter 5 after the 2 s pass shows that the pending auto-advance did not move a second
        // time.
        assertEquals("5/20", counter.getText().toString());

        // 翻到本页最后一题，再下一题取第2页
        for (int i = 0; i < 20 && !"20/20".contentEquals(counter.getText()); i++) {
            q.findViewById(R.id.next_button).performClick();
        }
        // 取第2页时网络不通：停在本题；再点一次取到的仍是第2页
        offline(() -> {
            q.findViewById(R.id.next_button).performClick();
            assertTrue(Wait.until(() -> q.getString(R.string.load_fail).equals(ShadowToast.getTextOfLatestToast()), 10000));
        });
        // The failed fetch keeps the learner on question 20.
        assertEquals("20/20", counter.getText().toString());
        q.findViewById(R.id.next_button).performClick();
        assertTrue(Wait.until(() -> "21/22".contentEquals(counter.getText()), 10000));
        q.findViewById(R.id.font_button).performClick();
        // font_button steps back one question, from 21 to 20.
        assertEquals("20/22", counter.getText().toString());

        // 再进章节列表：正确率按各题最近一次作答（3题对2）
        RecyclerView again = open(main, 1, KnowledgeListActivity.class).findViewById(R.id.recyclerView);
        assertTrue(Wait.until(() -> again.getChildCount() > 0, 10000));
        // Three chapter questions were answered and the last answers to Q0101 and Q0104 were
        // correct, so the rate is 2/3 shown as 66.67%.
        assertEquals("正确率66.67%", text(again.findViewHolderForAdapterPosition(0).itemView, R.id.rate));
    }

    @Test
    public void refusedTokenOnRecordsEndsTheSession() {
        MainActivity main = enter();
        Backend.reset(); // 令牌作废
        LearningRecordActivity rec = open(main, 2, LearningRecordActivity.class);
        // The records request is refused with this dialog. Its positive button finishes both
        // screens and clears the stored access token.
        EntryTest.dialog("账号已在其他设备登录").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing() && rec.isFinishing());
        assertNull(LUser.getLUser(main).getAccessToken());
    }
}
