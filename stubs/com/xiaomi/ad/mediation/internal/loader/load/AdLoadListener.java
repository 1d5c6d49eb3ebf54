// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.internal.loader.load;

import com.xiaomi.ad.mediation.MMAdError;

import java.util.List;

/** Stand-in for the Xiaomi Mimo mediation SDK: result of one ad load. */
public interface AdLoadListener<T> {
    void onLoadSuccess(List<T> ads);

    void onLoadError(MMAdError error);
}
