/*
 * Holds a face detection result: time used and a list of Face entries.
 */
package com.briteren.curatopad.bean.facepp;

import java.util.ArrayList;

/**
 * 人脸信息
 */

public class FaceDetectBean {

    public int time_used;

    public ArrayList<Face> faces;
}
