/*
 * Runs one round of a tile-matching game on a g×g board. start deals pairs of icon types, marks
 * some pairs as bolt pairs and hides some icons under fog; tap then drives lighting, selection,
 * matching and scoring, while tick ends the round at the deadline. A match needs two equal icons
 * joined by findPath, a route with at most two corners through empty cells and a ring just outside
 * the board. After each match the board is reshuffled if no lit pair is connectable. All state
 * sits in public fields that a caller reads for drawing and scoring.
 */
package com.brinera.mi;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 模式2 闪电峡谷核心玩法（连连看 + 闪电元素 + 雾气）。 */
public class LightningGame {
    public final Stage st;
    /**
     * g is the board side taken from the stage's first grid value, and total is its cell count;
     * cell i is row i / g, column i % g.
     */
    public final int g, total;
    public int[] board;          // 0=空，>0 = 类型编号（图标位置）
    public boolean[] fog;        // 雾气覆盖，遮蔽图标
    public boolean[] lit;        // 图标是否已点亮（有雾先点亮才能参与）
    /** 闪电对：消除时额外连锁清除一组同类图标。 */
    public boolean[] bolt;
    public int totalPairs, boltPairs;
    public int selA = -1;        // 已选中的格子
    public int cleared, missed, boltCleared;
    public int[] lastPath;       // 上次连线折线节点（网格坐标 r*g+c）
    /**
     * Time of the latest match, set together with lastPath.
     */
    public long pathT;
    public long startMs, deadline;
    public boolean done = false;
    public final Random rng;
    public boolean flash; public long flashT; // 连锁清空闪光

    public LightningGame(Stage st) {
        this.st = st;
        this.g = st.grid[0]; this.total = g * g;
        // Seeding from the stage id gives every new game of the same stage the same first layout.
        // start keeps drawing from this generator, so calling it again deals a different board.
        this.rng = new Random(st.stageId.hashCode() * 131);
        start();
    }

    public void start() {
        // Caps pairs at half the cells, e.g. an 8×8 grid asking for 36 pairs gets 32.
        totalPairs = Math.min(st.pairs, total / 2);
        boltPairs = Math.min(st.lightningPairs, totalPairs / 2);
        board = new int[total]; fog = new boolean[total]; lit = new boolean[total]; bolt = new boolean[total];
        for (int i = 0; i < total; i++) lit[i] = true; // 候选先全亮，下面按 fog 点雾
        // 放置 totalPairs 对
        int[] idx = new int[totalPairs * 2];
        // Each type 1..totalPairs appears exactly twice. Matching removes both copies,
        // clearOneGroup removes both copies of one type, and reshuffle keeps the multiset, so
        // every type left on the board always has a count of two.
        for (int t = 0; t < totalPairs; t++) { idx[t*2]=t+1; idx[t*2+1]=t+1; }
        for (int i = idx.length-1; i > 0; i--) { int j = rng.nextInt(i+1); int tmp=idx[i]; idx[i]=idx[j]; idx[j]=tmp; }
        // Shuffled icons fill the lowest cell indices, and leftover cells at the end stay empty;
        // e.g. 12 pairs on a 5×5 board leave only cell 24 empty.
        for (int i = 0; i < total; i++) board[i] = (i < idx.length) ? idx[i] : 0;
        // 随机选 boltPairs 个类型作为闪电对
        int[] pairType = new int[totalPairs];
        for (int t = 0; t < totalPairs; t++) pairType[t] = t+1;
        // Forward shuffle of the type list; the first boltPairs entries become bolt types, and
        // both cells of each get flagged.
        for (int i = 0; i < pairType.length; i++) { int j = rng.nextInt(i+1); int tt=pairType[i]; pairType[i]=pairType[j]; pairType[j]=tt; }
        for (int b = 0; b < boltPairs; b++) {
            int type = pairType[b]; int count = 0;
            for (int i = 0; i < total && count < 2; i++) {
                if (board[i] == type) { bolt[i] = true; count++; }
            }
        }
        // 雾气：随机遮挡 fog 个有图标的格子
        List<Integer> filled = new ArrayList<>();
        for (int i = 0; i < total; i++) if (board[i] != 0) filled.add(i);
        for (int i = filled.size()-1; i > 0; i--) { int j=rng.nextInt(i+1); int tt=filled.get(i); filled.set(i, filled.get(j)); filled.set(j, tt); }
        int fogCount = Math.min(st.fog, filled.size());
        // Only cells holding an icon get fog, and they start unlit. lit and fog belong to
        // positions, so reshuffle later moves icons beneath them.
        for (int i = 0; i < fogCount; i++) { int c = filled.get(i); fog[c] = true; lit[c] = false; }
        cleared = 0; missed = 0; selA = -1; done = false; boltCleared = 0; flash = false; lastPath = null;
        startMs = System.currentTimeMillis();
        // The long literal keeps the millisecond product from overflowing int. The loop below
        // tries at most 40 reshuffles of up to 40 shuffles each, so a board can still start with
        // no connectable lit pair.
        deadline = startMs + st.timeLimitSec * 1000L;
        // 尽量保证有可走的对
        int guard = 0;
        while (!anyMove() && guard++ < 40) reshuffle();
    }

