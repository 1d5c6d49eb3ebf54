// Stand-in for the Bytedance ad SDK: a plain stand-in, not the real SDK (see README).
package com.bytedance.sdk.openadsdk;

/** Stand-in for the Bytedance ad SDK: an error code and message. */
public class CSJAdError {
    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() { return code; }

    public String getMsg() { return msg; }
}
