// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Stand-in for the Xiaomi Mimo mediation SDK: one daemon background thread that runs its tasks. */
public class AdThreadPool {
    public static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AdThreadPool");
        t.setDaemon(true);
        return t;
    });

    private AdThreadPool() {}
}