    public boolean cellActive(int i) { return board[i] != 0 && lit[i]; }

    /** 点击格子：先点亮后选中。 */
    public void tap(int cell) {
        if (done || board[cell] == 0) return;
        // Lighting a fogged cell uses up the tap; it neither selects nor matches.
        if (!lit[cell]) { lit[cell] = true; return; }
        if (selA < 0) { selA = cell; return; }
        if (selA == cell) { selA = -1; return; }
        // 尝试连线
        int[] path = findPath(selA, cell);
        // Both the equal type and a route are required. A failed attempt counts as a miss and
        // drops the selection rather than moving it to the new cell.
        if (board[selA] == board[cell] && path != null) {
            boolean isBolt = bolt[selA] || bolt[cell];
            lastPath = path; pathT = System.currentTimeMillis();
            board[selA] = 0; board[cell] = 0; cleared++;
            // A bolt match clears one further pair through clearOneGroup, which can itself end the
            // round.
            if (isBolt) { boltCleared++; flash = true; flashT = System.currentTimeMillis(); clearOneGroup(); }
            selA = -1;
            // tick also sets done on timeout, so a caller tells a win from a loss by comparing
            // cleared with totalPairs.
            if (cleared >= totalPairs) done = true;
            else { int guard=0; while (!anyMove() && guard++ < 40) reshuffle(); }
        } else {
            missed++; selA = -1;
        }
    }

    public void tick() {
        if (!done && System.currentTimeMillis() >= deadline) done = true;
    }

    /** 连锁清空：移除剩余数量最多的类型中的 2 个图标。 */
    private void clearOneGroup() {
        // 选剩余数量最多的类型，移除 2 个
        int best = 0, bestCnt = 0;
        // Every remaining type has exactly two icons, so the strict comparison keeps the first
        // type found. This picks the type of the lowest-index non-empty cell, whether lit or
        // fogged.
        for (int i = 0; i < total; i++) {
            if (board[i] == 0) continue;
            int cnt = 0; for (int j = 0; j < total; j++) if (board[j] == board[i]) cnt++;
            if (cnt > bestCnt) { best = board[i]; bestCnt = cnt; }
        }
        // A bolt match that emptied the board leaves no type here; tap then marks the round done.
        if (best == 0) return;
        int removed = 0;
        for (int i = 0; i < total && removed < 2; i++) if (board[i] == best) { board[i] = 0; removed++; }
        // removed is 2 whenever this line runs, so one pair is added.
        cleared += removed / 2; // 一对图标计一对，与 tap 一致
        if (cleared >= totalPairs) { done = true; return; }
        int guard = 0; while (!anyMove() && guard++ < 40) reshuffle();
    }

    private void reshuffle() {
        // 取所有非空图标重新打乱位置（保留 fog 状态）
        int[] positions = new int[total]; int pc = 0;
        // Only occupied positions are refilled, so empty cells stay empty.
        for (int i = 0; i < total; i++) if (board[i] != 0) positions[pc++] = i;
        int[] cells = new int[pc]; boolean[] bolts = new boolean[pc];
        for (int i = 0; i < pc; i++) { cells[i] = board[positions[i]]; bolts[i] = bolt[positions[i]]; }
        // 最多尝试 40 次，直到出现可走的对；闪电标记随图标移动
        for (int trial = 0; trial < 40; trial++) {
            for (int i = pc-1; i > 0; i--) { int j = rng.nextInt(i+1); int tt=cells[i]; cells[i]=cells[j]; cells[j]=tt; boolean bb=bolts[i]; bolts[i]=bolts[j]; bolts[j]=bb; }
            // Types and bolt flags are swapped together, so a bolt pair stays a bolt pair after
            // moving.
            for (int i = 0; i < pc; i++) { board[positions[i]] = cells[i]; bolt[positions[i]] = bolts[i]; }
            // If none of the 40 shuffles gives a move, the last one is kept.
            if (anyMove()) break;
        }
    }

    private boolean anyMove() {
        // Fogged cells that are still unlit do not count as moves.
        for (int a = 0; a < total; a++) if (board[a] != 0 && lit[a]) {
            for (int b = a+1; b < total; b++) if (board[b] != 0 && lit[b] && board[a] == board[b] && findPath(a, b) != null) return true;
        }
        return false;
    }

