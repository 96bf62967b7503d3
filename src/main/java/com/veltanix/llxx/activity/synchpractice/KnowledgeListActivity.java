/*
 * Lists practice chapters in a two-column staggered grid and opens KnowledgeActivity for the
 * tapped chapter. onCreate builds the grid around a shared list, then getData fetches the chapters
 * with an authorised GET, appends them to that same list and notifies the adapter. Each card shows
 * the chapter name and its accuracy as a percentage.
 */
package com.veltanix.llxx.activity.synchpractice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.BaseActivity;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.llxx.adapter.RecyclerViewAdapter;
import com.veltanix.llxx.adapter.StaggeredGridLayoutAdapter;
import com.veltanix.llxx.bean.Knowledge;
import com.veltanix.llxx.bean.LUser;
import com.veltanix.llxx.manager.AddressManager;
import com.veltanix.llxx.manager.ToastManager;
import com.xuyang.utilcode.vendor.volley.XY_VolleyCallBackListener;
import com.xuyang.utilcode.vendor.volley.XY_VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnowledgeListActivity extends BaseActivity {

    private Context context = this;

    private RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference, so adding to it and notifying is enough to refresh the
     * grid.
     */
    private List<Knowledge> list = new ArrayList<>();
    private RecyclerViewAdapter<Knowledge> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_list);

        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        KnowledgeAdapter knowledgeAdapter = new KnowledgeAdapter(list);
        // Kept as the RecyclerViewAdapter base type, which provides the item click listener and
        // notifyDataSetChanged.
        adapter = knowledgeAdapter;
        recyclerView.setAdapter(knowledgeAdapter);
        adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(context, KnowledgeActivity.class);
                // The chapter id travels under KnowledgeActivity.EXTRA_BH, which that screen posts
                // as chapterbh when it loads questions.
                intent.putExtra(KnowledgeActivity.EXTRA_BH, list.get(position).getChapterbh());
                startActivity(intent);
            }
        });
        getData();
    }

    private void getData() {
        String url = AddressManager.knowledgeList();

        Map<String, String> hashMap_header = new HashMap<>();
        hashMap_header.put("Authorization", LUser.getLUser(context).getAccessToken());

        // GET with no body, the stored access token as the Authorization header, and a 15-second
        // timeout.
        new XY_VolleyRequest<String>(this)
                .stringRequest(Request.Method.GET, url, null, hashMap_header, 15 * 1000, new XY_VolleyCallBackListener<String>() {
                    @Override
                    public void onSuccessResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String resultCode = jsonObject.getString("resultCode");
                            // Code 0 appends the records; -2 goes to the shared request manager's
                            // completion listener with "2"; any other code shows the server's msg
                            // and closes the screen.
                            if (resultCode.equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("record");
                                List<Knowledge> list = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<Knowledge>>() {
                                }.getType());
                                // The outer field is named explicitly because the local list from
                                // Gson shadows it.
                                KnowledgeListActivity.this.list.addAll(list);
                                adapter.notifyDataSetChanged();
                            } else if (resultCode.equals("-2")) {
                                XLTCPRequestManager.getInstance(context).tResultComplete.onCompleteListener("2");
                            } else {
                                ToastManager.showToast(context, jsonObject.getString("msg"));
                                finish();
                            }
                        } catch (Exception e) {
                            ToastManager.showToast(context, getString(R.string.load_fail));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error shows a toast and leaves the grid as it is, with the
                        // screen still open.
                        ToastManager.showToast(context, getString(R.string.load_fail));
                    }
                });
    }

    private class KnowledgeAdapter extends StaggeredGridLayoutAdapter<Knowledge> {

        private KnowledgeAdapter(List<Knowledge> mDataList) {
            super(mDataList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_knowledgelist, parent, false);
            return new ViewHolder(view);
        }

        @Override
        protected void onBindItemView(RecyclerView.ViewHolder holder, Knowledge knowledge) {
            ViewHolder staggeredHolder = (ViewHolder) holder;
            staggeredHolder.title.setText(knowledge.getChaptername());
            // percentage rounded to two decimals
            float acc = Math.round(knowledge.getAccuracy() * 100 * 100) / 100f;
            staggeredHolder.rate.setText("正确率" + acc + "%");
        }

        /**
         * No header or footer content is bound for this list.
         */
        @Override
        protected void onBindHeaderView(View headerView) {

        }

        @Override
        protected void onBindFooterView(View footerView) {

        }

        /**
         * Holds the name and accuracy text views of one card, looked up once when the holder is
         * created.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {

            TextView title, rate;

            ViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.title);
                rate = view.findViewById(R.id.rate);
            }
        }
    }
}
