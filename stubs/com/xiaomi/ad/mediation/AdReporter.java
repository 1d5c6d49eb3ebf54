// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation;

import android.util.Log;

/** Stand-in for the Xiaomi Mimo mediation SDK: exposure reporting only logs that it was called; nothing is sent. */
public class AdReporter {
    private AdReporter() {}

    public static void expose(String type, String a, String b) {
        Log.d("AdReporter", "expose called (stand-in, not sent)");
    }
}