    /** 找一条≤2 拐角的连线路径，返回路径节点索引数组（含起终点），找不到返回 null。 */
    public int[] findPath(int a, int b) {
        if (board[a] == 0 || board[b] == 0) return null;
        // The padded grid adds one all-passable ring on each side so routes can go round the
        // board. Cell (r, c) maps to (r+1)*W + (c+1), e.g. g=4, W=6 puts cell 5 at 14.
        int W = g + 2; // 含外圈
        boolean[] passable = new boolean[W * W];
        for (int r = -1; r <= g; r++) for (int c = -1; c <= g; c++) {
            passable[(r+1)*W + (c+1)] = (r<0||c<0||r==g||c==g) || board[r*g+c] == 0;
        }
        int ar=a/g, ac=a%g, br=b/g, bc=b%g;
        int ai=(ar+1)*W+(ac+1), bi=(br+1)*W+(bc+1);
        // Marking both endpoints passable keeps the two selected icons from blocking segments that
        // touch them.
        passable[ai]=true; passable[bi]=true;
        // 0 拐
        int[] p0 = straight(ai, bi, W, passable); if (p0 != null) return toCells(p0, W, g);
        // 1 拐：拐点依次在 a 所在列、a 所在行（外圈坐标 0..g+1）
        for (int k = 0; k <= g + 1; k++) {
            // A corner in a's column at ring row k reaches b only when k is b's row or both share
            // a column, so this tests the corner at b's row and a's column; the cid check tests
            // a's row and b's column.
            int rid=k*W+(ac+1);
            // A corner standing on a or b itself is skipped. ringToCell clamps ring coordinates
            // onto the nearest board cell only for the drawn path.
            if (passable[rid] && straight(ai,rid,W,passable)!=null && straight(rid,bi,W,passable)!=null && rid!=ai && rid!=bi) return new int[]{a, ringToCell(rid,W,g), b};
            int cid=(ar+1)*W+k;
            if (!passable[cid] || straight(ai,cid,W,passable)==null || straight(cid,bi,W,passable)==null) continue;
            if (cid!=ai && cid!=bi) return new int[]{a, ringToCell(cid,W,g), b};
        }
        // 2 拐：两个拐点同行
        for (int k = 0; k <= g + 1; k++) {
            // Both corners sit in ring row k, above or below a and b, including the rows outside
            // the board. k rises from 0 and the first fit wins, so the route returned is not
            // necessarily the shortest.
            int p1=k*W+(ac+1), p2=k*W+(bc+1);
            if (!passable[p1]||!passable[p2]) continue;
            if (straight(ai,p1,W,passable)!=null && straight(p1,p2,W,passable)!=null && straight(p2,bi,W,passable)!=null) {
                if (p1!=ai && p1!=bi && p2!=ai && p2!=bi) return new int[]{a, ringToCell(p1,W,g), ringToCell(p2,W,g), b};
            }
        }
        // 2 拐：两个拐点同列
        for (int k = 0; k <= g + 1; k++) {
            // Same search with both corners in ring column k, on a's row and b's row.
            int p1=(ar+1)*W+k, p2=(br+1)*W+k;
            if (!passable[p1]||!passable[p2]) continue;
            if (straight(ai,p1,W,passable)!=null && straight(p1,p2,W,passable)!=null && straight(p2,bi,W,passable)!=null) {
                if (p1!=ai && p1!=bi && p2!=ai && p2!=bi) return new int[]{a, ringToCell(p1,W,g), ringToCell(p2,W,g), b};
            }
        }
        return null;
    }

    /** 直线连通检测（W 网格），返回 [r1,c1,r2,c2] 或 null。 */
    private int[] straight(int p, int q, int W, boolean[] passable) {
        int pr=p/W, pc=p%W, qr=q/W, qc=q%W;
        // Only the cells strictly between the endpoints are checked, a diagonal pair gives null,
        // and p == q gives a zero-length segment.
        if (pr==qr) { int a=Math.min(pc,qc), bb=Math.max(pc,qc); for (int c=a+1; c<bb; c++) if (!passable[pr*W+c]) return null; return new int[]{pr,pc,qr,qc}; }
        if (pc==qc) { int a=Math.min(pr,qr), bb=Math.max(pr,qr); for (int r=a+1; r<bb; r++) if (!passable[r*W+pc]) return null; return new int[]{pr,pc,qr,qc}; }
        return null;
    }
    /**
     * e.g. g=4, W=6: ring index 5 is row -1, column 4, which clamps to row 0, column 3, cell 3.
     */
    private int ringToCell(int p,int W,int g){ int r=p/W-1, c=p%W-1; return Math.max(0,Math.min(g-1,r))*g + Math.max(0,Math.min(g-1,c)); }

    // 外圈坐标 [r1,c1,r2,c2] 转回格子索引
    private int[] toCells(int[] rc, int W, int g){ return new int[]{(rc[0]-1)*g+(rc[1]-1), (rc[2]-1)*g+(rc[3]-1)}; }

    public int remainingPairs() {
        int n = 0;
        // Counts every connectable pair of active equal cells, i.e. moves open right now, not
        // pairs left on the board; each candidate runs a full findPath.
        for (int a = 0; a < total; a++) for (int b = a+1; b < total; b++)
            if (cellActive(a) && cellActive(b) && board[a] == board[b] && findPath(a,b) != null) n++;
        return n;
    }
}
