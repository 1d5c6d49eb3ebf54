/*
 * Checks MemoryGame rules with no view: each test builds a game from a Stage.Builder and calls tap
 * directly. The return codes seen here are 0 for a refused tap, 1 for a tap taken, 2 for a flip
 * pair that does not match and 3 for the tap that ends the level.
 */
package com.brinera.mi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MemoryGame rules: seq order and retries, flip mismatches, grid miss costs, mirror mapping. */
@RunWith(RobolectricTestRunner.class)
public class MemoryGameTest {

    private static MemoryGame game(Stage.Builder b) {
        MemoryGame g = new MemoryGame(new Stage(b.type("memory").grid(4)));
        // Forcing the input phase skips the timed show phase, so taps count at once.
        g.phase = MemoryGame.PHASE_INPUT;
        return g;
    }

    @Test
    public void seqKeepsPositionOnWrongTapAndAdvancesRounds() {
        MemoryGame g = game(new Stage.Builder().subMode("seq").seqLen(3).rounds(2));
        // Any cell other than the first sequence cell, since the sequence waits at position 0.
        int wrong = (g.seq[0] + 1) % g.total;
        assertEquals(1, g.tap(wrong));
        assertEquals(0, g.seqPos);
        // A wrong tap costs 0.2 purity and keeps the position, so the same cell must still be
        // tapped.
        assertEquals(0.8, g.purity, 1e-9);
        for (int i = 0; i < 5; i++) g.tap(wrong);
        // Five more misses would reach 0.8 − 5 × 0.2 = −0.2; purity is held at 0.1 instead.
        assertEquals(0.1, g.purity, 1e-9);                    // floor
        assertEquals(6, g.miss);

        assertEquals(1, g.tap(g.seq[0]));
        assertEquals(1, g.seqPos);
        assertEquals(1, g.tap(g.seq[1]));
        assertEquals(1, g.tap(g.seq[2]));                     // round 1 complete
        assertEquals(1, g.round);
        assertEquals(MemoryGame.PHASE_SHOW, g.phase);
        // The sequence grows from 3 to 4 for the second round.
        assertEquals(4, g.seq.length);                        // one longer each round
        assertEquals(0, g.tap(g.seq[0]));                     // taps ignored while showing
        g.phase = MemoryGame.PHASE_INPUT;
        for (int i = 0; i < 3; i++) assertEquals(1, g.tap(g.seq[i]));
        assertEquals(3, g.tap(g.seq[3]));
        assertTrue(g.done);
        assertEquals(MemoryGame.PHASE_END, g.phase);
    }

    @Test
    public void flipMismatchWaitsThenCloses() {
        MemoryGame g = new MemoryGame(new Stage(new Stage.Builder().subMode("flip").grid(4)));
        assertTrue(g.isInput());                              // flip has no show phase
        int a = 0, b = 1;
        while (g.flipBoard[b] == g.flipBoard[a]) b++;
        int c = b + 1;
        assertEquals(1, g.tap(a));
        assertEquals(2, g.tap(b));
        assertTrue(g.flipWait);
        assertEquals(0, g.tap(c));                            // refused while waiting
        assertFalse(g.flipRevealed[c]);
        // The view would close the pair after the wait; the test calls it directly.
        g.closeFlips();
        assertFalse(g.flipRevealed[a]);
        assertFalse(g.flipRevealed[b]);
        int mate = 0;
        while (mate == a || g.flipBoard[mate] != g.flipBoard[a]) mate++;
        assertEquals(1, g.tap(a));
        assertEquals(1, g.tap(mate));
        assertTrue(g.flipLocked[a] && g.flipLocked[mate]);
        assertEquals(1, g.hits);
    }

    @Test
    public void flipOnAnOddGridLocksTheSpareCellAndEndsWhenAllPairsMatch() {
        MemoryGame g = new MemoryGame(new Stage(new Stage.Builder().subMode("flip").grid(3)));
        // A 3×3 grid has 9 cells, so 4 pairs fill cells 0 to 7 and cell 8 is marked −1 and locked
        // from the start.
        assertEquals(-1, g.flipBoard[8]);
        assertTrue(g.flipLocked[8]);
        int last = 0;
        for (int a = 0; a < 8; a++) {
            // Skips cells already locked as a matched mate.
            if (g.flipLocked[a]) continue;
            int mate = a + 1;
            while (g.flipBoard[mate] != g.flipBoard[a]) mate++;
            assertEquals(1, g.tap(a));
            last = g.tap(mate);
        }
        assertEquals(3, last);
        assertTrue(g.done);
        assertEquals(1.0, g.correctRate(), 1e-9);
    }

    @Test
    public void gridDecoyCostsMoreThanOtherMiss() {
        MemoryGame g = game(new Stage.Builder().subMode("gridFlash").targets(3).decoy(2));
        assertEquals(1, g.tap(g.decoys[0]));
        // A decoy takes purity to 0.75, then a plain miss to 0.60: the decoy cost 0.25, the plain
        // miss 0.15.
        assertEquals(0.75, g.purity, 1e-9);
        int other = 0;
        while (contains(g.targets, other) || contains(g.decoys, other)) other++;
        assertEquals(1, g.tap(other));
        assertEquals(0.60, g.purity, 1e-9);
        // A cell scores once, so the repeat tap is refused and the miss count stays 2.
        assertEquals(0, g.tap(g.decoys[0]));                  // each cell scores once
        assertEquals(2, g.miss);
        assertEquals(1, g.tap(g.targets[0]));
        assertEquals(1, g.tap(g.targets[1]));
        assertEquals(3, g.tap(g.targets[2]));
        assertTrue(g.done);
    }

    @Test
    public void mirrorCountsTheRowMirroredCell() {
        MemoryGame g = game(new Stage.Builder().subMode("mirror").targets(1).decoy(0));
        // The mirror flips the row and keeps the column, e.g. g = 4, t = 1 (row 0, col 1) gives m
        // = 3 × 4 + 1 = 13.
        int t = g.targets[0], m = (g.g - 1 - t / g.g) * g.g + t % g.g;
        assertEquals(1, g.tap(t));                            // the shown cell itself is a miss
        assertEquals(1, g.miss);
        assertEquals(3, g.tap(m));
        assertEquals(1, g.hits);
        assertTrue(g.done);
    }

    private static boolean contains(int[] a, int v) { for (int x : a) if (x == v) return true; return false; }
}
