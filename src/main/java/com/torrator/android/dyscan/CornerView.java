/*
 * Draws the rounded card frame as four quarter-length stroke segments whose colours show scan
 * progress. updateCorners reduces candidate detections to the distinct quadrants they fall in,
 * stores that list and the matched flag, and requests a redraw. onDraw then colours each segment
 * from that stored state. Reaching three quadrants also makes the shared ClassifierHost create its
 * model, but only while none exists yet.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/** CornerView draws the four corner markers of the card frame. */
@SuppressWarnings("WeakerAccess")
public class CornerView extends View {

    private ArrayList<Integer> activeCorners = new ArrayList<>();

    private Paint paint;
    private Path path;

    private RectF bounds;

    private boolean focused = false;
    boolean animating = false;

    int defaultColor = Color.argb(0xFF, 0x80, 0x80, 0x80);
    int activeColor = Color.CYAN;
    int highlightColor = Color.GREEN;
    float strokeWidth = 15f;
    int dashPhase = 0;
    /**
     * Must be set before drawing, because onDraw takes the frame rectangle from it.
     */
    CornerSource corners;

    ClassifierHost store;

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        store = ClassifierHost.getInstance();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(defaultColor);
        path = new Path();

        bounds = new RectF();
    }

    final void updateCorners(ArrayList<Candidate> candidate, boolean matched){
        focused = matched;

        // One flag per quadrant, so several candidates in the same quadrant count once.
        // bestQuadrant must return a value from 0 to 3.
        boolean cornersLatch[] = {false, false, false, false};

        for (int i = 0; i < candidate.size(); i++){
            cornersLatch[candidate.get(i).bestQuadrant()] = true;
        }
        ArrayList<Integer> activeCandidates = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++){
            if (cornersLatch[i]){
                activeCandidates.add(i);
            }
        }
        // The model is created only while it is still null, so later updates reuse it.
        if (activeCandidates.size() >= 3 && store.model == null){
            store.model = store.createModel();
        }
        activeCorners = activeCandidates;
        // Trigger the view onDraw if needed.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        path.rewind();
        float adjCornerRadius = 30f * getWidth() / 720;
        float[] radii = {adjCornerRadius, adjCornerRadius, adjCornerRadius, adjCornerRadius,
                adjCornerRadius, adjCornerRadius, adjCornerRadius, adjCornerRadius};
        corners.fillBounds(bounds);
        path.addRoundRect(bounds, radii, Path.Direction.CCW);

        // Total perimeter of the rounded rectangle, used to size the dashes.
        PathMeasure pm = new PathMeasure(path, false);
        float length = pm.getLength();

        for (int c = 0; c < 4; c++){
            if (animating) {
                // Each dash is one quarter on and three quarters off, and the phase moves by a
                // quarter per c, so each pass draws a different quarter. For a 2000 perimeter and
                // c = 1, the phase is 700 while animating and 820 otherwise.
                paint.setPathEffect(new DashPathEffect(new float[]{length / 4f, length * 3f / 4f}, (0.25f * c + 0.1f) * length));
            }
            else {
                paint.setPathEffect(new DashPathEffect(new float[]{length / 4f, length * 3f / 4f}, (0.25f * c + 0.16f) * length));
            }
            if (!focused){
                paint.setColor(defaultColor);

                for (int i = 0; i < activeCorners.size(); i ++) {
                    // Three or more active quadrants light every segment; fewer light only the
                    // matching ones.
                    if (activeCorners.get(i) == c || activeCorners.size() >= 3) {
                        paint.setColor(activeColor);
                        break;
                    }
                }
            }
            else{
                paint.setColor(highlightColor);
            }

            canvas.drawPath(path, paint);
        }
    }

    void setStrokeWidth(float strokeWidth){
        paint.setStrokeWidth(strokeWidth);
    }
}
