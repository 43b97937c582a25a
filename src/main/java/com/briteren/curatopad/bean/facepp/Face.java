/*
 * Holds one detected face, identified only by its face_token string.
 */
package com.briteren.curatopad.bean.facepp;

/**
 * 人脸
 */

public class Face {

    public String face_token;
}
