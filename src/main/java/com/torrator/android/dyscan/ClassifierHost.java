/*
 * A single shared instance holds the card that the view reads on its reader thread and clears on
 * the main thread, hence the volatile model. Timing counts elapsed time since boot, so wall-clock
 * changes do not affect it; start must be set before stop.
 */
package com.torrator.android.dyscan;

import android.os.SystemClock;

/** Holds the card being read and the timing of the classifier. */
final class ClassifierHost {
    private static final ClassifierHost instance = new ClassifierHost();

    volatile CreditCard model;
    final Timing classifyTiming = new Timing();

    static ClassifierHost getInstance() {
        return instance;
    }

    static long now() {
        return SystemClock.elapsedRealtime();
    }

    CreditCard createModel() {
        return new CreditCard();
    }

    static final class Timing {
        long start;
        long lastDuration;

        void stop() {
            lastDuration = now() - start;
        }
    }
}
