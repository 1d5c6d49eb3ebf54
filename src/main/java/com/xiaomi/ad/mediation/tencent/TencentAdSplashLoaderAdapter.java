/*
 * Loads one Tencent splash ad for the mediation layer and turns the SDK's splash callbacks into
 * the adapter's load, show, click, skip and dismiss notifications. load() builds a SplashAD with
 * an inline SplashADListener, wraps it in a TencentSplashAdWrapper and then starts the fetch. The
 * listener and load() share the mSplashAD and mTencentSplashAd fields. While the ad is on screen,
 * the wrapper's showDuration and clicked fields carry state from onADPresent, onADTick and
 * onADClicked to onADDismissed, which uses them to decide whether to report a skip.
 */
package com.xiaomi.ad.mediation.tencent;

import android.content.Context;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.common.util.AdThreadPool;
import com.xiaomi.ad.mediation.AdReporter;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadListener;
import com.xiaomi.ad.mediation.sdk.TencentSplashAdWrapper;
import com.xiaomi.ad.mediation.splashad.MMAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.util.ArrayList;
import java.util.List;

public class TencentAdSplashLoaderAdapter extends MMAdSplashLoaderAdapter {
    private static final String TAG = TencentAdSplashLoaderAdapter.class.getSimpleName();

    /**
     * Passed to each PatchProxy.proxy call made directly in this class; each anonymous class below
     * declares its own static field of the same name, which shadows this one inside it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * SDK splash object from the latest load(); the listener reads its eCPM when the ad arrives.
     */
    private SplashAD mSplashAD;
    /**
     * Wrapper handed to the mediation layer; every callback checks it for null before touching it.
     */
    private TencentSplashAdWrapper mTencentSplashAd;

    public TencentAdSplashLoaderAdapter(Context context, String materialCode) {
        super(context, materialCode);
    }

    @Override
    public String getDspName() {
        return "tencent";
    }

    @Override
    public void load(final AdInternalConfig config, AdLoadListener<MMSplashAd> adLoadListener) {
        // When PatchProxy reports the call as supported, the whole body is skipped; every method
        // in this document opens with the same guard and its own integer argument.
        if (PatchProxy.proxy(new Object[]{config, adLoadListener}, this, changeQuickRedirect, false,
                1450, new Class[]{AdInternalConfig.class, AdLoadListener.class},
                Void.TYPE).isSupported) {
            return;
        }
        super.load(config, adLoadListener);
        MLog.w(TAG, "tencent start load splash ad");
        // If the check fails, no SplashAD is created and nothing further is notified from this
        // method.
        if (!checkActivityAndContainer(config)) {
            return;
        }
        // The activity comes from the inherited mConfig, not from the config argument; the ad
        // position and timeout come from config.
        mSplashAD = new SplashAD(mConfig.getSplashActivity(), config.adPositionId, new SplashADListener() {
            public static ChangeQuickRedirect changeQuickRedirect;
            @Override
            public void onADLoaded(long expireTimestamp) {
                if (PatchProxy.proxy(new Object[]{expireTimestamp}, this,
                changeQuickRedirect,
                false, 1455,
                new Class[]{long.class}, Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onADLoaded 执行了");
                if (mTencentSplashAd != null) {
                    // The SDK's eCPM becomes the wrapper's weight before success is reported, so
                    // the result already carries its price.
                    mTencentSplashAd.setWeight(mSplashAD.getECPM());
                    List<MMSplashAd> loadedSplashAdList = new ArrayList<>();
                    loadedSplashAdList.add(mTencentSplashAd);
                    notifyLoadSuccess(loadedSplashAdList);
                    trackDspLoad(loadedSplashAdList, null, null);
                }
            }

            @Override
            public void onNoAD(final AdError error) {
                if (PatchProxy.proxy(new Object[]{error}, this, changeQuickRedirect, false,
                1456,
                new Class[]{AdError.class}, Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onNoAD 执行了");
                // The error is reported from AdThreadPool.executor, not from the SDK callback
                // thread; success in onADLoaded is reported directly.
                AdThreadPool.executor.execute(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;
                    @Override
                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect,
                        false,
                        1462, new Class[0], Void.TYPE).isSupported) {
                            return;
                        }
                        // The error always uses -100 as its own code and carries the SDK's numeric
                        // code as a string next to the SDK message.
                        notifyLoadError(new MMAdError(-100, String.valueOf(error.getErrorCode()), error.getErrorMsg()));
                        trackDspLoad(null, String.valueOf(error.getErrorCode()), error.getErrorMsg());
                    }
                });
            }

            @Override
            public void onADPresent() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1457,
                new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onADPresent 执行了");
                if (mTencentSplashAd != null) {
                    // Seeds the display state: 1000 stands as the remaining time until onADTick
                    // replaces it, and clicked is cleared for this display.
                    mTencentSplashAd.showDuration = 1000;
                    mTencentSplashAd.clicked = false;
                    mTencentSplashAd.notifyAdShow();
                }
            }

            @Override
            public void onADClicked() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1458,
                new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onADClicked 执行了");
                if (mTencentSplashAd != null) {
                    mTencentSplashAd.clicked = true;
                    mTencentSplashAd.notifyAdClicked();
                }
            }

            @Override
            public void onADDismissed() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1459,
                new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onADDismissed 执行了");
                if (mTencentSplashAd != null) {
                    // Dismissal with more than 500 ms left and no click counts as a skip: a last
                    // tick of 3000 gives skip then dismissed, a tick of 200 gives dismissed only,
                    // and no tick at all leaves the seeded 1000, which also counts as a skip.
                    if (mTencentSplashAd.showDuration > 500 && !mTencentSplashAd.clicked) {
                        mTencentSplashAd.notifyAdSkip();
                    }
                    mTencentSplashAd.notifyAdDismissed();
                }
            }

