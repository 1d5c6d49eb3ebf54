// Stand-in for the Bytedance ad SDK: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

import java.util.Map;

/** Stand-in for the Bytedance ad SDK: a loaded splash ad whose countdown runs out at once when shown. */
public class CSJSplashAd {
    private final Map<String, Object> mediaExtra;
    private SplashAdListener listener;

    /** closeType: 1 = skip, 2 = countdown over, 3 = click-through. */
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public CSJSplashAd(Map<String, Object> mediaExtra) {
        this.mediaExtra = mediaExtra;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return mediaExtra;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /** onSplashAdShow, then onSplashAdClose with closeType 2 (countdown over). */
    public void showSplashView(ViewGroup container) {
        if (listener == null) return;
        listener.onSplashAdShow(this);
        listener.onSplashAdClose(this, 2);
    }
}
