/*
 * Starts the splash screen under Robolectric and checks where it routes for a fresh install, a
 * saved login, and a saved login without a company. It also checks that a screen and a fragment
 * built on the base classes start with a layout id of 0. routeFromSplash holds the shared steps:
 * start the splash, wait for the next screen, and check that the splash finished.
 */
package com.briteren.curatopad;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.briteren.curatopad.activity.LoginActivity;
import com.briteren.curatopad.activity.MainActivity;
import com.briteren.curatopad.activity.SplashActivity;
import com.briteren.curatopad.base.BaseActivity;
import com.briteren.curatopad.base.BaseFragment;
import com.briteren.curatopad.util.FileUtil;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.TtsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Harness {

    private Class<?> routeFromSplash() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("splash routes", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue("the splash leaves the back stack", splash.isFinishing());
        return nextScreen(splash);
    }

    @Test
    public void freshInstallShowsVersionPreparesSpeechAndOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("版本 1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        waitFor("splash routes", () -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class, nextScreen(splash));
        // Besides routing, the splash creates the TtsManager instance and copies the speech model
        // file into FileUtil's model directory.
        assertNotNull(TtsManager.instance);
        assertTrue(new File(FileUtil.getModelDir(app), "bd_etts_speech_F.dat").isFile());
    }

    @Test
    public void savedLoginOpensMain() throws Exception {
        loggedIn("pad01", "pad123");
        assertEquals(MainActivity.class, routeFromSplash());
    }

    @Test
    public void savedLoginWithoutCompanyIsLoggedOutWhetherOrNotTheServerAgrees() throws Exception {
        loggedIn("pad01", "pad123");
        // Only the company id is cleared and the token stays, so the splash must reject this saved
        // login on the company alone.
        LoginPrefs.getInstance().setCompanyId(app, "");
        // On the first run the server's User/logout drops the token from its sessions. The second
        // run sends the same token and is refused with code 2, yet the splash still opens
        // LoginActivity.
        assertEquals(LoginActivity.class, routeFromSplash());
        // The session is gone now, so the server refuses this second logout.
        assertEquals(LoginActivity.class, routeFromSplash());
    }

    /** A screen and a part that leave getLayoutId at 0, which the base classes allow. */
    public static class NoLayoutScreen extends BaseActivity {
        /**
         * A layout id of 0 names no resource, so these classes start only if the base classes skip
         * inflating when given 0.
         */
        protected int getLayoutId() {
            return 0;
        }

        protected void setupViews() {
        }

        protected void initData() {
        }

        protected void setListener() {
        }

        public void onClickEffe(View v) {
        }
    }

    public static class NoLayoutPart extends BaseFragment {
        protected int getLayoutId() {
            return 0;
        }

        protected void initView(LayoutInflater inflater) {
        }

        protected void initData(Bundle savedInstanceState) {
        }

        protected void setListener() {
        }

        public void onClickEffe(View v) {
        }
    }

    @Test
    public void aScreenOrPartWithoutALayoutStarts() {
        assertFalse(Robolectric.buildActivity(NoLayoutScreen.class).setup().get().isFinishing());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NoLayoutPart part = new NoLayoutPart();
        // commitNow attaches the fragment at once, and setup() has already resumed the host, so
        // isResumed can be checked on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, part).commitNow();
        assertTrue(part.isResumed());
    }
}
