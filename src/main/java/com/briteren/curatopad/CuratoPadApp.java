/*
 * Keeps the application context in a static field that onCreate fills once, so static code
 * anywhere can reach a Context through getContext without holding an activity.
 */
package com.briteren.curatopad;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the utilities that read it statically (ToastUtil, MediaCache,
 * ScreenUtil, TtsManager). It is set before any activity is created.
 */
public class CuratoPadApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
