// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;

/** Stand-in for the Xiaomi Mimo mediation SDK: wraps a bytedance splash ad and maps its callbacks. */
public class ToutiaoSplashAdWrapper extends MMSplashAd {
    private final CSJSplashAd ad;

    public ToutiaoSplashAdWrapper(CSJSplashAd ad, Context context, AdInternalConfig config) {
        super(context, config);
        this.ad = ad;
    }

    @Override
    public void showAd(ViewGroup container) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd a) { notifyAdShow(); }

            @Override
            public void onSplashAdClick(CSJSplashAd a) { notifyAdClicked(); }

            @Override
            public void onSplashAdClose(CSJSplashAd a, int closeType) {
                if (closeType == 1) notifyAdSkip();
                notifyAdDismissed();
            }
        });
        ad.showSplashView(container);
    }
}
