// Stand-in for the Xiaomi Mimo mediation SDK: a plain stand-in, not the real SDK (see README).
package com.xiaomi.ad.mediation;

/** Stand-in for the Xiaomi Mimo mediation SDK: a load error with the mediation code and the DSP's own code. */
public class MMAdError {
    public final int errorCode;
    public final String dspErrorCode;
    public final String errorMessage;

    public MMAdError(int errorCode) {
        this(errorCode, null, null);
    }

    public MMAdError(int errorCode, String dspErrorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.dspErrorCode = dspErrorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "MMAdError{errorCode=" + errorCode + ", dspErrorCode=" + dspErrorCode
                + ", errorMessage=" + errorMessage + "}";
    }
}
