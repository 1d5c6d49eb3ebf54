/*
 * Holds one level as immutable public fields, built by Stage.Builder. The Builder starts from
 * playable defaults and can take values from setters or from importJson, which accepts only known
 * keys, clamps numeric values and rejects an unsupported type or key. The constructor copies every
 * Builder value and turns the single grid size into a square pair.
 */
package com.brinera.mi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** 关卡模型：由 Builder 逐项设置（Levels 内置关卡 / 工坊导入 JSON）。 */
public class Stage {

    public final String type, stageId, story, subMode, tray, board;
    /**
     * Always two equal entries made from one Builder value.
     */
    public final int[] grid;
    public final int focusReward, seqLen, seqGapMs, rounds, decoy, flashMs, targets, pairs,
            timeRef, timeLimitSec, lightningPairs, fog, special;
    public final double star2, star3;

    public Stage(Builder b) {
        type = b.type; stageId = b.stageId; story = b.story; subMode = b.subMode;
        tray = b.tray; board = b.board;
        // For example, grid(5) gives {5, 5}.
        grid = new int[]{b.grid, b.grid};
        focusReward = b.focusReward; seqLen = b.seqLen; seqGapMs = b.seqGapMs; rounds = b.rounds;
        decoy = b.decoy; flashMs = b.flashMs; targets = b.targets; pairs = b.pairs;
        timeRef = b.timeRef; timeLimitSec = b.timeLimitSec; lightningPairs = b.lightningPairs;
        fog = b.fog; special = b.special; star2 = b.star2; star3 = b.star3;
    }

    public static class Builder {
        // 未设置的字段取可玩的默认值；星级阈值与拼图关一致（0.80 / 0.95）
        private String type = "memory", stageId = "custom", story = "", subMode = "", tray = "visible", board = "";
        private int grid = 4, focusReward = 100, seqLen = 3, seqGapMs = 600, rounds = 1, decoy = 0,
                flashMs = 1000, targets = 3, pairs = 4, timeRef = 0, timeLimitSec = 90,
                lightningPairs = 0, fog = 0, special = 0;
        private double star2 = 0.80, star3 = 0.95;

        public Builder type(String v) { type = v; return this; }
        public Builder stageId(String v) { stageId = v; return this; }
        /**
         * Only story maps null to an empty string; the other string setters keep null as given.
         */
        public Builder story(String v) { story = v == null ? "" : v; return this; }
        public Builder subMode(String v) { subMode = v; return this; }
        public Builder tray(String v) { tray = v; return this; }
        public Builder board(String v) { board = v; return this; }
        public Builder focusReward(int v) { focusReward = v; return this; }
        /**
         * The setters do not clamp; only importJson applies the ranges.
         */
        public Builder grid(int n) { grid = n; return this; }
        public Builder seqLen(int v) { seqLen = v; return this; }
        public Builder seqGapMs(int v) { seqGapMs = v; return this; }
        public Builder rounds(int v) { rounds = v; return this; }
        public Builder decoy(int v) { decoy = v; return this; }
        public Builder flashMs(int v) { flashMs = v; return this; }
        public Builder targets(int v) { targets = v; return this; }
        public Builder pairs(int v) { pairs = v; return this; }
        public Builder timeRef(int v) { timeRef = v; return this; }
        public Builder timeLimitSec(int v) { timeLimitSec = v; return this; }
        public Builder lightningPairs(int v) { lightningPairs = v; return this; }
        public Builder fog(int v) { fog = v; return this; }
        public Builder special(int v) { special = v; return this; }
        public Builder star2(double v) { star2 = v; return this; }
        public Builder star3(double v) { star3 = v; return this; }

        /** 工坊导入：白名单 + 钳制，超字段拒绝。 */
        public Builder importJson(String json) {
            JSONObject o;
            // Malformed JSON is rethrown as IllegalArgumentException, so callers handle one
            // exception type for every rejection.
            try { o = new JSONObject(json); }
            catch (JSONException e) { throw new IllegalArgumentException("JSON 格式错误：" + e.getMessage()); }
            // Keys are applied one at a time as they are read. When an exception is thrown, the
            // keys read earlier have already changed this Builder.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                switch (k) {
                    case "type":
                        type = o.optString(k);
                        // Only memory, lightning and puzzle are accepted.
                        if (!type.equals("memory") && !type.equals("lightning") && !type.equals("puzzle"))
                            throw new IllegalArgumentException("不支持的 type：" + type);
                        break;
                    case "stageId": stageId = o.optString(k); break;
                    case "story": story = o.optString(k); break;
                    case "subMode": subMode = o.optString(k); break;
                    case "tray": tray = o.optString(k); break;
                    case "board": board = o.optString(k); break;
                    case "grid":
                        JSONArray g = o.optJSONArray(k);
                        // An array supplies its first element, defaulting to 4, and a plain number
                        // is used as given. Both are clamped to 3..8, so [10, 10] gives 8 and 2
                        // gives 3.
                        grid = clamp(g != null ? g.optInt(0, 4) : o.optInt(k, 4), 3, 8);
                        break;
                    // optInt yields 0 for a value that is not a number, and the clamp then raises
                    // it to the lower bound. For example, "seqLen": "x" gives 0, which becomes 3.
                    case "focusReward": focusReward = clamp(o.optInt(k), 0, 1000); break;
                    case "seqLen": seqLen = clamp(o.optInt(k), 3, 12); break;
                    case "seqGapMs": seqGapMs = clamp(o.optInt(k), 200, 2000); break;
                    case "rounds": rounds = clamp(o.optInt(k), 1, 10); break;
                    case "decoy": decoy = clamp(o.optInt(k), 0, 10); break;
                    case "flashMs": flashMs = clamp(o.optInt(k), 300, 5000); break;
                    case "targets": targets = clamp(o.optInt(k), 1, 30); break;
                    case "pairs": pairs = clamp(o.optInt(k), 2, 32); break;
                    case "timeRef": timeRef = clamp(o.optInt(k), 0, 600); break;
                    case "timeLimitSec": timeLimitSec = clamp(o.optInt(k), 10, 600); break;
                    case "lightningPairs": lightningPairs = clamp(o.optInt(k), 0, 16); break;
                    case "fog": fog = clamp(o.optInt(k), 0, 32); break;
                    // Clamping leaves only 0 or 1.
                    case "special": special = clamp(o.optInt(k), 0, 1); break;
                    // A non-numeric value falls back to 0.80, and any value is clamped to 0..1.
                    case "star2": star2 = Math.max(0, Math.min(1, o.optDouble(k, 0.80))); break;
                    case "star3": star3 = Math.max(0, Math.min(1, o.optDouble(k, 0.95))); break;
                    // Any key outside the list rejects the import.
                    default: throw new IllegalArgumentException("不支持的字段：" + k);
                }
            }
            return this;
        }

        /**
         * Example: clamp(15, 3, 12) gives 12, and clamp(-1, 0, 10) gives 0.
         */
        private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    }
}
