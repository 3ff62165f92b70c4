/*
 * Merges a group of recognized character candidates into one block. The union of their regions
 * becomes bounds. After sorting by position, the labels are concatenated into text and the regions
 * are kept in the same order in boxes. TextLayout later orders blocks with the two comparators.
 */
package com.torrator.android.dyscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Group of text candidates with their combined bounds and text
 */
final class TextBlock  {
    BoundingBox bounds;
    ArrayList<BoundingBox> boxes;
    String text;

    /**
     * Delegates to BoundingBox.compareTo, whose ordering defines left to right here.
     */
    public static final Comparator<TextBlock> leftToRightOrder =
    new Comparator<TextBlock>() {
        @Override
        public final int compare (TextBlock a, TextBlock b) {
            return a.bounds.compareTo(b.bounds);
        }
    };

    public static final Comparator<TextBlock> topToBottomOrder =
    new Comparator<TextBlock>() {
        @Override
        public final int compare (TextBlock a, TextBlock b) {
            return Float.compare(a.bounds.top, b.bounds.top);
        }
    };

    TextBlock(ArrayList<Candidate> candidates) {
        float left, right, top, bottom;
        // Starts inverted in normalized coordinates so the first candidate sets every edge; an
        // empty list leaves bounds at top 1, left 1, bottom 0, right 0.
        left = top = 1.f;
        right = bottom = 0.f;

        for (Candidate candidate : candidates) {
            if (candidate.region.left < left) { left = candidate.region.left; }
            if (candidate.region.right > right) { right = candidate.region.right; }
            if (candidate.region.top < top) { top = candidate.region.top; }
            if (candidate.region.bottom > bottom) { bottom = candidate.region.bottom; }
        }

        bounds = new BoundingBox(top, left, bottom, right);
        // Sorts the caller's list in place, so text and boxes follow the same order.
        Collections.sort(candidates, Candidate.positionComparator);

        text = "";
        boxes = new ArrayList<>();

        for (Candidate c : candidates) {
            text = text.concat(c.label);
            boxes.add(c.region);
        }
    }
}
