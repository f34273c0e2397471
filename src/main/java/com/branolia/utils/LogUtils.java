/*
 * Holds a process-wide debug flag that init sets from the app's FLAG_DEBUGGABLE bit; it stays
 * false before init or if reading the application info throws.
 */
package com.branolia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class LogUtils {
    public static boolean APP_DBG = false;

    public static void init(Context context) {
        APP_DBG = isApkDebugable(context);
    }

    private static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
