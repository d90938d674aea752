/*
 * Writes the library's log lines to Android's log under one tag.
 */
package com.ss.video.byteboard.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "ByteBoard";

    public static void D(String msg) {
        Log.d(TAG, msg);
    }

    public static void I(String msg) {
        Log.i(TAG, msg);
    }

    public static void E(String msg) {
        Log.e(TAG, msg);
    }
}
