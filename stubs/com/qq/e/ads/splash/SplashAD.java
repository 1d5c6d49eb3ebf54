// Stand-in for the Tencent GDT ad SDK: a plain stand-in, not the real SDK (see README).
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

/** Stand-in for the Tencent GDT ad SDK: a splash ad that loads and counts down to its end at once. */
public class SplashAD {
    private final SplashADListener listener;
    private boolean loaded;

    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.listener = listener;
    }

    /** onADLoaded (expires in 30 min), or onNoAD(5004) when GDTAdSdk.standInMode == 1. */
    public void fetchAdOnly() {
        if (GDTAdSdk.standInMode == 1) {
            listener.onNoAD(new AdError(5004, "no ad"));
            return;
        }
        loaded = true;
        listener.onADLoaded(System.currentTimeMillis() + 30 * 60 * 1000L);
    }

    /** A fixed stand-in eCPM after load, -1 before. */
    public int getECPM() {
        return loaded ? 300 : -1;
    }

    /** Present, exposure, ticks 4000..0, then dismissed (the countdown runs out; no skip). */
    public void showAd(ViewGroup container) {
        listener.onADPresent();
        listener.onADExposure();
        for (long t = 4000; t >= 0; t -= 1000) listener.onADTick(t);
        listener.onADDismissed();
    }
}
