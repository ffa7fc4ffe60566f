/*
 * Each method writes the message to the Android log at its own level under the given tag, then
 * adds the same message to the Crashlytics log so it goes out with crash reports. Exceptions from
 * either call are printed and swallowed, so logging never throws to the caller.
 */
package com.bralevo;

import com.crashlytics.android.Crashlytics;

public class PokerLog
{
    public static void d(String TAG, String sMessage)
    {
        try
        {
            android.util.Log.d(TAG, sMessage);
            // The Crashlytics entry holds only the message, not the tag, so callers that need the
            // source in crash logs put it in the text, as CookieUtils does with "[CookieUtils]".
            Crashlytics.log(sMessage);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    public static void i(String TAG, String sMessage)
    {
        try
        {
            android.util.Log.i(TAG, sMessage);
            Crashlytics.log(sMessage);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    public static void e(String TAG, String sMessage)
    {
        try
        {
            android.util.Log.e(TAG, sMessage);
            Crashlytics.log(sMessage);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    public static void w(String TAG, String sMessage)
    {
        try
        {
            android.util.Log.w(TAG, sMessage);
            Crashlytics.log(sMessage);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    public static void v(String TAG, String sMessage)
    {
        try
        {
            android.util.Log.v(TAG, sMessage);
            Crashlytics.log(sMessage);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

}
