/*
 * Pairs each settings request with its view answers: the update check and display list pass on the
 * reply JSON, while the password check and logout report only success, and every failure arrives
 * as an ErrorBean.
 */
package com.briteren.curatopad.mvp.settings;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.mvp.BasePresenter;

/**
 * Update check, display list, logout password and logout.
 */
public interface SettingsContract {
    interface View2 {
        void setPresenter(Object presenter);

        void checkUpdateSuccess(String result);

        void checkUpdateFail(ErrorBean error);

        void processGetAllDisplay(String result);

        void procaseeGetFailure(ErrorBean error);

        void checkPwdSuccess();

        void checkPwdFailure(ErrorBean errorBean);

        void logoutSuccess();

        void logoutFailure(ErrorBean error);
    }

    interface Presenter extends BasePresenter {
        void checkUpdate(Context context);

        void getAllDisplay(Context context);

        void checkPassword(Context context, String password);

        void logout(Context context);
    }
}
