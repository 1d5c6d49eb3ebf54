/*
 * Reaches the side pages by taps from the menu, seeding SaveStore first where a test needs saved
 * state, and checks the screen reached, toast text, saved values and any started intent. ui is
 * kept in a field so tearDown can pause, stop and destroy the activity after each test.
 */
package com.brinera.mi;

import static com.brinera.mi.AppTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Daily challenge, growth, age, privacy and settings pages, reached by taps from the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {
    private Ui ui;

    @After
    public void tearDown() { if (ui != null) ui.controller.pause().stop().destroy(); }

    /**
     * The back button on these pages sits at x 76, 23 below backY.
     */
    private void back() { ui.tap(76, ui.at("backY") + 23); }

    @Test
    public void dailyChallengePlaysTodaysLevelOncePerDay() {
        Context ctx = RuntimeEnvironment.getApplication();
        SaveStore old = new SaveStore();
        old.dailyDate = LocalDate.now().minusDays(1).toString();
        old.dailyDone = true;               // yesterday's challenge does not block today's
        // Saved before Ui.start so the app loads this state on launch.
        old.save(ctx);
        ui = Ui.start();
        LevelPlayTest.tapMenu(ui, 1);
        assertEquals(GameView.S_PLAY, ui.screen());
        String today = LocalDate.now().toString();
        Stage st = (Stage) Ui.get(ui.view, "pendingStage");
        // Today's stage is Levels.all() indexed by the absolute hash of the ISO date modulo 36.
        assertEquals(Levels.all().get(Math.abs(today.hashCode()) % 36).stageId, st.stageId);
        SaveStore saved = new SaveStore();
        saved.load(ctx);
        // Entering the challenge writes today's date and the done flag at once, not after
        // finishing.
        assertEquals(today, saved.dailyDate);
        assertTrue(saved.dailyDone);

        // Pause, then the third pause button back to the map, then back to the menu.
        ui.tap(ui.at("pauseTopX") + 23, 46);                 // pause → 返回地图 → back to the menu
        ui.tap(195, ui.at("pauseBtnY", 2) + 24);
        back();
        assertEquals(GameView.S_MENU, ui.screen());
        LevelPlayTest.tapMenu(ui, 1);
        // A second entry on the same day stays on the menu and only shows the toast.
        assertEquals(GameView.S_MENU, ui.screen());
        assertEquals("今日挑战已完成，明天再来。", Ui.get(ui.view, "toastMsg"));
    }

    @Test
    public void growthPageSharesTheSavedRadar() {
        SaveStore s = new SaveStore();
        s.focusLvl = 3;
        s.radar = new int[]{31, 42, 53, 64, 75};
        s.save(RuntimeEnvironment.getApplication());
        ui = Ui.start();
        LevelPlayTest.tapMenu(ui, 3);
        assertEquals(GameView.S_GROW, ui.screen());
        ui.tap(195, ui.at("shareBtnY") + 24);
        // The share text is the level from focusLvl followed by the five radar values in saved
        // order, each after its label.
        assertEquals("逻辑锁链 · Lv3 ｜ 短期记忆31 空间记忆42 反应速度53 观察准确64 空间耐心75 ",
                Ui.get(ui.view, "toastMsg"));
    }

    @Test
    public void agePageLeadsToPrivacyAndBack() {
        ui = Ui.start();
        ui.tap(ui.at("ageBadgeX") + 29, ui.at("ageBadgeY") + 37);
        assertEquals(GameView.S_AGE, ui.screen());
        // A frame is run before agePolicyBtnTop is read from the view.
        frame(ui);
        ui.tap(86, (Float) Ui.get(ui.view, "agePolicyBtnTop") + 14);
        assertEquals(GameView.S_PRIVACY, ui.screen());
        back();
        assertEquals(GameView.S_AGE, ui.screen());
    }

    @Test
    @Config(qualifiers = "w390dp-h760dp-mdpi")   // at 844 high the whole text fits; at 760 it scrolls
    public void privacyPageScrollsOpensTheFullTextAndGoesBack() {
        ui = Ui.start();
        ui.tap(ui.at("privacyChipX") + 54, ui.at("privacyChipY") + 12);
        assertEquals(GameView.S_PRIVACY, ui.screen());
        frame(ui);
        ui.touch(MotionEvent.ACTION_DOWN, 195, 500);
        ui.touch(MotionEvent.ACTION_MOVE, 195, 300);
        ui.touch(MotionEvent.ACTION_UP, 195, 300);
        // end is the furthest scroll: content height minus visible height.
        float end = (Float) Ui.get(ui.view, "privContentH") - ui.at("privacyViewH");
        assertTrue(end > 0);
        assertEquals(end, (Float) Ui.get(ui.view, "privScroll"), 0.01f);   // moved up 200, held at the end
        assertEquals(GameView.S_PRIVACY, ui.screen());

        ui.tap(ui.at("openBtnX") + 70, ui.at("backY") + 23);
        // Robolectric records the started intent instead of opening a browser.
        Intent it = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(Policy.FULL_URL, it.getDataString());
        back();
        // Opened from the menu, back returns to the menu, while from the age page it returned to
        // the age page.
        assertEquals(GameView.S_MENU, ui.screen());
    }

    @Test
    public void settingsSwitchesAreKeptAndPrivacyRowReturnsToSettings() {
        ui = Ui.start();
        ui.tap(ui.at("gearX") + 17, 33);
        assertEquals(GameView.S_SETTING, ui.screen());
        // One tap on each of rows 0 to 3 turns all four switches off: music, sound, vibration and
        // personalised ads.
        for (int i = 0; i < 4; i++) ui.tap(60, ui.at("setRowY", i) + 27);
        // A new AudioSfx reads the switches back from storage, which shows they were kept; it is
        // released afterwards.
        AudioSfx reread = new AudioSfx(ui.activity);
        assertFalse(reread.isBgmOn());
        assertFalse(reread.isSfxOn());
        assertFalse(reread.isVibOn());
        reread.release();
        assertEquals(false, Ui.get(ui.view, "adPersonalized"));
        assertFalse(AdManager.isPersonalizedOn(ui.activity));

        ui.tap(60, ui.at("setRowY", 4) + 27);
        assertEquals(GameView.S_PRIVACY, ui.screen());
        back();
        // Opened from settings, the privacy page returns to settings.
        assertEquals(GameView.S_SETTING, ui.screen());
    }
}
