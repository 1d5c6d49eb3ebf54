// Stand-in for the Xiaomi game-centre SDK hot-patch hook: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk.robust;

/** Stand-in for the Xiaomi game-centre SDK hot-patch hook: whether a patch took the call, and its result. */
public class PatchProxyResult {
    public boolean isSupported;
    public Object result;
}
