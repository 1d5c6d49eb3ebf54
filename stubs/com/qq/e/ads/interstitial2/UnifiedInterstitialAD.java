// Stand-in for the Tencent GDT ad SDK: a plain stand-in, not the real SDK (see README).
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/** Stand-in for the Tencent GDT ad SDK: an interstitial that fills, opens and closes at once. */
public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    /** onADReceive, onRenderSuccess; or onNoAD(5004) when GDTAdSdk.standInMode == 1. */
    public void loadAD() {
        if (GDTAdSdk.standInMode == 1) {
            listener.onNoAD(new AdError(5004, "no ad"));
            return;
        }
        loaded = true;
        listener.onADReceive();
        listener.onRenderSuccess();
    }

    /** Shows the loaded ad once; does nothing when nothing is loaded. */
    public void show() {
        if (!loaded) return;
        loaded = false;
        listener.onADOpened();
        listener.onADExposure();
        listener.onADClosed();
    }

    public void destroy() {
        loaded = false;
    }
}
