// Stand-in for the Xiaomi game-centre SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the Xiaomi game-centre SDK: the app id the SDK is bound to. */
public class MiAppInfo {
    private final String appId;

    public MiAppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() { return appId; }
}
