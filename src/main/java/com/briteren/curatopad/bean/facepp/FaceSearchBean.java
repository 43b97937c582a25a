/*
 * Holds a face search result: time used, the faces searched, and candidate user ids each with a
 * float confidence.
 */
package com.briteren.curatopad.bean.facepp;

import java.util.ArrayList;

/**
 * 搜索人脸结果
 */

public class FaceSearchBean {

    public int time_used;
    public ArrayList<Face> faces;
    public ArrayList<FaceResult> results;

    public static class FaceResult {

        public String user_id;
        public float confidence;
    }
}
