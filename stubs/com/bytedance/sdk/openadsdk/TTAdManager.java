package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the Bytedance ad SDK: makes ad loaders. */
public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
