/*
 * Base for the Robolectric tests: before each test it clears the app's singletons and media
 * folders and starts a StandInServer on a free local port, loaded from stubs/data and pointed to
 * by HttpHelper's system property. Subclasses change data to alter the server's replies mid-test,
 * then drive the app with waitFor, settle, idleFor and tap, which move the paused main looper by
 * hand. loggedIn must run before any screen that needs a saved login.
 */
package com.briteren.curatopad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.briteren.curatopad.bean.ErrorBean;
import com.briteren.curatopad.bean.login.LoginBean;
import com.briteren.curatopad.http.BaseRequest;
import com.briteren.curatopad.http.HttpHelper;
import com.briteren.curatopad.mvp.login.LoginModel;
import com.briteren.curatopad.util.ActivityStack;
import com.briteren.curatopad.util.GsonUtil;
import com.briteren.curatopad.util.LoginPrefs;
import com.briteren.curatopad.util.MediaCache;
import com.briteren.curatopad.util.PreferenceUtil;
import com.briteren.curatopad.util.TtsManager;
import com.briteren.curatopad.util.UpdateManager;
import com.google.gson.JsonObject;
import com.liulishuo.filedownloader.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.StartApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs the app as a fresh process against its own stand-in server on 127.0.0.1, whose
 * data a test may change while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected Application app;
    protected JsonObject data;
    /**
     * Reassignable: a test that starts another server must store it here, because stopServer stops
     * whatever this holds.
     */
    protected StandInServer server;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static singletons outlive a test in the same JVM, so each is cleared and the next
        // getInstance builds fresh state for this test.
        ReflectionHelpers.setStaticField(PreferenceUtil.class, "preferences", null);
        ReflectionHelpers.setStaticField(ActivityStack.class, "instance", null);
        LoginPrefs.instance = null;
        TtsManager.instance = null;
        UpdateManager.reset();
        // FileDownloader batches its callbacks behind a delayed message, which the main looper
        // drops between tests; unbatched, no test waits on an earlier test's batch.
        FileDownloader.setGlobalPost2UIInterval(0);
        // MediaCache's folders are fixed when it is first used, so earlier downloads are still there.
        for (String dir : new String[]{MediaCache.getVideoDir(), MediaCache.getApkDir()}) {
            // Every file left in the video and APK folders must delete, or setup fails before the
            // test runs.
            for (File file : new File(dir).listFiles()) {
                assertTrue(file.delete());
            }
        }
        // Reread from disk each time, so one test's edits never reach the next.
        data = StandInServer.readData(new File("stubs/data/server.json"));
        server = new StandInServer(data, new File("stubs/data/files"));
        // Port 0 takes a free port; the property is set before any screen is built, so every
        // request in this test goes to this server.
        System.setProperty(HttpHelper.SERVER_PROPERTY, "http://127.0.0.1:" + server.start(0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main thread, 1 ms of its clock a step, and the host's part (FileDownloader's
     * service), until done or about 10 s have passed.
     */
    protected void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each round moves the main clock 1 ms but sleeps 20 ms of wall time for background
        // threads, so 500 rounds move the clock only 0.5 s; timers a test needs still call for
        // idleFor.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(1);
            StartApp.Device.runRequestedServices();
            Thread.sleep(20);
        }
        // The last check after the loop lets a condition met on the final step pass, and a timeout
        // fails with what.
        assertTrue(what, done.getAsBoolean());
    }

    /** Half a second for replies that change nothing to be seen. */
    protected void settle() throws InterruptedException {
        // No condition and no services: used where the expected outcome is that nothing changes.
        for (int i = 0; i < 25; i++) {
            idleFor(1);
            Thread.sleep(20);
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** TimeUtil.isValidClick drops taps within 300 ms of the last. */
    protected static void tap(View view) throws InterruptedException {
        // A real-time sleep, not looper time, clears the 300 ms window even for back-to-back taps.
        Thread.sleep(310);
        view.performClick();
        // Runs what the click posted to the main thread, so callers can assert right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast, plain or check-in. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown in this test.
        return toast == null ? null : StartApp.Device.toastText(toast);
    }

    protected static Class<?> nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started or the intent has no component; the class is loaded
        // through the activity's loader so it equals the app's own class.
        return next == null || next.getComponent() == null ? null : ReflectionHelpers.loadClass(activity.getClassLoader(), next.getComponent().getClassName());
    }

    /** Logs the pad in at the stand-in server through the app's login model, as LoginActivity saves it. */
    protected void loggedIn(String account, String password) throws InterruptedException {
        // One slot the callback can write: null means no reply yet, the empty string a failure.
        String[] reply = new String[1];
        // Company number 10086 is the one the server data accepts.
        new LoginModel().login(app, "10086", account, password, "", new BaseRequest.Callback() {
            @Override
            public void onSuccess(String json) {
                reply[0] = json;
            }

            @Override
            public void onFail(ErrorBean errorBean) {
                reply[0] = "";
            }
        });
        waitFor("login reply", () -> reply[0] != null);
        // Stores what LoginActivity would, so later screens see a logged-in pad holding the
        // server's token.
        LoginPrefs.getInstance().saveLoginInfo(app, GsonUtil.fromJson(reply[0], LoginBean.class));
    }
}
