// Stand-in for the Bytedance ad SDK: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk;

/** Stand-in for the Bytedance ad SDK: loads splash ads. */
public interface TTAdNative {

    interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeout);
}
