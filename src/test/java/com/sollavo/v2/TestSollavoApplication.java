package com.sollavo.v2;

import com.facebook.soloader.SoLoader;

/**
 * The app as Robolectric starts it: SoLoader has no native library folder there, so it runs in
 * test mode before the app's own start.
 */
public class TestSollavoApplication extends SollavoApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
