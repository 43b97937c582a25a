/*
 * Connects the check-in view to FaceModel. Each call starts one request and turns its two outcomes
 * into the matching view method, which runs on the main thread. The presenter keeps no state
 * between calls, so the caller must drive the detect, search and record order, passing the face
 * token or user id from one reply into the next call.
 */
package com.briteren.curatopad.mvp.face;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.http.BaseRequest;

public class FacePresenter implements FaceContract.Presenter {
    private final FaceContract.View2 view;
    private final FaceModel model;

    public FacePresenter(FaceContract.View2 view, FaceModel model) {
        this.view = view;
        this.model = model;
        // Handing itself over here means the view holds its presenter as soon as construction
        // ends.
        view.setPresenter(this);
    }

    @Override
    public void scanRecord(Context context, String code, String time) {
        model.scanRecord(context, code, time, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                view.onScanRecordSuccess(json);
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.onScanRecordFailure(errorBean);
            }
        });
    }

    @Override
    public void loadFaceRecord(Context context, String userId) {
        model.faceRecord(context, userId, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                view.onFaceRecordSuccess(json);
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.onFaceRecordFailure(errorBean);
            }
        });
    }

    @Override
    public void detectFace(Context context, String imageBase64) {
        model.detect(context, imageBase64, new FaceModel.FaceppCallback() {
            @Override
            public void onSuccess(String json) {
                view.onDetectSuccess(json);
            }

            @Override
            public void onFail(String errorText) {
                view.onDetectFailure(errorText);
            }
        });
    }

    @Override
    public void searchFace(Context context, String faceToken) {
        // The face set searched is the logged-in company's, chosen inside FaceModel.search.
        model.search(context, faceToken, new FaceModel.FaceppCallback() {
            @Override
            public void onSuccess(String json) {
                view.onSearchSuccess(json);
            }

            @Override
            public void onFail(String errorText) {
                view.onSearchFailure(errorText);
            }
        });
    }
}
