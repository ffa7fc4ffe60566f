/* Stand-in for the Qt program's C++ half: answers DownloadTask's native method. */
package qtstandin;

import com.bralevo.platform.DownloadTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DownloadTask.class, isInAndroidSdk = false)
public class ShadowDownloadTask {
    @Implementation
    protected static void nativeOnDownloadEnd(String error, long listenerId) {
        QtHost.record("nativeOnDownloadEnd", error, listenerId);
    }
}
