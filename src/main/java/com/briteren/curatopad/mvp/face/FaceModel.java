/*
 * Builds the parameters for the check-in calls and sends them. scanRecord and faceRecord go
 * through BaseRequest.post, which adds the saved token and reads the API's status. detect and
 * search go to Face++ through facepp, which adds the key pair and reads error_message instead. All
 * four tag their requests with the context's string, so one cancelRequests on that string drops
 * any of them.
 */
package com.briteren.curatopad.mvp.face;

import android.content.Context;

import com.briteren.curatopad.R;
import com.briteren.curatopad.http.BaseRequest;
import com.briteren.curatopad.http.HttpHelper;
import com.briteren.curatopad.util.LoginPrefs;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FaceModel {
    /**
     * Sent with every Face++ call, as api_key and api_secret, by facepp.
     */
    private static final String FACEPP_API_KEY = "YOUR_FACEPP_API_KEY";
    private static final String FACEPP_API_SECRET = "YOUR_FACEPP_API_SECRET";

    /**
     * @param time the code's time, "yyyy-MM-dd HH:mm:ss"
     */
    public void scanRecord(Context context, String code, String time, BaseRequest.Callback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("time", time);
        BaseRequest.post(context, "https://api.example/application.php/Home/Clock/scanRecord", params, callback);
    }

    public void faceRecord(Context context, String userId, BaseRequest.Callback callback) {
        Map<String, Object> params = new HashMap<>();
        // Only user_id is set here; BaseRequest.post adds the token.
        params.put("user_id", userId);
        BaseRequest.post(context, "https://api.example/application.php/Home/Clock/faceRecord", params, callback);
    }

    public void detect(Context context, String imageBase64, FaceppCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // Face++ takes the picture as base64 text, the form that FrameUtils.encodeBitmap produces.
        params.put("image_base64", imageBase64);
        facepp(context, "https://api-cn.faceplusplus.com/facepp/v3/detect", params, callback);
    }

    /**
     * Searches the company's face set, whose outer id is the company id.
     */
    public void search(Context context, String faceToken, FaceppCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("face_token", faceToken);
        params.put("outer_id", LoginPrefs.getInstance().getCompanyId(context));
        facepp(context, "https://api-cn.faceplusplus.com/facepp/v3/search", params, callback);
    }

    /**
     * Face++ answers errors with an error_message, which reaches the callback as the failure text.
     */
    private void facepp(final Context context, String url, Map<String, Object> params, final FaceppCallback callback) {
        // Added to the map the caller built, and each public method builds a new one.
        params.put("api_key", FACEPP_API_KEY);
        params.put("api_secret", FACEPP_API_SECRET);
        HttpHelper.post(context.toString(), url, params, new HttpHelper.Callback() {
            @Override
            public void onResponse(String body) {
                // The same JSON check as for the company API: text that is not a JSON object gives
                // the network failure text.
                JsonObject reply = BaseRequest.parseReply(body);
                if (reply == null) {
                    callback.onFail(context.getString(R.string.network_fail));
                } else if (reply.has("error_message")) {
                    // HttpHelper also hands over the bodies of error statuses, so an error reply
                    // reaches this check rather than onFailure.
                    callback.onFail(reply.get("error_message").getAsString());
                } else {
                    // The whole body goes on unparsed.
                    callback.onSuccess(body);
                }
            }

            @Override
            public void onFailure(IOException e) {
                callback.onFail(context.getString(R.string.network_fail));
            }
        });
    }

    /**
     * Face++ failures carry only text, not an ErrorBean.
     */
    public interface FaceppCallback {
        void onSuccess(String json);

        void onFail(String errorText);
    }
}
