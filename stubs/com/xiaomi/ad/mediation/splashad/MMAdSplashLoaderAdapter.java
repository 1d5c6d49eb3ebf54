// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.loader.AdInternalConfig;
import com.xiaomi.ad.mediation.internal.loader.load.AdLoadListener;

import java.util.List;

/** Stand-in for the Xiaomi Mimo mediation SDK: base of a splash loader for one DSP. */
public abstract class MMAdSplashLoaderAdapter {
    protected Context mContext;
    protected AdInternalConfig mConfig;
    protected long mEcpm;

    private final String mMaterialCode;
    private AdLoadListener<MMSplashAd> mListener;

    public MMAdSplashLoaderAdapter(Context context, String materialCode) {
        mContext = context;
        mMaterialCode = materialCode;
    }

    public abstract String getDspName();

    /** Keeps the config and listener; subclasses start the real request. */
    public void load(AdInternalConfig config, AdLoadListener<MMSplashAd> listener) {
        mConfig = config;
        mListener = listener;
    }

    /** True when both splash activity and container are set; otherwise reports error -300. */
    protected boolean checkActivityAndContainer(AdInternalConfig config) {
        if (config != null && config.getSplashActivity() != null && config.getSplashContainer() != null) {
            return true;
        }
        notifyLoadError(new MMAdError(-300, "", "splash activity or container missing"));
        return false;
    }

    protected void notifyLoadSuccess(List<MMSplashAd> ads) {
        if (mListener != null) mListener.onLoadSuccess(ads);
    }

    protected void notifyLoadError(MMAdError error) {
        if (mListener != null) mListener.onLoadError(error);
    }

    /** Only logs that it was called; nothing is sent. */
    protected void trackDspLoad(List<MMSplashAd> ads, String code, String msg) {
        Log.d("MMAdSplashLoader", "trackDspLoad called for " + getDspName() + " (stand-in, not sent)");
    }
}
