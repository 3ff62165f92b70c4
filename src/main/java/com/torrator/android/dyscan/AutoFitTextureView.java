package com.torrator.android.dyscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView{

    private int aspectWidth = 0;
    private int aspectHeight = 0;

    private int viewWidth;
    private int viewHeight;
    private boolean reactNative = false;

    public AutoFitTextureView(final Context context) {
        this(context, null);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A ratio applies only when both parts are nonzero, which also keeps the divisions below from
     * dividing by zero. Otherwise the measured size passes through unchanged.
     */
    private boolean hasAspectRatio() {
        return aspectWidth != 0 && aspectHeight != 0;
    }

    private int getDesiredHeight() {
        // The view grows to cover the ratio rather than shrinking. For a 1080x1920 view at 3:4,
        // 1920 * 3 / 4 = 1440 and 1080 < 1440, so the height stays 1920. The comparison uses
        // integer division.
        if (hasAspectRatio() && viewWidth >= viewHeight * aspectWidth / aspectHeight) {
            return (int) Math.ceil((double) (viewWidth * aspectHeight) / aspectWidth);
        } else {
            return viewHeight;
        }
    }

    private int getDesiredWidth() {
        if (hasAspectRatio() && viewWidth < viewHeight * aspectWidth / aspectHeight) {
            // Continuing the example, the width becomes ceil(1920 * 3 / 4) = 1440. Rounding up
            // avoids a gap of one pixel at the edge.
            return (int) Math.ceil((double) (viewHeight * aspectWidth) / aspectHeight);
        } else {
            return viewWidth;
        }
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param width Relative horizontal size
     * @param height Relative vertical size
     */
    public final void setAspectRatio(final int width, final int height) {
        DebugLog.trace("AFTV setAspectRatio " + width + " x " + height);
        // Zero is accepted and clears the ratio, so the view falls back to its measured size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        // In React Native mode the view is laid out directly, centered on its measured size
        post(new Runnable() {
            @Override
            public void run() {
                if (reactNative) {
                    DebugLog.trace();
                    int desiredWidth = getDesiredWidth();
                    int desiredHeight = getDesiredHeight();
                    // Half the overflow goes past each edge so the oversized view stays centered.
                    // A desired width of 1440 in a 1080 view gives 180, so the layout runs from
                    // -180 to 1260.
                    int widthPadding = (desiredWidth - viewWidth) / 2;
                    int heightPadding = (desiredHeight - viewHeight) / 2;
                    layout(-widthPadding, -heightPadding, viewWidth + widthPadding, viewHeight + heightPadding);
                } else {
                    requestLayout();
                }
            }
        });
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        DebugLog.trace("AFTV onMeasure " + widthMeasureSpec + ", " + heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the sizes of the specs are kept, not their modes. Both desired sizes are derived
        // from these.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        DebugLog.trace("AFTV calling setMeasuredDimension " + getDesiredWidth() + ", "
                + getDesiredHeight());
        setMeasuredDimension(getDesiredWidth(), getDesiredHeight());
    }

    void setIsReactNative(boolean _reactNative) {
        DebugLog.trace();
        reactNative = _reactNative;
    }
}
