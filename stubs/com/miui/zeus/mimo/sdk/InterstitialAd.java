// Stand-in for the Xiaomi Mimo ad SDK: a plain stand-in, not the real SDK (see README).
package com.miui.zeus.mimo.sdk;

import android.app.Activity;

/** Stand-in for the Xiaomi Mimo ad SDK: an interstitial that fills, shows and closes at once. */
public class InterstitialAd {

    public interface InterstitialAdLoadListener {
        void onAdRequestSuccess();

        void onAdLoadSuccess();

        void onAdLoadFailed(int code, String msg);
    }

    public interface InterstitialAdInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdClosed();

        void onRenderFail(int code, String msg);

        void onVideoStart();

        void onVideoPause();

        void onVideoEnd();

        void onVideoResume();
    }

    public void loadAd(String upId, InterstitialAdLoadListener listener) {
        if (MimoSdk.standInMode == 1) {
            listener.onAdLoadFailed(-404, "no fill");
            return;
        }
        listener.onAdRequestSuccess();
        listener.onAdLoadSuccess();
    }

    public void show(Activity activity, InterstitialAdInteractionListener listener) {
        listener.onAdShow();
        listener.onAdClosed();
    }

    public void destroy() {}
}
