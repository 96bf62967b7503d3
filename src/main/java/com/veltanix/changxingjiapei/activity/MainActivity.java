/*
 * Shows the signed-in user's course list with the privacy and service links, and drives both
 * course actions from each row's button. On start it styles the two links, asks for permissions,
 * and only after they are granted builds the list, loads the courses, checks for updates, sets up
 * the WeChat SDK and fetches the user's id card and phone. A course with optType "1" starts
 * studying: a token check, then navigation to another module's screen with those details and the
 * server addresses. A course with optType "2" is bought: a signature screen returns a file id,
 * then an order is saved, a pay order is requested and a WeChat pay request is sent. payStatus
 * takes the payment result and reloads the list on success.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.android.arouter.launcher.ARouter;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.bean.Curriculum;
import com.veltanix.changxingjiapei.listener.PermissionListener;
import com.veltanix.changxingjiapei.manager.AddressManagerCxjp;
import com.veltanix.changxingjiapei.manager.PermissionManager;
import com.veltanix.changxingjiapei.manager.SPManager;
import com.veltanix.changxingjiapei.manager.ToastManager;
import com.veltanix.changxingjiapei.manager.UpdateManagerCxjp;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xuyang.utilcode.util.AppUtils;
import com.xuyang.utilcode.util.SPUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private Context mContext = this;
    private ListView listView;
    /**
     * Backing list for the adapter; initData replaces both, so anything holding the old list stops
     * affecting the ListView.
     */
    private List<Curriculum> courseList;
    private CourseListAdapter adapter;
    private TextView privacyTV;
    /**
     * Created only when permissions are granted; the pay step is reached only from rows loaded
     * after that point.
     */
    private IWXAPI msgApi;

    /**
     * Assigned on every onCreate, so it always refers to the most recently created instance;
     * cleared when that instance is destroyed.
     */
    public static MainActivity mainInstance = null;

    /**
     * Filled by getRegInfo's response and checked in checkToken; both stay empty until that
     * request succeeds, so pressing start earlier shows the re-login toast.
     */
    private String idcard = "";
    private String phone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set before any request starts, so the static reference is available while this
        // instance's network callbacks run.
        mainInstance = this;

        listView = findViewById(R.id.listView);
        privacyTV = findViewById(R.id.tv_privacy);

        // The privacy text is styled whether or not permissions are later granted.
        showPrivacy();

        // All data loading waits for the permission answer; on refusal only a toast is shown and
        // the list never gets an adapter.
        PermissionManager.requestPermissions(new PermissionListener() {
            @Override
            public void requestPermission(boolean ifGranted) {
                if(ifGranted) {
                    // initData must run first: getData appends to courseList and notifies adapter,
                    // both created here.
                    initData();
                    getData();
                    UpdateManagerCxjp.checkUpdate(MainActivity.this, false);

                    msgApi = WXAPIFactory.createWXAPI(mContext, null);
                    msgApi.registerApp("YOUR_WECHAT_APP_ID");

                    getRegInfo();
                }else {
                    ToastManager.showLongToast(mContext, "用户拒绝权限");
                }
            }
        }, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this instance, so destroying an older instance never
        // clears the reference a newer one set.
        if (mainInstance == this) {
            mainInstance = null;
        }
    }

    /**
     * Finds both link phrases inside the full tip text and gives each a blue colour, a 12 dp size
     * and a click handler that opens PrivacyActivity with path "1" or "2".
     */
    private void showPrivacy() {
        String privacyText = getResources().getString(R.string.privacy_tips1);//上面的全部文字

        String linkText1 = getResources().getString(R.string.privacy_tips_key1);//可点击的文字

        String linkText2 = getResources().getString(R.string.privacy_tips_key2);//可点击的文字

        // Each phrase must occur in the full text: indexOf returns -1 otherwise, and setSpan with
        // a negative start throws.
        int pos1 = privacyText.indexOf(linkText1);

        int pos2 = privacyText.indexOf(linkText2);

        SpannableString sp = new SpannableString(privacyText);

        ForegroundColorSpan fSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));//设置颜色
        sp.setSpan(fSpan1, pos1, pos1 + linkText1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ForegroundColorSpan fSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));//设置颜色
        sp.setSpan(fSpan2, pos2, pos2 + linkText2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The true flag makes 12 a dp value, so the link size scales with screen density.
        AbsoluteSizeSpan absoluteSizeSpan1 = new AbsoluteSizeSpan(12, true);
        sp.setSpan(absoluteSizeSpan1, pos1, pos1 + linkText1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        AbsoluteSizeSpan absoluteSizeSpan2 = new AbsoluteSizeSpan(12, true);
        sp.setSpan(absoluteSizeSpan2, pos2, pos2 + linkText2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The first phrase opens path "1", which PrivacyActivity maps to its service page; the
        // second below opens path "2" for its privacy page.
        sp.setSpan(new ClickableSpan() {
            //可点击文字
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, PrivacyActivity.class);
                intent.putExtra(PrivacyActivity.EXTRA_PATH, "1");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除下划线
            }
        }, pos1, pos1 + linkText1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);



        sp.setSpan(new ClickableSpan() {
            //可点击文字
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(mContext, PrivacyActivity.class);
                intent.putExtra(PrivacyActivity.EXTRA_PATH, "2");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除下划线
            }
        }, pos2, pos2 + linkText2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        privacyTV.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮
        privacyTV.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        privacyTV.setText(sp);
    }

    /**
     * Creates a new empty list and adapter and attaches them, discarding rows already shown; a
     * refresh calls this before getData so rows are not appended twice.
     */
    private void initData() {
        courseList = new ArrayList<>();

        adapter = new CourseListAdapter(MainActivity.this, R.layout.layout_course_listcxjt, courseList);
        listView.setAdapter(adapter);
    }

    /**
     * Requests the registration record for the stored registerBh and keeps its id card and phone
     * for the study flow.
     */
    private void getRegInfo() {
        String url = addressManager.queryRegInfo(SPUtils.getString(mContext, "registerBh", ""));
        XY_VolleyRequest<String> request = new XY_VolleyRequest<>(this);
        request.stringRequest(Request.Method.GET, url, null, null, 15000,
                new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String jsonObject) {
                        try {
                            JSONObject object = new JSONObject(jsonObject);

                            if(object.getString("resultCode").equals("0")) {
                                JSONObject record = object.getJSONObject("record");

                                // Each key of record is stored as idcard and its value as phone;
                                // if record has several pairs, the last one iterated is what
                                // remains.
                                Iterator iterator = record.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next().toString();
                                    String value = record.get(key).toString();

                                    idcard = key;
                                    phone = value;
                                }
                            }else {
                                // Any resultCode other than "0" shows the server's msg and leaves
                                // idcard and phone unchanged.
                                ToastManager.showToast(mContext, object.getString("msg"));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.showToast(mContext, e.getLocalizedMessage() + "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastManager.showToast(mContext, volleyError.toString() + "");
                    }
                });
    }

    /**
     * Loads the courses for the stored registerBh and appends them to courseList; an empty
     * registerBh is still sent as an empty string.
     */
    private void getData() {
        String url = addressManager.showCyryCurriculum(SPUtils.getString(mContext, "registerBh", ""));
        XY_VolleyRequest<String> request = new XY_VolleyRequest<>(this);
        request.stringRequest(Request.Method.GET, url, null, null, 15000,
                new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String jsonObject) {
                        try {
                            JSONObject object = new JSONObject(jsonObject);

                            if(object.getString("resultCode").equals("0")) {
                                JSONArray records = object.getJSONArray("record");

                                // The record array is converted to text and mapped by Gson onto
                                // Curriculum objects, so its field names must match Curriculum's.
                                List<Curriculum> list = new Gson().fromJson(records.toString(),
                                        new TypeToken<List<Curriculum>>() {}.getType());

                                // Appends rather than replaces, so calling this twice without
                                // initData in between shows each course twice.
                                courseList.addAll(list);

                                adapter.notifyDataSetChanged();
                            }else {
                                ToastManager.showToast(mContext, object.getString("msg"));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.showToast(mContext, e.getLocalizedMessage() + "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastManager.showToast(mContext, volleyError.toString() + "");
                    }
                });
    }

    /**
     * Handles the purchase-history and quit views; the public View parameter matches a click
     * handler named in a layout.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_purchaseHistory: {
                Intent intent = new Intent(mContext, PurchaseHistoryActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.tv_quit: {
                // Logging out clears the stored registerBh and idcard and marks ifLogin "false",
                // so the next start has no registration number for the course requests.
                SPUtils.remove(mContext,  "registerBh");
                SPUtils.remove(mContext,  "idcard");
                SPManager.put(mContext, "ifLogin", "false");

                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                // Finishing keeps the back button from returning to this signed-out screen.
                finish();
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 9: result from SignatureActivity
        if(requestCode == ConstantsCxjp.SIGNATURE_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // The signature screen returns the signed file id and the course it was signed
                // for; a null data or a failed save step is caught here and only printed.
                String fileId = data.getStringExtra("fileId");

                String curriculumBh = data.getStringExtra("curriculumBh");

                saveOrder(curriculumBh, fileId);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs the study flow for one course: fetches a token for the stored idcard, then opens the
     * study module, or ends a finished course.
     */
    private void checkToken(final String curriculumBh) {
        String url = addressManager.getToken(SPUtils.getString(mContext, "idcard", ""), mContext);
        XY_VolleyRequest<String> request = new XY_VolleyRequest<>(mContext);
        request.stringRequest(Request.Method.GET, url, null, null, 15000,
                new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String jsonObject) {
                        try {
                            JSONObject object = new JSONObject(jsonObject);
                            String resultCode = object.getString("resultCode");
                            if(resultCode.equals("0")) {
                                // A resultCode of "0" alone is not enough; the id card and phone
                                // from getRegInfo must both be non-empty before navigating.
                                if(TextUtils.isEmpty(idcard) || TextUtils.isEmpty(phone)) {
                                    ToastManager.showToast(mContext, "未能获取到身份证号或手机号，请重新登录尝试。");
                                }else {
                                    // These address getters are called once before the port field
                                    // is read; the same getters are called again below for each
                                    // extra value.
                                    AddressManagerCxjp.remoteHostUrl_cxjp(mContext);
                                    AddressManagerCxjp.remoteTcpUrl_cxjp(mContext);
                                    String remote_tcpPort = String.valueOf(AddressManagerCxjp.remote_tcpPort_cxjp);
                                    AddressManagerCxjp.remoteHostContractUrl_cxjp(mContext);
                                    AddressManagerCxjp.remoteHostFaceCompareUrl_cxjp(mContext);

                                    // Passes the user's id card, phone, host, TCP address and
                                    // port, contract and face-compare URLs and a route back to
                                    // this screen, so the study module can work with this app's
                                    // server.
                                    ARouter.getInstance()
                                            .build("/llxx/MainActivity")
                                            .withBoolean("isTryToken",false)
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_IDCARD,idcard)
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_MOBILE,phone)
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_HOSTURL,
                                                    AddressManagerCxjp.remoteHostUrl_cxjp(mContext))
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_TCPADDRESS,
                                                    AddressManagerCxjp.remoteTcpUrl_cxjp(mContext))
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_TCPPORT,
                                                    remote_tcpPort)
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_HOSTCONTRACTURL,
                                                    AddressManagerCxjp.remoteHostContractUrl_cxjp(mContext))
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_HOSTFACECOMPAREURL,
                                                    AddressManagerCxjp.remoteHostFaceCompareUrl_cxjp(mContext))
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_BACK_ROUTE_PATH,
                                                    "/cxjt/MainActivity")
                                            .withString(com.veltanix.llxx.activity.MainActivity.EXTRA_REMOTE_AUTHORITY,
                                                    AddressManagerCxjp.authority_cxjp)
                                            .navigation();
                                }
                            }else if(resultCode.equals("-101")) {
                                //当期课程学习完，通知平台订单结束，重新刷新课程列表
                                notifyFinishOrder(curriculumBh);

                                // The dialog only informs; its button does nothing more, while
                                // notifyFinishOrder refreshes the list in the background.
                                new MaterialDialog.Builder(mContext)
                                        .title("提示")
                                        .content("您的课程已学习完毕，请重新购买继续学习。")
                                        .positiveText("确定")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                            }
                                        })
                                        .build().show();
                            }else {
                                // Any other resultCode shows the server's msg and nothing else
                                // happens.
                                ToastManager.showToast(mContext, object.getString("msg"));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.showToast(mContext, e.getLocalizedMessage() + "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastManager.showToast(mContext, volleyError.toString() + "");
                    }
                });
    }

    /**
     * Tells the server the order for this course is finished; on "0" the list is rebuilt and
     * reloaded so the course's new state appears.
     */
    private void notifyFinishOrder(String curriculumBh) {
        String url = addressManager.finishOrder(SPUtils.getString(mContext,  "registerBh", ""), curriculumBh);

        XY_VolleyRequest<String> request = new XY_VolleyRequest<>(this);
        request.stringRequest(Request.Method.GET, url, null, null, 15000,
                new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String jsonObject) {
                        try {
                            JSONObject object = new JSONObject(jsonObject);

                            if(object.getString("resultCode").equals("0")) {
                                // A fresh list is made before loading so the old rows are replaced
                                // and not kept alongside the new ones.
                                initData();
                                getData();
                            }else {
                                ToastManager.showToast(mContext, object.getString("msg"));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.showToast(mContext, e.getLocalizedMessage() + "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastManager.showToast(mContext, volleyError.toString() + "");
                    }
                });
    }

    /**
     * Saves an order for the course with the signature file id and, on success, asks for payment
     * of the order number the server returns.
     */
    private void saveOrder(final String curriculumBh, final String fileId) {
        // The progress dialog is dismissed in both the success and error callbacks, so it never
        // stays open after the request ends.
        dialog.show();
        String url = addressManager.saveOrder();

        Map<String, String> params = new HashMap<String, String>();
        params.put("curriculumBh", curriculumBh);
        params.put("registerBh", SPUtils.getString(mContext, "registerBh", ""));
        params.put("signPic", fileId);

        // Sent as a JSON body with three string fields, e.g. {curriculumBh, registerBh, signPic}
        // built from the map above.
        JSONObject jsonObject = new JSONObject(params);

        XY_VolleyRequest request = new XY_VolleyRequest(mContext);
        request.jsonObjectRequest(Request.Method.POST, url, jsonObject, null, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                dialog.dismiss();

                try {
                    if (response.getString("resultCode").equals("0")) {
                        // record holds the new order's number, which becomes orderBh in the pay
                        // request.
                        payYcOrder(response.getString("record"));
                    } else {
                        ToastManager.showLongToast(mContext, response.getString("msg"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.showToast(mContext, e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                ToastManager.showToast(mContext, error.toString());
            }
        });
    }

    /**
     * Asks the server to create payment data for the order with a PATCH; a resultCode of 0 passes
     * the response on to finalWechatPay.
     */
    private void payYcOrder(String recodeBh) {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("orderBh", recodeBh);
            jsonObject.put("payWay", "2");
            jsonObject.put("zfType", "2");
            jsonObject.put("attach","");

            XY_VolleyRequest<JSONObject> volleyRequest=new XY_VolleyRequest<>(this);
            volleyRequest.jsonObjectRequest(Request.Method.PATCH, AddressManagerCxjp.getInstance(mContext).hdpay() ,
                    jsonObject, null, 15000, new XY_VolleyCallBackListener<JSONObject>() {
                        @Override
                        public void onSuccessResponse(JSONObject jsonObject1) {
                            try {
                                // resultCode is read as an int here, while the other handlers
                                // compare it as the string "0".
                                if(jsonObject1.getInt("resultCode")==0){
                                    finalWechatPay(jsonObject1);
                                }else {
                                    ToastManager.showToast(mContext,jsonObject1.getString("msg"));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                ToastManager.showToast(mContext,e.getLocalizedMessage()+"");
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            ToastManager.showToast(mContext, volleyError.toString() + "");
                        }
                    });
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the SDK pay request from the record of the pay response and sends it to WeChat; any
     * missing record field throws and shows a toast instead.
     */
    private void finalWechatPay(JSONObject object) {
        try {
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";

            // The merchant id, prepay id, nonce, timestamp and sign are copied unchanged from the
            // server's record.
            req.partnerId = object.getJSONObject("record").getString("mchid");
            req.prepayId = object.getJSONObject("record").getString("prepayId");
            req.packageValue = "Sign=WXPay";
            req.nonceStr = object.getJSONObject("record").getString("nonceStr");
            req.timeStamp = object.getJSONObject("record").getString("timestamp");
            req.sign = object.getJSONObject("record").getString("sign");

            int supportApi = msgApi.getWXAppSupportAPI();
            // If WeChat is not installed the method returns after a toast and no request is sent.
            if (!AppUtils.isWechatInstalled(mContext)) {
                Toast.makeText(mContext, "请安装微信", Toast.LENGTH_LONG).show();

                return;
            }

            // The request is sent only when the installed app's supported API level is at least
            // this value; below it the user sees an unsupported toast.
            if (supportApi >= 620823808) {
                msgApi.sendReq(req);
            } else {
                Toast.makeText(mContext, "不支持微信支付", Toast.LENGTH_LONG).show();
            }
        }catch (Exception e) {
            e.printStackTrace();
            ToastManager.showToast(mContext, e.getMessage());
        }
    }

    /**
     * Reacts to a payment response handed in by its caller; responses of any other type are
     * ignored. Error code 0 is success, -1 failure and -2 cancellation; any other code shows the
     * unknown-error toast.
     */
    public void payStatus(BaseResp response) {
        if (response.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            switch (response.errCode) {
                case 0: {  // 微信支付成功
                    ToastManager.showLongToast(mContext,"微信支付成功");
                    // On success the list is rebuilt and reloaded so the bought course's new state
                    // appears.
                    initData();
                    getData();
                }
                break;

                case -1: {
                    ToastManager.showLongToast(mContext,"微信支付失败");
                }
                break;

                case -2: {
                    ToastManager.showLongToast(mContext,"微信支付取消");
                }
                break;

                default: {
                    ToastManager.showLongToast(mContext,"微信支付未知异常");
                }
        }
        }
    }

    /**
     * Builds one row per course with its name, picture and an action button whose text, state and
     * click depend on optType.
     */
    private class CourseListAdapter extends ArrayAdapter<Curriculum> {
        private int resourceID;
        private Context context;

        public CourseListAdapter(Context context, int resourceId,
                                 List<Curriculum> objects) {
            super(context, resourceId, objects);

            resourceID = resourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Curriculum curriculum = (Curriculum) getItem(position);
            // Each call inflates a new row into a fresh RelativeLayout; convertView is not reused.
            RelativeLayout layout = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resourceID, layout, true);

            TextView tv_name = (TextView)layout.findViewById(R.id.tv_name);
            final ImageView img = layout.findViewById(R.id.img);
            Button btn = (Button)layout.findViewById(R.id.btn_study);

            tv_name.setText(curriculum.getCurriculumName());

            // The picture URL is baseUrl, a slash and the course's path, e.g. base X and path
            // img/1.png give X/img/1.png; with disk caching off each row load fetches it again.
            Glide.with(mContext).load(AddressManagerCxjp.baseUrl + "/" + curriculum.getCurriculumPic())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>() {
                              @Override
                              public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                  super.onLoadFailed(e, errorDrawable);
                              }

                              @Override
                              public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                  img.setImageBitmap(resource);
                              }
                          }
                    );

            // "0" shows a disabled buy button, "1" a study button and "2" an enabled buy button;
            // any other value leaves the button as inflated, with no listener.
            switch (curriculum.getOptType()) {
                case "0": {
                    btn.setText("购买");
                    btn.setEnabled(false);
                    btn.setBackgroundResource(R.drawable.btn_study_disable_bk);
                }
                break;

                case "1": {
                    btn.setText("开始学习");
                    btn.setEnabled(true);
                    btn.setBackgroundResource(R.drawable.btn_study_bk);

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Study rows go through the token check, which decides between opening
                            // the study module and ending the finished course.
                            checkToken(curriculum.getCurriculumBh());
                        }
                    });
                }
                break;

                case "2": {
                    btn.setText("购买");
                    btn.setEnabled(true);
                    btn.setBackgroundResource(R.drawable.btn_study_bk);

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, SignatureActivity.class);
                            intent.putExtra("curriculumBh", curriculum.getCurriculumBh());
                            // The result comes back in onActivityResult under the same request
                            // code, which starts the order and payment steps.
                            startActivityForResult(intent, ConstantsCxjp.SIGNATURE_REQUEST_CODE);
                        }
                    });
                }
                break;
            }

            return layout;
        }

        /**
         * Rows themselves are never clickable; only the button inside each row responds.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
