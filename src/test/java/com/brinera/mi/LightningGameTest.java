/*
 * Exercises LightningGame directly: whole bolt levels are played by tapping pairs found with
 * LevelPlayTest.movablePair or else fogged tiles, and hand-built boards check the routes findPath
 * accepts and refuses. Boards are flat row-major arrays where 0 is empty, so a cell is r × n + c,
 * and lit is filled where a test sets the board itself so fog plays no part. The last test runs
 * through the UI and forces the deadline.
 */
package com.brinera.mi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LightningGame: bolt levels clear to an empty board; links run through the outer ring, at most two corners. */
@RunWith(RobolectricTestRunner.class)
public class LightningGameTest {

    @Test
    public void boltLevelPlayedToTheEndLeavesEmptyBoard() {
        List<Stage> all = Levels.all();
        for (String id : new String[]{"ll_g1_s2", "ll_g1_s5", "ll_g1_s7", "ll_g1_s11"}) {
            Stage st = null;
            // The last stage with a matching id wins; st stays null if the id is missing.
            for (Stage s : all) if (s.stageId.equals(id)) st = s;
            LightningGame g = new LightningGame(st);
            int flagged = 0;
            for (int i = 0; i < g.total; i++) if (g.bolt[i]) flagged++;
            // Both tiles of each bolt pair carry the flag, so flags number twice the bolt pairs.
            assertEquals(id, 2 * g.boltPairs, flagged);
            for (int step = 0; step < 500 && !g.done; step++) {
                // Through every reshuffle, both tiles of a type are flagged or neither is.
                for (int a = 0; a < g.total; a++) for (int b = 0; b < g.total; b++)
                    if (g.board[a] != 0 && g.board[a] == g.board[b]) assertEquals(id, g.bolt[a], g.bolt[b]);
                int[] pair = LevelPlayTest.movablePair(g);
                // Two taps on a linkable pair clear it, and the scan starts again on the changed
                // board.
                if (pair != null) { g.tap(pair[0]); g.tap(pair[1]); continue; }
                int fogged = -1;
                for (int i = 0; i < g.total && fogged < 0; i++) if (g.board[i] != 0 && !g.lit[i]) fogged = i;
                assertTrue(id + ": stuck with no move", fogged >= 0);
                g.tap(fogged);
            }
            assertTrue(id, g.done);
            assertEquals(id, g.totalPairs, g.cleared);
            assertEquals(id, 0, g.missed);
            // Bolt pairs cleared may be fewer than the bolt pairs set, but not more.
            assertTrue(id + " bolts " + g.boltCleared, g.boltCleared <= g.boltPairs);
            int[] empty = new int[g.total];
            assertArrayEquals(id + " " + Arrays.toString(g.board), empty, g.board);
        }
    }

    @Test
    public void topRowPairLinksThroughTheRing() {
        LightningGame g = new LightningGame(new Stage(new Stage.Builder().type("lightning").grid(4).pairs(8)));
        int[] b = new int[16];
        for (int i = 0; i < 16; i++) b[i] = 3 + i;           // every other cell full, all types distinct
        // Cells 0 and 2 are both type 1 with cell 1 between them, so no straight link exists and
        // the path must leave through the ring above row 0 and come back, turning twice.
        b[0] = 1; b[1] = 2; b[2] = 1;
        g.board = b;
        Arrays.fill(g.lit, true);
        assertNotNull(g.findPath(0, 2));
        g.tap(0);
        g.tap(2);
        assertEquals(0, g.board[0]);
        assertEquals(0, g.board[2]);
        assertEquals(1, g.cleared);
    }

    @Test
    public void oneCornerPathLinksWhenTheOtherCornerIsBlocked() {
        LightningGame g = new LightningGame(new Stage(new Stage.Builder().type("lightning").grid(5).pairs(12)));
        // Only cell 11 is empty: 12 → 11 → 16 turns once at 11, while the other corner (17) and cell 7 are full.
        int[] b = new int[25];
        for (int i = 0; i < 25; i++) b[i] = 2 + i;
        b[11] = 0; b[12] = 1; b[16] = 1;
        g.board = b;
        Arrays.fill(g.lit, true);
        // The path lists the start, the turning cell and the end.
        assertArrayEquals(new int[]{12, 11, 16}, g.findPath(12, 16));
    }

    @Test
    public void pairNeedingThreeCornersIsRefused() {
        LightningGame g = new LightningGame(new Stage(new Stage.Builder().type("lightning").grid(4).pairs(8)));
        // X = 2, A/B = 1, . = empty:  XXXX / XA.X / XX.. / XXXB. A→right→down→right→down takes three corners.
        int[] b = {2, 2, 2, 2,  2, 1, 0, 2,  2, 2, 0, 0,  2, 2, 2, 1};
        g.board = b;
        Arrays.fill(g.lit, true);
        // Clearing every bolt flag keeps bolt handling out of these taps.
        Arrays.fill(g.bolt, false);
        assertNull(g.findPath(5, 15));
        g.tap(5);
        g.tap(15);
        // A refused link counts one miss and both tiles stay on the board.
        assertEquals(1, g.missed);
        assertEquals(1, g.board[5]);
        assertEquals(1, g.board[15]);
    }

    @Test
    public void runningOutOfTimeShowsTheResultWithPurityFloorAtZero() {
        Ui ui = LevelPlayTest.open(1, 0);                     // ll_g1_s1: 8 pairs, no fog
        LightningGame g = (LightningGame) Ui.get(ui.view, "lnk");
        for (int miss = 0; miss < 12; miss++) {
            int a = 0, b = 1;
            while (g.board[b] == g.board[a]) b++;
            LevelPlayTest.tapCell(ui, a, g.g);
            LevelPlayTest.tapCell(ui, b, g.g);
        }
        assertEquals(12, g.missed);
        assertEquals(GameView.S_PLAY, ui.screen());
        // Setting the deadline to now makes the next frame find the time run out.
        g.deadline = System.currentTimeMillis();
        ui.idle(200);                                         // frames only, no tap
        assertEquals(GameView.S_RESULT, ui.screen());
        // Twelve misses leave purity held at 0, not below.
        assertEquals(0.0, (Double) Ui.get(ui.view, "resPure"), 0);
    }
}
