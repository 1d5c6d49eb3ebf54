/*
 * Plays whole levels through the running activity: the shared Ui helper starts MainActivity, and
 * open and enter tap from the menu through the map and level list to the play screen. Each test
 * then reads the live game object from the view by reflection to pick the right cells, taps them
 * at design coordinates, and checks the screen reached, the result values and what SaveStore kept.
 * The helpers open, enter, tapMenu, tapCell, playMemoryGrid and movablePair are reused by the
 * other test classes.
 */
package com.brinera.mi;

import static org.junit.Assert.*;

import android.view.MotionEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Levels played from the menu through MainActivity and GameView, touched at design coordinates. */
@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest {

    @Test
    public void memoryLevelPlaysToResultAndSavesGrowth() throws Exception {
        Ui ui = open(0, 1);                                   // mm_g1_s2: gridFlash 3×3, 3 targets
        SaveStore s = (SaveStore) Ui.get(ui.view, "save");
        // The radar array is cloned so the baseline stays fixed if play changes s.radar in place.
        long focus0 = s.focus; int dust0 = s.stardust; int[] radar0 = s.radar.clone();
        playMemoryGrid(ui);
        assertEquals(GameView.S_RESULT, ui.screen());
        int stars = (Integer) Ui.get(ui.view, "resStars");
        assertEquals(3, stars);                               // no misses, no time reference
        assertTrue(s.best.containsKey("mm_g1_s2"));
        // Focus gain is 130 scaled by stars: with 3 stars, 3 × 0.7 / 3 + 0.3 = 1.0 gives 130; one
        // star would give round(130 × 0.5333) = 69.
        assertEquals(focus0 + Math.round(130 * (stars * 0.7 / 3 + 0.3)), s.focus);
        // Stardust is 10 per star, so 30 here.
        assertEquals(dust0 + stars * 10, s.stardust);
        // This memory level adds 5 to the first two radar axes and leaves the third unchanged.
        assertEquals(radar0[0] + 5, s.radar[0]);
        assertEquals(radar0[1] + 5, s.radar[1]);
        assertEquals(radar0[2], s.radar[2]);
        // 130 focus passes needExp(1) = 80: the level rises until the next need is not met.
        assertTrue(s.focusLvl > 1);
        assertTrue(s.focus < SaveStore.needExp(s.focusLvl));
        // A fresh SaveStore loaded from the activity shows the result was written to storage, not
        // only held in the view's copy.
        SaveStore stored = new SaveStore();
        stored.load(ui.activity);
        assertEquals(s.focusLvl, stored.focusLvl);
        assertEquals(s.focus, stored.focus);
        assertTrue(stored.best.containsKey("mm_g1_s2"));
    }

    @Test
    public void lightningLevelPlaysToResult() {
        Ui ui = open(1, 4);                                   // ll_g1_s5: bolts and fog
        LightningGame g = (LightningGame) Ui.get(ui.view, "lnk");
        // Each step clears one linkable pair or taps a fogged tile; the 300 cap ends a loop that
        // never reaches the result screen, and the asserts below then fail.
        for (int step = 0; step < 300 && ui.screen() == GameView.S_PLAY; step++) {
            int[] pair = movablePair(g);
            if (pair != null) { tapCell(ui, pair[0], g.g); tapCell(ui, pair[1], g.g); continue; }
            int fogged = -1;
            // Fogged means a non-zero tile that is not lit; if none exists while no pair links,
            // the board is stuck and the test fails.
            for (int i = 0; i < g.total && fogged < 0; i++) if (g.board[i] != 0 && !g.lit[i]) fogged = i;
            assertTrue("no move and nothing to light", fogged >= 0);
            tapCell(ui, fogged, g.g);
        }
        assertEquals(GameView.S_RESULT, ui.screen());
        // Only linkable equal pairs were tapped, so every pair is cleared and none counts as a
        // miss.
        assertEquals(g.totalPairs, g.cleared);
        assertEquals(0, g.missed);
        assertTrue(((SaveStore) Ui.get(ui.view, "save")).best.containsKey("ll_g1_s5"));
    }

    @Test
    public void jigsawByTapWithOneMisplacedPiece() {
        Ui ui = open(2, 0);
        PuzzleGame g = (PuzzleGame) Ui.get(ui.view, "puz");
        // Adding 1 modulo total gives a cell other than the piece's own, e.g. piece 8 of 9 cells
        // goes to cell 0.
        int piece = g.pieceAtSlot(0), wrong = (piece + 1) % g.total;
        tapSlot(ui, 0);
        tapCell(ui, wrong, g.g);
        // One wrong drop counts a miss, drops purity to 0.9 and leaves the piece in the tray at
        // index 0.
        assertEquals(1, g.missed);
        assertEquals(0.9, g.purity, 1e-9);
        assertEquals(0, g.trayIdx);
        assertTrue(String.valueOf(Ui.get(ui.view, "toastMsg")).contains("失误 1"));
        playPuzzle(ui, false);
        assertEquals(GameView.S_RESULT, ui.screen());
        // The result screen carries the purity unchanged, since the rest of the puzzle was placed
        // without misses.
        assertEquals(0.9, (Double) Ui.get(ui.view, "resPure"), 1e-9);
        assertTrue(((SaveStore) Ui.get(ui.view, "save")).best.containsKey("pj_g1_s1"));
    }

    @Test
    public void jigsawByDrag() {
        Ui ui = open(2, 0);
        playPuzzle(ui, true);
        assertEquals(GameView.S_RESULT, ui.screen());
        assertEquals(0, ((PuzzleGame) Ui.get(ui.view, "puz")).missed);
    }

    @Test
    public void resultButtonsRestartNextAndBackToMapWithInterstitial() {
        Ui ui = open(2, 0);
        // Kept to show that restarting reuses the same Stage object.
        Stage first = (Stage) Ui.get(ui.view, "pendingStage");
        playPuzzle(ui, false);
        assertEquals(GameView.S_RESULT, ui.screen());
        // Button geometry comes from the view's layout helpers; the first button starts 12 inside
        // the dialog's left edge around centre x 195, and 197 lands just right of centre for the
        // middle button.
        int by = ui.at("resultBtnY") + 23, bw = ui.at("resultBtnW");
        int xs = 195 - ui.at("resultDw") / 2 + 12, xm = 197;

        Object before = Ui.get(ui.view, "puz");
        ui.tap(xs + bw / 2f, by);                             // 再来一次
        assertEquals(GameView.S_PLAY, ui.screen());
        assertSame(first, Ui.get(ui.view, "pendingStage"));
        // Restart builds a new PuzzleGame with an empty tray index rather than resetting the old
        // one.
        assertNotSame(before, Ui.get(ui.view, "puz"));
        assertEquals(0, ((PuzzleGame) Ui.get(ui.view, "puz")).trayIdx);

        playPuzzle(ui, false);
        ui.tap(xm + bw / 2f, by);                             // 下一关
        assertEquals(GameView.S_PLAY, ui.screen());
        assertEquals("pj_g1_s2", ((Stage) Ui.get(ui.view, "pendingStage")).stageId);

        playPuzzle(ui, false);
        assertEquals(GameView.S_RESULT, ui.screen());
        // After this result an interstitial is held in the static field of GdtAds.
        Object ad = Ui.get(GdtAds.class, "interstitial");
        assertNotNull(ad);
        ui.tap(195, ui.at("resultBackY") + 23);   // 返回地图
        assertEquals(GameView.S_MAP, ui.screen());
        // Leaving to the map clears the pending stage, and the ad field then holds a different
        // object than before.
        assertNull(Ui.get(ui.view, "pendingStage"));
        Object next = Ui.get(GdtAds.class, "interstitial");
        assertNotNull(next);
        assertNotSame("the loaded interstitial was shown and replaced", ad, next);
    }

    @Test
    public void pauseContinuesRestartsAndQuits() {
        Ui ui = open(2, 0);
        PuzzleGame g = (PuzzleGame) Ui.get(ui.view, "puz");
        int piece = g.pieceAtSlot(0);
        tapSlot(ui, 0);
        // One correct placement makes trayIdx 1, so the continue path can show that progress was
        // kept.
        tapCell(ui, piece, g.g);
        assertEquals(1, g.trayIdx);

        // (351, 46) is the pause control at the top right of the play screen.
        ui.tap(351, 46);
        assertEquals(GameView.S_PAUSE, ui.screen());
        ui.tap(195, pauseBtnY(ui, 0) + 24);                   // 继续
        assertEquals(GameView.S_PLAY, ui.screen());
        assertSame(g, Ui.get(ui.view, "puz"));
        assertEquals(1, g.trayIdx);

        ui.tap(351, 46);
        ui.tap(195, pauseBtnY(ui, 1) + 24);                   // 重开
        assertEquals(GameView.S_PLAY, ui.screen());
        PuzzleGame again = (PuzzleGame) Ui.get(ui.view, "puz");
        assertNotSame(g, again);
        assertEquals(0, again.trayIdx);
        assertEquals("pj_g1_s1", ((Stage) Ui.get(ui.view, "pendingStage")).stageId);

        ui.tap(351, 46);
        ui.tap(195, pauseBtnY(ui, 2) + 24);                   // 退出关卡
        assertEquals(GameView.S_MAP, ui.screen());
        assertNull(Ui.get(ui.view, "pendingStage"));
        // Quitting drops both the stage and the puzzle game.
        assertNull(Ui.get(ui.view, "puz"));
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Menu "开始闯关", map card, list row; returns on the play screen. */
    static Ui open(int card, int row) {
        Ui ui = Ui.start();
        assertEquals(GameView.S_MENU, ui.screen());
        enter(ui, card, row);
        return ui;
    }

    /** From the menu: "开始闯关", map card, list row; ends on the play screen. */
    static void enter(Ui ui, int card, int row) {
        tapMenu(ui, 0);
        assertEquals(GameView.S_MAP, ui.screen());
        int mapTop = ui.at("mapTop"), mapGap = ui.at("mapGap");
        // Map cards are 80 high with mapGap between them, and +40 aims at a card's middle, e.g.
        // card 2 is at mapTop + 2 × (80 + mapGap) + 40.
        ui.tap(195, mapTop + card * (80 + mapGap) + 40);
        assertEquals(GameView.S_LIST, ui.screen());
        int top = ui.at("listTop"), rh = ui.at("listRowH");
        // Rows are rh apart and the tap lands (rh − 8) / 2 below a row's top, e.g. 31 for rh = 70.
        ui.tap(195, top + row * rh + (rh - 8) / 2f);
        assertEquals(GameView.S_PLAY, ui.screen());
    }

    static void tapMenu(Ui ui, int i) {
        ui.tap(195, ui.at("menuBtnY", i) + 29);
    }

    static void tapCell(Ui ui, int cell, int n) { float[] c = ui.cell(cell, n); ui.tap(c[0], c[1]); }

    /** Sleeps through the real-time show phase, then taps every target. */
    static void playMemoryGrid(Ui ui) throws InterruptedException {
        MemoryGame m = (MemoryGame) Ui.get(ui.view, "mem");
        // The show phase runs on wall-clock time, so the thread really sleeps: flashMs but at
        // least 300, plus 400 spare, e.g. 1200 ms for flashMs 800.
        Thread.sleep(Math.max(300, m.st.flashMs) + 400);
        // Running the looper afterwards lets the view's frames move the game out of the show
        // phase.
        ui.idle(200);
        assertTrue("show phase over", m.isInput());
        for (int t : m.targets) tapCell(ui, t, m.g);
    }

    static int[] movablePair(LightningGame g) {
        // Scans pairs in index order and returns the first two active cells of equal type that
        // findPath can link; null means no pair links now.
        for (int a = 0; a < g.total; a++) if (g.cellActive(a))
            for (int b = a + 1; b < g.total; b++)
                if (g.cellActive(b) && g.board[a] == g.board[b] && g.findPath(a, b) != null) return new int[]{a, b};
        return null;
    }

    private static void tapSlot(Ui ui, int s) { float[] p = slot(ui, s); ui.tap(p[0], p[1]); }

    private static float[] slot(Ui ui, int s) {
        int ps = ui.at("puzzlePieceSize");
        return new float[]{ui.at("puzzleSlotX", s) + ps / 2f, ui.at("puzzleSlotY", s) + ps / 2f};
    }

    private static int pauseBtnY(Ui ui, int i) { return ui.at("pauseBtnY", i); }

    /** Places every tray piece on its cell: tap slot 0 then the cell, or drag the last slot onto it. */
    private static void playPuzzle(Ui ui, boolean drag) {
        PuzzleGame g = (PuzzleGame) Ui.get(ui.view, "puz");
        for (int step = 0; step < 100 && ui.screen() == GameView.S_PLAY; step++) {
            // Drag mode takes the last remaining slot and tap mode slot 0, e.g. with 3 pieces left
            // the drag starts at slot 2.
            int placed = g.trayIdx, s = drag ? g.remain() - 1 : 0;
            float[] from = slot(ui, s), to = ui.cell(g.pieceAtSlot(s), g.g);
            if (drag) {
                ui.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
                ui.touch(MotionEvent.ACTION_MOVE, from[0], from[1] - 40);
                ui.touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
                ui.touch(MotionEvent.ACTION_UP, to[0], to[1]);
                ui.idle(100);
            } else {
                ui.tap(from[0], from[1]);
                ui.tap(to[0], to[1]);
            }
            // Every step must place exactly one piece; the 100 cap ends the loop if the result
            // screen never comes.
            assertEquals("piece placed", placed + 1, g.trayIdx);
        }
    }
}
