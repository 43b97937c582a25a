/*
 * Tracks live activities in one process-wide list so that exitApp can finish them all and kill the
 * process; it also reads the app's version from the package manager. Activities must add
 * themselves when created and remove themselves when destroyed, or the list keeps finished ones.
 */
package com.briteren.curatopad.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every live activity, so the app can close them all and end its process.
 */
public class ActivityStack {
    private static ActivityStack instance;

    private final List<Activity> activities = new ArrayList<>();

    /**
     * Created on first use; synchronized so that two threads cannot make two instances.
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removes one occurrence, and an activity that was never added is ignored.
        activities.remove(activity);
    }

    /**
     * Finishes every activity and ends the process.
     */
    public void exitApp(Context context) {
        // A copy, since a finishing activity may remove itself while the loop runs.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing drops the references to the finished activities.
        activities.clear();
        // The process ends right after the finish requests, so activities may not get to run
        // onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void exit(Context context) {
        exitApp(context);
    }

    /**
     * An empty name, or code 0, when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for the basic package fields, versionName and versionCode among them.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
