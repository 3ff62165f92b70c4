/*
 * Maps a value onto a falling score from 1 to 0: with high 100 and low 50, a value of 75 gives
 * (100 - 75) / 50 = 0.5.
 */
package com.torrator.android.dyscan;

final class GrayScoring {
    private GrayScoring() { }

    /** 1 at or below low, 0 at or above high, and linear between them. */
    static double score(double high, double low, double value) {
        if (value <= low) {
            return 1;
        }
        if (value >= high) {
            return 0;
        }
        return (high - value) / (high - low);
    }
}
