/*
 * Robolectric tests that drive the login, sign-up and photo-verification screens against the
 * Backend stub, then check which screen opens next, what is saved through SPManager and which
 * toast appears. The helper signUp runs the whole flow of sending a code, waiting out the
 * countdown and registering, and returns the Intent the sign-up screen started. Other tests build
 * on that Intent. The helper shoot plays the camera for the photo screen and can also simulate the
 * system destroying and recreating that screen while the camera is open. Network replies arrive
 * asynchronously, so the tests poll with Wait.until. Where a countdown tick or posted toast must
 * run before an assertion, they drive the main looper directly.
 */
package com.veltanix.changxingjiapei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanix.changxingjiapei.activity.LoginActivity;
import com.veltanix.changxingjiapei.activity.MainActivity;
import com.veltanix.changxingjiapei.activity.SignUp1Activity;
import com.veltanix.changxingjiapei.activity.SignUpActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.manager.SPManager;
import com.veltanix.stub.Backend;
import com.veltanix.testing.AppTestCase;
import com.veltanix.testing.Wait;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** 登录、注册、身份照片核验及页面上拦下的输入错误 */
public class LoginAndSignUpTest extends AppTestCase {
    /**
     * Phone number used for fresh registrations. The first test logs in with a different number
     * that the stub already accepts.
     */
    private static final String PHONE = "13900139000";
    /**
     * Application context for reading and writing the same SPManager preferences that the
     * activities use, so values the screens save can be checked directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The login reply is handled asynchronously, so the test polls isFinishing for up to 5 s
     * before it reads the started Intent and the three values the screen saves on success.
     */
    @Test
    public void loginWithFinishedRegistrationOpensMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_et, "13800138000");
        type(login, R.id.password_et, "123456");
        login.findViewById(R.id.login_btn).performClick();

        assertTrue(Wait.until(login::isFinishing, 5000));
        assertStarted(MainActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals("REG0001", SPManager.getString(app, ConstantsCxjp.SP_KEY_REGISTER_BH, ""));
        assertEquals("110101199001011234", SPManager.getString(app, ConstantsCxjp.SP_KEY_IDCARD, ""));
        // The login flag is stored as the string "true", which is why an empty default means "not
        // logged in" in the other tests.
        assertEquals("true", SPManager.getString(app, ConstantsCxjp.SP_KEY_IF_LOGIN, ""));
    }

    /**
     * Only create() runs and isFinishing is asserted without waiting, so with the flag and
     * registration number already saved, the jump to MainActivity must happen synchronously during
     * onCreate.
     */
    @Test
    public void storedLoginOpensMainDirectly() {
        SPManager.put(app, ConstantsCxjp.SP_KEY_IF_LOGIN, "true");
        SPManager.put(app, ConstantsCxjp.SP_KEY_REGISTER_BH, "REG0001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();

        assertTrue(login.isFinishing());
        assertStarted(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpSendsCodeCountsDownAndOpensPhotoVerification() {
        Intent next = signUp(PHONE, "123456");

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertStarted(SignUp1Activity.class, next);
        // A missing EXTRA_KEY_FROM marks the photo screen as reached from sign-up. The login path
        // below passes "login" instead.
        assertNull(next.getStringExtra(SignUp1Activity.EXTRA_KEY_FROM));
        // Backend.registerBh gives the number the stub issued for this phone, and the screen must
        // have saved exactly that value under the key "registerBh".
        assertEquals(Backend.registerBh(PHONE), SPManager.getString(app, "registerBh", ""));
        // Registering alone leaves the account unverified. Verification only flips after the
        // photos are uploaded in the next test.
        assertFalse(Backend.isVerified(PHONE));
    }

    /** 未完成注册的登录去照片核验；三张照片（十六进制）上传后核验，打开主页并关闭登录页 */
    @Test
    public void unfinishedRegistrationLoginLeadsThroughPhotoVerification() throws Exception {
        signUp(PHONE, "123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_et, PHONE);
        type(login, R.id.password_et, "123456");
        login.findViewById(R.id.login_btn).performClick();
        // One-element array so the polling lambda can store the Intent it finds, because a lambda
        // can only capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(Wait.until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 5000));
        assertStarted(SignUp1Activity.class, next[0]);
        assertEquals("login", next[0].getStringExtra(SignUp1Activity.EXTRA_KEY_FROM));
        // The login screen stays open while verification is pending. It is one of the screens that
        // must be finished once verification succeeds.
        assertFalse(login.isFinishing());
        // 核验未完成不记登录：再次启动仍是登录页，核验完成后关闭的是它
        assertEquals("", SPManager.getString(app, ConstantsCxjp.SP_KEY_IF_LOGIN, ""));
        // A second login screen built with create() only does not finish, because the login flag
        // is still empty. At the end it must be finishing too, so completing verification closes
        // every login screen still open.
        LoginActivity relaunched = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertFalse(relaunched.isFinishing());

        // Permissions are granted before the photo screen is built, so each click goes straight to
        // the camera instead of the permission path covered in the refusal test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<SignUp1Activity> c = Robolectric.buildActivity(SignUp1Activity.class, next[0]).setup();
        TextView name = c.get().findViewById(R.id.tv1);
        // The instruction text contains the name entered by fill() during sign-up and is set
        // asynchronously, hence the poll instead of a direct read.
        assertTrue(Wait.until(() -> name.getText().toString().equals("上传李四本人身份证照片及正面免冠照。"), 5000));

        // First photo, the ID-card shot started from ll1, must end up shown in img1.
        shoot(c, R.id.ll1, 0xFF3366CC, false);
        assertNotNull(((ImageView) c.get().findViewById(R.id.img1)).getDrawable());
        // 相机开着时系统回收了本页：重建的页面把照片放进人脸一栏，证件照的上传也还在
        c = shoot(c, R.id.ll2, 0xFFF2C7A5, true);
        // From here on only the recreated instance is valid, so photos is taken from the new
        // controller.
        SignUp1Activity photos = c.get();
        assertNotNull(((ImageView) photos.findViewById(R.id.img2)).getDrawable());
        // Two uploads are not enough: the account stays unverified until the submit step.
        assertFalse(Backend.isVerified(PHONE));
        // The submit button itself launches the camera, which shoot asserts. That gives the third
        // photo, after whose upload verification runs.
        shoot(c, R.id.submit_btn, 0xFFF2C7A5, false);

        assertTrue(Wait.until(photos::isFinishing, 5000));
        assertEquals("核验成功", ShadowToast.getTextOfLatestToast());
        assertStarted(MainActivity.class, shadowOf(photos).getNextStartedActivity());
        assertTrue(relaunched.isFinishing());
        assertTrue(Backend.isVerified(PHONE));
        // 上传的是缩放到 480x640 的 JPEG
        byte[] photo = Backend.photo(PHONE);
        Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        assertEquals(480, uploaded.getWidth());
        assertEquals(640, uploaded.getHeight());
    }

    /** 拒绝相机权限、或照片存不下时，都不打开相机，并说明原因 */
    @Test
    public void refusedPermissionOrNoPhotoFileOpensNoCamera() throws Exception {
        // A saved registration number lets the photo screen be set up directly, without going
        // through sign-up first.
        SPManager.put(app, ConstantsCxjp.SP_KEY_REGISTER_BH, "REG0001");
        SignUp1Activity photos = Robolectric.buildActivity(SignUp1Activity.class).setup().get();
        photos.findViewById(R.id.ll1).performClick();
        refuse(photos);
        assertEquals("权限申请失败", ShadowToast.getTextOfLatestToast());
        // A null pending for-result launch means no camera Intent was fired after the refusal.
        assertNull(shadowOf(photos).getNextStartedActivityForResult());

        // 照片目录的位置上是个文件：临时照片文件建不成
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Replacing the pictures directory with a plain file makes creating the temporary photo
        // file inside it fail. The screen must report that with a toast instead of opening the
        // camera.
        File pictures = photos.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Both steps are asserted, so a setup that did not really replace the directory fails here
        // rather than giving a misleading pass below.
        assertTrue(pictures.delete() && pictures.createNewFile());
        photos.findViewById(R.id.ll1).performClick();
        assertEquals("照片文件创建失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(photos).getNextStartedActivityForResult());
    }

    @Test
    public void mistakesAreRefusedOnTheScreen() {
        // 登录：空字段在字段上提示，不发请求
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入手机号", ((EditText) login.findViewById(R.id.phone_et)).getError().toString());
        type(login, R.id.phone_et, "13800138000");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", ((EditText) login.findViewById(R.id.password_et)).getError().toString());
        // The dialog field is read directly. It never showing proves empty fields are rejected
        // before any request is sent.
        assertFalse(login.dialog.isShowing());
        // 密码错误：显示服务器的说明，不记登录
        type(login, R.id.password_et, "000000");
        login.findViewById(R.id.login_btn).performClick();
        // The wrong-password reply is asynchronous, so the test polls for the server's message
        // toast and then checks that nothing was saved and the screen stayed.
        assertTrue(Wait.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("", SPManager.getString(app, ConstantsCxjp.SP_KEY_IF_LOGIN, ""));
        assertFalse(login.isFinishing());

        // 注册：手机号不足 11 位不取验证码，也不开始倒计时
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        // Seven digits, short of the 11 the screen requires, so the field error appears.
        type(signUp, R.id.phone_et, "1390013");
        Button codeBtn = signUp.findViewById(R.id.validcode_btn);
        codeBtn.performClick();
        assertEquals("手机号码格式有误", ((EditText) signUp.findViewById(R.id.phone_et)).getError().toString());
        // The button stays enabled, so no countdown started, and the stub recorded no SMS code for
        // that number.
        assertTrue(codeBtn.isEnabled());
        assertNull(Backend.lastSmsCode("1390013"));

        // 两次密码不一致：提示后不提交
        fill(signUp, "123456", "123456", "654321");
        signUp.findViewById(R.id.submit_btn).performClick();
        // Flushes the main looper so the mismatch toast posted by the click is visible before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
        // No registration number exists for PHONE, proving nothing was submitted.
        assertNull(Backend.registerBh(PHONE));
    }

    /** 在注册页取验证码（60 秒倒计时）并注册，返回注册页随后打开的页面 */
    private Intent signUp(String phone, String passwd) {
        // Each call builds a fresh sign-up screen, so callers can invoke it before building other
        // screens.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.phone_et, phone);
        Button codeBtn = signUp.findViewById(R.id.validcode_btn);
        codeBtn.performClick();
        // Idling runs the first countdown tick posted by the click, so the label already reads 60
        // seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(60秒)", codeBtn.getText().toString());
        assertFalse(codeBtn.isEnabled());
        // The code request is answered asynchronously, and the toast only appears after the stub
        // replied.
        assertTrue(Wait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Advancing 60 simulated seconds runs every remaining tick, after which the button gets
        // its label back and is re-enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("点击获取验证码", codeBtn.getText().toString());
        assertTrue(codeBtn.isEnabled());

        // Uses the code the stub recorded for this phone, so the registration passes code
        // validation.
        fill(signUp, Backend.lastSmsCode(phone), passwd, passwd);
        signUp.findViewById(R.id.submit_btn).performClick();
        assertTrue(Wait.until(signUp::isFinishing, 5000));
        // Returns whatever the finishing sign-up screen started. Callers assert it is
        // SignUp1Activity.
        return shadowOf(signUp).getNextStartedActivity();
    }

    /**
     * Fills the remaining sign-up fields with a fixed name and ID-card number. That name later
     * appears in the photo screen's instruction text.
     */
    private static void fill(Activity a, String code, String pwd, String confirm) {
        type(a, R.id.validcode_et, code);
        type(a, R.id.password_et, pwd);
        type(a, R.id.confirm_password_et, confirm);
        type(a, R.id.name_et, "李四");
        type(a, R.id.idcard_et, "11010119920202123X");
    }

    /** 扮演相机：在 EXTRA_OUTPUT 的文件里写一张纯色竖版 JPEG，交回 RESULT_OK，等上传结束；killed 时相机开着期间
     *  系统回收了本页，结果交给重建的页面（返回它的控制器） */
    private static ActivityController<SignUp1Activity> shoot(ActivityController<SignUp1Activity> c, int viewId, int color,
            boolean killed) throws Exception {
        SignUp1Activity a = c.get();
        a.findViewById(viewId).performClick();
        // Consumes the pending camera launch, so the next call sees only the launch its own click
        // triggers.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(ConstantsCxjp.CAMERA_REQUEST_CODE, camera.requestCode);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri's last path segment is the file name inside the app's external pictures
        // directory, so the test writes exactly where the screen will read.
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        // Portrait 120x160 solid-color image. The photo test later expects it uploaded scaled to
        // 480x640.
        Bitmap shot = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        shot.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        if (killed) {
            Bundle state = new Bundle();
            // Saving state between stop and destroy mimics the system reclaiming the screen while
            // the camera is in front.
            c.pause().stop().saveInstanceState(state).destroy();
            // The recreated screen gets the same Intent and the saved Bundle, so it must restore
            // its pending photo slot and earlier uploads from the state alone.
            c = Robolectric.buildActivity(SignUp1Activity.class, a.getIntent()).setup(state);
            // The old instance's pending request is gone with it, so the result is delivered
            // directly to the new instance with the camera's request code.
            shadowOf(c.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        } else {
            // receiveResult matches the result to the recorded camera Intent and its request code.
            shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        }
        SignUp1Activity shown = c.get();
        // The upload dialog must be showing synchronously after the result is delivered.
        assertTrue(shown.dialog.isShowing());
        // Done means the dialog is dismissed and the temporary photo file deleted. Both are waited
        // for so the next shot starts from a clean state.
        assertTrue(Wait.until(() -> !shown.dialog.isShowing() && !file.exists(), 5000));
        // After a simulated kill this is the new controller, so callers must keep using the
        // returned value.
        return c;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertNotNull(intent);
        // Compares component class names, so only the target screen is checked, not the extras.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
