// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.sdk;

import android.content.Context;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;

import java.util.Map;

/** Stand-in for the Xiaomi Mimo mediation SDK: bytedance helpers (ad slot, eCPM). */
public class ToutiaoAdUtils {
    private ToutiaoAdUtils() {}

    /** An ad slot with the config's position id and the screen size in pixels. */
    public static AdSlot createAdSlot(Context context, AdInternalConfig config, String adType) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new AdSlot.Builder()
                .setCodeId(config.adPositionId)
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .build();
    }

    /** The "price" entry as a number; 0 when missing, null map or unparsable. */
    public static double getEcpm(Map<String, Object> mediaExtra) {
        if (mediaExtra == null) return 0;
        Object price = mediaExtra.get("price");
        if (price instanceof Number) return ((Number) price).doubleValue();
        if (price instanceof String) {
            try {
                return Double.parseDouble(((String) price).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
