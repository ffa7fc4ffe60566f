/* Stand-in for the Qt program's C++ half: answers AppsflyerManager's native methods. */
package qtstandin;

import com.bralevo.appsflyer.AppsflyerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppsflyerManager.class, isInAndroidSdk = false)
public class ShadowAppsflyerManager {
    @Implementation
    protected static void onConversionDataReceived(String conversionDataJsonString) {
        QtHost.record("onConversionDataReceived", conversionDataJsonString);
    }

    @Implementation
    protected static void onConversionDataRequestFailure(String errorMessage) {
        QtHost.record("onConversionDataRequestFailure", errorMessage);
    }

    @Implementation
    protected static boolean isDebug() {
        QtHost.record("isDebug");
        // Returns QtHost.debug, which reset sets to false, instead of asking the C++ half.
        return QtHost.debug;
    }
}
