// Stand-in for ExoPlayer 2's Util: a user agent string and a content type guessed from the Uri's
// path; no decoding.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    /**
     * Context is ignored; ExoPlayer adds the app's version here.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Android " + Build.VERSION.RELEASE + ") ExoPlayer2";
    }

    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return C.TYPE_OTHER;
        }
        path = path.toLowerCase(Locale.US);
        if (path.endsWith(".mpd")) {
            return C.TYPE_DASH;
        } else if (path.endsWith(".m3u8")) {
            return C.TYPE_HLS;
        } else if (path.matches(".*\\.isml?(/manifest)?")) {
            return C.TYPE_SS;
        }
        return C.TYPE_OTHER;
    }
}
