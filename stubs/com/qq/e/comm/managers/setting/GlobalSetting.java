// Stand-in for the Tencent GDT ad SDK: a plain stand-in, not the real SDK (see README).
package com.qq.e.comm.managers.setting;

/** Stand-in for the Tencent GDT ad SDK: global settings (personalised ads). */
public class GlobalSetting {
    private static int personalizedState = 0;

    private GlobalSetting() {}

    /** 0 = personalised ads on, 1 = off. */
    public static void setPersonalizedState(int state) { personalizedState = state; }
}
