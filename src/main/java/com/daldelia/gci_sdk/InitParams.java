/*
 * Carries the keys and attribution defaults that GCISDK.startSDK needs, filled once through the
 * constructor in positional order. The fields are package-private and read directly by GCISDK and
 * Tracking. A null key or default skips the matching tracking step rather than failing.
 */
package com.daldelia.gci_sdk;

public class InitParams {
    String APPSEE_API_KEY;
    String APPSFLYER_DEV_KEY;
    String ADVERTISER;
    String CREFERER;
    String PROFILE_ID;
    String MISSING_CREFERER;
    String MISSING_PROFILE_ID;
    String SYSTEM_UNAVAILABLE_CREFERER;
    String SYSTEM_UNAVAILABLE_PROFILE_ID;
    /**
     * Prefixed to playerCode to form the Appsee user ID at login; when it is null, login skips
     * Appsee entirely.
     */
    String ApseePrefix;

    /**
     * The arguments map one-to-one, in order, onto the fields above; swapping two strings still
     * compiles but routes the values wrongly.
     */
    public InitParams(String AppseeApiKey, String AppFlyerDevKey, String Advertiser, String Creferer,
                      String Profile_id, String MissingCreferer, String MissingProfileID,
                      String SysUnavailableCreferer, String SysUnavailableProfileID, String ApseePrefix) {
        APPSEE_API_KEY = AppseeApiKey;
        APPSFLYER_DEV_KEY = AppFlyerDevKey;
        ADVERTISER = Advertiser;
        CREFERER = Creferer;
        PROFILE_ID = Profile_id;
        MISSING_CREFERER = MissingCreferer;
        MISSING_PROFILE_ID = MissingProfileID;
        SYSTEM_UNAVAILABLE_CREFERER = SysUnavailableCreferer;
        SYSTEM_UNAVAILABLE_PROFILE_ID = SysUnavailableProfileID;
        this.ApseePrefix = ApseePrefix;
    }
}
