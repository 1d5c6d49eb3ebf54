// Stand-in for the Tencent GDT ad SDK: a plain stand-in, not the real SDK (see README).
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the Tencent GDT ad SDK: a rewarded video that fills and plays through at once. */
public class RewardVideoAD {
    private final RewardVideoADListener listener;
    private boolean loaded;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    /** onADLoad, onVideoCached; or onError(5004) when GDTAdSdk.standInMode == 1. */
    public void loadAD() {
        if (GDTAdSdk.standInMode == 1) {
            listener.onError(new AdError(5004, "no ad"));
            return;
        }
        loaded = true;
        listener.onADLoad();
        listener.onVideoCached();
    }

    /** Plays the loaded ad once through to close; onError(4014) when nothing is loaded. */
    public void showAD(Activity activity) {
        if (!loaded) {
            listener.onError(new AdError(4014, "not loaded"));
            return;
        }
        loaded = false;
        listener.onADShow();
        listener.onADExpose();
        Map<String, Object> reward = new HashMap<>();
        reward.put("transId", UUID.randomUUID().toString());
        listener.onReward(reward);
        listener.onVideoComplete();
        listener.onADClose();
    }
}
