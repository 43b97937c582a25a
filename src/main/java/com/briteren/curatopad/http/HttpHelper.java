/*
 * Runs form-encoded POSTs on a cached thread pool and posts each outcome to the main looper, where
 * the caller's Callback runs. Every request gets a live flag filed under its tag in the shared
 * running map. The main-thread step removes the flag and calls back only if it is still set, while
 * cancelRequests clears a tag's flags so replies already in flight are dropped. The running map is
 * the only shared state and is touched only inside synchronized blocks.
 */
package com.briteren.curatopad.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posts form requests on worker threads and hands each reply to the main thread. Requests are
 * tagged, so a screen that closes can drop the replies still to come.
 */
public class HttpHelper {
    /**
     * When set (for example to "http://127.0.0.1:8080"), this system property replaces the scheme
     * and host of every request address, the company API's and Face++'s alike.
     */
    public static final String SERVER_PROPERTY = "curatopad.server";

    /**
     * A cached pool hands each request an idle thread or a new one, with no limit on requests in
     * flight.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks can touch views.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each tag to the flags of its requests not yet answered or cancelled; a tag's entry is
     * dropped once its list empties.
     */
    private static final Map<String, List<AtomicBoolean>> running = new HashMap<>();

    public interface Callback {
        /** The body of any HTTP reply, error statuses included. */
        void onResponse(String body);

        /** No reply: the server could not be reached or the connection broke. */
        void onFailure(IOException e);
    }

    public static void post(final String tag, final String url, final Map<String, Object> params, final Callback callback) {
        // Starts true; only cancelRequests sets it false, and the main-thread step reads it.
        final AtomicBoolean live = new AtomicBoolean(true);
        // Registered before the worker starts, so a cancel right after post still finds this
        // request.
        synchronized (running) {
            List<AtomicBoolean> calls = running.get(tag);
            if (calls == null) {
                calls = new ArrayList<>();
                running.put(tag, calls);
            }
            calls.add(live);
        }
        executor.execute(() -> {
            String body = null;
            IOException error = null;
            try {
                // Blocks the worker for up to the 10 s connect and 20 s read timeouts set in send.
                body = send(url, params);
            } catch (IOException e) {
                error = e;
            }
            // Copied into finals for the lambda; exactly one of reply and failure is non-null.
            final String reply = body;
            final IOException failure = error;
            mainHandler.post(() -> {
                // The bookkeeping runs before the live check, so the flag leaves the map whether
                // or not the reply is used.
                synchronized (running) {
                    List<AtomicBoolean> calls = running.get(tag);
                    // remove returns false for a flag that cancelRequests already took out, so a
                    // newer list under the same tag is left alone.
                    if (calls != null && calls.remove(live) && calls.isEmpty()) {
                        running.remove(tag);
                    }
                }
                // A cancelled request ends here, and neither callback method runs.
                if (!live.get()) return;
                if (reply != null) {
                    callback.onResponse(reply);
                } else {
                    callback.onFailure(failure);
                }
            });
        });
    }

    /**
     * Replies to requests with this tag that have not come back yet are dropped.
     */
    public static void cancelRequests(String tag) {
        List<AtomicBoolean> calls;
        // The list is taken out under the lock and its flags are cleared outside it; a reply not
        // yet handled still sees the cleared flag, because the main-thread step checks live after
        // its own lock.
        synchronized (running) {
            calls = running.remove(tag);
        }
        if (calls != null) {
            for (AtomicBoolean live : calls) {
                live.set(false);
            }
        }
    }

    static String resolve(String url) {
        // The property is read on every call, so setting or clearing it affects later requests at
        // once.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Keeps the path: "https://api.example/application.php/Home/User/login" becomes
        // server + "/application.php/Home/User/login".
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    private static String send(String url, Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Null params send an empty body.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0) form.append('&');
                // Keys and values are percent-encoded as UTF-8, and values pass through
                // String.valueOf, so numbers and other objects go out as their text.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        try {
            // 10 s to connect and 20 s to read; a timeout surfaces as an IOException and so
            // reaches onFailure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // For status 400 and above the error stream is read, so error pages come back as a
            // body through onResponse rather than through onFailure.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null, which leaves the body empty.
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = stream.read(buffer)) >= 0) {
                        body.write(buffer, 0, length);
                    }
                }
            }
            // The reply is decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } finally {
            // Runs after success and after an exception alike, once the streams are closed.
            connection.disconnect();
        }
    }
}
