/*
 * Contract screen that loads the contract page in a WebView and lets the user sign it. Back and
 * reject just close the screen; agree posts a signing request carrying the user's access token,
 * and the server's result code decides whether the caller gets RESULT_OK, XLTCPRequestManager's
 * completion listener fires, or an error toast is shown. It extends Activity directly, so none of
 * BaseActivity's face-check lifecycle applies.
 */
package com.veltanix.llxx.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.llxx.R;
import com.veltanix.llxx.bean.Key;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 功能：合同界面<br/>
 */

public class NewContractActivity extends Activity{
    private Context context = this;
    private WebView webView;
    private ImageView backImg;
    private Button rejectBtn, agreeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);

        webView = findViewById(R.id.webView);
        rejectBtn = findViewById(R.id.rejectBtn);
        agreeBtn = findViewById(R.id.agreeBtn);

        webView.loadUrl(AddressManager.contract());
        backImg = findViewById(R.id.back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //取消按钮监听
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //同意按钮监听
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signContract();
            }
        });
    }

    /**
     * 签署合同
     */
    private void signContract(){
        String url = AddressManager.signContract();

        Map<String, String> params = new HashMap<>();

        // An empty map gives an empty JSON object as the POST body; the request carries only the
        // Authorization header.
        JSONObject jsonObject = new JSONObject(params);

        Map<String, String> headers = new HashMap<>();
        // The access token goes into the header as is, with no scheme prefix.
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());

        XY_VolleyRequest volleyRequest = new XY_VolleyRequest(context);
        // 15000 is the request timeout in milliseconds.
        volleyRequest.jsonObjectRequest(Request.Method.POST, url, jsonObject, headers, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String resultCode = response.getString(Key.RESULT_CODE);

                    // Code "0" returns RESULT_OK with the launching intent, so the caller's
                    // onActivityResult sees success; "-2" passes "2" to XLTCPRequestManager's
                    // completion listener and leaves this screen open; any other code shows the
                    // server's message and closes.
                    if (resultCode.equals("0")){
                        setResult(RESULT_OK,getIntent());
                        finish();
                    }else if (resultCode.equals("-2")){
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    }else {
                        ToastManager.showToast(context, response.getString(Key.MSG));
                        finish();
                    }

                } catch (Exception e) {
                    // A missing result code or message in the response ends up here, and the
                    // screen closes with the generic load-failure text.
                    e.printStackTrace();
                    ToastManager.showToast(context, getString(R.string.load_fail));
                    finish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures close the screen after a toast; joining with "" shows
                // the text null when the error has no message.
                ToastManager.showToast(context, "" + error.getMessage());
                finish();
            }
        });
    }
}
