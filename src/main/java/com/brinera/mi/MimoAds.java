/*
 * Wraps the MIMO ad SDK as a fallback source with static state: init() starts the SDK once, and
 * its success callback sets ready, which the load, show and attach paths check first. For rewarded
 * video and interstitials, a preload method caches one ad object plus a loading flag. The matching
 * show method consumes that cache, and returns false when nothing loaded is held so the caller can
 * use another source. Banners skip the cache: attachBanner loads one and, on success, renders it
 * straight into the caller's container. release() destroys whatever is held, and SDK calls are
 * wrapped so a Throwable is logged or dropped instead of propagating.
 */
package com.brinera.mi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.RewardVideoAd;

/**
 * 【兜底源】小米 MIMO 广告适配器。
 *
 * 腾讯为主链路，本类作为兜底源：初始化后可预加载激励视频 / 插屏，并可把 Banner 渲染进指定容器。
 *
 * 异常隔离：本类内部任何 Throwable（初始化失败、请求异常、展示异常）都被就地捕获，
 * 初始化未成功时 ready 保持 false，对外 API 全部降级为安静的"不展示"。
 */
final class MimoAds {

    private static final String TAG = "MimoAds";

    static final String UP_ID_BANNER       = "YOUR_MIMO_BANNER_UP_ID";
    static final String UP_ID_REWARDED     = "YOUR_MIMO_REWARDED_UP_ID";
    static final String UP_ID_INTERSTITIAL = "YOUR_MIMO_INTERSTITIAL_UP_ID";
    private static final float BANNER_W_DP = 320f;             // 横幅基准宽度

    /**
     * Set only from the SDK init success callback, so it may become true after init() returns;
     * until then preloads and attachBanner do nothing and shows return false.
     */
    private static boolean ready;       // 初始化成功
    /**
     * Set before the SDK is called and never reset, so a failed or throwing init is not retried by
     * later init() calls.
     */
    private static boolean initStarted; // 是否已发起初始化

    /**
     * For each format, a non-null ad with its flag true is a load in flight, a non-null ad with
     * its flag false is loaded and showable, and null means nothing is held.
     */
    private static RewardVideoAd reward;  private static boolean rewardLoading;
    private static InterstitialAd interstitial; private static boolean interLoading;
    private static BannerAd banner;       private static boolean bannerLoading;

    private MimoAds() {}

    static boolean isReady() { return ready; }

