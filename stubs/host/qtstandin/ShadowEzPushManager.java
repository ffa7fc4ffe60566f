/* Stand-in for the Qt program's C++ half: answers EzPushManager's native method. */
package qtstandin;

import com.bralevo.ezpush.EzPushManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = EzPushManager.class, isInAndroidSdk = false)
public class ShadowEzPushManager {
    @Implementation
    protected static void nativeOnPushNotification(String payload) {
        QtHost.record("nativeOnPushNotification", payload);
    }
}
