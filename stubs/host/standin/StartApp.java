/*
 * Stand-in for the Android device that runs the app: Robolectric hosts it. This starts the app as
 * the launcher would (CuratoPadApp, then the manifest's launcher activity), follows each screen
 * that a screen starts, and prints the screens and toasts it sees. It does only the host's part:
 * it runs FileDownloader's same-process service when the app asks for it and gives the device a
 * camera. With a company number, account and password it types them into the login screen and
 * taps the login button, as a person would.
 *
 * Usage: StartApp [company account password]; the server address comes from the system property
 * curatopad.server (default http://127.0.0.1:8080, where the stand-in server listens).
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briteren.curatopad.R;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {
    public static void main(String[] args) {
        // Robolectric loads Device in a class loader of its own, so the arguments go by property.
        System.setProperty("standin.login", String.join(" ", args));
        if (System.getProperty("curatopad.server") == null) {
            System.setProperty("curatopad.server", "http://127.0.0.1:8080");
        }
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            Activity screen = start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
            Toast toast = null;
            String[] login = System.getProperty("standin.login", "").split(" ");
            boolean typed = false;
            // Runs until no screen has been opened for 20 s of the app's time.
            for (int quiet = 0; quiet < 200; quiet++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // Only FileDownloader's shared main-process service is run. getNextStartedService
                // takes any other started service off the queue, and it never starts, whereas
                // Android would start it.
                runRequestedServices();
                if (ShadowToast.getLatestToast() != toast) {
                    toast = ShadowToast.getLatestToast();
                    System.out.println("  toast: " + toastText(toast));
                }
                if (login.length == 3 && !typed && screen.findViewById(R.id.btn_flogin_normal) != null) {
                    typed = true;
                    ((EditText) screen.findViewById(R.id.et_flogin_company_num)).setText(login[0]);
                    ((EditText) screen.findViewById(R.id.et_flogin_account)).setText(login[1]);
                    ((EditText) screen.findViewById(R.id.et_flogin_pwd)).setText(login[2]);
                    screen.findViewById(R.id.btn_flogin_normal).performClick();
                }
                Intent next = shadowOf(screen).getNextStartedActivity();
                // Only intents that name a component are followed. An implicit intent is dropped
                // unresolved, where Android would resolve it to a matching activity.
                if (next != null && next.getComponent() != null) {
                    screen = start(next);
                    quiet = 0;
                }
            }
            System.out.println("Stays on " + screen.getClass().getSimpleName());
        }

        /** The host's part: runs FileDownloader's same-process service when the app asks for it. */
        public static void runRequestedServices() {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
            }
        }

        /** The text a toast shows, plain or check-in. */
        public static String toastText(Toast toast) {
            TextView text = toast.getView().findViewById(R.id.custom_toast_tv);
            return String.valueOf((text != null ? text : (TextView) toast.getView().findViewById(R.id.tv_user_info)).getText());
        }

        private static Activity start(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Screen: " + type.getSimpleName());
            // The new screen is created and resumed while the old one is left as it was, never
            // paused or stopped as Android would do.
            return Robolectric.buildActivity(type, intent).setup().get();
        }
    }
}
