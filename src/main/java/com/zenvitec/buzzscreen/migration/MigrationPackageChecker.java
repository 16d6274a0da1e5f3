/*
 * Answers two questions about another package through PackageManager: whether it is installed, and
 * whether a boolean manifest meta-data entry is set. A missing package gives false for both.
 */
package com.zenvitec.buzzscreen.migration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

class MigrationPackageChecker {
    static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;

        try {
            // getApplicationInfo throws NameNotFoundException for an absent package, so the flag
            // is set only when this call returns.
            context.getPackageManager().getApplicationInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException ignore) { }

        return isInstalled;
    }

    static boolean getMetaDataBoolean(Context context, String packageName, String key) {
        boolean value = false;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // packages without any meta-data have a null bundle
            if (appInfo.metaData != null) {
                // Bundle.getBoolean returns false when the key is missing or holds a non-boolean
                // value.
                value = appInfo.metaData.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException ignore) { }

        return value;
    }
}
