/*
 * Tests for the llxx entry screen, plus static helpers that CourseListTest reuses. handOffIntent
 * builds the Intent with every extra the entry reads, and tests remove or change single extras to
 * hit each refusal. enter grants the camera and storage permissions and sets up MainActivity. With
 * ready=true it also waits until the avatar is shown, TheoryManager reports the server connection,
 * and the message dialog is hidden. shoot plays the camera, dialog waits for a MaterialDialog by
 * its text, tap presses a dialog button and flushes the main looper, and started consumes the next
 * started Intent.
 */
package com.veltanix.llxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.veltanix.changxingjiapei.manager.AddressManagerCxjp;
import com.veltanix.llxx.activity.MainActivity;
import com.veltanix.llxx.activity.NewContractActivity;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.mycourse.CourseListActivity;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** llxx 入口：交接 intent、令牌与时钟校验、学员信息、合同、头像、TCP 链接、菜单与结束码。 */
public class EntryTest extends AppTestCase {

    /**
     * ID-card number of the seeded learner. It is also used to query and change that learner's
     * state in the Backend stub.
     */
    static final String IDCARD = "110101199001011234";

    /** cxjt MainActivity.checkToken 交给 llxx 的 intent（同样的 extras，种子学员）。 */
    public static Intent handOffIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Addresses come from AddressManagerCxjp, so entry talks to whatever that manager returns.
        // The TCP port travels as a string and is parsed by the entry.
        return new Intent(app, MainActivity.class)
                .putExtra("isTryToken", false)
                .putExtra(MainActivity.EXTRA_REMOTE_IDCARD, IDCARD)
                .putExtra(MainActivity.EXTRA_REMOTE_MOBILE, "13800138000")
                .putExtra(MainActivity.EXTRA_REMOTE_HOSTURL, AddressManagerCxjp.remoteHostUrl_cxjp(app))
                .putExtra(MainActivity.EXTRA_REMOTE_TCPADDRESS, AddressManagerCxjp.remoteTcpUrl_cxjp(app))
                .putExtra(MainActivity.EXTRA_REMOTE_TCPPORT, String.valueOf(AddressManagerCxjp.remote_tcpPort_cxjp))
                .putExtra(MainActivity.EXTRA_REMOTE_HOSTCONTRACTURL, AddressManagerCxjp.remoteHostContractUrl_cxjp(app))
                .putExtra(MainActivity.EXTRA_REMOTE_HOSTFACECOMPAREURL, AddressManagerCxjp.remoteHostFaceCompareUrl_cxjp(app))
                .putExtra(MainActivity.EXTRA_REMOTE_BACK_ROUTE_PATH, "/cxjt/MainActivity")
                .putExtra(MainActivity.EXTRA_REMOTE_AUTHORITY, AddressManagerCxjp.authority_cxjp);
    }

    /** 启动入口（权限已授予）；ready 时等到头像、TCP 链接就绪。 */
    public static MainActivity enter(Intent intent, boolean ready) {
        // Granting before setup keeps the entry from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (ready) {
            ImageView avatar = a.findViewById(R.id.avatarImg);
            // Waits up to 15 s, because avatar download and connection both run asynchronously.
            assertTrue("entry ready", Wait.until(() -> avatar.getDrawable() != null
                    && TheoryManager.getInstance().isSeverConnect && !a.dialogShowMessage.isShowing(), 15000));
        }
        return a;
    }

    /** 扮演相机：等到界面启动拍照，在 EXTRA_OUTPUT 写一张纯色 JPEG，回 RESULT_OK。 */
    public static void shoot(Activity a, int color) throws IOException {
        // Checks the action as well, because other for-result launches such as the contract page
        // may be queued.
        assertTrue("camera started", Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null
                && MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(a).peekNextStartedActivityForResult().intent.getAction()), 5000));
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // Clears the queue so later peeks only see launches that happen after this shot.
        shadowOf(a).clearNextStartedActivities();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 竖拍：Robolectric 的旧图形模式里横图经 ImageUtils.rotate 会变成空白
        Bitmap b = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Writes into the app's pictures directory under the Uri's last path segment, where the
        // screen reads the photo.
        try (FileOutputStream o = new FileOutputStream(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** 等到显示着内容为 content 的对话框。 */
    public static MaterialDialog dialog(String content) {
        // One-element array so the polling lambda can hand the match back.
        MaterialDialog[] found = new MaterialDialog[1];
        assertTrue("dialog " + content, Wait.until(() -> {
            // Every poll scans all dialogs shown so far, matching only a MaterialDialog that is
            // still showing and whose content text equals content. contentEquals is used because
            // getText returns a CharSequence.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getContentView() != null
                        && content.contentEquals(((MaterialDialog) d).getContentView().getText())) {
                    found[0] = (MaterialDialog) d;
                    return true;
                }
            }
            return false;
        }, 10000));
        // Never null here, because the assertion fails first when no dialog matched in 10 s.
        return found[0];
    }

    static void tap(MaterialDialog d, DialogAction which) {
        d.getActionButton(which).performClick();
        // Idling runs the messages the click posted, so callers can assert on the outcome
        // immediately.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started. A non-null call consumes the Intent.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void handOffLoadsLearnerConnectsAndOpensMenu() {
        MainActivity a = enter(handOffIntent(), true);
        assertEquals("张三", ((TextView) a.findViewById(R.id.nameTV)).getText().toString());
        // 种子：已学 45 分钟，C001 须学 2 学时
        assertEquals("已学习时间45分钟，进度：37%", ((TextView) a.findViewById(R.id.progressTV)).getText().toString());
        assertNotNull(TheoryManager.getInstance().tUserFaceCompare);
        ListView menu = a.findViewById(R.id.listView);
        // Four menu entries, the first of which opens the course list.
        assertEquals(4, menu.getAdapter().getCount());
        shadowOf(menu).performItemClick(0);
        assertEquals(CourseListActivity.class.getName(), started(a));
    }

    @Test
    public void missingExtrasFinishWithToast() {
        // Each pair is an extra to remove and the toast expected when the entry finishes without
        // it.
        String[][] cases = {{MainActivity.EXTRA_REMOTE_TCPPORT, "未获取到请求地址或TCP参数"},
                {MainActivity.EXTRA_REMOTE_MOBILE, "未获取到身份证号或手机号"},
                {MainActivity.EXTRA_REMOTE_AUTHORITY, "未获取到Provider名称"}};
        for (String[] c : cases) {
            Intent i = handOffIntent();
            i.removeExtra(c[0]);
            assertTrue(enter(i, false).isFinishing());
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // 端口不是数字：同缺参数一样结束
        assertTrue(enter(handOffIntent().putExtra(MainActivity.EXTRA_REMOTE_TCPPORT, "tcp"), false).isFinishing());
        assertEquals("未获取到请求地址或TCP参数", ShadowToast.getTextOfLatestToast());
        // 身份证号与手机号都不足 5 位：结束码 502 经 backToMain
        MainActivity a = enter(handOffIntent().putExtra(MainActivity.EXTRA_REMOTE_IDCARD, "1234")
                .putExtra(MainActivity.EXTRA_REMOTE_MOBILE, "138"), false);
        tap(dialog("学员身份信息异常"), DialogAction.POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void clockSkewRefusesToken() {
        // Shifts the stub's clock by 6 minutes, 360000 ms. The entry must finish without storing
        // an access token.
        Backend.setClockSkew(6 * 60 * 1000);
        MainActivity a = enter(handOffIntent(), false);
        assertTrue(Wait.until(a::isFinishing, 10000));
        assertEquals("系统时间有误，请检查。\n时间问题会影响学时不能正常上传", ShadowToast.getTextOfLatestToast());
        assertNull(LUser.getLUser(a).getAccessToken());
    }

    @Test
    public void tokenTakenByAnotherDeviceEndsSession() throws IOException {
        MainActivity a = enter(handOffIntent(), true);
        // 另一台设备进入：服务器换发令牌，本机令牌作废
        new URL(AddressManagerCxjp.remoteHostUrl_cxjp(a) + "api/v1/hdtmToken/" + IDCARD).openStream().close();
        // The stale token is only noticed when the course list talks to the server, so the dialog
        // appears on that screen.
        shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(0);
        Intent courses = shadowOf(a).getNextStartedActivity();
        CourseListActivity list = Robolectric.buildActivity(CourseListActivity.class, courses).setup().get();
        tap(dialog("账号已在其他设备登录"), DialogAction.POSITIVE);
        // Confirming ends the whole session: both screens finish and the stored token is cleared.
        assertTrue(list.isFinishing());
        assertTrue(a.isFinishing());
        assertNull(LUser.getLUser(a).getAccessToken());
    }

    /** 未签署的学员进入：入口以请求 16 打开合同页。 */
    private static Intent contractOpened(MainActivity a) {
        // The contract page is started for a result, so the test polls for the pending for-result
        // launch.
        assertTrue(Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 10000));
        Intent contract = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(NewContractActivity.class.getName(), contract.getComponent().getClassName());
        return contract;
    }

    @Test
    public void unsignedContractIsSignedThenSessionContinues() {
        Backend.setContractSigned(IDCARD, false);
        MainActivity a = enter(handOffIntent(), false);
        Intent contract = contractOpened(a);
        NewContractActivity c = Robolectric.buildActivity(NewContractActivity.class, contract).setup().get();
        // The web view must load the contract page from the contract address passed in the
        // hand-off.
        assertEquals("http://remote.example:40015/publish/v1/contract",
                shadowOf((android.webkit.WebView) c.findViewById(R.id.webView)).getLastLoadedUrl());
        c.findViewById(R.id.agreeBtn).performClick();
        assertTrue(Wait.until(c::isFinishing, 10000));
        assertTrue(Backend.contractSigned(IDCARD));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The contract result is fed back by hand, because the two activities are separate
        // Robolectric instances.
        shadowOf(a).receiveResult(contract, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        ImageView avatar = a.findViewById(R.id.avatarImg);
        // Only after the signed result does the entry go on to load the avatar and connect.
        assertTrue(Wait.until(() -> avatar.getDrawable() != null && TheoryManager.getInstance().isSeverConnect, 15000));
        assertEquals("张三", ((TextView) a.findViewById(R.id.nameTV)).getText().toString());
        shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(0);
        assertEquals(CourseListActivity.class.getName(), started(a));
    }

    @Test
    public void rejectedContractEndsEntry() {
        Backend.setContractSigned(IDCARD, false);
        MainActivity a = enter(handOffIntent(), false);
        Intent contract = contractOpened(a);
        NewContractActivity c = Robolectric.buildActivity(NewContractActivity.class, contract).setup().get();
        c.findViewById(R.id.rejectBtn).performClick();
        // Rejecting finishes the contract page synchronously, without any server round trip.
        assertTrue(c.isFinishing());
        // Forwards the rejection's result code, which must also finish the entry.
        shadowOf(a).receiveResult(contract, shadowOf(c).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertFalse(Backend.contractSigned(IDCARD));
    }

    @Test
    public void learnerWithoutPhotoUploadsFirstAvatar() throws IOException {
        // Without a stored photo, the entry asks for an avatar before continuing.
        Backend.clearPhoto(IDCARD);
        MainActivity a = enter(handOffIntent(), false);
        tap(dialog("未检测到用户头像信息，请上传用户头像"), DialogAction.POSITIVE);
        shoot(a, 0xFFF2C7A5);
        // The face-compare data is set only after the upload succeeded.
        assertTrue(Wait.until(() -> TheoryManager.getInstance().tUserFaceCompare != null, 10000));
        assertNotNull(Backend.photo(IDCARD));
        assertNotNull(((ImageView) a.findViewById(R.id.avatarImg)).getDrawable());
        assertTrue(Wait.until(() -> TheoryManager.getInstance().isSeverConnect, 10000));
        shadowOf((ListView) a.findViewById(R.id.listView)).performItemClick(0);
        assertEquals(CourseListActivity.class.getName(), started(a));
    }
}
