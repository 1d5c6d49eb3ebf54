/*
 * Loads one ByteDance (CSJ) splash ad for the mediation layer and reports success or failure back
 * through the adapter's notify and tracking methods. The constructor prepares a TTAdNative and a
 * main-looper Handler. load() builds an AdSlot and hops to the main thread to call loadSplashAd
 * with a listener. On success the listener wraps the CSJSplashAd in a ToutiaoSplashAdWrapper
 * weighted by its eCPM. Load and render failures are both moved onto AdThreadPool.executor before
 * being reported.
 */
package com.xiaomi.ad.mediation.toutiao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.xiaomi.ad.common.util.AndroidUtils;
import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.common.util.AdThreadPool;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadListener;
import com.xiaomi.ad.mediation.sdk.ToutiaoAdUtils;
import com.xiaomi.ad.mediation.sdk.ToutiaoSplashAdWrapper;
import com.xiaomi.ad.mediation.splashad.MMAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.util.ArrayList;
import java.util.List;

public class ToutiaoAdSplashLoaderAdapter extends MMAdSplashLoaderAdapter {
    private static final String TAG = ToutiaoAdSplashLoaderAdapter.class.getSimpleName();

    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Last ad delivered by onSplashLoadSuccess; it is overwritten on each success, including with
     * null.
     */
    private CSJSplashAd mTtSplashAd;
    /**
     * Created once per adapter from the constructor's context and reused by every load().
     */
    private TTAdNative mTTAdNative;
    /**
     * Bound to the main looper so runOnMainThread can post the SDK request there.
     */
    private Handler mMainHandler;

    public ToutiaoAdSplashLoaderAdapter(Context context, String materialCode) {
        super(context, materialCode);
        // Requires TTAdSdk to be usable when the adapter is constructed, since getAdManager() is
        // called here and not in load().
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public String getDspName() {
        return "bytedance";
    }

    @Override
    public void load(final AdInternalConfig config, AdLoadListener<MMSplashAd> adLoadListener) {
        // Same PatchProxy guard as the other methods; a supported result skips the load entirely.
        if (PatchProxy.proxy(new Object[]{config, adLoadListener}, this, changeQuickRedirect, false,
                1694, new Class[]{AdInternalConfig.class, AdLoadListener.class},
                Void.TYPE).isSupported) {
            return;
        }
        super.load(config, adLoadListener);
        Log.d(TAG, "ToutiaoAdSplashAdapter load 执行了");
        // A failed check ends the load before any AdSlot is built or request is made.
        if (!checkActivityAndContainer(config)) {
            return;
        }

        // The slot is built on the calling thread and captured as final for the main-thread
        // runnable.
        final AdSlot adSlot = ToutiaoAdUtils.createAdSlot(mContext, config, "AD_TYPE_SPLASH_NEW");

        // The SDK request itself is issued on the main thread through mMainHandler.
        AndroidUtils.runOnMainThread(mMainHandler, new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;
            @Override
            public void run() {
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1703,
                new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // config.splashAdTimeOut is passed as the SDK's load timeout.
                mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                    public static ChangeQuickRedirect changeQuickRedirect;
                    @Override
                    public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
                        if (PatchProxy.proxy(new Object[]{csjSplashAd}, this,
                        changeQuickRedirect, false, 1704, new Class[]{CSJSplashAd.class},
                                Void.TYPE).isSupported) {
                            return;
                        }
                        // The field is assigned before the null check, so a null delivery also
                        // clears the previously stored ad.
                        mTtSplashAd = csjSplashAd;
                        MLog.d(TAG, "onSplashAdLoad");
                        if (mTtSplashAd == null) {
                            MLog.w(TAG, "onSplashAdLoad empty ad");
                            // A null ad is reported as error -100, with the same code and a fixed
                            // message sent to tracking.
                            notifyLoadError(new MMAdError(-100));
                            trackDspLoad(null, String.valueOf(-100), "SplashAdLoad empty ad");
                            return;
                        }
                        List<MMSplashAd> loadedSplashAdList = new ArrayList<>();
                        // The eCPM is parsed from the ad's media extra info, stored in the
                        // inherited mEcpm and cast to long, then reused as the wrapper's weight.
                        mEcpm = (long) ToutiaoAdUtils.getEcpm(csjSplashAd.getMediaExtraInfo());
                        ToutiaoSplashAdWrapper wrapper = new ToutiaoSplashAdWrapper(mTtSplashAd, mContext, config);
                        wrapper.setWeight(mEcpm);
                        loadedSplashAdList.add(wrapper);
                        // Unlike the failure paths, success is notified directly on the SDK
                        // callback thread.
                        notifyLoadSuccess(loadedSplashAdList);
                        trackDspLoad(loadedSplashAdList, null, null);
                    }

                    @Override
                    public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {

                    }

                    @Override
                    public void onSplashRenderFail(CSJSplashAd csjSplashAd, final CSJAdError csjAdError) {
                        if (PatchProxy.proxy(new Object[]{csjSplashAd, csjAdError}, this,
                        changeQuickRedirect, false, 1706,
                        new Class[]{CSJSplashAd.class, CSJAdError.class}, Void.TYPE).isSupported) {
                            return;
                        }
                        // A render failure is reported through the same path as a load failure,
                        // with the SDK code used directly as the error code and an empty second
                        // field.
                        AdThreadPool.executor.execute(new Runnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;
                            @Override
                            public void run() {
                                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect,
                                false, 1708,
                                new Class[0], Void.TYPE).isSupported) {
                                    return;
                                }
                                MLog.e(TAG, "onError " + csjAdError.getCode() + " " + csjAdError.getMsg());
                                notifyLoadError(new MMAdError(csjAdError.getCode(), "", csjAdError.getMsg()));
                                trackDspLoad(null, String.valueOf(csjAdError.getCode()), csjAdError.getMsg());
                            }
                        });
                    }

                    @Override
                    public void onSplashLoadFail(final CSJAdError csjAdError) {
                        if (PatchProxy.proxy(new Object[]{csjAdError}, this, changeQuickRedirect,
                        false, 1705,
                        new Class[]{CSJAdError.class}, Void.TYPE).isSupported) {
                            return;
                        }
                        // The error is moved onto AdThreadPool.executor before notifyLoadError and
                        // trackDspLoad run, which match the render-failure path.
                        AdThreadPool.executor.execute(new Runnable() {
                            public static ChangeQuickRedirect changeQuickRedirect;
                            @Override
                            public void run() {
                                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect,
                                false, 1707,
                                new Class[0], Void.TYPE).isSupported) {
                                    return;
                                }
                                MLog.e(TAG, "onError " + csjAdError.getCode() + " " + csjAdError.getMsg());
                                notifyLoadError(new MMAdError(csjAdError.getCode(), "", csjAdError.getMsg()));
                                trackDspLoad(null, String.valueOf(csjAdError.getCode()), csjAdError.getMsg());
                            }
                        });
                    }
                }, config.splashAdTimeOut);
            }
        });
    }
}
