/*
 * Stand-in for Qt's Java binding QtActivity (Qt's runtime is not served from a public registry).
 * The real one loads the Qt program and hosts its views; this one is a FragmentActivity whose
 * content view is the layout that Qt's views (and the web views added over Qt) live in.
 */
package org.qtproject.qt5.android.bindings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.AbsoluteLayout;

import androidx.fragment.app.FragmentActivity;

public class QtActivity extends FragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new AbsoluteLayout(this));
    }

    public void super_onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
