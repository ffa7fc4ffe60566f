/* Stand-in for the Qt program's C++ half: keeps the native login result that Java hands to Qt. */
package qtstandin;

import com.bralevo.nativelogin.NativeLoginAndroidModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeLoginAndroidModule.class, isInAndroidSdk = false)
public class ShadowNativeLoginAndroidModule {
    @Implementation
    protected static void onNativeLoginResult(String username, String sessionToken, String playerCode) {
        QtHost.record("onNativeLoginResult", username, sessionToken, playerCode);
    }
}
