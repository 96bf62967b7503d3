/*
 * Shows the signed-in user's study-hour records as a paged list that grows by pull-to-refresh and
 * load-more. learningRecord is only used to hold a Page. Its currentPage picks the page getData
 * asks for, and its totalPage, copied from each successful response, decides whether load-more
 * fetches again. getData posts to the address for the current page and appends the returned
 * records to learningRecordList, which the adapter reads directly. For that reason refresh must
 * call initData to swap in an empty list and a new adapter before it fetches page 1. Every row is
 * display-only.
 */
package com.veltanix.llxx.activity.learnrecord;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.bean.LearningRecord;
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
 * 学时记录
 */
public class LearningRecordActivity extends BaseActivity {
    /**
     * Held so other classes can reach the open screen; onCreate overwrites it each time the
     * activity is created, and onDestroy clears it.
     */
    private Context context=this;
    public static LearningRecordActivity instance;
    //页面控件
    private ImageView backImg;

    private RefreshLayout refreshLayout;
    private ListView refreshListView;

    private LearningRecordAdapter adapter;

    /**
     * Backing list handed to the adapter; getData appends to it in place, and initData replaces it
     * with a fresh one.
     */
    private List<LearningRecord> learningRecordList;
    /**
     * Carries only paging state: currentPage is the page to request, and the other Page fields are
     * overwritten from each successful response.
     */
    private LearningRecord learningRecord;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_learning_record);

        //初始化页面控件
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshListView = findViewById(R.id.refreshListView);
        backImg = findViewById(R.id.back);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Page 1 is set before the first getData below, because the request URL is built from
        // currentPage.
        learningRecord=new LearningRecord();
        learningRecord.setPage(new Page());
        learningRecord.getPage().setCurrentPage(1);
        initData();

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                refreshlayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // initData runs first so the old rows are dropped and the page-1 records
                        // go into the new, empty list; the toast appears as the request is sent,
                        // before its response arrives.
                        initData();
                        learningRecord.getPage().setCurrentPage(1);
                        ToastManager.showToast(context, "刷新完成");
                        getData();
                    }
                }, 2000);
            }
        });
        // Load-more asks for the next page only while currentPage is below the totalPage taken
        // from the last successful response.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshlayout) {
                refreshlayout.getLayout().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (learningRecord.getPage().getCurrentPage()<learningRecord.getPage().getTotalPage()){
                            // Example: with currentPage 2 and totalPage 3, page 3 is requested.
                            // With currentPage 3 and totalPage 3, no request is sent and load-more
                            // stays marked finished until the next success response clears that
                            // flag.
                            learningRecord.getPage().setCurrentPage(learningRecord.getPage().getCurrentPage()+1);
                            getData();
                        }else {
                            refreshlayout.setLoadmoreFinished(true);
                            ToastManager.showToast(context,getResources().getString(R.string.load_all));
                        }
                        // finishLoadmore stops the spinner right away in both branches, without
                        // waiting for the request getData sends.
                        refreshlayout.finishLoadmore();
                    }
                }, 2000);
            }
        });
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static reference is cleared only if it still points to this screen, so destroying an
        // older instance does not wipe a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Builds a new empty list and a new adapter on it. It is called once at start and again on
     * each refresh, which is how old rows are discarded.
     */
    private void initData() {
        learningRecordList=new ArrayList<>();
        adapter = new LearningRecordAdapter(context, R.layout.layout_learning_record_list, learningRecordList);
        refreshListView.setAdapter(adapter);
    }

    /**
     * 获取学时记录数据
     */
    private void getData(){
        // The page number goes into the URL. The POST body is an empty JSON object built from the
        // empty params map, the only header is the user's access token under Authorization, and
        // the timeout is 15000 ms.
        String url = AddressManager.periodInfo(learningRecord.getPage().getCurrentPage());
        Map<String, String> params = new HashMap<String, String>();
        JSONObject paramsObjects = new JSONObject(params);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", LUser.getLUser(context).getAccessToken());

        new XY_VolleyRequest<JSONObject>(context).jsonObjectRequest(Request.Method.POST, url, paramsObjects, headers, 15000, new XY_VolleyCallBackListener<JSONObject>() {
            @Override
            public void onSuccessResponse(JSONObject response) {
                try {
                    String resultCode = response.getString("resultCode");
                    if (resultCode.equals("0")) {//成功标识

                        // The server's paging values replace the local ones, so totalPage here is
                        // what the next load-more compares against.
                        JSONObject jsonPage=response.getJSONObject("page");
                        learningRecord.getPage().setCurrentPage(jsonPage.getInt("currentPage"));
                        learningRecord.getPage().setPageSize(jsonPage.getInt("pageSize"));
                        learningRecord.getPage().setTotalPage(jsonPage.getInt("totalPage"));
                        learningRecord.getPage().setTotalLine(jsonPage.getInt("totalLine"));

                        Gson gson = new Gson();
                        // The record array is parsed with Gson and appended after earlier pages
                        // rather than replacing them; a missing key throws a JSON exception, which
                        // the catch below only prints.
                        List<LearningRecord> temp = gson.fromJson(response.getJSONArray("record").toString(), new TypeToken<List<LearningRecord>>() {}.getType());
                        learningRecordList.addAll(temp);
                        adapter.notifyDataSetChanged();
                    } else if (resultCode.equals("-2")){
                        // resultCode -2 is passed to the shared request manager's result listener
                        // as "2", and the page number is left unchanged.
                        XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                    }else {
                        // The page asked for did not come, so the next load-more asks for it again.
                        learningRecord.getPage().setCurrentPage(learningRecord.getPage().getCurrentPage() - 1);
                        ToastManager.showToast(context,response.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These run after every success response, whatever its code and even after a
                // caught exception, so the refresh spinner always stops and load-more is enabled
                // again.
                refreshLayout.finishRefresh();
                refreshLayout.setLoadmoreFinished(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request steps currentPage back by one, as the non-zero-code branch
                // does, so the next load-more asks for the same page again.
                learningRecord.getPage().setCurrentPage(learningRecord.getPage().getCurrentPage() - 1);
                refreshLayout.finishRefresh();
                refreshLayout.setLoadmoreFinished(false);
                ToastManager.showToast(context,getString(R.string.load_fail));
            }
        });
    }

    /**
     * Each row is inflated from scratch into a new RelativeLayout on every call, without reusing
     * convertView. It shows a start---end line, the valid duration and a status.
     */
    private class LearningRecordAdapter extends ArrayAdapter<LearningRecord> {

        private int resourceID;

        private Context context;

        public LearningRecordAdapter(Context context, int textViewResourceID, List<LearningRecord> objects) {
            super(context, textViewResourceID, objects);
            resourceID = textViewResourceID;
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LearningRecord learningRecord = getItem(position);
            RelativeLayout itemView = new RelativeLayout(getContext());
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resourceID, itemView,true);

            TextView dateTV = itemView.findViewById(R.id.dateTV);
            TextView timeTV = itemView.findViewById(R.id.timeTV);
            TextView stateTV = itemView.findViewById(R.id.stateTV);

            // Without an end time the row shows 未签退 in place of the end, and the status shows only
            // its label with no value. An empty start time is shown as 暂无 in both branches.
            if (TextUtils.isEmpty(learningRecord.getEndTime())){
                if (TextUtils.isEmpty(learningRecord.getStartTime())){
                    dateTV.setText("暂无"+"---"+"未签退");
                }else {
                    dateTV.setText(learningRecord.getStartTime()+"---"+"未签退");
                }
                stateTV.setText("学时状态：");
            }else {
                // Keeps only the text from the first space onward, space included, so whatever
                // precedes that space in the end time is dropped.
                String endTime = learningRecord.getEndTime().substring(learningRecord.getEndTime().indexOf(" "));
                if (TextUtils.isEmpty(learningRecord.getStartTime())){
                    dateTV.setText("暂无"+"---"+endTime);
                }else {
                    dateTV.setText(learningRecord.getStartTime()+"---"+endTime);
                }
                // Status 1 is valid, with the remark in brackets only when one exists. Status 2 is
                // invalid and always appends the remark in brackets. Any other value leaves
                // stateTV with the layout's own text.
                if (learningRecord.getPeriodStatus().equals("1")){
                    if(TextUtils.isEmpty(learningRecord.getRemark())){
                        stateTV.setText("学时状态："+"有效");
                    }else {
                        stateTV.setText("学时状态："+"有效"+"("+learningRecord.getRemark()+")");
                    }
                }else if(learningRecord.getPeriodStatus().equals("2")){
                    stateTV.setText("学时状态："+"无效"+"("+learningRecord.getRemark()+")");
                }
            }

            if (TextUtils.isEmpty(learningRecord.getPeriodTime())){
                timeTV.setText("");

            }else {
                // An empty period time blanks the field; otherwise the value is shown as given,
                // followed by the minutes unit.
                timeTV.setText("有效时长"+learningRecord.getPeriodTime()+"分");
            }
            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Returning false for every position makes no row clickable or selectable.
            return false;
        }
    }
}
