/*
 * Sends a form POST to the company API through HttpHelper and sorts each reply into success or
 * failure. A subclass supplies the address, params and both handlers; execute asks for them, posts
 * with the context's string as tag, and on the main thread reads the JSON status. The static post
 * wraps a plain Callback in such a subclass and adds the saved token, and this is how the models
 * call the API.
 */
package com.briteren.curatopad.http;

import android.content.Context;

import com.briteren.curatopad.R;
import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.util.GsonUtil;
import com.briteren.curatopad.util.LoginPrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

/**
 * A request to the company API. A reply whose status is true goes to onSuccess with the whole
 * JSON; status false goes to onFail with the reply's code and messages; no reply, or one that is
 * not the API's JSON, goes to onFail with isNetFail set. Both run on the main thread.
 */
public abstract class BaseRequest {
    /**
     * Used for the request tag, the token lookup and the network failure text; the pending
     * callback keeps it reachable until the reply arrives.
     */
    private final Context context;

    public BaseRequest(Context context) {
        this.context = context;
    }

    protected abstract String getUrl();

    protected abstract Map<String, Object> getParams();

    protected abstract void onSuccess(String json);

    protected abstract void onFail(ErrorBean errorBean);

    /**
     * The token saved at login, empty when logged out.
     */
    protected String getToken() {
        return LoginPrefs.getInstance().getToken(context);
    }

    public void execute() {
        // Tagged with the requesting context, so the screen can cancel its own requests.
        HttpHelper.post(context.toString(), getUrl(), getParams(), new HttpHelper.Callback() {
            @Override
            public void onResponse(String body) {
                // Text that is not a JSON object, such as an HTML error page, is treated like no
                // reply at all.
                JsonObject reply = parseReply(body);
                if (reply == null) {
                    onFail(netFail());
                } else if (reply.has("status") && reply.get("status").getAsBoolean()) {
                    onSuccess(body);
                } else {
                    // Every reply without status true lands here, including one with no status
                    // field, and its fields are read into an ErrorBean.
                    onFail(GsonUtil.fromJson(body, ErrorBean.class));
                }
            }

            @Override
            public void onFailure(IOException e) {
                onFail(netFail());
            }
        });
    }

    /**
     * The reply as a JSON object, or null when it is not one.
     */
    public static JsonObject parseReply(String body) {
        try {
            // Catches malformed text as well as valid JSON that is not an object, such as an
            // array, which getAsJsonObject rejects with IllegalStateException.
            return new JsonParser().parse(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    private ErrorBean netFail() {
        ErrorBean error = new ErrorBean();
        // isNetFail lets a view tell a lost connection from a refusal by the server.
        error.isNetFail = true;
        error.msg = context.getString(R.string.network_fail);
        // Both language fields carry the same localized text.
        error.msg_en = error.msg;
        return error;
    }

    /**
     * What the models hand their replies to.
     */
    public interface Callback {
        void onSuccess(String json);

        void onFail(ErrorBean errorBean);
    }

    /**
     * Posts params to url, with the saved token unless params carry their own (login's).
     */
    public static void post(Context context, final String url, final Map<String, Object> params, final Callback callback) {
        new BaseRequest(context) {
            @Override
            protected String getUrl() {
                return url;
            }

            @Override
            protected Map<String, Object> getParams() {
                // This adds to the caller's own map; a token key that is already present, as in
                // login, keeps its value.
                if (!params.containsKey("token")) {
                    params.put("token", getToken());
                }
                return params;
            }

            @Override
            protected void onSuccess(String json) {
                callback.onSuccess(json);
            }

            @Override
            protected void onFail(ErrorBean errorBean) {
                callback.onFail(errorBean);
            }
        }.execute();
    }
}
