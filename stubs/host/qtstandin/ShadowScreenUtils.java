/* Stand-in for the Qt program's C++ half: answers ScreenUtils' native methods. */
package qtstandin;

import com.bralevo.platform.ScreenUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ScreenUtils.class, isInAndroidSdk = false)
public class ShadowScreenUtils {
    @Implementation
    protected static void nativeOnResume() {
        // Records only, with no C++ resume handling behind it.
        QtHost.record("nativeOnResume");
    }

    @Implementation
    protected static void nativeOnPause() {
        QtHost.record("nativeOnPause");
    }

    @Implementation
    protected static void nativeOnBackButton() {
        QtHost.record("nativeOnBackButton");
    }
}
