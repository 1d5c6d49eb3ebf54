// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.common.util;

import android.util.Log;

/** Stand-in for the Xiaomi Mimo mediation SDK: log helper passing on to android.util.Log. */
public class MLog {
    private MLog() {}

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }
}
