// Stand-in for the Bytedance ad SDK: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Bytedance ad SDK: keeps the app context and hands out an ad loader that answers at once. */
public class TTAdSdk {
    /** Set by tests only. 0 = fill (default), 1 = no fill (onSplashLoadSuccess(null)), 2 = load fails (40001). */
    public static int standInMode = 0;

    private static Context appContext;
    private static final TTAdManager MANAGER = context -> new StandInAdNative();

    private TTAdSdk() {}

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    /** The context kept by init (null before), read by core.sy_2.getContext(). */
    public static Context getContext() {
        return appContext;
    }

    private static final class StandInAdNative implements TTAdNative {
        @Override
        public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout) {
            if (standInMode == 1) {
                listener.onSplashLoadSuccess(null);
                return;
            }
            if (standInMode == 2) {
                listener.onSplashLoadFail(new CSJAdError(40001, "stand-in load failed"));
                return;
            }
            Map<String, Object> extra = new HashMap<>();
            extra.put("price", 12.7);
            CSJSplashAd ad = new CSJSplashAd(extra);
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        }
    }
}
