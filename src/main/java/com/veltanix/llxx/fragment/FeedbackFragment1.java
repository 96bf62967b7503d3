/*
 * Feedback form fragment. submit trims the text, rejects empty input, and posts type and content
 * as JSON with the saved access token in the Authorization header, showing the host activity's
 * wait dialog meanwhile. On reply, code "0" clears the field, and "-2" is passed to
 * XLTCPRequestManager's tResultComplete listener with "2". Any other code shows the server
 * message. Subclasses change the feedback type by overriding getType.
 */
package com.veltanix.llxx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.XLTCPRequestManager;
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
 * 平台反馈（type "1"）；课程反馈见FeedbackFragment2（type "2"）
 */
public class FeedbackFragment1 extends Fragment {

    private Context context;
    private EditText feedbackET;

    public static FeedbackFragment1 getInstance() {
        return new FeedbackFragment1();
    }

    /**
     * 反馈类型："1"平台反馈，"2"课程反馈
     */
    protected String getType() {
        return "1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is set when the view is created, and submit can only be reached from this view's
        // button, so it is always assigned before use.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        feedbackET = view.findViewById(R.id.feedbackET);
        view.findViewById(R.id.feedbackSubmitBtn).setOnClickListener(v -> submit());
        return view;
    }

    /**
     * 提交反馈
     */
    private void submit() {
        final String content = feedbackET.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastManager.showToast(context, "请输入反馈内容");
            return;
        }
        // Throws ClassCastException if the host activity is not this module's BaseActivity.
        final BaseActivity activity = (BaseActivity) context;
        activity.dialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("type", getType());
        params.put("content", content);
        JSONObject jsonObject = new JSONObject(params);
        Map<String, String> headers = new HashMap<>();
        // If no token has been saved, getLUser returns an empty user and the header value is null.
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<JSONObject>(context).jsonObjectRequest(Request.Method.POST, AddressManager.submitFeedback(), jsonObject, headers, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                // The dialog is dismissed before parsing, so every reply closes it, including a
                // malformed one.
                activity.dialog.dismiss();
                try {
                    String resultCode = response.getString(Key.RESULT_CODE);
                    if (resultCode.equals("0")) {
                        ToastManager.showToast(context, "提交成功");
                        // The text is cleared only on success, so it stays in place for a retry
                        // after a failure.
                        feedbackET.setText("");
                    } else if (resultCode.equals("-2")) {
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    } else {
                        ToastManager.showToast(context, response.getString(Key.MSG));
                    }
                } catch (Exception e) {
                    // A missing resultCode, or a missing msg on an error code, lands here and
                    // shows the generic load-failure text.
                    ToastManager.showToast(context, context.getString(R.string.load_fail));
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                activity.dialog.dismiss();
                ToastManager.showToast(context, context.getString(R.string.load_fail));
            }
        });
    }
}
