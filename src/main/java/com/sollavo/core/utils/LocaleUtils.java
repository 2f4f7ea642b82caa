package com.sollavo.core.utils;

import android.content.Context;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import java.util.Locale;

/**
 * Hands out the app's strings. A text may name a string resource, in which case the resource is
 * given; any other text passes through as it is.
 */
public class LocaleUtils {

    private static LocaleUtils instance;
    private Context context;

    public static synchronized LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(CharSequence text) {
        return text == null ? null : getString(text.toString());
    }

    public String getString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        int resId = context.getResources().getIdentifier(text, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : text;
    }

    public boolean isRtlLocale() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
