/* Stand-in for the Qt program's C++ half: answers AppsflyerJavascriptInterface's native method. */
package qtstandin;

import com.bralevo.appsflyer.AppsflyerJavascriptInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AppsflyerJavascriptInterface.class, isInAndroidSdk = false)
public class ShadowAppsflyerJavascriptInterface {
    @Implementation
    protected static void registerUser(String registerUserId) {
        QtHost.record("registerUser", registerUserId);
    }
}
