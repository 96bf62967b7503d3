/*
 * Shows the purchased courses of the current registration as a read-only list. onCreate binds the
 * ListView to an adapter over an empty list, then getData asks the server for the records of the
 * registerBh value kept in shared preferences. A successful reply is parsed with Gson and appended
 * to that same list, and then the adapter is told to redraw. Any other reply or failure only shows
 * a toast.
 */
package com.veltanix.changxingjiapei.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.changxingjiapei.R;
import com.veltanix.changxingjiapei.base.BaseActivity;
import com.veltanix.changxingjiapei.bean.ConstantsCxjp;
import com.veltanix.changxingjiapei.bean.PurchaseHistory;
import com.veltanix.changxingjiapei.manager.ToastManager;
import com.xuyang.utilcode.util.SPUtils;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的记录（已购买的课程）
 */
public class PurchaseHistoryActivity extends BaseActivity {
    private Context mContext = this;
    private ListView listView;
    /**
     * Backing list shared with the adapter and filled in place by getData; replacing the field
     * instead of adding to it would leave the adapter showing the old, empty list.
     */
    private List<PurchaseHistory> purchaseHistoryList;
    private PurchaseHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);
        
        listView = findViewById(R.id.listView);
        // initData must run first, because getData's callback appends to purchaseHistoryList and
        // calls adapter, both of which initData creates.
        initData();
        getData();
    }

    private void initData() {
        purchaseHistoryList = new ArrayList<>();
        adapter = new PurchaseHistoryAdapter(this, R.layout.layout_purchase_history, purchaseHistoryList);
        listView.setAdapter(adapter);
    }

    private void getData() {
        // An empty string is passed when no registerBh has been stored yet.
        String url = addressManager.showPurchaseHistory(SPUtils.getString(mContext, "registerBh", ""));
        new XY_VolleyRequest<String>(this).stringRequest(Request.Method.GET, url, null, null, ConstantsCxjp.TIMEOUT_15, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // resultCode "0" is the only success value; any other code shows the server's
                    // msg text instead of filling the list.
                    if (jsonObject.getString("resultCode").equals("0")) {
                        List<PurchaseHistory> list = new Gson().fromJson(jsonObject.getJSONArray("record").toString(), new TypeToken<List<PurchaseHistory>>() {
                        }.getType());
                        // Appends rather than replaces. The result is correct because getData runs
                        // once per screen, from onCreate, while the list is still empty.
                        purchaseHistoryList.addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastManager.showToast(mContext, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The "" + turns a null message into the text "null" rather than passing null
                    // to the toast.
                    ToastManager.showToast(mContext, "" + e.getLocalizedMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastManager.showToast(mContext, "" + error.toString());
            }
        });
    }

    /**
     * 点击事件
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Renders each PurchaseHistory as course name, times bought and times finished; a record with
     * totalCnt 3 and finishCnt 1 shows "已购买：3次" and "已完成：1次".
     */
    private class PurchaseHistoryAdapter extends ArrayAdapter<PurchaseHistory> {
        private int resourceID;
        private Context context;

        public PurchaseHistoryAdapter(Context context, int textViewResourceId, List<PurchaseHistory> objects) {
            super(context, textViewResourceId, objects);
            resourceID = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PurchaseHistory obj = getItem(position);
            // Every call builds a new RelativeLayout and inflates the row layout into it;
            // convertView is not used.
            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resourceID, relativeLayout, true);

            TextView nameTV = relativeLayout.findViewById(R.id.tv_name);
            TextView totalTV = relativeLayout.findViewById(R.id.tv_total);
            TextView finishTV = relativeLayout.findViewById(R.id.tv_finish);
            nameTV.setText("课程名称：" + obj.getCurriculumName());
            totalTV.setText("已购买：" + obj.getTotalCnt() + "次");
            finishTV.setText("已完成：" + obj.getFinishCnt() + "次");

            return relativeLayout;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position makes all rows non-clickable and not selectable.
            return false;
        }
    }
}
