/*
 * Static helpers for hashing, package details, screen and memory figures, running services and
 * process names. The package, version, id and process-name lookups return a fixed default (null, 0
 * or an empty string) when they fail.
 */
package com.zenvitec.buzzscreen.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class SystemUtils {

    /**
     * Hex MD5 digest of the string's bytes in the platform's default charset; returns null if MD5
     * is unavailable.
     */
    static String md5(String s) {
        String md5 = null;
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());

            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
                // zero-pads each byte: 0x0A gives 266, then "10a", then "0a".
                hexString.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
            }

            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }

    static String buildTrackingHash(String deviceId, String advertisingId, String userId, String appId, String campaignId, String campaignType, String campaignName,
                                       String campaignOwnerId, String campaignIsMedia, int slot, int reward, int baseReward) {
        // Fields are joined by colons after a fixed prefix. Locale.US keeps the numbers in ASCII
        // digits, and a null string appears as "null". For example, slot 5, reward 10 and base
        // reward 3 end the string with ":5:10:3".
        String toBeEncrypted = String.format(Locale.US, "buz:%s:%s:%s:%s:%s:%s:%s:%s:%s:%d:%d:%d", deviceId, advertisingId,
                userId, appId, campaignId, campaignType, campaignName, campaignOwnerId, campaignIsMedia, slot, reward, baseReward);

        return SystemUtils.md5(toBeEncrypted);
    }

    static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            appName = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception ignored) {
        }

        return appName;
    }

    /**
     * Returns 0, meaning no icon, when the lookup fails.
     */
    static int getAppIconResId(Context context) {
        int iconResId = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            iconResId = packageManager.getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return iconResId;
    }

    static Point getScreenSize(Context context) {
        Point screenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getSize exists only from API 13; older releases use the deprecated width and height
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        return screenSize;
    }

    // Heap the VM may still use: what is free inside its current total size and what it may still add
    static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }

    static Set<String> getRunningServicePackages(Context context, String lockerServiceClassName) {
        Set<String> runningServicePackages = new HashSet<>();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no practical cap on the services listed. The result holds the
        // package of each running service whose class name equals the given one, and as a set it
        // lists each package once.
        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(lockerServiceClassName)) {
                runningServicePackages.add(service.service.getPackageName());
            }
        }
        return runningServicePackages;
    }

    static boolean isLauncherActivity(Activity activity) {
        Intent launchIntent = activity.getIntent();
        String action = launchIntent.getAction();
        // True only for an intent with action MAIN and category LAUNCHER, the pair a home-screen
        // launch uses.
        return action != null && action.equals(Intent.ACTION_MAIN) && launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    static String getCurrentProcessName(Context context) {
        // Matches this pid against the running process list; returns null if the manager, the list
        // or a match is missing.
        int pid = android.os.Process.myPid();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager!=null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
            if (runningAppProcesses!=null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                    if (processInfo.pid == pid) {
                        return processInfo.processName;
                    }
                }
            }
        }
        return null;
    }

    static String getProcessNameOrPackage(Context context) {
        String processName = getCurrentProcessName(context);
        if (processName == null) {
            // Falls back to the package name, which is the default process name.
            processName = context.getPackageName();
        }
        return processName;
    }

    static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 0 here and "" below stand for an unknown version.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return versionName;
    }

    static String getAndroidId(Context context) {
        try {
            // Returns an empty string when the id is null or the lookup throws.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                return android_id;
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
