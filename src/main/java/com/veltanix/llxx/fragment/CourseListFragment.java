/*
 * Playlist fragment for VideoPlayActivity. It lists each video map with its title, detail and a
 * status label, and highlights the one playing. Clicking another row saves progress through the
 * activity, resets the activity's static playback fields, asks the activity to load the new path,
 * and moves the highlight. refresh is public, so other code can also move the highlight. The host
 * must be a VideoPlayActivity.
 */
package com.veltanix.llxx.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.veltanix.llxx.R;
import com.veltanix.llxx.activity.mycourse.VideoPlayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 视频播放页的课程目录：列出全部视频，标记正在播放的一条，点击切换播放
 */
public class CourseListFragment extends Fragment {

    private final List<Map<String, String>> videoList;
    /**
     * -1 means no row is highlighted, which is what happens when the path matches no entry.
     */
    private int playingIndex = -1;     //正在播放的下标
    private VideoAdapter adapter;

    public CourseListFragment() {
        this(new ArrayList<>(), "");
    }

    /**
     * @param videoList 视频列表（title、detail、path、learnStatus）
     * @param path      正在播放的视频地址
     */
    public CourseListFragment(List<Map<String, String>> videoList, String path) {
        this.videoList = videoList;
        // The loop does not stop at a match, so if several entries share the path the last one is
        // highlighted. A null path leaves the index at -1.
        for (int i = 0; i < videoList.size(); i++) {
            if (path != null && path.equals(videoList.get(i).get("path"))) {
                playingIndex = i;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_list, container, false);
        ListView listView = view.findViewById(R.id.videoListView);
        adapter = new VideoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // Clicking the row already playing does nothing, so its progress is neither saved nor
            // reset.
            if (position == playingIndex) {
                return;
            }
            VideoPlayActivity activity = (VideoPlayActivity) getActivity();
            //保存当前视频进度，新视频从头播放
            activity.updateSourceStatus();
            // updateSourceStatus has already run at this point, so the activity's static fields
            // still held the old video's index, position and status while it ran.
            VideoPlayActivity.currentIndex = position;
            VideoPlayActivity.lastStation = 0;
            VideoPlayActivity.learnStatus = "";
            String path = videoList.get(position).get("path");
            activity.refreshInfo(path, position);
            refresh(path, position);
        });
        return view;
    }

    /**
     * 移动播放标记
     */
    public void refresh(String path, int index) {
        // The path is not used; only the index moves the highlight. adapter stays null until
        // onCreateView runs, and the new index still applies when the list is first drawn.
        playingIndex = index;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class VideoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videoList.size();
        }

        @Override
        public Object getItem(int position) {
            return videoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_course_video, parent, false);
            }
            Map<String, String> video = videoList.get(position);
            TextView titleTV = convertView.findViewById(R.id.videoTitleTV);
            TextView detailTV = convertView.findViewById(R.id.videoDetailTV);
            TextView statusTV = convertView.findViewById(R.id.videoStatusTV);
            titleTV.setText(video.get("title"));
            detailTV.setText(video.get("detail"));
            // The playing label takes priority over learnStatus. "2" shows finished and "1" shows
            // unfinished; any other value, including a missing one, shows not yet studied.
            boolean playing = position == playingIndex;
            if (playing) {
                statusTV.setText("正在播放");
            } else if ("2".equals(video.get("learnStatus"))) {
                statusTV.setText("已学完");
            } else if ("1".equals(video.get("learnStatus"))) {
                statusTV.setText("未学完");
            } else {
                statusTV.setText("未学习");
            }
            // All three colours are set on every call because convertView is recycled. Otherwise a
            // row would keep the orange of a video that used to be playing.
            int color = ContextCompat.getColor(context, playing ? R.color.standard_orange : R.color.llxx_text);
            titleTV.setTextColor(color);
            detailTV.setTextColor(color);
            statusTV.setTextColor(color);
            return convertView;
        }
    }
}
