/*
 * Static helpers send error and debug messages to Android's log, prefixing every tag with
 * "OpenVPNCore:" so core messages share one tag family.
 */
package com.lanlevio.openvpn.log;

import android.util.Log;

public final class OpenVPNLogger {
    public static final OpenVPNLogger INSTANCE = new OpenVPNLogger();

    private OpenVPNLogger() {}

    public static final void e(String tag, String msg) {
        Log.e("OpenVPNCore:" + tag, msg);
    }

    public static final void d(String tag, String msg) {
        Log.d("OpenVPNCore:" + tag, msg);
    }
}
