/*
 * Captures one frame's number from a TextLayout, keeping its stacked flag, bounds and blocks as
 * given. The group texts are joined with single spaces, which the classifier strips again before
 * checking the digits.
 */
package com.torrator.android.dyscan;

import java.util.List;

/**
 * The card number read in one frame, with its region and text blocks. A quick-read card stacks
 * its four groups vertically.
 */
final class CardNumber {
    final boolean quickRead;
    final BoundingBox region;
    final List<TextBlock> textBlocks;
    private final String text;

    CardNumber(TextLayout layout) {
        quickRead = layout.vertical;
        region = layout.bounds;
        textBlocks = layout.blocks;
        text = String.join(" ", layout.texts);
    }

    /** The groups of digits, joined by one space. */
    final String getText() {
        return text;
    }
}
