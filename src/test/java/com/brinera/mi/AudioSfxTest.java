/*
 * Tests the sound helper that GameView holds, reading its private state through Ui.get. The tests
 * check that sound is suspended while the activity is paused, that buzz vibrates only while
 * vibration is on, and that switching vibration on gives its own short buzz. They also check that
 * entering a lightning level builds a music track for that mood.
 */
package com.brinera.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** AudioSfx as GameView holds it: paused and resumed with the activity, vibration behind its switch. */
@RunWith(RobolectricTestRunner.class)
public class AudioSfxTest {
    private Ui ui;

    /**
     * ui stays null if Ui.start failed, so the teardown skips it.
     */
    @After
    public void tearDown() { if (ui != null) ui.controller.pause().stop().destroy(); }

    @Test
    public void soundIsSuspendedWhileTheActivityIsPaused() {
        ui = Ui.start();
        AudioSfx sfx = (AudioSfx) Ui.get(ui.view, "sfx");
        assertEquals(false, Ui.get(sfx, "suspended"));
        // Only the controller's pause is driven here, so the suspension has to come from the
        // activity's lifecycle.
        ui.controller.pause();
        assertEquals(true, Ui.get(sfx, "suspended"));
        ui.controller.resume();
        assertEquals(false, Ui.get(sfx, "suspended"));
    }

    @Test
    public void buzzVibratesOnlyWhenVibrationIsOn() {
        ui = Ui.start();
        AudioSfx sfx = (AudioSfx) Ui.get(ui.view, "sfx");
        ShadowVibrator vib = shadowOf((Vibrator) Ui.get(sfx, "vibrator"));
        sfx.buzz(26);                                   // the memory-miss buzz
        assertTrue(vib.isVibrating());
        assertEquals(26, vib.getMilliseconds());

        sfx.setVibOn(false);
        // Idling past the 26 ms lets the first vibration end, so isVibrating afterwards reflects
        // only the second buzz.
        ui.idle(100);                                   // the 26 ms buzz is over
        sfx.buzz(26);
        assertFalse(vib.isVibrating());

        sfx.setVibOn(true);                             // switching it on confirms with a short buzz
        assertTrue(vib.isVibrating());
        // 18 ms tells the confirmation buzz apart from the 26 ms miss buzz.
        assertEquals(18, vib.getMilliseconds());
    }

    @Test
    public void enteringALevelBuildsThatModesTuneTrack() throws InterruptedException {
        ui = Ui.start();
        AudioSfx sfx = (AudioSfx) Ui.get(ui.view, "sfx");
        LevelPlayTest.enter(ui, 1, 0);
        AppTest.frame(ui);                              // the frame sets the level's mood
        // Polls up to 100 times at 100 ms, about 10 s, because bgmTrack is expected to appear
        // after the frame returns rather than during it.
        for (int i = 0; i < 100 && Ui.get(sfx, "bgmTrack") == null; i++) Thread.sleep(100);
        assertNotNull(Ui.get(sfx, "bgmTrack"));
        assertEquals(AudioSfx.BGM_LIGHTNING, Ui.get(sfx, "bgmPcmMood"));
    }
}
