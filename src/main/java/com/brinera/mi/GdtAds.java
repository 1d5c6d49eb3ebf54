/*
 * Wraps the GDT ad SDK: it starts the SDK once, keeps at most one rewarded video and one
 * interstitial in static fields, and catches every SDK Throwable so that a failure means only that
 * no ad is shown. Both preload methods return early until the SDK is ready, so init or
 * retryIfNeeded has to succeed first. For a rewarded ad, showRewarded stores the activity and
 * three callbacks in static fields. It then shows the cached ad, or requests one with
 * showWhenCached set so that the ad is shown when it arrives. The SDK listener sends reward, close
 * and error events to those callbacks, and finish or noFill clears them afterwards. The
 * interstitial loads its successor after it closes, and release drops all cached ads and
 * callbacks.
 */
package com.brinera.mi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * 【主链路】腾讯广点通（优量汇）广告适配器。
 *
 * 激励视频 / 插屏各缓存一条；异常隔离同 MimoAds：任何 Throwable 就地捕获，对外只降级为"不展示"。
 */
final class GdtAds {

    private static final String TAG = "GdtAds";

    static final String POS_ID_REWARDED     = "YOUR_GDT_REWARDED_POS_ID";
    static final String POS_ID_INTERSTITIAL = "YOUR_GDT_INTERSTITIAL_POS_ID";

    /**
     * Only onStartSuccess sets this to true, and nothing here sets it back. After one successful
     * start, init and retryIfNeeded answer onReady at once.
     */
    private static boolean ready;       // SDK 启动成功
    /**
     * True from the moment init begins until the start succeeds, fails or throws. isOperational
     * counts it, so a start that is still running already reports the SDK as usable.
     */
    private static boolean starting;    // 启动进行中

    /**
     * A non-null reward means a request is in flight or an ad is cached. rewardCached becomes true
     * only in onVideoCached, and hasCachedRewarded needs both.
     */
    private static RewardVideoAD reward;  private static boolean rewardCached;
    // 当前一次激励展示的回调；showWhenCached=请求中的广告到达后立即展示
    private static Activity rewardAct; private static boolean showWhenCached;
    /**
     * These belong to the current showRewarded call and are cleared by finish or noFill. A newer
     * call overwrites the callbacks of an unfinished one.
     */
    private static Runnable onReward, onFinished, onNoFill;
    /**
     * interCached becomes true only in onADReceive. showInterstitial needs both a non-null
     * interstitial and interCached.
     */
    private static UnifiedInterstitialAD interstitial; private static boolean interCached;

    private GdtAds() {}

    interface InitCallback { void onReady(); void onUnavailable(String msg); }

    static boolean isReady() { return ready; }

    static boolean isOperational() {
        return AdSwitches.ENABLE_ADS && !BuildConfig.AD_SDK_OFF && (ready || starting);
    }

