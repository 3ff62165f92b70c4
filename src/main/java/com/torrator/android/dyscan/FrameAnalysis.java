/*
 * Bundles what one frame's analysis produced (card candidates, number, expiry and status flags)
 * with the frame's pixels. computeGrayScore reads those pixels to rate how far the frame's colours
 * spread from gray.
 */
package com.torrator.android.dyscan;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class FrameAnalysis {
    final ArrayList<Candidate> cards;
    final CardNumber cardNumber;
    final CardExpiry expiry;
    List<Candidate> candidates;
    boolean cornerDetected;
    boolean torchAvailable;
    boolean finished;
    final ByteBuffer pixels;
    FrameAnalysis(ArrayList<Candidate> cards, CardNumber cardNumber, CardExpiry expiry, List<Candidate> candidates, boolean cornerDetected, boolean torchAvailable, boolean finished, ByteBuffer buffer) {
        this.cards = cards;
        this.cardNumber = cardNumber;
        this.expiry = expiry;
        this.candidates = candidates;
        this.cornerDetected = cornerDetected;
        this.torchAvailable = torchAvailable;
        this.finished = finished;
        this.pixels = buffer;
    }
    // Largest squared deviation of a pixel's RGB channels from their mean, mapped to a score.
    public final double computeGrayScore() {
        double msd = 0;
        // Pixels are read as packed three-byte triples with absolute get, so the buffer position
        // is untouched and any trailing one or two bytes are skipped; an empty buffer leaves msd
        // at 0.
        for(int i=0; i < this.pixels.limit()/3; i++) {
            double r = (this.pixels.get(3*i) & 0xFF) / 255.0;
            double g = (this.pixels.get(3*i+1) & 0xFF) / 255.0;
            double b = (this.pixels.get(3*i+2) & 0xFF) / 255.0;
            double mean_v = (r+g+b)/3.0;
            // A gray pixel scores 0, while pure red (1,0,0) has mean 1/3 and scores 4/9 + 1/9 +
            // 1/9 = 2/3.
            double score = (mean_v - r) * (mean_v - r) + (mean_v - g) * (mean_v - g) + (mean_v - b) * (mean_v - b);
            if(score > msd) {
                msd = score;
            }
        }
        double fraud_score = GrayScoring.score(0.04, 0.01, msd);
        DebugLog.log("grayFraudScore: " + fraud_score + " msd: " + msd);
        return fraud_score;
    }
}
