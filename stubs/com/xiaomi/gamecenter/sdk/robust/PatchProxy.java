// Stand-in for the Xiaomi game-centre SDK hot-patch hook: a plain stand-in, not the real SDK (see README).
package com.xiaomi.gamecenter.sdk.robust;

/** Stand-in for the Xiaomi game-centre SDK hot-patch hook: hands a call to the patch when it supports it. */
public class PatchProxy {
    private PatchProxy() {}

    public static PatchProxyResult proxy(Object[] args, Object thiz, ChangeQuickRedirect cqr, boolean isStatic,
                                         int methodNumber, Class[] paramsClass, Class returnType) {
        PatchProxyResult r = new PatchProxyResult();
        String name = String.valueOf(methodNumber);
        if (cqr != null && cqr.isSupport(name, args)) {
            r.isSupported = true;
            r.result = cqr.accessDispatch(name, args);
        }
        return r;
    }
}
