/*
 * Dims everything outside the card frame. It fills one even-odd path made of the whole view
 * rectangle and a rounded rectangle whose bounds come from corners, so the inner shape is left as
 * a clear hole.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** BGView dims the area outside the rounded card frame. */
@SuppressWarnings("WeakerAccess")
public class BGView extends View {

    /**
     * Must be assigned before the first draw, because onDraw passes it the inner rectangle to fill
     * in.
     */
    CornerSource corners;

    private Paint paint;
    private Path path;
    private RectF outerRect;
    private RectF innerRect;

    Boolean enabled = false;

    int offset = 0;
    int color = Color.GRAY;
    /**
     * Out of 255, so about 45 percent opacity over whatever lies beneath.
     */
    int alpha = 115;


    public BGView(Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        paint = new Paint();

        outerRect = new RectF();
        innerRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw a semi-transparent rectangle over non-focus areas
        path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerRect = new RectF();
        innerRect = new RectF();
        outerRect.set(0f, 0f, this.getWidth(), this.getHeight());
        path.addRect(outerRect, Path.Direction.CW);
        // The radius scales with view width: 30 at 720 wide, so a 1080-wide view gets 45.
        float adjCornerRadius = 30f * getWidth() / 720;
        float[] radii = {adjCornerRadius, adjCornerRadius, adjCornerRadius, adjCornerRadius,
                adjCornerRadius, adjCornerRadius, adjCornerRadius, adjCornerRadius};
        corners.fillBounds(innerRect);
        path.addRoundRect(innerRect, radii, Path.Direction.CCW);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
    }
}
