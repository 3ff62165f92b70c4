/*
 * Checks FrameAnalysis.computeGrayScore on a two-pixel RGB buffer: a test pixel followed by a
 * mid-grey pixel of 128s. Equal channels score 1 and pure red scores 0.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameAnalysisTest {
    private static double grayScore(int r, int g, int b) {
        ByteBuffer pixels = ByteBuffer.wrap(new byte[]{(byte) r, (byte) g, (byte) b, (byte) 128, (byte) 128, (byte) 128});
        return new FrameAnalysis(new ArrayList<>(), null, null, null, false, false, false, pixels).computeGrayScore();
    }

    @Test
    public void grayFrameScoresOneAndPureRedZero() {
        assertEquals(1.0, grayScore(200, 200, 200), 1e-9);
        assertEquals(0.0, grayScore(255, 0, 0), 1e-9);
    }
}
