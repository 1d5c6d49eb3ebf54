/*
 * Keeps meta progress in public fields and moves them to and from one JSON string under key
 * "state" in private SharedPreferences. load() overlays only what the stored JSON contains onto
 * the current values, and save() rewrites the whole snapshot. recordStage() edits only the
 * in-memory best map, so its result persists only after a later save().
 */
package com.brinera.mi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 元成长本地存档。
 *
 * 持久化入口为 SharedPreferences("bp_meta")："state" 存一段 JSON 快照，保存时 commit()。
 */
public class SaveStore {

    public static final String PREFS = "bp_meta";
    public int focusLvl = 1;
    public long focus = 0;
    public int stardust = 0;
    public int[] radar = {20,20,20,20,20};
    public Map<String,String> best = new HashMap<>();
    public String dailyDate = "";
    public boolean dailyDone = false;

    // 经验曲线：升 1 级需 80*1.15^(lvl-1)
    public static long needExp(int lv) {
        // Level 1 needs 80, level 2 needs 92, and level 3 needs 105.8, rounded to 106.
        return Math.round(Math.pow(1.15, lv-1) * 80.0);
    }

    /** 从 prefs 加载。*/
    public void load(Context ctx) {
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String s = sp.getString("state", null);
            if (s != null) {
                JSONObject o = new JSONObject(s);
                focusLvl = o.optInt("focusLvl", 1);
                focus = o.optLong("focus", 0);
                stardust = o.optInt("stardust", 0);
                JSONObject rd = o.optJSONObject("radar");
                // Radar is saved as an object keyed "0".."4"; a missing key falls back to 20,
                // while an absent object keeps the current values.
                if (rd != null) for (int i=0;i<5;i++) radar[i] = rd.optInt(String.valueOf(i), 20);
                JSONObject b = o.optJSONObject("best");
                if (b != null) {
                    // The map is replaced only when a best object exists, so a save without one
                    // keeps the in-memory records.
                    best.clear();
                    JSONArray names = b.names(); // 空对象时为 null
                    if (names != null) {
                        for (int i=0;i<names.length();i++) {
                            String key = names.optString(i);
                            if (key != null) best.put(key, b.optString(key));
                        }
                    }
                }
                dailyDate = o.optString("dailyDate", "");
                dailyDone = o.optBoolean("dailyDone", false);
            }
        } catch (Exception e) { /* 存档无法解析时保留已读到的值 */ }
    }

    /** 即时持久化（commit() 同步落盘）。*/
    public void save(Context ctx) {
        try {
            JSONObject o = new JSONObject();
            o.put("focusLvl", focusLvl);
            o.put("focus", focus);
            o.put("stardust", stardust);
            JSONObject rd = new JSONObject();
            for (int i=0;i<5;i++) rd.put(String.valueOf(i), radar[i]);
            o.put("radar", rd);
            // Built from the map's entries, so load reads each stage back as a string.
            o.put("best", new JSONObject(best));
            o.put("dailyDate", dailyDate);
            o.put("dailyDone", dailyDone);
            String payload = o.toString();
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString("state", payload).commit();
        } catch (Exception ignored) {}
    }

    /** 记录关卡成绩："最高分,本次用时"。 */
    public void recordStage(String stageId, int score, long ms) {
        String prev = best.get(stageId);
        int prevScore = 0;
        if (prev != null) {
            // Only the score before the comma is compared, and a malformed value counts as 0. The
            // stored time is always this run's, e.g. "900,5000" with score 800 in 4000 ms becomes
            // "900,4000".
            try { prevScore = Integer.parseInt(prev.split(",")[0]); } catch (Exception ignored) {}
        }
        best.put(stageId, Math.max(score, prevScore) + "," + ms);
    }
}
