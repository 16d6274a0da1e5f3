package com.zenvitec.locker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Small device, time and string helpers shared by the locker and the SDK.
 */
public class Utils {
    /**
     * The result is truncated, e.g. 38 dp at density 2.625 is 99.75 px and gives 99.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Seconds since the epoch.
     */
    public static int getCurrentTimestamp() {
        // Divides before the cast, e.g. 1700000000123 ms gives 1700000000.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * A slot is one UTC hour, the same hour that BuzzLocker.hasHourChanged counts. This returns
     * the start of the slot hourOffset hours from the current one, in seconds since the epoch, so
     * 0 gives the current slot.
     */
    public static int getSlotTime(int hourOffset) {
        // Integer division rounds down to the hour, e.g. at 10:30 UTC an offset of -1 gives the
        // slot starting at 09:00 UTC.
        long hourIndex = System.currentTimeMillis() / (1000L * 60 * 60) + hourOffset;
        return (int) (hourIndex * 60 * 60);
    }

    /**
     * Today in the device's time zone as yyyyMMdd, e.g. 20240131.
     */
    public static int getLocalToday() {
        // Locale.US keeps the digits ASCII, so parseInt reads them in any device language; the
        // time zone is still the device's.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String urlEncode(String str) {
        try {
            // Spaces become "+", as in form encoding.
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5HashString(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0 to 255, so e.g. -1 prints as "ff" and 10
                // as "0a".
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, e.g. in airplane mode. Reading it needs the
        // ACCESS_NETWORK_STATE permission.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "wifi" or "mobile" for the active network, "other" for any other kind, or "none" when not
     * connected.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }

    public static boolean isScreenOn(Context context) {
        return isScreenOn((PowerManager) context.getSystemService(Context.POWER_SERVICE));
    }

    public static boolean isScreenOn(PowerManager pm) {
        // isInteractive exists from API 20; older versions only have isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        }
        return pm.isScreenOn();
    }

    /**
     * Sends a down and an up touch at the centre of the view, so the view's own click handling
     * runs.
     */
    public static void simulateClickEvent(View view) {
        long downTime = SystemClock.uptimeMillis();
        // The centre is in the view's own coordinates, which is what dispatchTouchEvent expects.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;

        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        // Both events share downTime, so they form one gesture. They are recycled once dispatched.
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * Registers the listener for the given PhoneStateListener events; LISTEN_NONE removes it.
     */
    public static void listenPhoneState(Context context, PhoneStateListener listener, int events) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(listener, events);
    }

    /**
     * The value is read as a string even when the manifest gives a number. Null when the key is
     * missing.
     */
    public static String getMetaDataStringFromManifest(Context context, String key) {
        try {
            // Without GET_META_DATA, metaData stays null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the system to dismiss the keyguard; a secure keyguard asks the user to unlock.
     */
    public static void dismissKeyguard(Activity activity) {
        // From API 26 the system call is used. On older versions the window flag takes effect only
        // while this activity's window is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // No result is needed, so the callback does nothing.
            km.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {});
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Comma-separated package names of the apps the user installed; system apps are left out.
     */
    public static String makeInstalledAppsString(Context context) {
        List<String> packageNames = new ArrayList<>();
        for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
            // A system app that the user updated still has FLAG_SYSTEM and is left out too. On
            // Android 11 and later, only packages this app may see are listed.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packageNames.add(app.packageName);
            }
        }
        return TextUtils.join(",", packageNames);
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26, getRunningServices lists only this app's own services.
        for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Draws the text on a transparent bitmap just large enough for it. Null when the text has no
     * size to draw.
     */
    public static Bitmap getTextBitmap(String text, int textSizePx, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setColor(color);

        // ascent is negative, so its negation is the baseline's distance from the top. Adding 0.5f
        // rounds to the nearest pixel, e.g. 20.6 gives 21.
        float baseline = -paint.ascent();
        int width = (int) (paint.measureText(text) + 0.5f);
        int height = (int) (baseline + paint.descent() + 0.5f);
        // Empty text gives a width of 0, and createBitmap throws for a zero size.
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, baseline, paint);
        return bitmap;
    }

    /**
     * The network operator's MCC and MNC run together, e.g. "45005", or "" when unknown.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperator();
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The package that opens web links by default, or "" when the user has not chosen one and
     * the system would ask.
     */
    public static String getDefaultBrowserPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The package "android" means the system chooser resolved the intent, so no default is
        // set.
        if (info == null || info.activityInfo == null || info.activityInfo.packageName.equals("android")) {
            return "";
        }
        return info.activityInfo.packageName;
    }

    public static List<String> getBrowserPackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packageNames = new ArrayList<>();
        // With flags 0, handlers without the default category are listed too.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            packageNames.add(info.activityInfo.packageName);
        }
        return packageNames;
    }
}
