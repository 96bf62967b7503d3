/*
 * Robolectric tests that drive the home screen as a logged-in user stored in preferences, against
 * the stubbed Backend, where the home list holds three courses. Most tests grant permissions and
 * wait for the list through openHome, then click rows or links and check the started intents,
 * toasts, dialogs, preference values and recorded orders. The list and network results arrive
 * asynchronously, so waiting uses Wait.until polls capped at 5 seconds. Backend setters are called
 * before the home screen is opened, so the changed stub responses are what the screen loads.
 */
package com.veltanix.changxingjiapei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.veltanix.changxingjiapei.activity.LoginActivity;
import com.veltanix.changxingjiapei.activity.MainActivity;
import com.veltanix.changxingjiapei.activity.PrivacyActivity;
import com.veltanix.changxingjiapei.activity.PurchaseHistoryActivity;
import com.veltanix.changxingjiapei.activity.SignatureActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.bean.Curriculum;
import com.veltanix.changxingjiapei.manager.SPManager;
import com.veltanix.changxingjiapei.manager.UpdateManagerCxjp;
import com.veltanix.changxingjiapei.wxapi.WXPayEntryActivity;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** 主页课程列表、隐私页、购买记录、购课付款、开始学习、退出、版本检查 */
public class HomeAndPurchaseTest extends AppTestCase {
    /**
     * The runtime permissions the home screen must request. openHome grants them in advance so the
     * request is skipped.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Runs before every test so that MainActivity starts as a logged-in user. It stores a
     * registration number, an ID card number and the login flag.
     */
    @Before
    public void loggedIn() {
        SPManager.put(RuntimeEnvironment.getApplication(), ConstantsCxjp.SP_KEY_REGISTER_BH, "REG0001");
        SPManager.put(RuntimeEnvironment.getApplication(), ConstantsCxjp.SP_KEY_IDCARD, "110101199001011234");
        SPManager.put(RuntimeEnvironment.getApplication(), ConstantsCxjp.SP_KEY_IF_LOGIN, "true");
    }

    @Test
    public void homeAsksPermissionThenListsCoursesByOptType() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the permission request as an activity started for a result, and the
        // intent's extras list the requested permission names.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(PERMISSIONS)));
        // An all-zero results array grants every requested permission, because
        // PackageManager.PERMISSION_GRANTED is 0.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        waitForList(main);

