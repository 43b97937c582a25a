/*
 * Sends the login form to the company API through BaseRequest.post.
 */
package com.briteren.curatopad.mvp.login;

import android.content.Context;

import com.briteren.curatopad.http.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginModel {

    public void login(Context context, String company, String account, String password, String token, BaseRequest.Callback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("company_num", company);
        params.put("account", account);
        params.put("password", password);
        // Put in explicitly, so BaseRequest.post keeps this value and does not add the saved
        // token.
        params.put("token", token);
        BaseRequest.post(context, "https://api.example/application.php/Home/User/login", params, callback);
    }
}
