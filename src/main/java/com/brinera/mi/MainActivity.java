/*
 * Builds the screen as a GameView above a banner holder and wires the view's hooks to login, the
 * policy web page and AdManager. Start-up runs in order: login, then ad init, then boot release
 * once the ads answer. Boot is released at once when ads are off. The banner is attached on each
 * screen change until one has shown, and it is visible only on menu-like screens. onResume retries
 * ad init, onDestroy releases the ads, and the back key first closes a page, then asks MiGame
 * whether to exit.
 */
package com.brinera.mi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** 启动入口：创建 GameView，串起小米账号、广告与生命周期。 */
public class MainActivity extends Activity {

    private GameView view;
    private FrameLayout bannerHolder;
    /**
     * bannerReady turns true once a banner has shown and stays true. menuLike starts true because
     * the first screen counts as a menu.
     */
    private boolean bannerReady, menuLike = true;

    private static boolean adsOn() { return AdSwitches.ENABLE_ADS && !BuildConfig.AD_SDK_OFF; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GameView(this);
        bannerHolder = new FrameLayout(this);
        bannerHolder.setVisibility(View.GONE);
        // banner 位于游戏画面之下，不遮住底部的返回按钮
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the game all the space the wrap-content banner does not
        // take (-1 is MATCH_PARENT, -2 is WRAP_CONTENT).
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(bannerHolder, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);

        view.setAdPersonalized(AdManager.isPersonalizedOn(this));
        view.setAdSwitchListener(on -> AdManager.setPersonalizedOn(this, on));
        view.setLoginRequester(this::login);
        view.setPolicyOpener(() -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Policy.FULL_URL))); }
            catch (Exception e) { view.toast("没有可打开网页的应用"); }
        });
        view.setAdListener(new GameView.AdListener() {
            @Override public void onLeaveResult() { AdManager.showInterstitial(MainActivity.this); }
            @Override public boolean onNeedRewardForHint() {
                // Returns true at once. The hint is granted only if AdManager later runs the
                // reward callback, and the finish callback does nothing.
                AdManager.showRewarded(MainActivity.this, view::grantHint, () -> {});
                return true;
            }
            // Each screen change retries the attach, then applies visibility from the new menu
            // flag.
            @Override public void onScreenChanged(int screen, boolean menu) { menuLike = menu; attachBanner(); showBanner(); }
        });

        view.setBootStatus("正在登录小米游戏账号…");
        MiGame.agreed(this);
        login();
        // With ads off, adsAnswered never runs, so boot has to be released here.
        if (!adsOn()) { view.releaseBoot(); return; }
        view.setBootStatus("正在初始化广告…");
        AdManager.init(this, new AdManager.InitCallback() {
            // 回到主线程再处理：只报告广点通的结果，米盟可能稍后才就绪，换屏时再挂 banner
            @Override public void onReady() { view.post(MainActivity.this::adsAnswered); }
            @Override public void onUnavailable(String message) { view.post(MainActivity.this::adsAnswered); }
        });
    }

    private void adsAnswered() {
        preloadAds();
        attachBanner();
        view.setBootStatus("加载完成");
        view.releaseBoot();
    }

    private void preloadAds() {
        AdManager.preloadRewarded(this);
        AdManager.preloadInterstitial(this);
    }

    /** 直到 banner 展示过为止，每次换屏都再挂一次（加载中或已展示时米盟会忽略）。 */
    private void attachBanner() {
        // The success callback sets bannerReady, which stops further attach attempts and makes the
        // banner visible if the screen is menu-like.
        if (adsOn() && !bannerReady) AdManager.attachBanner(this, bannerHolder, () -> { bannerReady = true; showBanner(); });
    }

    private void showBanner() { bannerHolder.setVisibility(bannerReady && menuLike ? View.VISIBLE : View.GONE); }

    private void login() {
        MiGame.login(this, new MiGame.Callback() {
            @Override public void onLoginResult(int code, String uid, String session, String nick) {
                // View updates are posted to the UI thread, whichever thread delivers the login
                // result.
                runOnUiThread(() -> {
                    // A successful login with a nickname shows the nickname; anything else shows
                    // MiGame's text for the code.
                    view.setAccountStatus(code == 0 && nick != null ? nick : MiGame.codeText(code), code == 0);
                    view.setAccountAppId(MiGame.manifestAppId(MainActivity.this));
                });
            }
            @Override public void onExitResult(int code) {}
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        // The retry is attempted only when ads are on and not yet ready. On success it only
        // preloads, and the banner waits for the next screen change.
        if (adsOn() && !AdManager.isReady()) {
            AdManager.retryIfNeeded(this, new AdManager.InitCallback() {
                @Override public void onReady() { view.post(MainActivity.this::preloadAds); }
                @Override public void onUnavailable(String message) {}
            });
        }
    }

    @Override
    protected void onPause() {
        view.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before the ads are released.
        view.onDestroy();
        AdManager.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // closeTopPage returning true means the back key was used to close a page.
        if (view.closeTopPage()) return;
        MiGame.exit(this, new MiGame.Callback() {
            @Override public void onLoginResult(int code, String uid, String session, String nick) {}
            // The activity finishes only when MiGame reports EXIT_CONFIRMED.
            @Override public void onExitResult(int code) { if (code == MiGame.EXIT_CONFIRMED) finish(); }
        });
    }
}
