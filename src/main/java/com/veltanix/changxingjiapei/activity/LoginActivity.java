/*
 * This is the launcher screen. If a saved login flag and register number both exist, it goes
 * straight to MainActivity; otherwise it shows a phone and password form. Login posts the
 * credentials as JSON, saves the returned register number and ID card through SPManager, then asks
 * the server whether registration is finished. Finished users get the login flag set and go to the
 * main page, and others are sent to SignUp1Activity. The BaseActivity wait dialog stays open
 * across both requests, and the callback that ends the chain closes it.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.manager.SPManager;
import com.veltanix.changxingjiapei.manager.ToastManager;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录页（启动页）
 */
public class LoginActivity extends BaseActivity {
    /**
     * 照片核验完成后由SignUp1Activity关闭
     */
    public static LoginActivity mLoginInstance;

    private Context mContext = this;
    private EditText phoneET, pwdET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference is set before the early-return check, so it is assigned even when
        // this screen closes at once.
        mLoginInstance = this;

        // 已登录则直接进入主页
        if ("true".equals(SPManager.getString(mContext, ConstantsCxjp.SP_KEY_IF_LOGIN, "false"))
                && !TextUtils.isEmpty(SPManager.getString(mContext, ConstantsCxjp.SP_KEY_REGISTER_BH, ""))) {
            startActivity(new Intent(mContext, MainActivity.class));
            finish();
            // Returning here skips setContentView, so phoneET and pwdET stay null on an instance
            // that is finishing.
            return;
        }

        setContentView(R.layout.activity_login);
        phoneET = findViewById(R.id.phone_et);
        pwdET = findViewById(R.id.password_et);
    }

    /**
     * Dispatches by view id: only the login button and the sign-up text act, and any other id does
     * nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.tv_signup:
                startActivity(new Intent(mContext, SignUpActivity.class));
                break;
        }
    }

    /**
     * The phone is checked first, so with both fields empty only the phone field shows an error.
     * Values are not trimmed, so input made only of spaces passes these checks.
     */
    private void login() {
        if (TextUtils.isEmpty(phoneET.getText().toString())) {
            phoneET.setError("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(pwdET.getText().toString())) {
            pwdET.setError("请输入密码");
            return;
        }
        // The dialog is shown here and left open on success, because the callbacks in
        // checkFinishRegister dismiss it.
        dialog.show();
        Map<String, String> map = new HashMap<>();
        map.put("loginName", phoneET.getText().toString());
        map.put("passwd", pwdET.getText().toString());
        JSONObject jsonObject = new JSONObject(map);

        new XY_VolleyRequest<JSONObject>(mContext).jsonObjectRequest(Request.Method.POST, addressManager.mobileLoginIn(), jsonObject, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    // Only resultCode "0" counts as success; any other code closes the dialog and
                    // shows the server's msg.
                    if (jsonObject.getString("resultCode").equals("0")) {
                        JSONObject record = jsonObject.getJSONObject("record");
                        String registerBh = record.getString("registerBh");
                        SPManager.put(mContext, ConstantsCxjp.SP_KEY_REGISTER_BH, registerBh);
                        // optString stores an empty string when idcard is missing instead of
                        // failing the login. A missing record or registerBh throws and lands in
                        // the catch below.
                        SPManager.put(mContext, ConstantsCxjp.SP_KEY_IDCARD, record.optString("idcard"));
                        // The dialog is not dismissed here because the follow-up request keeps it
                        // open.
                        checkFinishRegister(registerBh);
                    } else {
                        dialog.dismiss();
                        ToastManager.showLongToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    // A parse failure closes the dialog and shows the exception message. Because
                    // of the "" prefix, a null message prints as "null".
                    e.printStackTrace();
                    dialog.dismiss();
                    ToastManager.showToast(mContext, "" + e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                ToastManager.showToast(mContext, "" + volleyError.toString());
            }
        });
    }

    /**
     * 注册已完成进入主页，未完成去上传照片核验
     */
    private void checkFinishRegister(String registerBh) {
        // This is a GET with no body or headers; the register number goes into the URL that
        // addressManager builds.
        new XY_VolleyRequest<String>(mContext).stringRequest(Request.Method.GET, addressManager.hasFinishRegister(registerBh), null, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                // The dialog is dismissed first because this callback ends the login chain,
                // whatever the reply.
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("resultCode").equals("0")) {
                        // Only the exact string "1" marks registration as finished; any other
                        // record value goes to photo verification.
                        if (jsonObject.getString("record").equals("1")) {
                            // The login flag is written only here. An unfinished registration
                            // therefore never sets it, and the next launch shows the form again.
                            SPManager.put(mContext, ConstantsCxjp.SP_KEY_IF_LOGIN, "true");
                            startActivity(new Intent(mContext, MainActivity.class));
                            finish();
                        } else {
                            // 核验完成后由SignUp1Activity打开主页并关闭本页
                            Intent intent = new Intent(mContext, SignUp1Activity.class);
                            intent.putExtra(SignUp1Activity.EXTRA_KEY_FROM, "login");
                            // The "login" extra tells SignUp1Activity where it was opened from.
                            // finish() is not called, so this page and mLoginInstance remain for
                            // it.
                            startActivity(intent);
                        }
                    } else {
                        ToastManager.showLongToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, "" + e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dialog.dismiss();
                ToastManager.showToast(mContext, "" + volleyError.toString());
            }
        });
    }
}
