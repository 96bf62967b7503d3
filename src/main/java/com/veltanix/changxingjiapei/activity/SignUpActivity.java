/*
 * Registers a new account from a phone number, SMS code, password entered twice, name and ID
 * number. The code button checks the number's length, starts a 60-second countdown and asks the
 * server to send the code. Submit checks the fields in order and posts them as JSON. On success
 * the returned record is stored as registerBh, the key SignUp1Activity reads, and that photo
 * screen replaces this one.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
 * 注册页
 */
public class SignUpActivity extends BaseActivity {
    private Context mContext = this;
    private EditText phoneET, validCodeET, pwdET, pwdConfirmET, nameET, idcardET;
    private Button validCodeBtn;
    /**
     * Holds only the most recent countdown, so onDestroy can stop it.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        TextView tvTitle = findViewById(R.id.tv_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AiDuZongYiJianTi-2.ttf");
        tvTitle.setTypeface(typeface);

        phoneET = findViewById(R.id.phone_et);
        validCodeBtn = findViewById(R.id.validcode_btn);
        validCodeET = findViewById(R.id.validcode_et);
        pwdET = findViewById(R.id.password_et);
        pwdConfirmET = findViewById(R.id.confirm_password_et);
        nameET = findViewById(R.id.name_et);
        idcardET = findViewById(R.id.idcard_et);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would go on updating this closed page.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.validcode_btn:
                sendValidCode();
                break;
            case R.id.submit_btn:
                submit();
                break;
        }
    }

    private void sendValidCode() {
        final String phoneStr = phoneET.getText().toString();
        // Only the length is checked, so any 11 characters pass; an empty field already fails the
        // length test.
        if (phoneStr.equals("") || phoneStr.length() != 11) {
            phoneET.setError("手机号码格式有误");
            return;
        }

        // (倒计时)获取验证码
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                validCodeBtn.setText("(" + millisUntilFinished / 1000 + "秒)");
                // The button is disabled on every tick, so no second countdown can start until
                // onFinish enables it again.
                validCodeBtn.setEnabled(false);
                validCodeBtn.setTextColor(Color.GRAY);
            }

            public void onFinish() {
                validCodeBtn.setText("点击获取验证码");
                validCodeBtn.setEnabled(true);
                validCodeBtn.setTextColor(Color.WHITE);
            }
        };

        // The countdown starts before the request and keeps running even if sending the code
        // fails.
        countDownTimer.start();
        String url = addressManager.sendPhoneVaildCode(phoneStr);
        new XY_VolleyRequest<String>(this).stringRequest(Request.Method.GET, url, null, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getString("resultCode").equals("0")) {
                        ToastManager.showToast(mContext, getString(R.string.message_send_success));
                    } else {
                        ToastManager.showToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, "" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastManager.showToast(mContext, "" + error.toString());
            }
        });
    }

    private void submit() {
        // Checks stop at the first problem, so each press shows only one error.
        if (TextUtils.isEmpty(phoneET.getText().toString())) {
            phoneET.setError("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(validCodeET.getText().toString())) {
            validCodeET.setError("请输入短信验证码");
            return;
        }
        if (TextUtils.isEmpty(pwdET.getText().toString())) {
            pwdET.setError("请输入密码");
            return;
        }
        if (TextUtils.isEmpty(pwdConfirmET.getText().toString())) {
            pwdConfirmET.setError("请输入密码");
            return;
        }
        // Compared only after both are non-empty. A mismatch shows a toast rather than a field
        // error.
        if (!pwdET.getText().toString().equals(pwdConfirmET.getText().toString())) {
            ToastManager.showToast(mContext, "两次密码不一致");
            return;
        }
        if (TextUtils.isEmpty(nameET.getText().toString())) {
            nameET.setError("请输入姓名");
            return;
        }
        if (TextUtils.isEmpty(idcardET.getText().toString())) {
            idcardET.setError("请输入身份证号码");
            return;
        }
        String url = addressManager.saveRegisterInfo();
        Map<String, String> map = new HashMap<>();
        map.put("loginName", phoneET.getText().toString());
        map.put("name", nameET.getText().toString());
        map.put("passwd", pwdET.getText().toString());
        map.put("personNum", idcardET.getText().toString());
        map.put("rePasswd", pwdConfirmET.getText().toString());
        map.put("vaildCode", validCodeET.getText().toString());
        // The six fields are sent as string values of one JSON object.
        JSONObject jsonObject = new JSONObject(map);

        new XY_VolleyRequest<JSONObject>(mContext).jsonObjectRequest(Request.Method.POST, url, jsonObject, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getString("resultCode").equals("0")) {
                        ToastManager.showToast(mContext, "注册成功");
                        // The record value is the registration number the next screen uses to load
                        // the name and upload photos.
                        SPManager.put(mContext, "registerBh", jsonObject.getString("record"));
                        // Started without EXTRA_KEY_FROM, so after verification SignUp1Activity
                        // just closes instead of opening MainActivity.
                        startActivity(new Intent(mContext, SignUp1Activity.class));
                        finish();
                    } else {
                        ToastManager.showLongToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastManager.showToast(mContext, volleyError.toString());
            }
        });
    }
}
