// Stand-in for the Bytedance ad SDK internals: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/** Stand-in for the Bytedance ad SDK internals: the audio-focus flag and the app context. */
public class sy_2 {
    /** Whether audio focus is used; tests may set it false. */
    public static boolean audioFocusOn = true;

    private static final sy_2 INSTANCE = new sy_2();

    private sy_2() {}

    public static sy_2 mh() { return INSTANCE; }

    public boolean xm() { return audioFocusOn; }

    /** The context kept by TTAdSdk.init. */
    public static Context getContext() { return TTAdSdk.getContext(); }
}
