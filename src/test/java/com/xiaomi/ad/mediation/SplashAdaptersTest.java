/*
 * Checks the Tencent and Toutiao splash adapters through SplashExample.load and listen, and checks
 * class o against Robolectric's AudioManager shadow. The SDK answers are switched through static
 * fields that reset() restores after each test.
 */
package com.xiaomi.ad.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.core.sy_2;
import com.bytedance.sdk.openadsdk.z.o;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.xiaomi.ad.mediation.tencent.TencentAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.toutiao.ToutiaoAdSplashLoaderAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdaptersTest {
    private Activity activity;

    @Before public void setUp() {
        // setup() takes the Activity through create, start and resume, and TTAdSdk.init keeps its
        // application context for later reads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTAdSdk.init(activity);
    }

    /**
     * These fields are static, so a mode set in one test would otherwise carry into the next.
     */
    @After public void reset() { GDTAdSdk.standInMode = 0; TTAdSdk.standInMode = 0; sy_2.audioFocusOn = true; }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void tencentLoadsWeighsReportsNoFillAndTellsSkipFromDismiss() throws Exception {
        TencentAdSplashLoaderAdapter adapter = new TencentAdSplashLoaderAdapter(activity, "m");
        SplashExample.Answer ok = SplashExample.load(adapter, activity);
        // 300 is the value SplashAD.getECPM returns once an ad has loaded.
        assertEquals(300, ok.ads.get(0).getWeight());

        // The SDK's own callbacks: closing with 3200 ms left and no click is a skip; after a click it is not.
        SplashADListener sdk = (SplashADListener) field(field(adapter, "mSplashAD"), "listener");
        // This is the listener the adapter gave the SplashAD constructor, so calling it here plays
        // the SDK's part directly, without showAd.
        List<String> events = SplashExample.listen(ok.ads.get(0));
        sdk.onADPresent(); sdk.onADTick(3200); sdk.onADDismissed();
        sdk.onADPresent(); sdk.onADClicked(); sdk.onADTick(3200); sdk.onADDismissed();
        sdk.onADPresent(); sdk.onADTick(400); sdk.onADDismissed();
        // Only the first close, with 3200 ms left and no click, yields "skip". A click before the
        // close, or only 400 ms left, gives a plain dismiss.
        assertEquals(Arrays.asList("show", "skip", "dismissed", "show", "click", "dismissed", "show", "dismissed"), events);

        // Mode 1 makes fetchAdOnly answer onNoAD with AdError 5004, which comes back as
        // dspErrorCode "5004".
        GDTAdSdk.standInMode = 1;
        MMAdError e = SplashExample.load(new TencentAdSplashLoaderAdapter(activity, "m"), activity).error;
        assertEquals(-100, e.errorCode);
        assertEquals("5004", e.dspErrorCode);
    }

    @Test
    public void toutiaoWeighsByWholeEcpmAndReportsEmptyAdAndFailure() throws Exception {
        SplashExample.Answer ok = SplashExample.load(new ToutiaoAdSplashLoaderAdapter(activity, "m"), activity);
        // The loaded ad's media extra carries price 12.7 and the weight is 12, so the fraction is
        // dropped rather than rounded.
        assertEquals(12, ok.ads.get(0).getWeight());

        TTAdSdk.standInMode = 1;
        // Mode 1 calls onSplashLoadSuccess(null), which must end as an error rather than a success
        // with no ads.
        SplashExample.Answer empty = SplashExample.load(new ToutiaoAdSplashLoaderAdapter(activity, "m"), activity);
        assertNull(empty.ads);
        assertEquals(-100, empty.error.errorCode);

        // Mode 2 fails with CSJAdError 40001, which reaches errorCode unchanged.
        TTAdSdk.standInMode = 2;
        assertEquals(40001, SplashExample.load(new ToutiaoAdSplashLoaderAdapter(activity, "m"), activity).error.errorCode);
    }

    @Test
    public void audioFocusIsRequestedAndAbandonedOnlyWithTheFlagOn() {
        // The shadow records the last focus request and the last abandoned one, which the
        // assertions read back.
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        o focus = new o();
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, focus.o());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).getLastAudioFocusRequest().durationHint);
        focus.mh();
        assertEquals(shadowOf(am).getLastAudioFocusRequest().audioFocusRequest, shadowOf(am).getLastAbandonedAudioFocusRequest());

        sy_2.audioFocusOn = false;
        assertEquals(-1, new o().o());
    }
}
