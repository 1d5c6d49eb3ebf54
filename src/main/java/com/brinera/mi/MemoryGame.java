/*
 * Runs one memory-training stage in one of four modes chosen from the stage's sub-mode, with all
 * tunable sizes and timings taken from the Stage. newRound deals the board, and tick moves the
 * game from the show phase to the answer phase on a timer. While showing, isLit and isDecoy drive
 * rendering. tap then routes each answer to the seq, flip or grid/mirror handler. Those handlers
 * update the shared score fields (hits, combo, miss, purity) and switch to PHASE_END once the
 * stage is complete.
 */
package com.brinera.mi;

import java.util.Random;

/**
 * 记忆训练（seq / flip / grid / mirror）。
 *
 * grid / mirror：先放一组目标格闪给孩子“背下来”，随后撤下引导、
 * 进入盲选；flip：翻牌配对，所见即所记；seq：闪烁顺序并复现。
 */
public class MemoryGame {

    /**
     * Phases move SHOW → INPUT by tick and INPUT → END inside a tap handler; in seq mode each new
     * round goes back to SHOW, while flip starts directly in INPUT.
     */
    public static final int PHASE_SHOW = 0;   // 展示目标，请孩子记住
    public static final int PHASE_INPUT = 1;  // 孩子作答
    public static final int PHASE_END  = 2;

    /**
     * modeOf maps the sub-mode string to one of these, and any unrecognised or null value falls
     * back to M_GRID.
     */
    public static final int M_SEQ = 0, M_FLIP = 1, M_GRID = 2, M_MIRROR = 3;

    public final Stage st;
    public final int g;
    public final int total;
    public final int mode;          // M_* 之一
    public int phase = PHASE_SHOW;

    // —— 网格通用 ——
    public int[] targets;           // 需要点亮的格子
    /**
     * Targets and decoys never overlap, because both are cut from consecutive slices of one
     * shuffled pool.
     */
    public int[] decoys;            // 干扰项（误点扣纯度）
    public boolean[] hit;           // 已点亮/命中

    // —— 序列 ——
    public int[] seq;               // 闪烁顺序（grid index）
    public int seqPos;              // 孩子复现到第几个

    // —— 翻牌 ——
    public int[] flipBoard;         // 每格对应成对图案 id
    public boolean[] flipRevealed;  // 当前临时翻开
    public boolean[] flipLocked;    // 已配对锁定
    /**
     * Cell indices of the face-up cards in the current attempt, -1 when that slot is empty.
     */
    public int flipOpenA = -1, flipOpenB = -1;
    /**
     * While set, tapFlip ignores every tap until closeFlips is called, so the UI must call it
     * after showing a mismatch.
     */
    public boolean flipWait;        // 翻错后等待收回

    public final int rounds;
    public int round, hits, combo, maxCombo, miss;
    /**
     * Starts at 1.0 and drops on every miss by a mode-specific amount, floored at 0.1 (0.2 in flip
     * mode).
     */
    public double purity = 1.0;
    public boolean done;
    /**
     * pulseCell, lastPulse and pulseT describe the most recent tap so the renderer can flash
     * feedback on that cell.
     */
    public int pulseCell = -1, lastPulse;   // 0 中性 1 命中 2 误点
    public long pulseT;

    private long showStart;         // 展示阶段起始
    private final Random rng;
    private long noteMs, noteGapMs;

    public MemoryGame(Stage st) {
        this.st = st;
        this.g = st.grid[0];
        this.total = g * g;
        this.mode = modeOf(st.subMode);
        // The seed comes only from stageId, so building the same stage again deals the same
        // boards.
        this.rng = new Random(st.stageId.hashCode() * 31 + 7);

        // Only seq mode plays several rounds; every other mode is a single board.
        this.rounds = (mode == M_SEQ) ? Math.max(1, st.rounds) : 1;
        // The note length is clamped to 260–700 ms and the gap is 40% of seqGapMs with a 120 ms
        // floor, e.g. seqGapMs=500 gives 500 ms lit plus 200 ms dark.
        this.noteMs = Math.max(260, Math.min(700, st.seqGapMs));
        this.noteGapMs = Math.max(120, Math.round(st.seqGapMs * 0.4f));

        newRound();
    }

