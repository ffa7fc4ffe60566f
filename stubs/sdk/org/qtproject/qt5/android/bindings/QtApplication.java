/*
 * Stand-in for Qt's Java binding QtApplication (Qt's runtime is not served from a public
 * registry). The real one forwards calls to the Qt program's delegate once it is loaded; here no
 * Qt program is loaded, so no delegate is invoked.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Application;
import android.util.Log;

public class QtApplication extends Application
{
    public static class InvokeResult
    {
        public boolean invoked = false;
        public Object methodReturns = null;
    }

    public static InvokeResult invokeDelegate(Object... args)
    {
        Log.i("QtApplication", "invokeDelegate: no Qt delegate is loaded");
        return new InvokeResult();
    }
}
