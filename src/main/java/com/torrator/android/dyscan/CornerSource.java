/*
 * Derives the card frame from the view's current size on every call, so the overlays and the
 * classifier share one geometry. For a 720×1280 view the frame is 454 high with its top at 413,
 * and getScale gives 1280, the frame height the classifier grabs.
 */
package com.torrator.android.dyscan;

import android.graphics.RectF;
import android.view.View;

/**
 * The card frame in a view: the full width of the view, 454/720 of that high, centred vertically.
 */
final class CornerSource {
    final View view;

    CornerSource(View view) {
        this.view = view;
    }

    final float getCardHeight() {
        return view.getWidth() * 454f / 720f;
    }

    final float getCardTop() {
        return (view.getHeight() - getCardHeight()) / 2f;
    }

    final void fillBounds(RectF bounds) {
        bounds.set(0f, getCardTop(), view.getWidth(), getCardTop() + getCardHeight());
    }

    /** The height of a 720 px wide frame of the view. */
    final float getScale() {
        return 720f * view.getHeight() / view.getWidth();
    }

    final float getTopFraction() {
        return getCardTop() / view.getHeight();
    }
}