        // Each entry gives the course name, the button text and whether the button is enabled. The
        // first row shows start studying, the other two show buy, and only the third row's button
        // is disabled.
        String[][] expected = {{"小型汽车驾驶员理论培训", "开始学习", "true"},
                {"大型客车驾驶员理论培训", "购买", "true"}, {"危险货物运输驾驶员理论培训", "购买", "false"}};
        for (int i = 0; i < expected.length; i++) {
            View row = row(main, i);
            Button btn = row.findViewById(R.id.btn_study);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
            assertEquals(expected[i][1], btn.getText().toString());
            assertEquals(Boolean.parseBoolean(expected[i][2]), btn.isEnabled());
        }
    }

    @Test
    public void refusedPermissionLoadsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Denying the permission request must show a toast and leave the list with no adapter.
        refuse(main);
        assertEquals("用户拒绝权限", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) main.findViewById(R.id.listView)).getAdapter());
    }

    /** 隐私提示里的两处关键字各打开一份随应用打包的页面 */
    @Test
    public void privacyKeysOpenBundledPages() throws Exception {
        MainActivity main = openHome();
        TextView privacy = main.findViewById(R.id.tv_privacy);
        Spanned text = (Spanned) privacy.getText();
        // The privacy text must contain exactly two clickable spans.
        ClickableSpan[] keys = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, keys.length);
        for (ClickableSpan key : keys) {
            String word = text.subSequence(text.getSpanStart(key), text.getSpanEnd(key)).toString();
            // Maps each span's word to the asset page it should open. An unknown word maps to "?",
            // which then fails the URL check below.
            String page = word.equals(main.getString(R.string.privacy_tips_key1)) ? "service1.html"
                    : word.equals(main.getString(R.string.privacy_tips_key2)) ? "privacy1.html" : "?";
            key.onClick(privacy);
            // The click only records an intent. Building PrivacyActivity from that intent checks
            // that the page really loads.
            PrivacyActivity shown = Robolectric.buildActivity(PrivacyActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals("file:android_asset/" + page,
                    shadowOf((android.webkit.WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
            // Also checks that the asset exists and contains HTML, not just that its URL was
            // requested.
            try (InputStream in = shown.getAssets().open(page)) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
            }
        }
    }

    @Test
    public void purchaseHistoryListsBoughtCourses() {
        MainActivity main = openHome();
        main.findViewById(R.id.tv_purchaseHistory).performClick();
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.listView);
        // The history list loads asynchronously, and exactly one bought course is expected.
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 1, 5000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("课程名称：小型汽车驾驶员理论培训", text(row, R.id.tv_name));
        assertEquals("已购买：1次", text(row, R.id.tv_total));
        assertEquals("已完成：0次", text(row, R.id.tv_finish));
    }

    /** 签名 -> 上传 -> 结果 9 -> 下单 -> payApp（PATCH）-> 没装微信；微信的答复经 WXPayEntryActivity 到主页 */
    @Test
    public void buyingSignsOrdersAndPays() {
        MainActivity main = openHome();
        // Row 1 is the second course, whose button reads buy.
        row(main, 1).findViewById(R.id.btn_study).performClick();
        ShadowActivity.IntentForResult signing = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConstantsCxjp.SIGNATURE_REQUEST_CODE, signing.requestCode);
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, signing.intent).setup().get();
        View signaturePad = pad.findViewById(R.id.signature_pad);
        Button save = pad.findViewById(R.id.save_button);
        // Save stays disabled until something has been drawn on the pad.
        assertFalse(save.isEnabled());
        sign(signaturePad);
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving finishes the pad asynchronously, so the test polls isFinishing.
        assertTrue(Wait.until(pad::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());

        // Passes the signature result back to the home screen, which uploads it and places the
        // order.
        shadowOf(main).receiveResult(signing.intent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        // The flow stops at this toast because the payment app is not installed in the test
        // environment.
        assertTrue(Wait.until(() -> "请安装微信".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // By this point the home screen's dialog must be hidden.
        assertFalse(main.dialog.isShowing());
        // Takes the second order recorded for the test phone number and checks that it is for the
        // course just bought.
        Map<String, String> order = Backend.orders("13800138000").get(1);
        assertEquals("C002", order.get("curriculumBh"));
        byte[] signature = Backend.file(order.get("signPic"));
        // 0xFF 0xD8 are the JPEG start-of-image marker, so the uploaded signature is a JPEG.
        assertEquals((byte) 0xFF, signature[0]);
        assertEquals((byte) 0xD8, signature[1]);

        // Saved so the test can confirm that the list gets a new adapter after a successful
        // payment.
        ListAdapter before = ((ListView) main.findViewById(R.id.listView)).getAdapter();
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp paid = new PayResp();
        // errCode 0 is the success code. It should produce the success toast and close the entry
        // activity.
        paid.errCode = 0;
        wx.onResp(paid);
        assertTrue(wx.isFinishing());
        assertEquals("微信支付成功", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, ((ListView) main.findViewById(R.id.listView)).getAdapter());
        waitForList(main);
    }

    /** 令牌 "0"：经 ARouter 打开 llxx 主页并带上全部参数 */
    @Test
    public void studyOpensTheoryModuleWithAllExtras() throws Exception {
        MainActivity main = openHome();
        // phone is private and filled asynchronously. It ends up in the mobile extra, so the test
        // waits until it is no longer empty before clicking.
        Field phone = MainActivity.class.getDeclaredField("phone");
        phone.setAccessible(true);
        assertTrue(Wait.until(() -> !"".equals(get(phone, main)), 5000));
        row(main, 0).findViewById(R.id.btn_study).performClick();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign to a local variable.
        assertTrue(Wait.until(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 5000));

        Intent llxx = started[0];
        assertEquals("com.veltanix.llxx.activity.MainActivity", llxx.getComponent().getClassName());
        // The default of true makes the assertion fail if the extra is missing.
        assertFalse(llxx.getBooleanExtra("isTryToken", true));
        String[][] extras = {{"extra_idcard", "110101199001011234"}, {"extra_mobile", "13800138000"},
                {"remote_hosturl", "http://remote.example:40010/"}, {"remote_tcpAddress", "remote.example"},
                {"remote_tcpPort", "40020"}, {"remote_hostContractUrl", "http://remote.example:40015/"},
                {"remote_hostFaceCompareUrl", "http://remote.example:40012/"},
                {"remote_back_route_path", "/cxjt/MainActivity"},
                {"remote_authority", "holdtime.changxingjiapei.fileprovider"}};
        for (String[] e : extras) {
            // The extra's name is used as the assertion message, so a failure shows which extra
            // was wrong.
            assertEquals(e[0], e[1], llxx.getStringExtra(e[0]));
        }
    }

    /** 令牌 "-101"：学时已用完，结束订单、提示并重新载入列表（课程回到可购买） */
    @Test
    public void usedUpCourseFinishesOrderAndReloads() {
        // Setting the first course's remaining hours to zero makes the study request report that
        // the course is used up.
        Backend.setCourseHours("C001", "0");
        MainActivity main = openHome();
        row(main, 0).findViewById(R.id.btn_study).performClick();
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog, 5000));
        assertEquals("您的课程已学习完毕，请重新购买继续学习。",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        ListView list = main.findViewById(R.id.listView);
        // After the reload the list still has three rows, and the first course's optType is now
        // "2".
        assertTrue(Wait.until(() -> list.getAdapter().getCount() == 3
                && "2".equals(((Curriculum) list.getAdapter().getItem(0)).getOptType()), 5000));
        assertEquals("true", Backend.orders("13800138000").get(0).get("finished"));
        // No theory module may be started in this case.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void logOutForgetsLoginAndShowsLoginForm() {
        MainActivity main = openHome();
        main.findViewById(R.id.tv_quit).performClick();
        assertTrue(main.isFinishing());
        // These checks confirm that logging out undoes the three preference values set by
        // loggedIn.
        assertEquals("", SPManager.getString(main, ConstantsCxjp.SP_KEY_REGISTER_BH, ""));
        assertEquals("", SPManager.getString(main, ConstantsCxjp.SP_KEY_IDCARD, ""));
        assertEquals("false", SPManager.getString(main, ConstantsCxjp.SP_KEY_IF_LOGIN, ""));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_btn));
    }

    @Test
    public void updateDialogOnlyForAnotherVersion() {
        MainActivity main = openHome();
        // With the backend's default version, the manual check only shows a toast and no dialog.
        UpdateManagerCxjp.checkUpdate(main, true);
        assertTrue(Wait.until(() -> "已更新到最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A different version on the backend makes the update dialog appear when the home screen
        // is opened.
        Backend.setAppVersion("9.9.9");
        openHome();
        assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertEquals("是否升级到9.9.9版本？", shadowOf(update).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(update).getMessage().toString());
    }

    /** 已授权时打开主页并等课程列表载入 */
    private MainActivity openHome() {
        // Granting the permissions first skips the request, so MainActivity goes straight to
        // loading the list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForList(main);
        return main;
    }

    private static void waitForList(MainActivity main) {
        ListView list = main.findViewById(R.id.listView);
        // The adapter is set asynchronously, so the check covers both a null adapter and the row
        // count. The home list is expected to hold three courses.
        assertTrue(Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000));
    }

    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.listView);
        // Builds a new row view from the adapter instead of reading the ListView's children, so
        // the check does not depend on layout having run.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Turns the checked reflection exception into an AssertionError, so this helper can be called
     * inside a lambda.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** 在签名板上划一笔 */
    private static void sign(View pad) {
        // Draws one stroke: a down event at (20,20), five moves 20ms apart that each go 30px right
        // and 15px down, and an up event at (170,95) at 120ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 30 * i, 20 + 15 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 95, 0));
    }
}
