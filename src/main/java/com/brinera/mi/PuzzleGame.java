/*
 * Holds one puzzle round: ids 0..total-1 are shuffled into tray, whose first trayIdx entries are
 * placed while the rest form the selectable remainder. selectSlot picks a remainder position.
 * placeAt accepts that piece only on its matching cell, swapping it into the placed prefix, while
 * misses and hints lower purity. start() resets everything and reshuffles with the seeded Random.
 */
package com.brinera.mi;

import java.util.Random;

/**
 * 拼图对局：N×N 棋盘，瓦片按打乱的顺序放在托盘中，逐个选中后放到正确格位。
 */
public class PuzzleGame {
    public final int[] tray;          // 托盘瓦片 id（洗牌后的队列）
    public int trayIdx;               // 已放置数量

    public final boolean[] locked;    // 已锁定槽
    public int sel;                   // 选中槽(托盘级, 0..remain-1)
    public double purity = 1.0;
    public int hints, missed;
    public boolean finished;
    public long startMs;

    public int pieceFlash = -1;     // 刚放置锁定的瓦片，用于闪烁提示
    public long pieceFlashT;
    public final Stage st;
    public final int g;
    public final int total;
    private final Random rng;

    public PuzzleGame(Stage st) {
        this.st = st;
        // Side is st.grid[0] clamped to 3..8, e.g. 10 gives 8 and 2 gives 3; a null stage or empty
        // grid uses 3.
        this.g = Math.max(3, Math.min(8, st != null && st.grid != null && st.grid.length > 0 ? st.grid[0] : 3));
        this.total = g * g;
        this.tray = new int[total];
        this.locked = new boolean[total];
        // Seed depends only on stageId, so a stage's first shuffle repeats every time; a null
        // stage seeds 7*17+11 = 130.
        this.rng = new Random((st == null ? 7 : st.stageId.hashCode()) * 17L + 11L);
        start();
    }

    public void start() {
        // 初始顺序
        for (int i = 0; i < total; i++) tray[i] = i;
        // Fisher-Yates 洗牌
        for (int i = total - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int tmp = tray[i]; tray[i] = tray[j]; tray[j] = tmp;
        }
        // 洗牌后 trayIdx=0 → remain()=total, sel 指托盘下标(0..total-1)
        for (int i = 0; i < total; i++) locked[i] = false;
        trayIdx = 0; missed = 0; hints = 0; purity = 1.0; finished = false;
        sel = -1; pieceFlash = -1;
        startMs = System.currentTimeMillis();
    }

    public int remain() { return total - trayIdx; }
    public int pieceAtSlot(int s) {  // 对剩余托盘中第 s 个瓦片
        int idx = trayIdx + s;
        return (s >= 0 && idx >= 0 && idx < total) ? tray[idx] : -1;
    }
    public void selectSlot(int s) { if (finished) return; if (s>=0 && s<(total-trayIdx)) sel = (sel==s? -1 : s); }
    public void clearSel() { sel = -1; }
    public int selPiece() { return sel<0 ? -1 : pieceAtSlot(sel); }
    /** 选中托盘瓦片后点击格位：放对返回 1，放错返回 0，无效操作返回 -1。 */
    public int placeAt(int piece) {
        if (finished) return -1;
        if (piece < 0 || piece >= total) return -1;
        int sp = selPiece();
        if (sp < 0) return -1;             // 未选/清空 → 空操作
        if (piece == sp) {                 // 仅正确瓦片可放置
            int ti = trayIdx + sel;
            // Moves the placed piece into the prefix: with trayIdx 2 and sel 3, tray[5] swaps with
            // tray[2], so the piece formerly at slot 0 lands at slot 2 once trayIdx becomes 3.
            int tmp = tray[ti]; tray[ti] = tray[trayIdx]; tray[trayIdx] = tmp;
            trayIdx++;
            locked[sp] = true;
            pieceFlash = sp; pieceFlashT = System.currentTimeMillis();
            sel = -1;
            if (trayIdx >= total) finished = true;
            return 1;
        }
        if (locked[piece]) return -1;      // 已锁定槽点了也忽略
        missed++; purity = Math.max(0, purity - 0.1); // 放错槽 → 不放置，只扣纯度
        sel = -1;
        return 0;
    }
    public void useHint() { hints++; purity = Math.max(0, purity - 0.05); }
    /**
     * Total 9 with 3 misses gives 9/12 = 0.75; hints do not affect it.
     */
    public double correctRate() { return total / Math.max(1.0, total + missed); }

    /** 放置进度分级 0..4。 */
    public int progressStep() {
        // Integer division: 5 of 9 placed gives 20/9 = 2, and 4 is reached only when every piece
        // is placed.
        return trayIdx * 4 / Math.max(1, total);
    }

    public long elapsedMs() { return System.currentTimeMillis() - startMs; }
}
