/*
 * Covers SaveStore persistence: save writes a JSON snapshot under the key "state" in the
 * SaveStore.PREFS preferences, and load reads it back into the fields. recordStage merges a run
 * into the best map, and load keeps defaults for any input it cannot read.
 */
package com.brinera.mi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SaveStore: the JSON snapshot in SharedPreferences and the best-score record. */
@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SaveStore loadState(String json) {
        // commit writes synchronously, so load sees the string at once.
        ctx.getSharedPreferences(SaveStore.PREFS, Context.MODE_PRIVATE).edit().putString("state", json).commit();
        SaveStore s = new SaveStore();
        s.load(ctx);
        return s;
    }

    @Test
    public void everyFieldSurvivesSaveAndLoad() {
        SaveStore s = new SaveStore();
        s.focusLvl = 7;
        // Above the int range, so focus must survive as a long.
        s.focus = 12_345_678_901L;
        s.stardust = 250;
        s.radar = new int[]{1, 22, 33, 44, 100};
        // Each best entry is a "stars,time" string.
        s.best.put("mm_g1_s1", "3,1000");
        s.best.put("pj_g1_s12", "1,98765");
        s.dailyDate = "2025-01-02";
        s.dailyDone = true;
        s.save(ctx);

        SaveStore r = new SaveStore();
        r.load(ctx);
        assertEquals(7, r.focusLvl);
        assertEquals(12_345_678_901L, r.focus);
        assertEquals(250, r.stardust);
        assertArrayEquals(new int[]{1, 22, 33, 44, 100}, r.radar);
        assertEquals(s.best, r.best);
        assertEquals("2025-01-02", r.dailyDate);
        assertTrue(r.dailyDone);
    }

    @Test
    public void recordStageKeepsTheBestScoreAndThisRunsTime() {
        SaveStore s = new SaveStore();
        s.recordStage("a", 2, 10);
        assertEquals("2,10", s.best.get("a"));
        s.recordStage("a", 1, 25000);
        // Fewer stars keep the best star count 2, but the time becomes this run's 25000.
        assertEquals("2,25000", s.best.get("a"));
        s.recordStage("a", 3, 40000);
        // More stars replace the count along with the time.
        assertEquals("3,40000", s.best.get("a"));
        s.best.put("b", "garbled");                     // an unreadable record counts as 0
        s.recordStage("b", 1, 5);
        assertEquals("1,5", s.best.get("b"));
    }

    @Test
    public void brokenOrPartialStateKeepsDefaults() {
        // Unparsable text leaves every field at its default: level 1, 0 stardust, 20 on each radar
        // axis, no records, empty date.
        SaveStore broken = loadState("not json");
        assertEquals(1, broken.focusLvl);
        assertEquals(0, broken.stardust);
        assertArrayEquals(new int[]{20, 20, 20, 20, 20}, broken.radar);
        assertTrue(broken.best.isEmpty());
        assertEquals("", broken.dailyDate);

        // Radar is read from an object keyed by axis index, so only index 2 changes to 70, and
        // missing fields keep their defaults.
        SaveStore partial = loadState("{\"stardust\":40,\"radar\":{\"2\":70},\"best\":{}}");
        assertEquals(40, partial.stardust);
        assertEquals(1, partial.focusLvl);
        assertEquals(0, partial.focus);
        assertArrayEquals(new int[]{20, 20, 70, 20, 20}, partial.radar);
        assertTrue(partial.best.isEmpty());
        assertEquals("", partial.dailyDate);
        assertFalse(partial.dailyDone);
    }
}
