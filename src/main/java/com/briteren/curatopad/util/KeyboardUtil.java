/*
 * Hides the soft keyboard for the window that holds a given view.
 */
package com.briteren.curatopad.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 键盘事件
 */

public class KeyboardUtil {

    static InputMethodManager inputMethodManager;

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Context context, View view) {
        // The manager is fetched on every call and only then stored in the static field; the view
        // supplies the window token, and flag 0 requests neither the implicit-only nor the
        // not-always hide behaviour.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
