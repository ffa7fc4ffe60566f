/*
 * Gathers the event names carried in the eventName field of page messages. postMessage switches on
 * them, and six of them are registered with the page's event manager once the page reports it is
 * ready.
 */
package com.daldelia.gci_sdk;

public final class Events
{
    public static final String MOBILE_API_READY = "mobileApi:ready";
    public static final String USER_LOGIN = "user:login";
    public static final String USER_SESSION_TOKEN = "user:sessionToken";
    public static final String REGISRTATION_SUCCESS = "registration:success";
    public static final String REGISTRATION_COMPLETE = "registration:complete";
    public static final String DEPOSIT_SUCCESS = "deposit:success:data";
    public static final String PAGE_RENDERED = "page:rendered";
    public static final String CORAL_PAGES_POPUP_CLOSE = "coral-pages:popup:close";
    public static final String CORAL_PAGES_CLOSE = "coral-pages:close";

    /**
     * The private constructor keeps this a constant holder that cannot be instantiated.
     */
    private Events() { }
}
