/*
 * Measures an AutoFitTextureView inside an exact 1080×1920 spec and checks that it grows to cover
 * the area at the requested ratio, overflowing one side instead of leaving bars, and that a 0:0
 * ratio keeps the spec's size. For 3:4 the height stays 1920 and the width becomes 1920 × 3 / 4 =
 * 1440; for 1:2 the width stays 1080 and the height becomes 2160.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoFitTextureViewTest {
    private static AutoFitTextureView measured(int ratioWidth, int ratioHeight) {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        view.setAspectRatio(ratioWidth, ratioHeight);
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void coversTheViewAtTheRatio() {
        AutoFitTextureView view = measured(3, 4);
        assertEquals(1440, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());
        view = measured(1, 2);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(2160, view.getMeasuredHeight());
    }

    @Test
    public void zeroRatioPassesTheSizeThrough() {
        AutoFitTextureView view = measured(0, 0);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());
    }
}
