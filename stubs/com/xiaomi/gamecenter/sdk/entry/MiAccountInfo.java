// Stand-in for the Xiaomi game-centre SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the Xiaomi game-centre SDK: a logged-in account. */
public class MiAccountInfo {
    private final String uid;
    private final String sessionId;
    private final String nikename;

    public MiAccountInfo(String uid, String sessionId, String nikename) {
        this.uid = uid;
        this.sessionId = sessionId;
        this.nikename = nikename;
    }

    public String getUid() { return uid; }

    public String getSessionId() { return sessionId; }

    public String getNikename() { return nikename; }
}
