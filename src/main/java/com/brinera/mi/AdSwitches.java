/*
 * Holds compile-time boolean ad switches: ads enabled, debug logging off, and a free reward when
 * no ad fills.
 */
package com.brinera.mi;

/** 全局广告开关。 */
public final class AdSwitches {
    private AdSwitches() {}

    public static final boolean ENABLE_ADS = true;
    public static final boolean DEBUG_LOG = false;

    /** 广告无填充时是否直接发放奖励。 */
    public static final boolean FREE_REWARD_ON_NO_FILL = true;
}
