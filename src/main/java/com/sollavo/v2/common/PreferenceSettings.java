/*
 * Reads and writes the chat user's name and avatar in a private shared-preferences file through a
 * singleton. init must run first, as SollavoApplication does, or every accessor fails on the null
 * preferences. Unset values read as null.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The chat user's name and avatar, kept in the app's shared preferences.
 */
public class PreferenceSettings {

    private static final String PREFERENCES_NAME = "sollavo_settings";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_LOGO = "user_logo";

    private static PreferenceSettings instance;
    private SharedPreferences preferences;

    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    public void setUserName(String userName) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getUserName already sees the new name.
        preferences.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public String getUserLogo() {
        return preferences.getString(KEY_USER_LOGO, null);
    }

    public void setUserLogo(String userLogo) {
        preferences.edit().putString(KEY_USER_LOGO, userLogo).apply();
    }
}
