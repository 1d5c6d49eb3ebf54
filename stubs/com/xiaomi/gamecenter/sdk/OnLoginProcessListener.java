// Stand-in for the Xiaomi game-centre SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

/** Stand-in for the Xiaomi game-centre SDK: login result callback. */
public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo info);
}
