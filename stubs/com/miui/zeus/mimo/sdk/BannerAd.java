// Stand-in for the Xiaomi Mimo ad SDK: a plain stand-in, not the real SDK (see README).
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

/** Stand-in for the Xiaomi Mimo ad SDK: a banner that puts a plain placeholder view into the container. */
public class BannerAd {
    private View view;

    public interface BannerLoadListener {
        void onBannerAdLoadSuccess();

        void onAdLoadFailed(int code, String msg);
    }

    public interface BannerInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdDismiss();

        void onRenderSuccess();

        void onRenderFail(int code, String msg);
    }

    public void loadAd(String upId, BannerLoadListener listener) {
        if (MimoSdk.standInMode == 1) {
            listener.onAdLoadFailed(-404, "no fill");
            return;
        }
        listener.onBannerAdLoadSuccess();
    }

    /** Adds one TextView "广告" (full width, about 50dp high), then onAdShow and onRenderSuccess. */
    public void showAd(Activity activity, ViewGroup container, float widthDp, BannerInteractionListener listener) {
        TextView tv = new TextView(activity);
        tv.setText("广告");
        tv.setBackgroundColor(0xFF2A3556);
        tv.setTextColor(0xFFE8EEFC);
        tv.setGravity(Gravity.CENTER);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density + 0.5f);
        container.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view = tv;
        listener.onAdShow();
        listener.onRenderSuccess();
    }

    /** Removes the placeholder view from its parent. */
    public void destroy() {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
            view = null;
        }
    }
}
