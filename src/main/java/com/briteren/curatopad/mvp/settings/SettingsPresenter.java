/*
 * Forwards the settings screen's calls to SettingsModel and maps each reply onto the view.
 * checkUpdate and getAllDisplay pass on the JSON, while checkPassword and logout drop it and
 * signal success alone. Replies arrive on the main thread, and the presenter keeps no state.
 */
package com.briteren.curatopad.mvp.settings;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.http.BaseRequest;

public class SettingsPresenter implements SettingsContract.Presenter {
    private final SettingsContract.View2 view;
    private final SettingsModel model;

    public SettingsPresenter(SettingsContract.View2 view, SettingsModel model) {
        this.view = view;
        this.model = model;
        // Handing itself over here means the view holds its presenter as soon as construction
        // ends.
        view.setPresenter(this);
    }

    @Override
    public void checkUpdate(Context context) {
        model.checkUpdate(context, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                view.checkUpdateSuccess(json);
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.checkUpdateFail(errorBean);
            }
        });
    }

    @Override
    public void getAllDisplay(Context context) {
        model.getAllDisplay(context, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                view.processGetAllDisplay(json);
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.procaseeGetFailure(errorBean);
            }
        });
    }

    @Override
    public void checkPassword(Context context, String password) {
        model.checkPassword(context, password, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                // Any reply with status true counts as a correct password, and its body is not
                // read.
                view.checkPwdSuccess();
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.checkPwdFailure(errorBean);
            }
        });
    }

    @Override
    public void logout(Context context) {
        model.logout(context, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                // Success only means the server answered with status true; this presenter clears
                // no saved login data.
                view.logoutSuccess();
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.logoutFailure(errorBean);
            }
        });
    }
}
