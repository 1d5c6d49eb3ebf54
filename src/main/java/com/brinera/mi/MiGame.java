/*
 * Wraps the game-center SDK's MiCommplatform singleton behind static helpers. Every entry point
 * first resolves the singleton through platform(), which turns any Throwable into null. Callers
 * then fall back to sentinel codes instead of crashing. login and exit hand SDK results back
 * through a caller-supplied Callback, possibly later on the SDK's schedule. The remaining helpers
 * read the AppId/AppKey from manifest meta-data, mask values and translate result codes, all so
 * login problems can be diagnosed from the log.
 */
package com.brinera.mi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

/**
 * 小米联运 SDK 封装。
 *
 * 用法(在透明 Activity 里):
 *   MiGame.login(act, new MiGame.Callback(){
 *      public void onLoginResult(int code,String uid,String session,String nick){...}
 *      public void onExitResult(int code){...}
 *   });
 *
 * 全部调用都包 try/Throwable,SDK 没集成也绝不崩 —— 此时 available()==false。
 */
public final class MiGame {

    private static final String TAG = "MiGame";

    /** 退出界面确认退出 的 code */
    public static final int EXIT_CONFIRMED = 10001;
    /** SDK 未初始化哨兵 code（manifest 缺 MiOauthProvider） */
    public static final int CODE_NO_SDK = -9998;
    /** SDK 调用抛异常的哨兵 code */
    public static final int CODE_EXCEPTION = -9999;

    /**
     * Callers must pass a non-null Callback, because login and exit invoke it without checking.
     */
    public interface Callback {
        /** code: 0=成功 -18006=进行中 -18008=网络异常 -102=登录失败 -12=已取消 1546=包名/AppId错 1549=无计费信息 1569=订单过期 -9999/-9998 失败 */
        void onLoginResult(int code, String uid, String session, String nick);

        /** code: 10001=确认退出游戏;其它 code 原样回传 */
        void onExitResult(int code);
    }

    /**
     * Private constructor, since the class is only a holder for static methods.
     */
    private MiGame() {}

