/*
 * Holds a box in crop fractions and orders boxes by their left edge alone, so sorting lays them
 * out left to right and boxes with the same left edge compare as equal; overlap gives the area two
 * boxes share.
 */
package com.torrator.android.dyscan;

/**
 * A box in fractions (0..1) of the card crop, ordered left to right.
 */
final class BoundingBox implements Comparable<BoundingBox> {
    final float top, left, bottom, right;

    BoundingBox(float top, float left, float bottom, float right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /** The area that two boxes share, 0 when they are apart. */
    static double overlap(BoundingBox a, BoundingBox b) {
        double width = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        double height = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        // Both extents must be positive: boxes that only touch or sit apart give 0, never a
        // negative product.
        return width > 0 && height > 0 ? width * height : 0;
    }

    final int comparePosition(BoundingBox other) {
        return Float.compare(left, other.left);
    }

    @Override
    public int compareTo(BoundingBox other) {
        return comparePosition(other);
    }
}
