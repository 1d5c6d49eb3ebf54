// Stand-in for the Tencent GDT ad SDK: a plain stand-in, not the real SDK (see README).
package com.qq.e.comm.managers;

import android.content.Context;

/** Stand-in for the Tencent GDT ad SDK: records init and answers start at once; no network. */
public class GDTAdSdk {
    /** Set by tests only. 0 = normal (default), 1 = no fill for every ad load, 2 = start fails. */
    public static int standInMode = 0;

    private static Context context;
    private static String appId;
    private static boolean initCalled;

    private GDTAdSdk() {}

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context ctx, String id) {
        context = ctx;
        appId = id;
        initCalled = true;
    }

    /** Succeeds at once, or fails when standInMode == 2 or initWithoutStart was not called. */
    public static void start(OnStartListener listener) {
        if (standInMode == 2 || !initCalled) {
            listener.onStartFailed(new IllegalStateException("stand-in start failed"));
        } else {
            listener.onStartSuccess();
        }
    }
}
