/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry
 * serves. The analytics service is not rebuilt: these are the members the app calls, and they
 * record nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /** Page start. */
    public static void a(String pageName) {
    }

    /** Page end. */
    public static void b(String pageName) {
    }

    /** Screen paused. */
    public static void a(Context context) {
    }

    /** Screen resumed. */
    public static void b(Context context) {
    }

    /** Process about to be killed. */
    public static void c(Context context) {
    }
}
