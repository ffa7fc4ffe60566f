/* Stand-in for the Qt program's C++ half: answers CoralWebViewControllerQML's native methods. */
package qtstandin;

import com.bralevo.qtshare.CoralWebViewControllerQML;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CoralWebViewControllerQML.class, isInAndroidSdk = false)
public class ShadowCoralWebViewControllerQML {
    @Implementation
    protected boolean shouldStartLoadNative(long id, String url) {
        QtHost.record("shouldStartLoadNative", id, url);
        // Allows every URL except those in QtHost.blockedUrls, which reset empties.
        return QtHost.shouldStartLoad(url);
    }

    @Implementation
    protected boolean shouldVerifySslCertificateNative(long id, String url) {
        QtHost.record("shouldVerifySslCertificateNative", id, url);
        // Gives one answer for every URL: QtHost.verifySslCertificate, which is true after reset.
        return QtHost.verifySslCertificate;
    }

    @Implementation
    protected void onPostMessageReceivedNative(long id, String message) {
        QtHost.record("onPostMessageReceivedNative", id, message);
    }

    @Implementation
    protected void onStartLoadNative(long id, String url) {
        QtHost.record("onStartLoadNative", id, url);
    }

    @Implementation
    protected void onFinishLoadNative(long id, String url) {
        QtHost.record("onFinishLoadNative", id, url);
    }

    @Implementation
    protected void onFailLoadNative(long id, String url, String error) {
        QtHost.record("onFailLoadNative", id, url, error);
    }

    @Implementation
    protected void onBlockLoadNative(long id, String url) {
        QtHost.record("onBlockLoadNative", id, url);
    }

    @Implementation
    protected void onJavaScriptEvaluatedNative(long id, int scriptEvaluateId, String data) {
        QtHost.record("onJavaScriptEvaluatedNative", id, scriptEvaluateId, data);
    }
}
