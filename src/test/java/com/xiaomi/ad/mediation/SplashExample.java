/*
 * Plays the mediation host for the two splash adapters. load builds an AdInternalConfig, calls the
 * adapter and pumps the main looper until the listener answers. listen records interaction
 * callbacks into a list. run loads each adapter, shows what filled, prints the weight and events,
 * then exercises class o.
 */
package com.xiaomi.ad.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.z.o;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadListener;
import com.xiaomi.ad.mediation.splashad.MMAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.splashad.MMSplashAd;
import com.xiaomi.ad.mediation.tencent.TencentAdSplashLoaderAdapter;
import com.xiaomi.ad.mediation.toutiao.ToutiaoAdSplashLoaderAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's SDK-adapter example: does the mediation SDK's part (the host) for the two splash
 * adapters and for {@link o}, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashExample {

    /** What one load answered: the loaded ads, or the error. */
    static final class Answer { List<MMSplashAd> ads; MMAdError error; }

    /** Loads a splash as the host does, running the main looper until the adapter answers. */
    static Answer load(MMAdSplashLoaderAdapter adapter, Activity activity) throws InterruptedException {
        AdInternalConfig config = new AdInternalConfig();
        config.setSplashActivity(activity);
        config.setSplashContainer(new FrameLayout(activity));
        config.adPositionId = "example_splash_pos";
        config.splashAdTimeOut = 3000;
        Answer answer = new Answer();
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks write the answer before counting down, and the latch's await makes those
        // writes visible to this thread.
        adapter.load(config, new AdLoadListener<MMSplashAd>() {
            @Override public void onLoadSuccess(List<MMSplashAd> ads) { answer.ads = ads; done.countDown(); }
            @Override public void onLoadError(MMAdError error) { answer.error = error; done.countDown(); }
        });
        // Each round runs the tasks queued on Robolectric's paused main looper, then waits up to
        // 20 ms. A reply posted to the main thread and one sent from another thread both end the
        // loop. After 100 rounds, about 2 s, it returns with ads and error both still null.
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(20, TimeUnit.MILLISECONDS);
        }
        return answer;
    }

    /** Listens to a loaded ad and lists the events its wrapper passes on. */
    static List<String> listen(MMSplashAd ad) {
        List<String> events = new ArrayList<>();
        // Callbacks are appended in arrival order, and the returned list is live, so it grows as
        // later callbacks fire.
        ad.setInteractionListener(new MMSplashAd.SplashAdInteractionListener() {
            @Override public void onAdShow() { events.add("show"); }
            @Override public void onAdClicked() { events.add("click"); }
            @Override public void onAdSkip() { events.add("skip"); }
            @Override public void onAdDismissed() { events.add("dismissed"); }
        });
        return events;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TTAdSdk.init(activity); // the host starts the bytedance SDK with the application Context
        MMAdSplashLoaderAdapter[] adapters = {
                new TencentAdSplashLoaderAdapter(activity, "example_material"),
                new ToutiaoAdSplashLoaderAdapter(activity, "example_material")};
        for (MMAdSplashLoaderAdapter adapter : adapters) {
            Answer answer = load(adapter, activity);
            // An error answer skips showing, so listen and showAd run only for loads that filled.
            if (answer.error != null) {
                System.out.println(adapter.getDspName() + ": load error " + answer.error);
                continue;
            }
            MMSplashAd ad = answer.ads.get(0);
            List<String> events = listen(ad);
            ad.showAd(new FrameLayout(activity));
            // events is printed after showAd returns, so it holds only the callbacks delivered
            // before then.
            System.out.println(adapter.getDspName() + ": loaded, weight (eCPM) " + ad.getWeight() + ", events " + events);
        }
        // mh() is called on the same instance after o(), the same order SplashAdaptersTest uses.
        o focus = new o();
        System.out.println("o.o(): audio focus answer " + focus.o() + " (1 = granted)");
        focus.mh();
        System.out.println("o.mh(): audio focus abandoned");
    }
}
