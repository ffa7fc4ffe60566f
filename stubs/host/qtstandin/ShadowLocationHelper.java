/* Stand-in for the Qt program's C++ half: answers LocationHelper's native methods. */
package qtstandin;

import com.bralevo.platform.LocationHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationHelper.class, isInAndroidSdk = false)
public class ShadowLocationHelper {
    @Implementation
    protected static void nativeOnLocation(long listenerId, double latitude, double longitude) {
        // Only records the fix; nothing reaches a C++ listener.
        QtHost.record("nativeOnLocation", listenerId, latitude, longitude);
    }

    @Implementation
    protected static void nativeOnLocationFailure(long listenerId, String error) {
        QtHost.record("nativeOnLocationFailure", listenerId, error);
    }
}
