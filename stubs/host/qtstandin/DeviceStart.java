/*
 * The start: runs the app on the stand-in device (Robolectric) as a user launches it. It starts
 * the application, then the manifest's launcher activity, or with a URI from the command line the
 * activity that the link resolves to, brings it to resumed and prints the app's log to stdout.
 */
package qtstandin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStart {
    public static void main(String[] args) {
        // The sandbox loads this class again, so the URI crosses over as a system property.
        System.setProperty("start.uri", args.length > 0 ? args[0] : "");
        System.setProperty("robolectric.logging", "stdout");
        Result result = new JUnitCore().run(Request.method(Device.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            String uri = System.getProperty("start.uri", "");
            if (!uri.isEmpty()) {
                // A link tapped in another app: the system finds the activity through the manifest's VIEW filter.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
                ActivityInfo target = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
                intent.setClassName(target.packageName, target.name);
            }
            Class<? extends Activity> launcher =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("Started " + launcher.getName() + ": "
                    + ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState());
        }
    }
}
