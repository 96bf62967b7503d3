/*
 * A courseware item with its id, name and list of videos. Each nested Source holds a video's id,
 * name, URL, last playback position in seconds and learning status, all as strings.
 */
package com.veltanix.llxx.bean;

import java.util.List;

/**
 * 课件及其视频列表
 */
public class SourceInfo {
    private String coursewareid;
    private String coursewarename;
    /**
     * This stays null unless it is filled in, because nothing here initialises it.
     */
    private List<Source> sourceinfolist;

    public String getCoursewareid() {
        return coursewareid;
    }

    public String getCoursewarename() {
        return coursewarename;
    }

    public List<Source> getSourceinfolist() {
        return sourceinfolist;
    }

    /**
     * 视频
     */
    public static class Source {
        private String sourceid;
        private String name;
        private String sourceurl;
        private String laststation;     //上次播放进度（秒）
        private String learnStatus;     //学习状态

        public String getSourceid() {
            return sourceid;
        }

        public String getName() {
            return name;
        }

        public String getSourceurl() {
            return sourceurl;
        }

        public String getLaststation() {
            return laststation;
        }

        public String getLearnStatus() {
            return learnStatus;
        }
    }
}
