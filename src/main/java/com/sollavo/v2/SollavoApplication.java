/*
 * Initializes the app-wide singletons once per process, before any screen starts; a data file that
 * cannot be read or parsed stops the app at launch with an IllegalStateException.
 */
package com.sollavo.v2;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;

public class SollavoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        LocaleUtils.getInstance().init(this);
        PreferenceSettings.getInstance().init(this);
        try {
            SollavoDataStore.getInstance().init(this);
        } catch (Exception e) {
            throw new IllegalStateException("The app's data file cannot be read", e);
        }
    }
}
