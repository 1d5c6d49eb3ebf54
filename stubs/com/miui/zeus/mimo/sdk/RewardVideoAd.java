// Stand-in for the Xiaomi Mimo ad SDK: a plain stand-in, not the real SDK (see README).
package com.miui.zeus.mimo.sdk;

import android.app.Activity;

/** Stand-in for the Xiaomi Mimo ad SDK: a rewarded video that fills and plays through at once. */
public class RewardVideoAd {

    public interface RewardVideoLoadListener {
        void onAdRequestSuccess();

        void onAdLoadSuccess();

        void onAdLoadFailed(int code, String msg);
    }

    public interface RewardVideoInteractionListener {
        void onAdPresent();

        void onAdClick();

        void onAdDismissed();

        void onAdFailed(String msg);

        void onVideoStart();

        void onVideoPause();

        void onVideoComplete();

        void onVideoSkip();

        void onPicAdEnd();

        void onReward();
    }

    public void loadAd(String upId, RewardVideoLoadListener listener) {
        if (MimoSdk.standInMode == 1) {
            listener.onAdLoadFailed(-404, "no fill");
            return;
        }
        listener.onAdRequestSuccess();
        listener.onAdLoadSuccess();
    }

    public void showAd(Activity activity, RewardVideoInteractionListener listener) {
        listener.onAdPresent();
        listener.onVideoStart();
        listener.onReward();
        listener.onVideoComplete();
        listener.onAdDismissed();
    }

    public void destroy() {}
}
