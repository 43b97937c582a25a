package com.briteren.curatopad;

import android.widget.TextView;

import com.briteren.curatopad.activity.LoginActivity;
import com.briteren.curatopad.activity.MainActivity;
import com.briteren.curatopad.activity.SplashActivity;
import com.briteren.curatopad.util.FileUtil;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.TtsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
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
        LoginPrefs.getInstance().setCompanyId(app, "");
        assertEquals(LoginActivity.class, routeFromSplash());
        // The session is gone now, so the server refuses this second logout.
        assertEquals(LoginActivity.class, routeFromSplash());
    }
}
