// Stand-in for the Xiaomi game-centre SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk;

/** Stand-in for the Xiaomi game-centre SDK: exit dialog callback (spelling as in the SDK). */
public interface OnExitListner {
    void onExit(int code);
}