    /** 异步初始化一次（可重复调用，只做一次）。完全隔离。 */
    static void init(Context ctx) {
        if (initStarted) return;
        initStarted = true;
        try {
            MimoSdk.setDebugOn(false); // 正式：关闭调试输出
            MimoSdk.setPersonalizedAdEnabled(AdManager.isPersonalizedOn(ctx)); // 个性化开关跟随 AdManager 设置
            // The SDK is handed the application context even when ctx is an Activity.
            MimoSdk.init(ctx.getApplicationContext(), new MimoSdk.InitCallback() {
                @Override public void success() {
                    ready = true;
                    Log.i(TAG, "米盟 SDK 初始化成功（兜底源就绪）");
                }
                @Override public void fail(int code, String msg) {
                    Log.w(TAG, "米盟 SDK 初始化失败 code=" + code + " msg=" + msg + "（不影响腾讯主链路）");
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "米盟 SDK 初始化异常", t);
        }
    }

    /** 切换个性化广告开关。 */
    static void setPersonalizedOn(boolean on) {
        try { MimoSdk.setPersonalizedAdEnabled(on); } catch (Throwable ignored) {}
    }

    // ── 激励视频 ────────────────────────────────────────────────────
    static void preloadRewarded() {
        // Keeps at most one rewarded ad: returns when not ready, when an ad is already held, or
        // while a load runs.
        if (!ready || reward != null || rewardLoading) return;
        rewardLoading = true;
        try {
            // The ad is stored before loadAd so the null check above blocks a second request while
            // this one is pending.
            reward = new RewardVideoAd();
            reward.loadAd(UP_ID_REWARDED, new RewardVideoAd.RewardVideoLoadListener() {
                @Override public void onAdRequestSuccess() {}
                @Override public void onAdLoadSuccess() {
                    rewardLoading = false;
                    Log.i(TAG, "米盟激励视频就绪");
                }
                @Override public void onAdLoadFailed(int code, String msg) {
                    // Dropping the ad on failure lets the next preloadRewarded or showRewarded
                    // start a fresh request.
                    rewardLoading = false; reward = null;
                    Log.w(TAG, "米盟激励视频无填充 code=" + code + " msg=" + msg);
                }
            });
        } catch (Throwable t) {
            rewardLoading = false; reward = null;
            Log.w(TAG, "米盟激励视频请求异常", t);
        }
    }

    /** 尝试用米盟兜底展示激励视频；返回 true=已接管并会走 cb（发奖 onReward；关闭 / 展示失败 onFinished）。 */
    interface RewardCb { void onReward(); void onFinished(); }

    static boolean showRewarded(Activity act, final RewardCb cb) {
        if (!ready) return false;
        final RewardVideoAd ad = reward;
        // With no loaded ad (none cached, or one still loading), this starts a load for next time
        // and returns false so the caller falls back to another source.
        if (ad == null || rewardLoading) { preloadRewarded(); return false; }
        // Nothing new is requested after this consumption; the next showRewarded finds null,
        // returns false and starts a load.
        reward = null; // 单次消费，免得重复展示老缓存
        try {
            ad.showAd(act, new RewardVideoAd.RewardVideoInteractionListener() {
                @Override public void onAdPresent()   { Log.i(TAG,"米盟激励视频开始播放"); }
                @Override public void onVideoStart()  {}
                @Override public void onVideoComplete(){}
                @Override public void onVideoPause()  {}
                // A skip only logs; it never calls cb.onReward.
                @Override public void onVideoSkip()   {
                    Log.i(TAG,"米盟激励视频被跳过（不发奖）");
                }
                @Override public void onAdClick()     {
                }
                @Override public void onAdDismissed() {
                    Log.i(TAG,"米盟激励视频关闭");
                    cb.onFinished();
                }
                // Reward and completion are separate callbacks, so a caller must not treat
                // onFinished as a grant.
                @Override public void onReward()      { cb.onReward(); }
                @Override public void onAdFailed(String msg) {
                    Log.w(TAG,"米盟激励视频展示失败 "+msg);
                    cb.onFinished();
                }
                @Override public void onPicAdEnd() {}
            });
            // True only means showAd did not throw; from here the outcome reaches the caller only
            // through cb.
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "米盟激励视频展示异常", t);
            return false;
        }
    }

    // ── 插屏 ────────────────────────────────────────────────────────
    static void preloadInterstitial() {
        if (!ready || interstitial != null || interLoading) return;
        interLoading = true;
        try {
            interstitial = new InterstitialAd();
            interstitial.loadAd(UP_ID_INTERSTITIAL, new InterstitialAd.InterstitialAdLoadListener() {
                @Override public void onAdRequestSuccess() {}
                @Override public void onAdLoadSuccess() {
                    interLoading = false;
                    Log.i(TAG,"米盟插屏就绪");
                }
                @Override public void onAdLoadFailed(int code, String msg) {
                    interLoading = false; interstitial = null;
                    Log.w(TAG,"米盟插屏无填充 code="+code+" msg="+msg);
                }
            });
        } catch (Throwable t) {
            interLoading = false; interstitial = null;
            Log.w(TAG, "米盟插屏请求异常", t);
        }
    }

    static boolean showInterstitial(Activity act) {
        final InterstitialAd ad = interstitial;
        // When not ready, preloadInterstitial() returns at once, so this is just a false. An
        // interstitial still loading is kept for its load to finish.
        if (!ready || ad == null || interLoading) { preloadInterstitial(); return false; }
        interstitial = null;
        try {
            ad.show(act, new InterstitialAd.InterstitialAdInteractionListener() {
                @Override public void onAdShow() {}
                // Refills the interstitial cache after each close so a following showInterstitial
                // can find a loaded ad.
                @Override public void onAdClosed() { preloadInterstitial(); }
                @Override public void onAdClick() {
                }
                @Override public void onRenderFail(int code, String msg) {
                    Log.w(TAG,"米盟插屏渲染失败 "+code+" "+msg);
                }
                @Override public void onVideoStart() {}
                @Override public void onVideoPause() {}
                @Override public void onVideoEnd()   {}
                @Override public void onVideoResume(){}
            });
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "米盟插屏展示异常", t);
            return false;
        }
    }

