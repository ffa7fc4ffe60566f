/*
 * Callbacks the host app implements to hear page-close and session-token events.
 */
package com.daldelia.gci_sdk;

public interface SdkEventsListener
{
    void onEventPopUpClose();
    void onEventPagesClose();


    void  onEventUserSessionToken(String userName , String sessionToken );
}
