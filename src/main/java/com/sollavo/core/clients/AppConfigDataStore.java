/*
 * Holds two build flags read from the "app" object of the data file; SollavoDataStore.init fills
 * them once at start, and until then both read false.
 */
package com.sollavo.core.clients;

import org.json.JSONObject;

/**
 * Which build of the app this is, as the data file says.
 */
public class AppConfigDataStore {

    private static AppConfigDataStore instance;
    private boolean fullSollavoRadioApp;
    private boolean galatzApp;

    public static synchronized AppConfigDataStore getInstance() {
        if (instance == null) {
            instance = new AppConfigDataStore();
        }
        return instance;
    }

    /**
     * Package-private, so only the data store's init fills it; optBoolean turns a missing or
     * non-boolean key into false.
     */
    void init(JSONObject json) {
        fullSollavoRadioApp = json.optBoolean("fullSollavoRadioApp");
        galatzApp = json.optBoolean("galatzApp");
    }

    public boolean isFullSollavoRadioApp() {
        return fullSollavoRadioApp;
    }

    public boolean isGalatzApp() {
        return galatzApp;
    }
}
