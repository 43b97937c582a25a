/*
 * Mirrors the media playlist response: status, a heartbeat time and a list of items, each with a
 * time window, duration in seconds, url, type, file name, order and size.
 */
package com.briteren.curatopad.bean.multiMedia;

import java.util.ArrayList;

/**
 * 广告信息
 */

public class MultimediaBean {

    public boolean status;
    public long heartbeat_time;
    public ArrayList<Multimedia> info;

    public static class Multimedia {

        /**
         * MediaCache.deleteUnusedVideos reads type "video" and the last path segment of url to
         * decide which cached files to keep.
         */
        public String s_time;
        public String e_time;
        public int second;
        public String url;
        public String type;
        public String file_name;
        public int order;
        public int size;
    }
}
