/*
 * Reports the default display's size in pixels through the application context: the width comes
 * from getMetrics and the height from getRealMetrics, which is reached by reflection.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.briteren.curatopad.CuratoPadApp;

import java.lang.reflect.Method;

/**
 * 屏幕尺寸
 */

public class ScreenUtil {
    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) CuratoPadApp.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getMetrics may leave out space taken by system decorations such as the navigation bar,
        // so this width can be smaller than the full panel.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        int height = 0;
        WindowManager wm = (WindowManager) CuratoPadApp.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        @SuppressWarnings("rawtypes")
        Class c;
        try {
            // getRealMetrics is looked up and invoked by reflection and covers the full display,
            // including system decorations; if the lookup or the call fails, the stack trace is
            // printed and the height stays 0, so 0 means the real height could not be read.
            c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            height = dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }
}
