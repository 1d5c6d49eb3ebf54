// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation.internal.loader;

import android.app.Activity;
import android.view.ViewGroup;

/** Stand-in for the Xiaomi Mimo mediation SDK: the settings for one ad load. */
public class AdInternalConfig {
    public String adPositionId;
    public int splashAdTimeOut;

    private Activity splashActivity;
    private ViewGroup splashContainer;

    public void setSplashActivity(Activity activity) { splashActivity = activity; }

    public Activity getSplashActivity() { return splashActivity; }

    public void setSplashContainer(ViewGroup container) { splashContainer = container; }

    public ViewGroup getSplashContainer() { return splashContainer; }
}
