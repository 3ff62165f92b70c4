/*
 * Combines text blocks into one layout. It takes the union of their bounds, then sorts them top to
 * bottom when vertical and by block bounds otherwise. In that sorted order it records each block's
 * text and flattens their character boxes into one array.
 */
package com.torrator.android.dyscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders text blocks and collects their text and character boxes
 */
final class TextLayout {
    List<TextBlock> blocks;
    BoundingBox[] charBoxes;
    boolean vertical;
    BoundingBox bounds;
    ArrayList<String> texts;

    TextLayout(ArrayList<TextBlock> blocks, Boolean isVertical) {
        this.blocks = blocks;
        this.vertical = isVertical;
        this.texts = new ArrayList<>();

        float left, right, top, bottom;
        // Same inverted start as TextBlock, so an empty list gives bounds top 1, left 1, bottom 0,
        // right 0.
        left = top = 1.f;
        right = bottom = 0.f;

        for (TextBlock block : blocks) {
            if (block.bounds.left < left) { left = block.bounds.left; }
            if (block.bounds.right > right) { right = block.bounds.right; }
            if (block.bounds.top < top) { top = block.bounds.top; }
            if (block.bounds.bottom > bottom) { bottom = block.bounds.bottom; }
        }

        this.bounds = new BoundingBox(top, left, bottom, right);
        // Sorts the passed list itself, which blocks also refers to, so texts and charBoxes follow
        // the sorted order.
        Collections.sort(blocks, isVertical ? TextBlock.topToBottomOrder : TextBlock.leftToRightOrder);

        int numCharacters = 0;
        for (TextBlock block : blocks) {
            texts.add(block.text);
            numCharacters += block.text.length();
        }

        // Sized by the total text length across blocks, e.g. texts "4242" and "4242" give 8 slots,
        // which are filled from each block's boxes in turn.
        charBoxes = new BoundingBox[numCharacters];
        int bb = 0;

        for (TextBlock block : blocks) {
            for (BoundingBox charBox : block.boxes) {
                charBoxes[bb] = charBox;
                bb++;
            }
        }
    }

}
