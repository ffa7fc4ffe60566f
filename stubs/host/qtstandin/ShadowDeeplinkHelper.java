/* Stand-in for the Qt program's C++ half: answers DeeplinkHelper's native method. */
package qtstandin;

import com.bralevo.deeplink.DeeplinkHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DeeplinkHelper.class, isInAndroidSdk = false)
public class ShadowDeeplinkHelper {
    @Implementation
    protected static void nativeHandleUrl(String url) {
        QtHost.record("nativeHandleUrl", url);
    }
}
