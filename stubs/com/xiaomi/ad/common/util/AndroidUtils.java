// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.common.util;

import android.os.Handler;

/** Stand-in for the Xiaomi Mimo mediation SDK: posts work to the given (main-thread) handler. */
public class AndroidUtils {
    private AndroidUtils() {}

    public static void runOnMainThread(Handler handler, Runnable r) {
        handler.post(r);
    }
}
