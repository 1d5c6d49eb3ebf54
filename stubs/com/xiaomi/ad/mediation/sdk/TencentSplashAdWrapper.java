// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;

/** Stand-in for the Xiaomi Mimo mediation SDK: wraps a Tencent GDT splash ad. */
public class TencentSplashAdWrapper extends MMSplashAd {
    public long showDuration;
    public boolean clicked;

    private final SplashAD splashAD;

    public TencentSplashAdWrapper(SplashAD splashAD, Context context, AdInternalConfig config) {
        super(context, config);
        this.splashAD = splashAD;
    }

    @Override
    public void showAd(ViewGroup container) {
        splashAD.showAd(container);
    }
}
