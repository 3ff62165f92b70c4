/*
 * Sends all of the scanner's log lines under one tag, with trace() naming its own caller.
 */
package com.torrator.android.dyscan;

import android.util.Log;

/** Logs under one tag; trace() with no message names the calling class, method and line. */
final class DebugLog {
    private static final String TAG = "DyScan";

    private DebugLog() { }

    private static String callSite() {
        // Index 2 skips callSite and trace(), so the frame found is trace's caller; calling
        // callSite from any other depth would name the wrong site.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    static void trace() {
        Log.v(TAG, callSite());
    }

    static void trace(String message) {
        Log.v(TAG, message);
    }

    static void log(String message) {
        Log.d(TAG, message);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