    /** 取 SDK 单例,失败即返回 null */
    public static MiCommplatform platform() {
        // Catching Throwable also covers the SDK classes being missing or failing to initialise,
        // not just runtime exceptions.
        try {
            return MiCommplatform.getInstance();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "MiCommplatform.getInstance() 抛异常", t);
            return null;
        }
    }

    /**
     * This calls platform() each time, so the result reflects the SDK's state at the moment of the
     * call.
     */
    public static boolean available() {
        return platform() != null;
    }

    /** 列出 SDK 当前绑定的 AppId/包名/版本，调试用 */
    public static String describe(Context ctx) {
        MiCommplatform p = platform();
        if (p == null) return "SDK 未初始化（AndroidManifest 缺 MiOauthProvider）";
        String appId = "?";
        // If the SDK cannot report its AppId, the value stays "?", and the mismatch note below is
        // then added whenever the manifest declares one.
        try { MiAppInfo info = p.getMiAppInfo(); if (info != null) appId = info.getAppId(); } catch (Throwable ignore) {}
        String pkg = ctx == null ? "?" : ctx.getPackageName();
        String manifestAppId = manifestAppId(ctx);
        String ver = "?"; try { ver = p.getVersion(); } catch (Throwable ignore) {}
        String s = "appId=" + appId + " pkg=" + pkg + " sdk=" + ver;
        // The mismatch is only reported and does not stop any call.
        if (manifestAppId != null && !manifestAppId.equals(appId)) {
            s += " (SDK 读到的 AppId 与 manifest 声明 " + manifestAppId + " 不一致)";
        }
        return s;
    }

    /** 从 AndroidManifest meta-data 读 AppId */
    public static String manifestAppId(Context c) { return readMeta(c, "miGameAppId"); }

    /** 从 AndroidManifest meta-data 读 AppKey */
    public static String manifestAppKey(Context c) { return readMeta(c, "miGameAppKey"); }

    private static String readMeta(Context c, String key) {
        if (c == null) return null;
        try {
            ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String v = ai.metaData.getString(key);
                // Missing and empty values are both reported as null.
                if (v == null || v.isEmpty()) return null;
                // 带 mi_ 前缀的值去掉前缀
                return v.startsWith("mi_") ? v.substring(3) : v;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "读取 " + key + " 失败", t);
        }
        return null;
    }

    /** 判断字符串是不是合法的联运 AppKey：纯数字 */
    public static boolean looksLikeAppKey(String s) {
        // Null and empty count as invalid; Character.isDigit accepts any Unicode digit, not only
        // ASCII 0–9.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** 供日志打印用：脱敏显示 */
    private static String mask(String s) {
        if (s == null) return "null";
        // Keeps at most the first four characters plus the length, e.g. an 8-character key logs as
        // "1234…(8位)".
        if (s.length() <= 4) return s + "(" + s.length() + "位)";
        return s.substring(0, 4) + "…(" + s.length() + "位)";
    }

    /** 给 code 一段人话解释 */
    public static String codeText(int code) {
        // Any code not listed falls through to "code N", so new SDK codes still print.
        switch (code) {
            case 0: return "成功";
            case -18006: return "登录进行中";
            case -18008: return "网络异常";
            case -102: return "登录失败";
            case -12: return "已取消登录";
            case 1985: return "需要登录";
            case 1984: return "Token 过期";
            case 1989:          return "授权失败";
            case 1990:   return "用户ID不匹配";
            case 1991: return "非法请求";
            case 1546:     return "包名 / AppId 与开发者站不一致（查开发者站该应用的包名）";
            case 1549:   return "开发者站未配置计费信息（无内购也要配）";
            case 1569: return "交易订单已过期";
            case CODE_NO_SDK: return "联运 SDK 未初始化（manifest 缺 MiOauthProvider）";
            case CODE_EXCEPTION: return "联运 SDK 调用异常";
            default: return "code " + code;
        }
    }

    /** 用户同意协议后调用，通知 SDK */
    public static void agreed(Context c) {
        // If the SDK is unavailable, the consent notice is logged and skipped, with no error
        // passed back to the caller.
        MiCommplatform p = platform();
        if (p == null) {
            android.util.Log.e(TAG, "onUserAgreed 跳过：MiCommplatform.getInstance() == null。请检查 AndroidManifest.xml 是否有 com.xiaomi.gamecenter.sdk.MiOauthProvider");
            return;
        }
        try { p.onUserAgreed(c); android.util.Log.i(TAG, "onUserAgreed ok, " + describe(c)); }
        catch (Throwable t) { android.util.Log.w(TAG, "onUserAgreed failed", t); }
    }

    /**
     * 触发账号登录。结果经 Callback 抛回(可能是异步)。
     */
    public static void login(Activity act, final Callback cb) {
        final MiCommplatform p = platform();
        // With no SDK, the callback fires synchronously with CODE_NO_SDK before returning.
        if (p == null) { android.util.Log.e(TAG, "miLogin 跳过：" + describe(act)); cb.onLoginResult(CODE_NO_SDK, null, null, null); return; }
        String mid = manifestAppId(act);
        String mkey = manifestAppKey(act);
        // The AppId and AppKey checks only log; the login attempt goes ahead either way.
        if (mid == null || mid.isEmpty()) {
            android.util.Log.e(TAG, "miLogin 前检查：AndroidManifest 里没有 miGameAppId（或为空），登录必然失败");
        }
        if (!looksLikeAppKey(mkey)) {
            android.util.Log.e(TAG, "miLogin 前检查：miGameAppKey=" + mask(mkey) + " 不是纯数字，联运 AppKey 必须是纯数字（AppSecret 只在服务端签名用，填这里会一直失败）");
        }
        try {
            android.util.Log.i(TAG, "miLogin start, " + describe(act)
                    + " manifestAppId=" + mid + " manifestAppKey=" + mask(mkey)
                    + " pkg=" + act.getPackageName());
            p.miLogin(act, new OnLoginProcessListener() {
                @Override
                public void finishLoginProcess(int code, MiAccountInfo info) {
                    String uid = (info == null) ? null : info.getUid();
                    String session = (info == null) ? null : info.getSessionId();
                    String nick = (info == null) ? null : info.getNikename();
                    android.util.Log.i(TAG, "login code=" + code + "(" + codeText(code) + ") uid=" + uid + " nick=" + nick);
                    // 1546 and 1549 get an extra log naming the package and manifest AppId,
                    // because they point at developer-site configuration rather than the user.
                    if (code == 1546 || code == 1549) {
                        android.util.Log.e(TAG, "联运拦截码 " + code + "：" + codeText(code) + "。请核对开发者站里包名 " + act.getPackageName() + " 的应用的 AppId/AppKey/计费信息（AppId=" + manifestAppId(act) + "）");
                    }
                    // Null account fields are passed as nulls, so on failure codes uid, session
                    // and nick may all be null.
                    cb.onLoginResult(code, uid, session, nick);
                }
            });
        } catch (Throwable t) {
            android.util.Log.w(TAG, "miLogin failed", t);
            // A synchronous throw from miLogin is reported as CODE_EXCEPTION; the listener is not
            // called in that case.
            cb.onLoginResult(CODE_EXCEPTION, null, null, null);
        }
    }

    /** 应用退出确认。 */
    public static void exit(Activity act, final Callback cb) {
        final MiCommplatform p = platform();
        // Without the SDK there is no exit dialog, so the caller is told to exit right away.
        if (p == null) { cb.onExitResult(EXIT_CONFIRMED); return; }
        try {
            p.miAppExit(act, new OnExitListner() {
                @Override
                public void onExit(int code) { android.util.Log.i(TAG, "exit code=" + code); cb.onExitResult(code);}
            });
        } catch (Throwable t) {
            android.util.Log.w(TAG, "miAppExit failed", t);
            // A failing exit dialog is treated as a confirmed exit, so the app can still close.
            cb.onExitResult(EXIT_CONFIRMED);
        }
    }
}
