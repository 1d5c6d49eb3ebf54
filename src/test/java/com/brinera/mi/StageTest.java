/*
 * Tests stage import: the workshop page fills in and imports its sample, which then plays through
 * LevelPlayTest.playMemoryGrid, while Stage.Builder.importJson is checked for refused keys, types
 * and syntax and for clamped values.
 */
package com.brinera.mi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Workshop import: the sample plays through the UI; the Builder refuses, clamps and reports errors. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {

    @Test
    public void workshopSampleImportsAndPlaysToResult() throws Exception {
        Ui ui = Ui.start();
        LevelPlayTest.tapMenu(ui, 2);                         // 齿轮工坊
        assertEquals(GameView.S_WORK, ui.screen());
        int by = ui.at("workBtnY") + 24, bw = ui.at("workBtnW");
        // The two buttons are bw wide, starting at x 20 with 12 between, so the second centre is
        // 20 + bw + 12 + bw / 2.
        ui.tap(20 + bw + 12 + bw / 2f, by);                   // 复制示例
        assertEquals("已填入官方样例", Ui.get(ui.view, "toastMsg"));
        assertEquals(GameView.S_WORK, ui.screen());
        ui.tap(20 + bw / 2f, by);                             // 导入并试玩
        assertEquals(GameView.S_PLAY, ui.screen());
        MemoryGame m = (MemoryGame) Ui.get(ui.view, "mem");
        assertEquals(4, m.g);
        assertEquals(MemoryGame.M_GRID, m.mode);
        // The sample is a 4×4 grid level with 5 targets.
        assertEquals(5, m.targets.length);
        LevelPlayTest.playMemoryGrid(ui);
        assertEquals(GameView.S_RESULT, ui.screen());
        assertTrue(((SaveStore) Ui.get(ui.view, "save")).best.containsKey("custom_mem"));
    }

    @Test
    public void importRefusesUnknownKeyAndBadInput() {
        // Each message must name the fault: the unknown key, the unknown type, or JSON for cut-off
        // text.
        assertMessage("{\"stageId\":\"x\",\"speed\":3}", "speed");
        assertMessage("{\"type\":\"race\"}", "race");
        assertMessage("{\"type\":\"memory\",", "JSON");
    }

    @Test
    public void importClampsOutOfRangeValues() {
        Stage s = new Stage(new Stage.Builder().importJson("{\"grid\":[12,12],\"flashMs\":50,\"targets\":99,\"star3\":1.5}"));
        // Each value is clamped to its range: grid 12 to 8, flashMs 50 to 300, targets 99 to 30,
        // star3 1.5 to 1.0.
        assertEquals(8, s.grid[0]);
        assertEquals(300, s.flashMs);
        assertEquals(30, s.targets);
        assertEquals(1.0, s.star3, 0);
    }

    private static void assertMessage(String json, String part) {
        try {
            new Stage.Builder().importJson(json);
            fail("accepted " + json);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage() != null && e.getMessage().contains(part));
        }
    }
}