            @Override
            public void onADExposure() {
                // This report runs before the proxy guard, so it happens even when the rest of the
                // body is skipped.
                AdReporter.expose("1",
                        "SEMCQkl/Ug4HEFsRUkEVR1sHRQJdelsFS0pDWENAWlpSEhV/WFxWQVgQAlwOTUgUGAMfAFFKGRdIVQARUExqRl8AFVl4dX8KEUYEXQYRG0kUBV0ARkpjHUhcQ1gaC1dCVhMAUFpUEU9AXwBHAAtrEFoDQkMPG1IVTVgNERofFRReABJSUXxWFwpdBRFZGBsIUxJZDlF3VgldG1tAVwx4cnYZFl5KREEGQB5DXgIXWg1kE10ERhsNRl1IFANUERsaEQMPS21IQwZACENWGxNWFlNEHUNXUE0gXUoCQAJASEceBB5BVkJWThFCDVIQCxsYSw==",
                        "SEMFXVhCQEFYEAJcDk1IFBgDHwBRShkXSFUAEVBMakZfABVZeHV/ChFGBF0GERtJFAtUFV1WU0YCGw4MeSZ8TkMOFURLVBFPQFYEQAARUBVCCUNDDxsfTW4bTUBLC15YUhUTQ1wTCUFATw==");
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1461,
                new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                MLog.d(TAG, "onADExposure 执行了");
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                if (PatchProxy.proxy(new Object[]{millisUntilFinished}, this, changeQuickRedirect, false, 1460,
                new Class[]{long.class}, Void.TYPE).isSupported) {
                    return;
                }
                if (mTencentSplashAd == null) {
                    return;
                }
                // Stores the remaining countdown in milliseconds, which onADDismissed compares
                // against 500.
                mTencentSplashAd.showDuration = millisUntilFinished;
            }
        }, config.splashAdTimeOut);
        // The wrapper is assigned after the SplashAD exists but before fetchAdOnly starts the
        // request, so onADLoaded finds it non-null.
        mTencentSplashAd = new TencentSplashAdWrapper(mSplashAD, mContext, config);
        // Requests the ad without showing it.
        mSplashAD.fetchAdOnly();
    }
}
