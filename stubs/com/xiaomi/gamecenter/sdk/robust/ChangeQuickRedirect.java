// Stand-in for the Xiaomi game-centre SDK hot-patch hook: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk.robust;

/** Stand-in for the Xiaomi game-centre SDK hot-patch hook: a patch that may take over a method. */
public interface ChangeQuickRedirect {
    boolean isSupport(String methodName, Object[] args);

    Object accessDispatch(String methodName, Object[] args);
}
