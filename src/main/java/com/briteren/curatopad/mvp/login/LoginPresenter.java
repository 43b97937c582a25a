/*
 * Passes the login to LoginModel and, when the server accepts it, saves the company and account
 * before telling the view; failures go straight to the view.
 */
package com.briteren.curatopad.mvp.login;

import android.content.Context;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.http.BaseRequest;
import com.briteren.curatopad.util.LoginPrefs;

public class LoginPresenter implements LoginContract.Presenter {
    private final LoginContract.View2 view;
    private final LoginModel model;

    public LoginPresenter(LoginContract.View2 view, LoginModel model) {
        this.view = view;
        this.model = model;
        view.setPresenter(this);
    }

    @Override
    public void login(final Context context, final String company, final String account, String password, String token) {
        model.login(context, company, account, password, token, new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                // The login screen fills these in next time.
                LoginPrefs.getInstance().saveLogin(context, company, account);
                // The values are saved before the view is told, so whatever the view opens next
                // already sees the new company and account; the password is not saved here.
                view.onLoginSuccess(json);
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                view.onLoginFailure(errorBean);
            }
        });
    }
}
