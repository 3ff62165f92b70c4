/*
 * Holds a detection score, label and region, with two orderings for sorting candidates: by region
 * position, delegated to the region itself, and by score with the highest first. bestQuadrant maps
 * the region to one of four half-by-half boxes.
 */
package com.torrator.android.dyscan;

import java.util.Comparator;

final class Candidate {
    public static final Comparator<Candidate> positionComparator = new Comparator<Candidate>() {
            @Override
            public final int compare(Candidate c1, Candidate c2) {
                return c1.region.comparePosition(c2.region);
            }
        };
    public static final Comparator<Candidate> scoreComparator = new Comparator<Candidate>() {
            @Override
            public final int compare(Candidate c1, Candidate c2) {
                // The arguments are swapped so that sorting puts higher scores first, e.g. 0.9
                // before 0.4.
                return Float.compare(c2.score, c1.score);
            }
        };
    float score;
    String label;
    BoundingBox region;
    Candidate(float score, String label, BoundingBox region) {
        this.score = score;
        this.label = label;
        this.region = region;
    }

    // Index of the image quadrant with the highest overlap value against this region.
    final int bestQuadrant() {
        BoundingBox[] quad = new BoundingBox[4];
        quad[0] = new BoundingBox(0F, 0F, 0.5F, 0.5F);
        quad[1] = new BoundingBox(0F, 0.5F, 0.5F, 1);
        quad[2] = new BoundingBox(0.5F, 0F, 1, 0.5F);
        quad[3] = new BoundingBox(0.5F, 0.5F, 1, 1);
        // Ties keep the lower index because the test is strict, and a region that overlaps no
        // quadrant returns 0.
        int best = 0;
        double bestVal = 0;
        for(int i=0; i < 4; i++) {
            double val = BoundingBox.overlap(quad[i], this.region);
            if(val > bestVal) {
                bestVal = val;
                best = i;
            }
        }
        return best;
    }
}
