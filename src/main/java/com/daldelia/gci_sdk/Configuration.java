/*
 * Names the page-side JavaScript objects that injected javascript: calls are addressed to.
 */
package com.daldelia.gci_sdk;

public class Configuration
{
    public static final String MOBILE_API_INSTANCE = "window.mobileApiInstance";
    public static final String EVENT_MANAGER = String.format("%s.eventManager", MOBILE_API_INSTANCE);
}
