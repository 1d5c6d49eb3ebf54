// Stand-in for the Bytedance ad SDK: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Stand-in for the Bytedance ad SDK: makes ad loaders. */
public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
