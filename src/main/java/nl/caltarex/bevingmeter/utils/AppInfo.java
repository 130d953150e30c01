/*
 * Reads this app's version name and code from the PackageManager, and the device's maker and model
 * from Build. When the package lookup fails, the version is empty and the build is 0.
 */
package nl.caltarex.bevingmeter.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version, build and device, as the about page shows them.
 */
public class AppInfo {

    public static String getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    /**
     * The version code, which setDeviceProperties stores as the app version sent to the backend.
     */
    public static int getBuild(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