    public static int modeOf(String sub) {
        if ("seq".equals(sub)) return M_SEQ;
        if ("flip".equals(sub)) return M_FLIP;
        if ("mirror".equals(sub)) return M_MIRROR;
        return M_GRID;
    }

    /** 是否处于展示阶段 */
    public boolean isShowing() { return phase == PHASE_SHOW; }
    /** 是否处于作答阶段 */
    public boolean isInput() { return phase == PHASE_INPUT; }

    public void newRound() {
        hit = new boolean[total];
        targets = new int[0]; decoys = new int[0]; lastPulse = 0; pulseCell = -1;
        flipBoard = null; flipRevealed = null; flipLocked = null;
        flipOpenA = -1; flipOpenB = -1; flipWait = false;

        if (mode == M_SEQ) {
            // The sequence grows by one each round and is capped at total-1, e.g. a 3×3 grid with
            // seqLen 4 gives 4, 5, 6… up to 8; cells are distinct because they come from a
            // shuffled pool.
            int len = Math.min(total - 1, Math.max(3, st.seqLen) + round);
            seq = new int[len];
            int[] pool = shuffled(total);
            for (int i = 0; i < len; i++) seq[i] = pool[i];
            seqPos = 0;
            // Accumulates over rounds so correctRate measures hits against every note of every
            // round, e.g. lengths 3 and 4 give 7.
            expectedHits += len;
            phase = PHASE_SHOW;
            showStart = System.currentTimeMillis();
        } else if (mode == M_FLIP) {
            // On a 3×3 grid this gives 4 pairs (8 ids) for 9 cells; the floor of 2 pairs sets the
            // minimum.
            int pairs = Math.max(2, total / 2);
            flipBoard = new int[total];
            int[] ids = new int[pairs * 2];
            for (int i = 0; i < pairs; i++) { ids[i * 2] = i; ids[i * 2 + 1] = i; }
            shuffleArr(ids);
            // On an odd grid the last cell has no partner: it holds -1 and starts locked.
            for (int i = 0; i < total; i++) flipBoard[i] = i < ids.length ? ids[i] : -1;
            flipRevealed = new boolean[total];
            flipLocked = new boolean[total];
            // Pre-locking the spare cell lets allLocked finish the game without it ever being
            // matched.
            if (ids.length < total) flipLocked[total - 1] = true;
            phase = PHASE_INPUT;
        } else {
            // grid / mirror：展示阶段闪烁目标 + 干扰项，供孩子短时记忆。
            int nTarget = Math.max(1, Math.min(st.targets, total - 1));
            // Decoys are capped so that at least one cell stays neither target nor decoy.
            int nDecoy = Math.max(0, Math.min(st.decoy, total - nTarget - 1));
            int[] pool = shuffled(total);
            targets = new int[nTarget]; decoys = new int[nDecoy];
            for (int i = 0; i < nTarget; i++) targets[i] = pool[i];
            for (int i = 0; i < nDecoy; i++) decoys[i] = pool[nTarget + i];
            expectedHits = nTarget;
            phase = PHASE_SHOW;
            showStart = System.currentTimeMillis();
        }
    }

    private int[] shuffled(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        shuffleArr(a);
        return a;
    }

