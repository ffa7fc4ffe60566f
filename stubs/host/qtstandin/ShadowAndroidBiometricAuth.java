/* Stand-in for the Qt program's C++ half: keeps what the biometric login reports to Qt. */
package qtstandin;

import com.bralevo.platform.AndroidBiometricAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidBiometricAuth.class, isInAndroidSdk = false)
public class ShadowAndroidBiometricAuth {
    @Implementation
    protected void cppOnProcessBiometricAuthentication(String credentials) {
        QtHost.record("cppOnProcessBiometricAuthentication", credentials);
    }

    @Implementation
    protected void cppOnProcessFailedBiometricAuthentication() {
        QtHost.record("cppOnProcessFailedBiometricAuthentication");
    }
}
