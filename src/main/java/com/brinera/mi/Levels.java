/*
 * Builds the fixed list of 36 stage definitions, twelve per mode, by filling a Stage.Builder with
 * per-stage settings and constructing a Stage from it. Each mode factory first sets the shared
 * fields from the zero-based index i. It then adds the mode-specific tuning, taken from a
 * twelve-way switch for two modes and from formulas for the puzzle mode. The index must stay
 * within 0..11, because each story array has exactly twelve entries.
 */
package com.brinera.mi;

import java.util.ArrayList;
import java.util.List;

/** 关卡工厂：3 模式 × 12 关 = 36 关。 */
public class Levels {

    /**
     * Callers indexing the list find memory stages at 0-11, lightning at 12-23 and puzzle at
     * 24-35. Each factory receives the index within its own mode, not the list position.
     */
    public static List<Stage> all() {
        List<Stage> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) list.add(memoryStage(i));
        for (int i = 0; i < 12; i++) list.add(lightningStage(i));
        for (int i = 0; i < 12; i++) list.add(puzzleStage(i));
        return list;
    }

    // ---------- 模式1 记忆灯塔 ----------
    private static Stage memoryStage(int i) {
        // Stage numbers in ids and stories are 1-based, and the reward rises by 10 per stage, from
        // 120 to 230. The story is built before the switch, so an index outside 0..11 throws
        // ArrayIndexOutOfBoundsException here.
        Stage.Builder b = new Stage.Builder()
                .type("memory")
                .stageId("mm_g1_s" + (i + 1))
                .focusReward(120 + i * 10)
                .story("星环回廊第 " + (i + 1) + " 关：" + memoryStory(i));
        // Each case sets only the fields its sub-mode uses: seq cases set sequence length, gap and
        // rounds, gridFlash and mirror set flash time and targets, and flip sets pairs and
        // timeRef.
        switch (i) {
            case 0:  b.subMode("seq").grid(4).seqLen(3).seqGapMs(600).rounds(3).decoy(0); break;
            case 1:  b.subMode("gridFlash").grid(3).flashMs(1200).targets(3).decoy(0); break;
            case 2:  b.subMode("flip").grid(4).pairs(4).timeRef(40); break;
            case 3:  b.subMode("gridFlash").grid(4).flashMs(1000).targets(4).decoy(0); break;
            case 4:  b.subMode("seq").grid(4).seqLen(5).seqGapMs(500).rounds(5).decoy(0); break;
            case 5:  b.subMode("mirror").grid(4).flashMs(700).targets(6).decoy(1); break;
            case 6:  b.subMode("gridFlash").grid(5).flashMs(600).targets(7).decoy(2); break;
            case 7:  b.subMode("flip").grid(4).pairs(6).timeRef(60); break;
            case 8:  b.subMode("seq").grid(5).seqLen(6).seqGapMs(450).rounds(4).decoy(1); break;
            case 9:  b.subMode("gridFlash").grid(6).flashMs(500).targets(8).decoy(2); break;
            case 10: b.subMode("mirror").grid(6).flashMs(600).targets(9).decoy(2); break;
            case 11: b.subMode("seq").grid(6).seqLen(8).seqGapMs(400).rounds(4).decoy(3); break;
        }
        return new Stage(b);
    }

    private static String memoryStory(int i) {
        String[] s = {"记忆灯塔微光","灯塔亮起","回廊开启","星环浮起","符文闪烁","回廊尽头",
                "星尘低语","齿轮工坊","闪电预兆","深空回响","灯塔全亮","星环归位"};
        return s[i];
    }

    // ---------- 模式2 闪电峡谷 ----------
    private static Stage lightningStage(int i) {
        Stage.Builder b = new Stage.Builder()
                .type("lightning")
                .stageId("ll_g1_s" + (i + 1))
                .focusReward(150 + i * 10)
                .story("闪电峡谷第 " + (i + 1) + " 关：" + lightningStory(i));
        // Case 11 asks for 36 pairs on a 64-cell grid; LightningGame caps pairs at half the cells,
        // so that stage plays 32.
        switch (i) {
            case 0:  b.grid(4).pairs(8).timeLimitSec(90).lightningPairs(0).fog(0); break;
            case 1:  b.grid(4).pairs(10).timeLimitSec(90).lightningPairs(1).fog(0); break;
            case 2:  b.grid(5).pairs(12).timeLimitSec(120).lightningPairs(1).fog(0); break;
            case 3:  b.grid(5).pairs(14).timeLimitSec(120).lightningPairs(2).fog(0); break;
            case 4:  b.grid(5).pairs(16).timeLimitSec(150).lightningPairs(2).fog(2); break;
            case 5:  b.grid(6).pairs(18).timeLimitSec(150).lightningPairs(2).fog(2); break;
            case 6:  b.grid(6).pairs(20).timeLimitSec(180).lightningPairs(3).fog(4); break;
            case 7:  b.grid(6).pairs(24).timeLimitSec(180).lightningPairs(3).fog(4); break;
            case 8:  b.grid(7).pairs(26).timeLimitSec(210).lightningPairs(3).fog(6); break;
            case 9:  b.grid(7).pairs(30).timeLimitSec(210).lightningPairs(4).fog(6); break;
            case 10: b.grid(7).pairs(34).timeLimitSec(240).lightningPairs(4).fog(8); break;
            case 11: b.grid(8).pairs(36).timeLimitSec(240).lightningPairs(4).fog(8); break;
        }
        return new Stage(b);
    }

    private static String lightningStory(int i) {
        String[] s = {"峡谷初雷","电纹苏醒","回廊短路","双闪齐鸣","迷雾初现","雷声渐响",
                "峡谷深处","连锁闪电","风暴前兆","风暴之眼","闪电回廊","全峡谷点亮"};
        return s[i];
    }

    // ---------- 模式3 镜湖森林拼图 ----------
    private static Stage puzzleStage(int i) {
        Stage.Builder b = new Stage.Builder()
                .type("puzzle")
                .stageId("pj_g1_s" + (i + 1))
                .focusReward(100 + i * 8)
                .story("镜湖森林第 " + (i + 1) + " 关：" + puzzleStory(i));
        // The side steps up every four stages: 3 for indices 0-3, 4 for 4-7 and 5 for 8-11.
        // timeRef is 12 per cell, so a 4×4 board gets 192.
        int g = i < 4 ? 3 : (i < 8 ? 4 : 5);
        b.grid(g).timeRef(g * g * 12).star2(0.80).star3(0.95);
        b.tray("visible");
        int cat = i % 3;
        // The picture rotates by i % 3 and the key carries the size, e.g. index 5 gives cat 2 and
        // "whale_4x4".
        b.board(cat == 0 ? "fox_" + g + "x" + g : cat == 1 ? "train_" + g + "x" + g : "whale_" + g + "x" + g);
        // Indices 9 and 10 set special to 0 and index 11 sets it to 1; earlier stages never call
        // special.
        if (i >= 9) b.special(i < 11 ? 0 : 1);
        return new Stage(b);
    }

    private static String puzzleStory(int i) {
        String[] s = {"森林苏醒","溪流轻响","树叶沙沙","狐狸回家","列车进站","镜湖鲸游",
                "慢时光","水彩晕染","齿轮轻转","森林呼吸","星尘点缀","镜湖全亮"};
        return s[i];
    }
}
