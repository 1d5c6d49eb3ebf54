/*
 * Routes ad requests to two backends, GdtAds and MimoAds, through static methods that always try
 * GdtAds first and fall back to MimoAds. init starts both backends once, guarded by facadeInited,
 * and reports only the GdtAds result to the caller. A rewarded show uses a cached GdtAds ad, or
 * requests one and falls back to MimoAds; when neither can show, it grants the reward anyway. The
 * personalization flag is stored in the "bp_meta" preferences and pushed to both SDKs on every
 * change.
 */
package com.brinera.mi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

/** 广告门面：统一调度广点通（GdtAds）与米盟（MimoAds）两家广告 SDK。 */
public final class AdManager {

    private static final String TAG = "AdManager";

    public static final String APP_ID = "YOUR_APP_ID";
    /**
     * Checked by hasBannerSlot: this value trims to 18 characters, which is more than 5, so the
     * banner slot counts as present.
     */
    private static final String NATIVE_POSID = "YOUR_BANNER_POS_ID";

    /**
     * Set by the first init call and never reset, not even by release, so every later init call
     * only reports state.
     */
    private static boolean facadeInited = false;

    private AdManager() {}

    /**
     * Reflects GdtAds alone, while isOperational also counts a ready MimoAds.
     */
    public static boolean isReady() { return GdtAds.isReady(); }

    public static boolean isOperational() {
        return GdtAds.isOperational() || MimoAds.isReady();
    }

    public static boolean hasBannerSlot() {
        return NATIVE_POSID.trim().length() > 5;
    }

    /**
     * The flag is set before the SDKs start, so a second call made while GdtAds is still
     * initializing gets onUnavailable("duplicated"). MimoAds.init has no callback, so cb never
     * hears about MimoAds.
     */
    public static void init(Context context, final InitCallback cb) {
        // 重复初始化时只回报当前状态
        if (facadeInited) {
            if (GdtAds.isReady()) cb.onReady(); else cb.onUnavailable("duplicated");
            return;
        }
        facadeInited = true;
        GdtAds.init(context, new GdtAds.InitCallback() {
            @Override public void onReady() { cb.onReady(); }
            @Override public void onUnavailable(String msg) { cb.onUnavailable(msg); }
        });
        MimoAds.init(context);
    }

    /**
     * Skips the facadeInited check and calls MimoAds.init again on every call.
     */
    public static void retryIfNeeded(Context context, final InitCallback cb) {
        GdtAds.retryIfNeeded(context, new GdtAds.InitCallback() {
            @Override public void onReady() { cb.onReady(); }
            @Override public void onUnavailable(String msg) { cb.onUnavailable(msg); }
        });
        MimoAds.init(context);
    }

    public interface InitCallback {
        void onReady();
        void onUnavailable(String message);
    }

    // ===================== 个性化开关 =====================

    /** 个性化推荐开关的持久化 key（默认开）。 */
    public static final String KEY_PERSONALIZED = "bp_ad_personalized";

    /**
     * Uses the application context, so the preferences lookup does not hold on to the caller's
     * Activity.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences("bp_meta", Context.MODE_PRIVATE);
    }

    public static boolean isPersonalizedOn(Context c) {
        // If the read fails it returns true, the same as the default when the key is unset.
        try { return prefs(c).getBoolean(KEY_PERSONALIZED, true); }
        catch (Throwable t) { return true; }
    }

    /** 保存个性化推荐开关，并同步给两家广告 SDK。 */
    public static void setPersonalizedOn(Context c, boolean on) {
        // Any write failure is swallowed, so both SDKs still receive the new value.
        try { prefs(c).edit().putBoolean(KEY_PERSONALIZED, on).apply(); } catch (Throwable ignored) {}
        GdtAds.setPersonalizedOn(on);
        MimoAds.setPersonalizedOn(on);
        // The suffix is added only when GdtAds is operational.
        Log.i(TAG, "个性化推荐 = " + (on ? "开" : "关")
                + (GdtAds.isOperational() ? "（下次启动完全生效）" : ""));
    }

    // ===================== 激励广告 =====================

    public static void preloadRewarded(Activity activity) {
        GdtAds.preloadRewarded(activity);
        MimoAds.preloadRewarded();
    }

    /** 弹出激励广告：优先广点通，无填充时降级米盟；
     *  两家都不可用时直接执行 onReward 与 onFinished。 */
    public static void showRewarded(final Activity activity,
                                    final Runnable onReward, final Runnable onFinished) {
        // With neither SDK usable, both callbacks run at once on the calling thread, and the
        // reward is granted without an ad.
        if (!isOperational()) {
            Log.w(TAG, "两支广告 SDK 都不可用，直接发奖");
            finishOnly(onReward, onFinished);
            return;
        }
        if (GdtAds.hasCachedRewarded()) {
            // The fallback is null here, so a cached GdtAds ad that fails is never retried with
            // MimoAds.
            GdtAds.showRewarded(activity, onReward, onFinished, null);
            return;
        }
        // 没有预加载的广告：由广点通请求，失败时切米盟
        GdtAds.showRewarded(activity, onReward, onFinished, new Runnable() {
            @Override public void run() { fallbackToMimo(activity, onReward, onFinished); }
        });
    }

    private static void fallbackToMimo(final Activity activity, final Runnable onReward,
                                       final Runnable onFinished) {
        // MimoAds returns false when it cannot start an ad, and then the free-reward path below
        // runs instead.
        boolean shown = MimoAds.showRewarded(activity, new MimoAds.RewardCb() {
            @Override public void onReward() { onReward.run(); }
            @Override public void onFinished() { onFinished.run(); }
        });
        if (shown) {
            Log.i(TAG, "腾讯无填充，已切米盟激励视频");
        } else {
            Log.i(TAG, "腾讯与米盟都没有激励视频可用，按策略免费给奖励");
            finishOnly(onReward, onFinished);
        }
    }

    /**
     * Runs onReward before onFinished, so the reward is in place before the caller's finish
     * handling.
     */
    private static void finishOnly(Runnable onReward, Runnable onFinished) {
        onReward.run();
        onFinished.run();
    }

    // ===================== 插屏广告 =====================

    public static void preloadInterstitial(Activity activity) {
        GdtAds.preloadInterstitial(activity);
        MimoAds.preloadInterstitial();
    }

    /** 弹出插屏：优先广点通，其次米盟。 */
    public static void showInterstitial(Activity activity) {
        // The first SDK that shows an ad ends the call; a preload is started only when neither one
        // showed.
        if (GdtAds.showInterstitial(activity)) return;
        if (MimoAds.showInterstitial(activity)) return;
        preloadInterstitial(activity); // 都没有可用广告时预加载，供下次使用
    }

    // ===================== Banner =====================

    /** 将米盟 banner 挂载到指定容器；没有 banner 位时不加载。 */
    public static void attachBanner(final Activity activity, final ViewGroup holder,
                                    final Runnable onReady) {
        if (!hasBannerSlot()) {
            Log.i(TAG, "没有可用 banner 位，底部不占位");
            return;
        }
        // The banner comes only from MimoAds; GdtAds has no part in it.
        MimoAds.attachBanner(activity, holder, onReady);
    }

    /**
     * Does nothing: banner visibility is not passed to either SDK.
     */
    public static void setBannerVisible(boolean visible) {
        // 空实现
    }

    /**
     * Leaves facadeInited set, so calling init after release will not start the SDKs again.
     */
    public static void release() {
        GdtAds.release();
        MimoAds.release();
    }
}
