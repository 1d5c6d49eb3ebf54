// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

/** Stand-in for the Xiaomi Mimo mediation SDK: one loaded splash ad with a weight and interaction callbacks. */
public abstract class MMSplashAd {
    protected Context mContext;
    protected AdInternalConfig mConfig;

    private long weight;
    private SplashAdInteractionListener listener;

    public interface SplashAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdSkip();

        void onAdDismissed();
    }

    public MMSplashAd(Context context, AdInternalConfig config) {
        mContext = context;
        mConfig = config;
    }

    public void setWeight(long weight) { this.weight = weight; }

    public long getWeight() { return weight; }

    public void setInteractionListener(SplashAdInteractionListener listener) { this.listener = listener; }

    public abstract void showAd(ViewGroup container);

    public void notifyAdShow() {
        if (listener != null) listener.onAdShow();
    }

    public void notifyAdClicked() {
        if (listener != null) listener.onAdClicked();
    }

    public void notifyAdSkip() {
        if (listener != null) listener.onAdSkip();
    }

    public void notifyAdDismissed() {
        if (listener != null) listener.onAdDismissed();
    }
}
