/*
 * Paints recognised card text over the preview, scaling each string to fill the width of its
 * region. Regions are fractions of the card: horizontal values are multiplied by the width of
 * cardLayout's view, and vertical ones are placed from the card top using the card height. setCard
 * and setExpiry store the latest results and request a redraw. A quick-read number is split into
 * four groups stacked evenly down its region.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * OverlayView draws the recognized card number and expiry text in their regions of the card.
 *
 * */

public class OverlayView extends View {
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    public int viewWidth, viewHeight;
    Paint paint;
    private Path path;
    Context context;
    CornerSource cardLayout;
    private CardNumber card;
    private CardExpiry expiry;

    /**
     * Measures the text at size 48 and scales linearly, since rendered width grows with size: text
     * 200 px wide at 48 for a 300 px target gives size 72.
     */
    private static void fitTextSize(Paint paint, float width, String text) {
        float testSize = 48f;
        paint.setTextSize(testSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testSize * width / bounds.width();
        paint.setTextSize(desiredTextSize);
    }

    public OverlayView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawWordInRegion(String word, BoundingBox bounds, Canvas canvas){

        float regionWidth = (bounds.right - bounds.left) * (cardLayout.view.getWidth());
        fitTextSize(paint, regionWidth, word);

        // The y value is the baseline, so the text sits on the region's bottom edge.
        canvas.drawText(word,
                bounds.left * (cardLayout.view.getWidth()),
                cardLayout.getCardTop() + bounds.bottom * cardLayout.getCardHeight(),
                paint);
    }

    public final void setCard(CardNumber card){
        this.card = card;
        // Redraw the view to show the updates.
        postInvalidate();
    }
    public final void setExpiry(CardExpiry expiry){
        this.expiry = expiry;
        // Redraw the view to show the updates.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // A null card or expiry skips that part of the drawing.
        if (card != null) {
            String number = card.getText();

            if (!card.quickRead) {
                drawWordInRegion(number, card.region, canvas);
            }
            else {
                String[] quadrants = number.split(" ");

                // Needs exactly four space-separated groups and four text blocks, so that each
                // group has its own row.
                if (quadrants.length != 4 || card.textBlocks.size() != 4){
                    DebugLog.warn("Invalid format for quickread card! Not showing on overlay");
                }
                else {
                    float textHeight = 0f;
                    for (TextBlock block : card.textBlocks) {
                        textHeight += block.bounds.bottom - block.bounds.top;
                    }
                    textHeight /= 4f;

                    // Leftover height is shared across the three gaps between the four rows. A
                    // region from 0.40 to 0.60 with average height 0.02 gives gaps of 0.04 and
                    // rows starting at 0.40, 0.46, 0.52 and 0.58.
                    float verticalSpace = (card.region.bottom - card.region.top - 4*textHeight) / 3;
                    float startY = card.region.top;

                    for (int i = 0; i < 4; i++){

                        if (i != 0) {
                            startY += textHeight + verticalSpace;
                        }

                        BoundingBox quadrantBounds = new BoundingBox(
                                startY,
                                card.region.left,
                                startY + textHeight,
                                card.region.right);
                        drawWordInRegion(quadrants[i], quadrantBounds, canvas);
                    }
                }
            }
        }
        if (expiry != null){
            drawWordInRegion(expiry.formatMonthYearShort(), expiry.bounds, canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // The backing bitmap is recreated at each new size, with 8 bits per channel including
        // alpha.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }
}
