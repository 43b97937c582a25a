/*
 * Stand-in for the system-bar tint helper (com.a.a.a) of an unnamed library, which no registry
 * serves. It only holds the members BaseActivity and BaseFragmentActivity call; the app's own
 * immersive full-screen flags do the real hiding of the bars.
 */
package com.a.a;

import android.app.Activity;

public class a {
    /** Prepares the activity's window for tinted bars. */
    public static void a(Activity activity) {
    }

    public a(Activity activity) {
    }

    /** Status bar alpha. */
    public void a(float alpha) {
    }

    /** Navigation bar alpha. */
    public void b(float alpha) {
    }

    /** Status bar tint visibility. */
    public void a(int visibility) {
    }

    /** Navigation bar tint visibility. */
    public void b(int visibility) {
    }
}
