/*
 * Declares the login screen's contract: login sends the company number, account, password and
 * token, and the view hears back with the reply JSON or an ErrorBean.
 */
package com.briteren.curatopad.mvp.login;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.mvp.BasePresenter;

public interface LoginContract {
    interface View2 {
        void setPresenter(Object presenter);

        void onLoginSuccess(String json);

        void onLoginFailure(ErrorBean error);
    }

    interface Presenter extends BasePresenter {
        /**
         * A non-empty token asks the server to log in even when another pad holds the account.
         */
        void login(Context context, String company, String account, String password, String token);
    }
}
