package com.brinera.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.MimoSdk;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** MainActivity: start-up with login and banner, the rewarded hint, the back key, re-login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private Ui ui;

    @After
    public void tearDown() { if (ui != null) ui.controller.pause().stop().destroy(); }

    /** Draws one frame, as the display would (Robolectric does not draw on its own). */
    static void frame(Ui ui) { ui.view.draw(new Canvas(Bitmap.createBitmap(390, 844, Bitmap.Config.ARGB_8888))); }

    @Test
    public void startUpLogsInAndShowsTheBannerOnMenuPagesOnly() {
        AdManager.release();   // a banner left attached by an earlier activity would block a new one
        ui = Ui.start();
        assertEquals(GameView.S_MENU, ui.screen());
        String uid = ui.activity.getSharedPreferences("mi_standin", Context.MODE_PRIVATE).getString("uid", null);
        assertEquals("小米玩家" + uid.substring(uid.length() - 4), Ui.get(ui.view, "accountText"));
        assertEquals(true, Ui.get(ui.view, "accountLoggedIn"));
        assertEquals("2882303761500000000", Ui.get(ui.view, "accountAppId"));

        View banner = ((ViewGroup) ui.view.getParent()).getChildAt(1);
        frame(ui);
        assertEquals(View.VISIBLE, banner.getVisibility());
        LevelPlayTest.enter(ui, 0, 0);
        frame(ui);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void bannerAttachesOnAScreenChangeWhenMimoIsReadyLate() {
        AdManager.release();
        Ui.set(MimoAds.class, "initStarted", false);
        Ui.set(MimoAds.class, "ready", false);
        MimoSdk.standInMode = 2;                          // Mimo's init fails: not ready at start-up
        try {
            ui = Ui.start();
        } finally {
            MimoSdk.standInMode = 0;
        }
        ViewGroup holder = (ViewGroup) ((ViewGroup) ui.view.getParent()).getChildAt(1);
        frame(ui);
        assertEquals(0, holder.getChildCount());
        Ui.set(MimoAds.class, "ready", true);             // as Mimo's success callback would
        ui.tap(ui.at("gearX") + 17, 33);                  // to settings, a menu-like screen
        frame(ui);
        assertEquals(1, holder.getChildCount());
        assertEquals(View.VISIBLE, holder.getVisibility());
    }

    /** Draws one frame and keeps a copy of the paint that each text was drawn with. */
    private static Map<String, Paint> texts(Ui ui) {
        Map<String, Paint> drawn = new HashMap<>();
        ui.view.draw(new Canvas(Bitmap.createBitmap(390, 844, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { drawn.put(t, new Paint(p)); super.drawText(t, x, y, p); }
        });
        return drawn;
    }

    @Test
    public void menuTitleAndJigsawHintAreSolidTextAndTheHintIsCentred() {
        ui = Ui.start();
        Map<String, Paint> menu = texts(ui);                // drawn right after the horizon's stroked glow
        assertEquals(Paint.Style.FILL, menu.get("逻辑锁链").getStyle());
        assertEquals(Paint.Style.FILL, menu.get("原生 Canvas · 单机 · 离线 · 16+").getStyle());
        LevelPlayTest.enter(ui, 2, 0);                      // no piece placed yet: the hint shows
        Paint hint = texts(ui).get("点一块碎片选中 → 再点它该在的格子（也可以直接拖过去）");
        assertEquals(Paint.Style.FILL, hint.getStyle());
        assertEquals(Paint.Align.CENTER, hint.getTextAlign());
    }

    @Test
    public void hintButtonGivesAHintAfterTheRewardedAd() {
        ui = Ui.start();
        LevelPlayTest.enter(ui, 0, 0);
        assertEquals(1, Ui.get(ui.view, "hintLeft"));
        int y = ui.at("hintBtnY") + 23;
        ui.tap(ui.at("hintBtnX") + 40, y);
        assertTrue((String) Ui.get(ui.view, "toastMsg"), ((String) Ui.get(ui.view, "toastMsg")).startsWith("提示"));
        // The ad grants one hint and it is used at once, so the count is unchanged.
        assertEquals(1, Ui.get(ui.view, "hintLeft"));
        // Even with none left, watching the ad (the cached one is spent, so one is requested) earns a hint.
        Ui.set(ui.view, "hintLeft", 0);
        Ui.set(ui.view, "toastMsg", null);
        ui.tap(ui.at("hintBtnX") + 40, y);
        assertTrue(((String) Ui.get(ui.view, "toastMsg")).startsWith("提示"));
        assertEquals(0, Ui.get(ui.view, "hintLeft"));
        // Without a grant, a spent count says so.
        Ui.call(ui.view, "doHint");
        assertEquals("本局提示已用完", Ui.get(ui.view, "toastMsg"));
    }

    @Test
    public void backKeyClosesThePrivacyPageThenExits() {
        ui = Ui.start();
        ui.tap(ui.at("privacyChipX") + 54, ui.at("privacyChipY") + 12);
        assertEquals(GameView.S_PRIVACY, ui.screen());
        ui.activity.onBackPressed();
        assertEquals(GameView.S_MENU, ui.screen());
        assertFalse(ui.activity.isFinishing());
        ui.activity.onBackPressed();
        assertTrue(ui.activity.isFinishing());
    }

    @Test
    public void reloginFromSettingsLogsInAgain() {
        ui = Ui.start();
        ui.tap(ui.at("gearX") + 17, 33);
        assertEquals(GameView.S_SETTING, ui.screen());
        String nick = (String) Ui.get(ui.view, "accountText");
        ui.view.setAccountStatus("登录失败", false);
        ui.tap(ui.at("reloginX") + 46, ui.at("reloginY") + 17);
        assertEquals(true, Ui.get(ui.view, "accountLoggedIn"));
        assertEquals(nick, Ui.get(ui.view, "accountText"));
    }
}
