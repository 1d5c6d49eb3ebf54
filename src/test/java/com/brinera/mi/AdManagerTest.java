package com.brinera.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.RewardVideoAd;
import com.qq.e.comm.managers.GDTAdSdk;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** AdManager as MainActivity uses it: GDT first, Mimo as fallback, a free reward when neither serves. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Ui ui;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() { ui = Ui.start(); }   // runs AdManager.init and the first preloads

    @After
    public void tearDown() {
        GDTAdSdk.standInMode = 0;
        MimoSdk.standInMode = 0;
        ui.controller.pause().stop().destroy();
    }

    private void showRewarded() {
        AdManager.showRewarded(ui.activity, () -> calls.add("reward"), () -> calls.add("finish"));
    }

    @Test
    public void gdtServesTheRewardedAdCachedOrOnRequest() {
        AdManager.release();
        AdManager.preloadRewarded(ui.activity);
        assertTrue(GdtAds.hasCachedRewarded());
        showRewarded();
        assertEquals(List.of("reward", "finish"), calls);
        assertFalse(GdtAds.hasCachedRewarded());        // one ad serves once
        calls.clear();
        showRewarded();                                   // nothing cached: requested, then shown
        assertEquals(List.of("reward", "finish"), calls);
    }

    @Test
    public void gdtNoFillFallsBackToMimoThenToAFreeReward() {
        GDTAdSdk.standInMode = 1;
        AdManager.release();
        AdManager.preloadRewarded(ui.activity);          // only Mimo fills
        assertNotNull(Ui.get(MimoAds.class, "reward"));
        showRewarded();
        assertEquals(List.of("reward", "finish"), calls);
        assertNull(Ui.get(MimoAds.class, "reward"));     // Mimo's cached ad was spent

        MimoSdk.standInMode = 1;                          // Mimo has nothing and cannot load
        calls.clear();
        showRewarded();
        assertEquals(List.of("reward", "finish"), calls);
        assertNull(Ui.get(MimoAds.class, "reward"));
    }

    @Test
    public void mimoRewardedStillLoadingIsNotShownAndIsKept() {
        AdManager.release();
        Object loading = new RewardVideoAd();            // as preloadRewarded leaves it before the load answers
        Ui.set(MimoAds.class, "reward", loading);
        Ui.set(MimoAds.class, "rewardLoading", true);
        assertFalse(MimoAds.showRewarded(ui.activity, new MimoAds.RewardCb() {
            @Override public void onReward() { calls.add("reward"); }
            @Override public void onFinished() { calls.add("finish"); }
        }));
        assertEquals(List.of(), calls);
        assertSame(loading, Ui.get(MimoAds.class, "reward"));
    }

    @Test
    public void interstitialWithNothingLoadedPreloadsForNextTime() {
        GDTAdSdk.standInMode = 1;
        MimoSdk.standInMode = 1;
        AdManager.release();
        ShadowLog.clear();
        AdManager.showInterstitial(ui.activity);          // nothing to show: a load is requested (no fill)
        assertTrue(ShadowLog.getLogsForTag("GdtAds").stream().anyMatch(l -> l.msg.startsWith("广点通插屏无填充")));
        assertNull(Ui.get(GdtAds.class, "interstitial"));

        GDTAdSdk.standInMode = 0;
        AdManager.showInterstitial(ui.activity);          // nothing to show: this call only loads
        Object loaded = Ui.get(GdtAds.class, "interstitial");
        assertEquals(true, Ui.get(GdtAds.class, "interCached"));
        AdManager.showInterstitial(ui.activity);          // shown; on close the next one is loaded
        assertNotSame(loaded, Ui.get(GdtAds.class, "interstitial"));
        assertEquals(true, Ui.get(GdtAds.class, "interCached"));
    }
}
