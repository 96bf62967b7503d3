/*
 * Shows the user's photo applications as a paged list that supports pull-to-refresh and load-more.
 * Each page is fetched with an authorized GET, and its records are appended to the list that backs
 * the adapter. The shared applyInfo's Page holds the current page number and the totals from the
 * last response. The first load, a pull-to-refresh and a return from ApplyPhotoActivity each
 * rebuild the list and start again from page 1. Load more raises the page number by one before
 * fetching.
 */
package com.veltanix.llxx.activity;

import android.content.Context;
import android.content.Intent;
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
import com.veltanix.llxx.R;
import com.veltanix.llxx.bean.ApplyInfo;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.Page;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.ToastManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Paging state, the list and the adapter are fields because both the refresh callbacks and the
 * network callbacks read and replace them.
 */
public class ApplyInfoActivity extends BaseActivity {

    /**
     * Kept so the anonymous listeners and callbacks below can pass the activity as a Context
     * without qualifying this.
     */
    private Context context = this;
    private RefreshLayout refreshLayout;
    private ListView refreshListView;
    private ApplyInfoAdapter adapter;
    private List<ApplyInfo> applyInfoList;
    /**
     * Used only as a holder for its Page paging state, never as a displayed record.
     */
    private ApplyInfo applyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_info);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshListView = findViewById(R.id.refreshListView);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        applyInfo = new ApplyInfo();
        applyInfo.setPage(new Page());
        // The first request at the end of onCreate asks for page 1.
        applyInfo.getPage().setCurrentPage(1);
        // Must run before getData, because the success callback appends into applyInfoList and
        // notifies the adapter.
        initData();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // After a 2000 ms delay, a fresh empty list and adapter are swapped in, so the
                // reloaded page 1 does not append onto the old rows.
                refreshLayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                        applyInfo.getPage().setCurrentPage(1);
                        ToastManager.showToast(context,"刷新完成");
                        getData();
                    }
                }, 2000);

            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshLayout) {
                refreshLayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load more stops once the current page reaches the totalPage from the last
                        // response (0 for an empty list).
                        if(applyInfo.getPage().getCurrentPage()<applyInfo.getPage().getTotalPage()) {
                            // For example, with currentPage 2 and totalPage 3, this asks for page
                            // 3; on the next pull currentPage equals totalPage and the else branch
                            // runs.
                            applyInfo.getPage().setCurrentPage(applyInfo.getPage().getCurrentPage() + 1);
                            getData();
                        }else{
                            refreshLayout.setLoadmoreFinished(true);
                            ToastManager.showToast(context, getResources().getString(R.string.load_all));
                        }
                        // Called as soon as the request is started, without waiting for its
                        // response.
                        refreshLayout.finishLoadmore();
                    }
                }, 2000);

            }
        });
        getData();
        findViewById(R.id.applyTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apply();
            }
        });
    }

    private void apply() {
        // Request code 100 is what onActivityResult matches to trigger a reload.
        startActivityForResult(new Intent(this,ApplyPhotoActivity.class),100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any result code, so returning from the photo screen by back also refreshes
        // the list.
        if(requestCode==100){
            initData();
            applyInfo.getPage().setCurrentPage(1);
            ToastManager.showToast(context,"刷新完成");
            getData();
        }
    }

    /**
     * Replaces the list and adapter rather than clearing them; a response arriving later appends
     * to whichever list the field holds at that moment.
     */
    private void initData() {
        applyInfoList = new ArrayList<>();
        adapter = new ApplyInfoAdapter(context, R.layout.layout_applyinfo, applyInfoList);
        refreshListView.setAdapter(adapter);
    }

    private void getData() {
        // The page number from Page selects which page AddressManager's URL asks for; the request
        // below has a 15000 ms timeout.
        String url = AddressManager.getStuApplyInfo(applyInfo.getPage().getCurrentPage());
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", LUser.getLUser(context).getAccessToken());
        new XY_VolleyRequest<String>(context).stringRequest(Request.Method.GET, url, null, headerMap, 15000, new XY_VolleyCallBackListener<String>() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    String resultCode = jObj.getString("resultCode");
                    // On "0", the server's page block overwrites the local paging, so its
                    // totalPage decides how far load more may go.
                    if (resultCode.equals("0")) {
                        JSONObject jsonPage = jObj.getJSONObject("page");
                        applyInfo.getPage().setCurrentPage(jsonPage.getInt("currentPage"));
                        applyInfo.getPage().setPageSize(jsonPage.getInt("pageSize"));
                        applyInfo.getPage().setTotalPage(jsonPage.getInt("totalPage"));
                        applyInfo.getPage().setTotalLine(jsonPage.getInt("totalLine"));
                        // The "record" array is parsed by Gson into ApplyInfo objects and added
                        // after the rows already shown.
                        List<ApplyInfo> list = new Gson().fromJson(jObj.getJSONArray("record").toString(), new TypeToken<List<ApplyInfo>>() {
                        }.getType());
                        applyInfoList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }else if (resultCode.equals("-2")) {
                        // On "-2", "2" is passed to XLTCPRequestManager's listener, and the page
                        // number and list are left unchanged.
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    }else {
                        // The page asked for did not come, so the next load more asks for it again.
                        applyInfo.getPage().setCurrentPage(applyInfo.getPage().getCurrentPage() - 1);
                        ToastManager.showToast(context, jObj.getString("msg"));
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and the refresh state below is still reset.
                    e.printStackTrace();
                }
                refreshLayout.finishRefresh();
                // Re-enables load more, which may have been marked finished after the last page
                // was reached.
                refreshLayout.setLoadmoreFinished(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request steps the page back by one, as the error branch above does, so
                // the same page is asked for again.
                applyInfo.getPage().setCurrentPage(applyInfo.getPage().getCurrentPage() - 1);
                refreshLayout.finishRefresh();
                refreshLayout.setLoadmoreFinished(false);
                ToastManager.showToast(context, getString(R.string.load_fail));
            }
        });
    }


    /**
     * Renders each application as a title and a detail line chosen by its status; rows are
     * display-only.
     */
    private class ApplyInfoAdapter extends ArrayAdapter<ApplyInfo> {

        private int resourceID;
        private Context context;

        public ApplyInfoAdapter(Context context, int resource, List<ApplyInfo> objects) {
            super(context, resource, objects);
            this.resourceID = resource;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApplyInfo applyInfo = getItem(position);
            // Builds a new RelativeLayout and inflates the row into it on every call, so
            // convertView is never reused.
            RelativeLayout layout = new RelativeLayout(getContext());

            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resourceID,layout, true );

            TextView titleTV = layout.findViewById(R.id.title);
            TextView detailTV = layout.findViewById(R.id.detail);

            // Status "0" means pending, "1" shows the apply date with an approval, and "2" shows
            // the date with the reason; any other value leaves the inflated texts as they are.
            if (applyInfo.getStatus().equals("0")) {
                titleTV.setText("工作人员正在审核...");
                detailTV.setText("请耐心等待");
            }else if (applyInfo.getStatus().equals("1")) {
                titleTV.setText("感谢您的耐心等待，审核时间："+applyInfo.getApplyDate());
                detailTV.setText("审核意见：通过");
            }else if (applyInfo.getStatus().equals("2")) {
                titleTV.setText("感谢您的耐心等待，审核时间："+applyInfo.getApplyDate());
                detailTV.setText("审核意见："+applyInfo.getReason());
            }
            return layout;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false makes every row non-clickable.
            return false;
        }

    }
}
