/*
 * Drives the llxx menu's feedback, photo-change application and FAQ screens under Robolectric
 * against the stub backend, checking both what the backend stored and what the screens show. Each
 * test enters through RecordsAndPracticeTest.enter and taps a menu view or row. Robolectric only
 * records the started intent, so the test builds and sets up the next activity from that intent
 * itself. Replies from the network arrive asynchronously, so assertions on them poll with
 * Wait.until for up to 10 s.
 */
package com.veltanix.llxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.llxx.activity.ApplyInfoActivity;
import com.veltanix.llxx.activity.ApplyPhotoActivity;
import com.veltanix.llxx.activity.FeedbackActivity;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.WebViewActivity;
import com.veltanix.llxx.fragment.FeedbackFragment1;
import com.veltanix.llxx.fragment.FeedbackFragment2;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback, photo-change applications and the FAQ, from the llxx menu. */
public class FeedbackApplyFaqTest extends AppTestCase {

    /** Taps a view of the llxx menu and returns the screen it starts, created and shown. */
    private static <T extends Activity> T tap(MainActivity main, int id, Class<T> type) {
        main.findViewById(id).performClick();
        // Taking the intent removes it from the recorded queue, so each tap must be read once. The
        // class check runs before the build, so a wrong target fails as a name mismatch and not as
        // a cast error.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Matches the exact fragment class, not subclasses, and returns that fragment's root view. If
     * no such fragment is attached yet, it throws AssertionError.
     */
    private static View tab(FeedbackActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void submit(View tab, String text) {
        ((EditText) tab.findViewById(R.id.feedbackET)).setText(text);
        tab.findViewById(R.id.feedbackSubmitBtn).performClick();
    }

    @Test
    public void feedbackTabsPostTheirTextAndRefuseAnEmptyOne() {
        FeedbackActivity a = tap(RecordsAndPracticeTest.enter(), R.id.ll1, FeedbackActivity.class);
        View platform = tab(a, FeedbackFragment1.class);
        // Whitespace-only text is refused before any request is sent, so the later size() == 1
        // counts only the next post.
        submit(platform, "   ");
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        submit(platform, "视频偶尔卡顿");
        // Both the stored post and the success toast are awaited, because the toast appears only
        // after the asynchronous reply.
        assertTrue(Wait.until(() -> Backend.feedbacks().size() == 1 && "提交成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The platform tab posts type "1"; the course tab below posts "2".
        assertEquals("1", Backend.feedbacks().get(0).get("type"));
        assertEquals("视频偶尔卡顿", Backend.feedbacks().get(0).get("content"));
        // A successful post clears the input field.
        assertEquals("", ((EditText) platform.findViewById(R.id.feedbackET)).getText().toString());

        // 切到课程反馈
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tl)).getChildAt(0);
        assertEquals("课程反馈", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        View course = tab(a, FeedbackFragment2.class);
        submit(course, "讲解清楚");
        // The cleared field signals that the post succeeded. Index 1 is then read because the
        // platform post holds index 0.
        assertTrue(Wait.until(() -> ((EditText) course.findViewById(R.id.feedbackET)).length() == 0, 10000));
        assertEquals("2", Backend.feedbacks().get(1).get("type"));
        assertEquals("S0001", Backend.feedbacks().get(1).get("studentId"));
    }

    @Test
    public void photoChangeApplicationIsCapturedUploadedAndListed() throws Exception {
        ApplyInfoActivity info = tap(RecordsAndPracticeTest.enter(), R.id.ll2, ApplyInfoActivity.class);
        ListView list = info.findViewById(R.id.refreshListView);
        // The backend starts with two applications for this learner, and row 0 is the rejected one
        // carrying a review comment.
        assertTrue(Wait.until(() -> list.getCount() == 2, 10000));
        View rejected = list.getAdapter().getView(0, null, list);
        assertEquals("审核意见：照片模糊，请重新拍摄", ((TextView) rejected.findViewById(R.id.detail)).getText().toString());

        info.findViewById(R.id.applyTV).performClick();
        // The for-result variant keeps the request, so receiveResult below can route the reply
        // back to info.
        Intent applyIntent = shadowOf(info).getNextStartedActivityForResult().intent;
        ApplyPhotoActivity apply = Robolectric.buildActivity(ApplyPhotoActivity.class, applyIntent).setup().get();
        // 未拍照时提交不做任何事
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        apply.findViewById(R.id.submitTV).performClick();
        // The latest dialog is unchanged, so no confirmation opened without a photo.
        assertSame(before, ShadowDialog.getLatestDialog());

        // 拍照：扮演相机
        apply.findViewById(R.id.uploadTV).performClick();
        EntryTest.shoot(apply, 0xFFF2C7A5);
        // Once a photo is taken the upload button is hidden.
        assertEquals(View.INVISIBLE, apply.findViewById(R.id.uploadTV).getVisibility());

        apply.findViewById(R.id.submitTV).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The confirmation's positive button starts the upload, and the screen finishes only on
        // success.
        assertTrue(Wait.until(apply::isFinishing, 10000));
        List<Map<String, String>> apps = Backend.applications("S0001");
        assertEquals(3, apps.size());
        // The new application is listed first with status "0".
        assertEquals("0", apps.get(0).get("status"));

        // 回到列表：重新从第1页加载
        shadowOf(info).receiveResult(applyIntent, Activity.RESULT_CANCELED, null);
        assertTrue(Wait.until(() -> list.getCount() == 3, 10000));
        assertEquals("工作人员正在审核...", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());

        // 审核中再申请：服务器拒收，照片留在界面上
        info.findViewById(R.id.applyTV).performClick();
        ApplyPhotoActivity again = Robolectric.buildActivity(ApplyPhotoActivity.class,
                shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        again.findViewById(R.id.uploadTV).performClick();
        EntryTest.shoot(again, 0xFFF2C7A5);
        again.findViewById(R.id.submitTV).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The server refuses a second application while one is pending. The screen stays open and
        // the backend still holds 3.
        assertTrue(Wait.until(() -> "已有申请正在审核，请耐心等待".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(again.isFinishing());
        assertEquals(3, Backend.applications("S0001").size());
    }

    @Test
    public void faqRowShowsTheFaqPage() {
        MainActivity main = RecordsAndPracticeTest.enter();
        // Row 3 of the menu list is the FAQ row.
        WebViewActivity web = RecordsAndPracticeTest.open(main, 3, WebViewActivity.class);
        assertEquals("http://remote.example:40015/static/zxjy/FAQ.html",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
