package com.brameria.lagupancepondaagkenangan;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
