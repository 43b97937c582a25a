/*
 * Declares the check-in screen's view callbacks and presenter calls. One path records a scanned QR
 * code; the other detects a face, searches for it and records the match by user id. Each presenter
 * call is answered through a success or a failure method on the view. Company API failures arrive
 * as an ErrorBean and Face++ failures as plain text.
 */
package com.briteren.curatopad.mvp.face;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.mvp.BasePresenter;

/**
 * Check-in by QR code (scanRecord) or by face: Face++ detect, then search in the company's face
 * set, then the record on the company API.
 */
public interface FaceContract {
    interface View2 {
        void setPresenter(Object presenter);

        void onScanRecordSuccess(String json);

        void onScanRecordFailure(ErrorBean errorBean);

        void onDetectSuccess(String json);

        void onDetectFailure(String errorText);

        void onSearchSuccess(String json);

        void onSearchFailure(String errorText);

        void onFaceRecordSuccess(String json);

        void onFaceRecordFailure(ErrorBean errorBean);
    }

    interface Presenter extends BasePresenter {
        void scanRecord(Context context, String code, String time);

        void loadFaceRecord(Context context, String userId);

        void detectFace(Context context, String imageBase64);

        void searchFace(Context context, String faceToken);
    }
}
