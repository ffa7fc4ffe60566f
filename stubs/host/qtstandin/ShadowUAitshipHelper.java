/* Stand-in for the Qt program's C++ half: answers UAitshipHelper's native queries from QtHost's rules. */
package qtstandin;

import com.bralevo.uairship.UAitshipHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each query is recorded in QtHost, then answered from its static fields: the defaults that reset
 * sets, unless a test changes them.
 */
@Implements(value = UAitshipHelper.class, isInAndroidSdk = false)
public class ShadowUAitshipHelper {
    @Implementation
    protected static String getDevAppKey() {
        QtHost.record("getDevAppKey");
        return QtHost.devAppKey;
    }

    @Implementation
    protected static String getDevAppSecret() {
        QtHost.record("getDevAppSecret");
        return QtHost.devAppSecret;
    }

    @Implementation
    protected static String getProdAppKey() {
        QtHost.record("getProdAppKey");
        return QtHost.prodAppKey;
    }

    @Implementation
    protected static String getProdAppSecret() {
        QtHost.record("getProdAppSecret");
        return QtHost.prodAppSecret;
    }

    @Implementation
    protected static String getSenderId() {
        QtHost.record("getSenderId");
        return QtHost.senderId;
    }

    @Implementation
    protected static boolean isProduction() {
        QtHost.record("isProduction");
        return QtHost.production;
    }
}