    private void shuffleArr(int[] a) {
        // Fisher–Yates shuffle driven by the seeded rng.
        for (int i = a.length - 1; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            int t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }

    /** 每帧推进展示计时；展示完毕切入作答阶段 */
    public void tick() {
        // Flip mode never enters SHOW, so this is a no-op there.
        if (phase != PHASE_SHOW) return;
        long spent = System.currentTimeMillis() - showStart;
        if (mode == M_SEQ) {
            // The show lasts one note-plus-gap period per element, e.g. 4 notes × 700 ms = 2800
            // ms.
            long total = seq.length * (noteMs + noteGapMs);
            if (spent >= total) phase = PHASE_INPUT;
        } else {
            // Grid and mirror show the board for flashMs, never less than 300 ms.
            if (spent >= Math.max(300, st.flashMs)) phase = PHASE_INPUT;
        }
    }

    /** 展示阶段：此刻该格是否正在亮起（用于渲染） */
    public boolean isLit(int cell) {
        if (phase != PHASE_SHOW) return false;
        if (mode == M_SEQ) {
            long spent = System.currentTimeMillis() - showStart;
            // idx is the current note slot and within is the offset inside it, e.g. spent=1600
            // with a 700 ms period gives idx 2 and within 200, so seq[2] is lit if noteMs > 200.
            int idx = (int) (spent / (noteMs + noteGapMs));
            if (idx < 0 || idx >= seq.length) return false;
            long within = spent % (noteMs + noteGapMs);
            return within < noteMs && seq[idx] == cell;
        }
        for (int t : targets) if (t == cell) return true;
        return false;
    }

    /** 展示阶段是否显示为干扰 */
    public boolean isDecoy(int cell) {
        if (phase != PHASE_SHOW) return false;
        for (int d : decoys) if (d == cell) return true;
        return false;
    }

    /** 孩子点格，返回事件码 */
    public int tap(int cell) {
        // Out-of-range cells and taps outside the answer phase return 0 without touching the
        // score.
        if (phase != PHASE_INPUT || cell < 0 || cell >= total) return 0;
        if (mode == M_FLIP) return tapFlip(cell);
        if (mode == M_SEQ) return tapSeq(cell);
        return tapGrid(cell, mode == M_MIRROR);
    }

    // —— 序列复现 ——
    // 返回 0 无效 / 1 继续（正确或误点） / 3 全通
    private int tapSeq(int cell) {
        if (seq == null || seqPos >= seq.length) return 0;
        pulseT = System.currentTimeMillis(); pulseCell = cell;
        // Only the next expected cell advances seqPos; a wrong tap leaves the position unchanged
        // so the child can retry it.
        if (cell == seq[seqPos]) {
            hits++; combo++; maxCombo = Math.max(maxCombo, combo);
            seqPos++; lastPulse = 1;
            if (seqPos >= seq.length) {
                if (round + 1 >= rounds) { done = true; phase = PHASE_END; return 3; }
                // newRound resets phase to SHOW, so the next, longer sequence is played before
                // input resumes.
                round++; newRound();
                return 1;
            }
            return 1;
        }
        miss++; combo = 0; lastPulse = 2;
        // Each wrong tap costs 0.2 purity, floored at 0.1.
        purity = Math.max(0.1, purity - 0.2);
        return 1; // 误点后可继续作答当前位置
    }

    // —— grid / mirror 网格 ——
    // 返回 0 无效 / 1 命中或误点 / 3 全部命中完成
    private int tapGrid(int cell, boolean mirror) {
        // A cell can be answered only once; a repeat tap returns 0 and is not counted as a miss.
        if (hit[cell]) return 0;
        hit[cell] = true;
        // In mirror mode the tapped cell is scored against its vertical reflection, so tapping the
        // reflection of a target counts as a hit.
        int cue = mirror ? mirrorCell(cell) : cell;
        pulseT = System.currentTimeMillis(); pulseCell = cell;
        if (contains(targets, cue)) {
            hits++; combo++; maxCombo = Math.max(maxCombo, combo);
            lastPulse = 1;
        } else if (contains(decoys, cue)) {
            miss++; combo = 0; lastPulse = 2;
            // Tapping a shown decoy costs 0.25, more than the 0.15 charged for an empty cell.
            purity = Math.max(0.1, purity - 0.25);
        } else {
            miss++; combo = 0; lastPulse = 2;
            purity = Math.max(0.1, purity - 0.15);
        }
        // Misses never end the board; it ends only when every target has been found.
        if (foundTargets(mirror) >= targets.length) {
            done = true; phase = PHASE_END; return 3;
        }
        return 1;
    }

    private int foundTargets(boolean mirror) {
        int n = 0;
        for (int t : targets) {
            // mirrorCell is its own inverse, so checking hit at mirror(t) finds exactly the cells
            // tapped to answer target t.
            int check = mirror ? mirrorCell(t) : t;
            if (check >= 0 && check < total && hit[check]) n++;
        }
        return n;
    }

    /** 对外：grid/mirror 已找到的目标数 */
    public int foundCount() {
        return foundTargets(mode == M_MIRROR);
    }

    // —— flip 翻牌 ——
    // 返回 0 无效 / 1 翻开或继续 / 2 配对失败待回收 / 3 全部配对成功
    private int tapFlip(int cell) {
        // Locked cells, including the pre-locked spare cell, and taps made while a mismatch is
        // pending are ignored.
        if (flipLocked[cell] || flipWait) return 0;
        pulseT = System.currentTimeMillis(); pulseCell = cell;
        if (flipOpenA < 0) { flipOpenA = cell; flipRevealed[cell] = true; lastPulse = 0; return 1; }
        if (cell == flipOpenA) return 0;
        flipOpenB = cell; flipRevealed[cell] = true;
        // Matching compares pattern ids, and two cards with the same id form a pair.
        if (flipBoard[cell] == flipBoard[flipOpenA]) {
            flipLocked[cell] = true; flipLocked[flipOpenA] = true;
            flipOpenA = -1; flipOpenB = -1;
            hits++; combo++; maxCombo = Math.max(maxCombo, combo);
            lastPulse = 1;
            if (allLocked()) { done = true; phase = PHASE_END; return 3; }
            return 1;
        }
        miss++; combo = 0; lastPulse = 2;
        purity = Math.max(0.2, purity - 0.08);
        // Both cards stay revealed with flipOpenA/B set until closeFlips hides them.
        flipWait = true;
        return 2;
    }

    private boolean allLocked() {
        // Returns true only when every cell, including any spare -1 cell, is locked.
        for (boolean l : flipLocked) if (!l) return false;
        return true;
    }

    /** 翻错后收回两张已翻开的牌 */
    public void closeFlips() {
        // Hides only the cards of the failed attempt; locked pairs keep their revealed flag.
        if (flipOpenA >= 0) flipRevealed[flipOpenA] = false;
        if (flipOpenB >= 0) flipRevealed[flipOpenB] = false;
        flipOpenA = -1; flipOpenB = -1; flipWait = false;
    }

    // —— helpers ——
    private int mirrorCell(int cell) {
        // Flips rows top to bottom and keeps the column, e.g. g=4 maps cell 1 (row 0, col 1) to 13
        // (row 3, col 1).
        int r = cell / g, c = cell % g;
        return (g - 1 - r) * g + c;
    }

    private static boolean contains(int[] arr, int v) {
        for (int x : arr) if (x == v) return true;
        return false;
    }

    /** 答对率 */
    public double correctRate() {
        // Seq mode is correct taps over all expected notes, e.g. 6 hits of 7 gives about 0.86;
        // min(1, …) caps the result.
        if (mode == M_SEQ) return Math.min(1, hits / (double) Math.max(1, expectedHits));
        if (mode == M_FLIP) {
            // Flip mode counts locked cells over all cells, so an odd grid's pre-locked spare cell
            // is included.
            int locked = 0; for (boolean l : flipLocked) if (l) locked++;
            return Math.min(1, locked / (double) Math.max(1, total));
        }
        return Math.min(1, hits / (double) Math.max(1, targets.length));
    }

    /**
     * This field is written only by newRound; seq mode adds each round's length while grid mode
     * overwrites it.
     */
    private int expectedHits;

    public String statusText() {
        if (mode == M_SEQ) {
            if (phase == PHASE_SHOW)
                return "第 " + (round + 1) + "/" + rounds + " 轮 · 记住这串光点…";
            return "第 " + (round + 1) + "/" + rounds + " 轮 · 复现 " + seqPos + "/" + seq.length;
        }
        if (mode == M_FLIP)
            return "配对 " + hits;
        if (phase == PHASE_SHOW)
            return decoys.length > 0 ? "记住金色星标，避开红色干扰…" : "记住这 " + targets.length + " 处星标…";
        // The grid status counts targets found, not hits, so it matches the end condition in
        // tapGrid.
        return "点亮 " + foundCount() + "/" + targets.length + " 处" + (mode == M_MIRROR ? "（点镜像位置）" : "");
    }

    /** 当前阶段的操作提示 */
    public String hintText() {
        if (phase == PHASE_SHOW)
            return mode == M_SEQ ? "看！光点会依次亮起" : "看！记住金色星标…";
        if (phase == PHASE_INPUT) {
            if (mode == M_SEQ) return "轮到你了：按顺序点回去";
            if (mode == M_FLIP) return "翻开两张相同图案";
            if (mode == M_MIRROR) return "点目标格的上下镜像位置";
            return "点出刚才亮起的星标";
        }
        return "";
    }
}
