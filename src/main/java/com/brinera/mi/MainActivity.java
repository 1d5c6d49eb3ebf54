package com.brinera.mi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** 启动入口：创建 GameView，串起小米账号、广告与生命周期。 */
public class MainActivity extends Activity {

    private GameView view;
    private FrameLayout bannerHolder;
    private boolean bannerReady, menuLike = true;

    private static boolean adsOn() { return AdSwitches.ENABLE_ADS && !BuildConfig.AD_SDK_OFF; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GameView(this);
        bannerHolder = new FrameLayout(this);
        bannerHolder.setVisibility(View.GONE);
        FrameLayout root = new FrameLayout(this);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(bannerHolder, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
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
                AdManager.showRewarded(MainActivity.this, view::grantHint, () -> {});
                return true;
            }
            @Override public void onScreenChanged(int screen, boolean menu) { menuLike = menu; showBanner(); }
        });

        view.setBootStatus("正在登录小米游戏账号…");
        MiGame.agreed(this);
        login();
        if (!adsOn()) { view.releaseBoot(); return; }
        view.setBootStatus("正在初始化广告…");
        AdManager.init(this, new AdManager.InitCallback() {
            // 回到主线程再处理：此时米盟也已完成初始化
            @Override public void onReady() { view.post(MainActivity.this::adsAnswered); }
            @Override public void onUnavailable(String message) { view.post(MainActivity.this::adsAnswered); }
        });
    }

    private void adsAnswered() {
        preloadAds();
        AdManager.attachBanner(this, bannerHolder, () -> { bannerReady = true; showBanner(); });
        view.setBootStatus("加载完成");
        view.releaseBoot();
    }

    private void preloadAds() {
        AdManager.preloadRewarded(this);
        AdManager.preloadInterstitial(this);
    }

    private void showBanner() { bannerHolder.setVisibility(bannerReady && menuLike ? View.VISIBLE : View.GONE); }

    private void login() {
        MiGame.login(this, new MiGame.Callback() {
            @Override public void onLoginResult(int code, String uid, String session, String nick) {
                runOnUiThread(() -> {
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
        view.onDestroy();
        AdManager.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (view.closeTopPage()) return;
        MiGame.exit(this, new MiGame.Callback() {
            @Override public void onLoginResult(int code, String uid, String session, String nick) {}
            @Override public void onExitResult(int code) { if (code == MiGame.EXIT_CONFIRMED) finish(); }
        });
    }
}
