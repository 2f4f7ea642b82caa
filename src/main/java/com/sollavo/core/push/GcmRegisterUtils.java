package com.sollavo.core.push;

import android.app.Activity;
import android.os.Build;

public class GcmRegisterUtils {

    /**
     * True while the activity can still show a dialog: it is neither finishing nor destroyed.
     */
    public static boolean checkForLiveActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }
}
