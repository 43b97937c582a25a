/*
 * Posts the four settings requests to the company API; each builds a new params map, which
 * BaseRequest.post fills with the saved token.
 */
package com.briteren.curatopad.mvp.settings;

import android.content.Context;

import com.briteren.curatopad.http.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class SettingsModel {

    public void checkUpdate(Context context, BaseRequest.Callback callback) {
        // With an empty map, the token added by BaseRequest.post is the only field sent.
        BaseRequest.post(context, "https://api.example/application.php/Home/Version/checkUpdate", new HashMap<>(), callback);
    }

    public void getAllDisplay(Context context, BaseRequest.Callback callback) {
        BaseRequest.post(context, "https://api.example/application.php/Home/Display/getAllDisplay", new HashMap<>(), callback);
    }

    public void checkPassword(Context context, String password, BaseRequest.Callback callback) {
        Map<String, Object> params = new HashMap<>();
        // Only the typed password and the token are sent.
        params.put("password", password);
        BaseRequest.post(context, "https://api.example/application.php/Home/User/checkPassword", params, callback);
    }

    public void logout(Context context, BaseRequest.Callback callback) {
        BaseRequest.post(context, "https://api.example/application.php/Home/User/logout", new HashMap<>(), callback);
    }
}