    /** 启动一次 SDK（个性化开关取 AdManager 保存值）。完全隔离。 */
    static void init(Context ctx, final InitCallback cb) {
        // When ads are switched off, the callback is answered synchronously and the SDK is never
        // touched.
        if (!AdSwitches.ENABLE_ADS || BuildConfig.AD_SDK_OFF) { cb.onUnavailable("广告已关闭"); return; }
        if (ready) { cb.onReady(); return; }
        // Set before the start begins, so that retryIfNeeded does not launch a second start while
        // this one runs.
        starting = true;
        try {
            // The saved switch is applied before the SDK starts: the value is 0 when
            // personalization is on and 1 when it is off.
            GlobalSetting.setPersonalizedState(AdManager.isPersonalizedOn(ctx) ? 0 : 1);
            GDTAdSdk.initWithoutStart(ctx.getApplicationContext(), AdManager.APP_ID);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override public void onStartSuccess() {
                    starting = false; ready = true;
                    Log.i(TAG, "广点通 SDK 启动成功");
                    cb.onReady();
                }
                @Override public void onStartFailed(Exception e) {
                    starting = false;
                    Log.w(TAG, "广点通 SDK 启动失败", e);
                    // String.valueOf turns a null message into the text "null", so onUnavailable
                    // always gets a non-null string.
                    cb.onUnavailable(String.valueOf(e.getMessage()));
                }
            });
        } catch (Throwable t) {
            // A synchronous throw is reported the same way as an asynchronous start failure.
            starting = false;
            Log.w(TAG, "广点通 SDK 启动异常", t);
            cb.onUnavailable(String.valueOf(t));
        }
    }

    /** 已启动直接回报就绪；启动失败过则重新启动（启动中不重复发起）。 */
    static void retryIfNeeded(Context ctx, InitCallback cb) {
        if (ready) { cb.onReady(); return; }
        // While a start is running, this call does nothing and cb is not invoked. Only the
        // callback passed to that earlier init hears the result.
        if (!starting) init(ctx, cb);
    }

    static void setPersonalizedOn(boolean on) {
        // An SDK failure here is swallowed, so toggling the switch cannot crash the caller.
        try { GlobalSetting.setPersonalizedState(on ? 0 : 1); } catch (Throwable ignored) {}
    }

    // ── 激励视频 ────────────────────────────────────────────────────
    static void preloadRewarded(Activity act) {
        // While a request is in flight or an ad is cached, reward is non-null, so a second preload
        // returns here. This keeps at most one rewarded ad.
        if (!ready || reward != null) return;
        try {
            reward = new RewardVideoAD(act, POS_ID_REWARDED, new RewardVideoADListener() {
                @Override public void onADLoad() {}
                @Override public void onVideoCached() {
                    rewardCached = true;
                    Log.i(TAG, "广点通激励视频就绪");
                    // The flag is cleared before showCached runs, so a later cached ad is not
                    // shown automatically.
                    if (showWhenCached) { showWhenCached = false; showCached(); }
                }
                @Override public void onADShow() {}
                @Override public void onADExpose() {}
                @Override public void onReward(Map<String, Object> map) {
                    // Runs only while a show still has its callbacks, because finish and noFill
                    // null them.
                    if (onReward != null) onReward.run();
                }
                @Override public void onADClick() {}
                @Override public void onVideoComplete() {}
                // Closing runs onFinished once, through finish, and clears every callback.
                @Override public void onADClose() { finish(); }
                @Override public void onError(AdError error) {
                    Log.w(TAG, "广点通激励视频错误 code=" + error.getErrorCode() + " msg=" + error.getErrorMsg());
                    // The fields are cleared so that the next preloadRewarded can request again.
                    reward = null; rewardCached = false;
                    // 等待中的请求失败 = 无填充；展示中失败 = 结束
                    if (showWhenCached) { showWhenCached = false; noFill(); }
                    else finish();
                }
            });
            reward.loadAD();
        } catch (Throwable t) {
            reward = null; rewardCached = false;
            Log.w(TAG, "广点通激励视频请求异常", t);
        }
    }

    static boolean hasCachedRewarded() { return reward != null && rewardCached; }

    /** 有缓存直接展示；否则请求一条，到达后展示，无填充走 noFill。 */
    static void showRewarded(Activity act, Runnable reward0, Runnable finished, Runnable noFill0) {
        // The callbacks are stored first so that showCached, noFill and the SDK listener can find
        // them on every path.
        rewardAct = act; onReward = reward0; onFinished = finished; onNoFill = noFill0;
        if (hasCachedRewarded()) { showCached(); return; }
        // When the SDK has not started, the call goes straight to noFill and no request is made.
        if (!ready) { noFill(); return; }
        // The flag is set before preloading, so an onVideoCached that fires while loadAD runs
        // still shows the ad.
        showWhenCached = true;
        // If a request is already in flight, this call only waits for that request to arrive.
        if (reward == null) preloadRewarded(act);
        // 请求抛异常时 reward 为空：按无填充处理
        if (reward == null && showWhenCached) { showWhenCached = false; noFill(); }
    }

    private static void showCached() {
        // The ad is taken out of the fields before showAD. Callbacks then see nothing cached, and
        // a new preload may start.
        final RewardVideoAD ad = reward;
        reward = null; rewardCached = false; // 单次消费
        try {
            ad.showAD(rewardAct);
        } catch (Throwable t) {
            Log.w(TAG, "广点通激励视频展示异常", t);
            // A throw from showAD is treated as a close: onFinished runs and onReward does not.
            finish();
        }
    }

    private static void finish() {
        // The callbacks are copied and cleared before running. A callback that calls showRewarded
        // again therefore installs new callbacks that are not wiped afterwards.
        Runnable f = onFinished;
        onReward = null; onFinished = null; onNoFill = null; rewardAct = null;
        if (f != null) f.run();
    }

    private static void noFill() {
        Runnable r = onReward, f = onFinished, n = onNoFill;
        onReward = null; onFinished = null; onNoFill = null; rewardAct = null;
        // The caller's onNoFill, when given, replaces everything else. Without it,
        // FREE_REWARD_ON_NO_FILL decides whether onReward runs, and onFinished runs in either
        // case. For example, with no onNoFill and the switch on, the order is reward then
        // finished.
        if (n != null) { n.run(); return; }
        if (AdSwitches.FREE_REWARD_ON_NO_FILL && r != null) r.run();
        if (f != null) f.run();
    }

    // ── 插屏 ────────────────────────────────────────────────────────
    static void preloadInterstitial(final Activity act) {
        // As with the rewarded ad, at most one interstitial is loading or loaded at any time.
        if (!ready || interstitial != null) return;
        try {
            interstitial = new UnifiedInterstitialAD(act, POS_ID_INTERSTITIAL, new UnifiedInterstitialADListener() {
                @Override public void onADReceive() { interCached = true; Log.i(TAG, "广点通插屏就绪"); }
                @Override public void onNoAD(AdError error) {
                    // Clearing on no fill lets the next preload request again.
                    interstitial = null; interCached = false;
                    Log.w(TAG, "广点通插屏无填充 code=" + error.getErrorCode() + " msg=" + error.getErrorMsg());
                }
                @Override public void onADOpened() {}
                @Override public void onADExposure() {}
                @Override public void onADClicked() {}
                @Override public void onADLeftApplication() {}
                // 关闭后销毁并预加载下一条
                @Override public void onADClosed() {
                    // The closed ad is destroyed and dropped, then a new one is requested with the
                    // activity captured by the first preload.
                    try { if (interstitial != null) interstitial.destroy(); } catch (Throwable ignored) {}
                    interstitial = null; interCached = false;
                    preloadInterstitial(act);
                }
                @Override public void onRenderSuccess() {}
                // A render failure is only logged; interCached keeps its value.
                @Override public void onRenderFail() { Log.w(TAG, "广点通插屏渲染失败"); }
                @Override public void onVideoCached() {}
            });
            interstitial.loadAD();
        } catch (Throwable t) {
            interstitial = null; interCached = false;
            Log.w(TAG, "广点通插屏请求异常", t);
        }
    }

    /** 展示已加载的插屏；返回 true=已展示。 */
    static boolean showInterstitial(Activity act) {
        // This method never loads an ad. It returns false when no loaded interstitial is
        // available.
        if (!ready || interstitial == null || !interCached) return false;
        try {
            // The ad stays in the fields until onADClosed clears it.
            interstitial.show();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "广点通插屏展示异常", t);
            return false;
        }
    }

    /** 释放全部缓存。完全隔离。 */
    static void release() {
        // ready is left unchanged, so preloads work again right after release.
        try { if (interstitial != null) interstitial.destroy(); } catch (Throwable ignored) {}
        interstitial = null; interCached = false;
        // The rewarded ad is dropped without being destroyed. Clearing showWhenCached stops a
        // pending request from being shown automatically.
        reward = null; rewardCached = false; showWhenCached = false;
        onReward = null; onFinished = null; onNoFill = null; rewardAct = null;
    }
}
