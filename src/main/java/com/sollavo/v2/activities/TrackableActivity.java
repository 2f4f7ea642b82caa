package com.sollavo.v2.activities;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onContentViewSet runs right after the content view is set, so a
 * screen can fill its toolbar from there.
 */
public class TrackableActivity extends AppCompatActivity
{

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        onContentViewSet();
    }

    protected void onContentViewSet()
    {

    }

    protected void setToolbarTitle(String title)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(title);
        }
    }
}
