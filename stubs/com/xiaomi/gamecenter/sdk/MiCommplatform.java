// Stand-in for the Xiaomi game-centre SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.UUID;

/** Stand-in for the Xiaomi game-centre SDK: local consent, a local account and an exit answer; no network. */
public class MiCommplatform {
    private static MiCommplatform instance;

    private boolean agreed;
    private MiAppInfo appInfo;

    private MiCommplatform() {}

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) instance = new MiCommplatform();
        return instance;
    }

    /** Records consent and reads the app id from the manifest meta-data miGameAppId. */
    public void onUserAgreed(Context context) {
        agreed = true;
        appInfo = new MiAppInfo(readAppId(context));
    }

    /** Null before consent. */
    public MiAppInfo getMiAppInfo() {
        return appInfo;
    }

    public String getVersion() {
        return "stand-in";
    }

    /** Answers at once: -102 before consent, else 0 with a local account. */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (!agreed) {
            listener.finishLoginProcess(-102, null);
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("mi_standin", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("uid", uid).apply();
        }
        String nick = "小米玩家" + uid.substring(uid.length() - 4);
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString(), nick));
    }

    /** Answers onExit(10001) at once. */
    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(10001);
    }

    private static String readAppId(Context c) {
        if (c == null) return null;
        try {
            ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) return null;
            String v = ai.metaData.getString("miGameAppId");
            if (v == null || v.isEmpty()) return null;
            return v.startsWith("mi_") ? v.substring(3) : v;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
