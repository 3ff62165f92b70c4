package com.fullstory.instrumentation;

import android.util.Log;

/**
 * Stand-in for FullStory's instrumentation, an analytics SDK that no registry here serves.
 * It only hands the calls that this library makes on to Android's log.
 */
public final class InstrumentInjector {
    private InstrumentInjector() { }

    public static int log_d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