    // ── Banner ──────────────────────────────────────────────────────
    /** 加载 + 把 BannerAd 自渲染进 container。 */
    static void attachBanner(Activity act, final ViewGroup container, final Runnable onShown) {
        // A non-null banner blocks a second attach, whether loading or shown. It is reset by a
        // load or render failure, onAdDismiss or release().
        if (!ready || container == null || banner != null) return;
        bannerLoading = true;
        try {
            // Stored before loading so the guard above rejects another attach while this request
            // is pending.
            banner = new BannerAd();
            banner.loadAd(UP_ID_BANNER, new BannerAd.BannerLoadListener() {
                @Override public void onBannerAdLoadSuccess() {
                    bannerLoading = false;
                    Log.i(TAG,"米盟横幅就绪");
                    // Rendering goes into the same container passed to attachBanner; onShown runs
                    // only on a later render success.
                    showBanner(act, container, onShown);
                }
                @Override public void onAdLoadFailed(int code, String msg) {
                    bannerLoading = false; banner = null;
                    Log.w(TAG,"米盟横幅无填充 code="+code+" msg="+msg);
                }
            });
        } catch (Throwable t) {
            bannerLoading = false; banner = null;
            Log.w(TAG, "米盟横幅请求异常", t);
        }
    }

    private static void showBanner(Activity act, final ViewGroup container, final Runnable onShown) {
        // Reads the shared field, so a banner cleared by release() between load and show is
        // skipped.
        final BannerAd ad = banner;
        if (ad == null) return;
        try {
            ad.showAd(act, container, BANNER_W_DP, new BannerAd.BannerInteractionListener() {
                @Override public void onAdShow() {}
                @Override public void onRenderSuccess() {
                    if (onShown != null) onShown.run();
                }
                @Override public void onAdClick() {
                }
                @Override public void onRenderFail(int code, String msg) {
                    Log.w(TAG,"米盟横幅渲染失败 "+code+" "+msg);
                    // On render failure the container is hidden so the empty slot takes no space,
                    // and the banner is cleared so a later attachBanner can load a new one.
                    container.setVisibility(View.GONE);
                    banner = null;
                }
                @Override public void onAdDismiss() { banner = null; }
            });
        } catch (Throwable t) {
            banner = null;
            Log.w(TAG, "米盟横幅展示异常", t);
        }
    }

    /** 释放全部缓存。完全隔离。 */
    static void release() {
        // Each destroy has its own try so a failure in one format still releases the others; ready
        // and initStarted are untouched, so preloading can resume without another init.
        try { if (banner != null)       { banner.destroy();       banner = null; } } catch (Throwable ignored) {}
        try { if (reward != null)       { reward.destroy();       reward = null; } } catch (Throwable ignored) {}
        try { if (interstitial != null) { interstitial.destroy(); interstitial = null; } } catch (Throwable ignored) {}
        // Flags are reset even when no ad was held, so an in-flight load no longer blocks new
        // requests.
        bannerLoading = rewardLoading = interLoading = false;
    }
}
