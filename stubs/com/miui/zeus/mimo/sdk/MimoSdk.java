// Stand-in for the Xiaomi Mimo ad SDK: a plain stand-in, not the real SDK (see README).
package com.miui.zeus.mimo.sdk;

import android.content.Context;

/** Stand-in for the Xiaomi Mimo ad SDK: init answers at once; no network. */
public class MimoSdk {
    /** Set by tests only. 0 = fill/normal (default), 1 = every load has no fill, 2 = init fails. */
    public static int standInMode = 0;

    private static boolean debugOn;
    private static boolean personalized = true;

    private MimoSdk() {}

    public interface InitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void setDebugOn(boolean on) { debugOn = on; }

    public static void setPersonalizedAdEnabled(boolean on) { personalized = on; }

    public static void init(Context context, InitCallback callback) {
        if (standInMode == 2) {
            callback.fail(-1, "stand-in init failed");
        } else {
            callback.success();
        }
    }
}
