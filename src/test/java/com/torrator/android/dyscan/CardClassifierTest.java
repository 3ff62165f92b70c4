/*
 * Drives CardClassifier with scripted model rows, set through Interpreter.setModelOutput, over
 * solid-colour frames sized from a 720×1280 view. It checks the FrameAnalysis, the shared host's
 * card and what the overlay and corner views draw. ScanHost builds the rows for a text or for
 * corners; black frames read as dark and white ones do not. The shared host and the scripted
 * output are reset after each test so no state leaks between tests.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.tensorflow.lite.Interpreter;

@RunWith(RobolectricTestRunner.class)
public class CardClassifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClassifierHost host = ClassifierHost.getInstance();
    private CornerSource cornerSource;
    private CardClassifier classifier;

    @Before
    public void setUp() throws Exception {
        View view = new View(app);
        view.layout(0, 0, 720, 1280);
        cornerSource = new CornerSource(view);
        // A null listener is enough, since classify is called directly.
        classifier = new CardClassifier(app.getResources(), cornerSource, host, null);
    }

    @After
    public void tearDown() {
        // The host is a shared singleton and the scripted output is set through a static call, so
        // both are reset to keep tests apart.
        host.model = null;
        Interpreter.setModelOutput(null);
    }

    private FrameAnalysis read(int frameColor, List<float[]> rows) {
        Interpreter.setModelOutput(rows.toArray(new float[0][]));
        // The frame height comes from getScale, which is 1280 for the 720×1280 view.
        Bitmap frame = Bitmap.createBitmap(720, (int) cornerSource.getScale(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(frameColor);
        return classifier.classify(frame);
    }

    private static List<float[]> rows(String number, String... dates) {
        List<float[]> rows = new ArrayList<>(ScanHost.text(number, 0.45f, 0.08f));
        for (int i = 0; i < dates.length; i++) {
            rows.addAll(ScanHost.text(dates[i], 0.7f, 0.1f + 0.4f * i));
        }
        return rows;
    }

    private ShadowCanvas drawOverlay(FrameAnalysis analysis) {
        OverlayView overlay = new OverlayView(app, null);
        overlay.cardLayout = cornerSource;
        overlay.setCard(analysis.cardNumber);
        overlay.setExpiry(analysis.expiry);
        Canvas canvas = new Canvas();
        overlay.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void oneRowWithExpiryFillsTheModelAndFinishes() {
        // The model must exist before the read, or nothing would be stored.
        host.model = host.createModel();
        String expiry = ScanHost.expiryIn(30);
        FrameAnalysis analysis = read(Color.BLACK, rows(ScanHost.NUMBER, expiry));

        // Number and expiry in one frame fill the model at once, so this single frame finishes;
        // the black frame also reads as dark.
        assertTrue(analysis.finished);
        assertTrue(analysis.torchAvailable);
        assertFalse(analysis.cardNumber.quickRead);
        assertEquals("4111111111111111", host.model.cardNumber);
        assertEquals(Integer.parseInt(expiry.substring(0, 2)), host.model.expiryMonth);
        // The expiry text is MM/YY, and the model holds the four-digit year, 2000 plus YY.
        assertEquals(2000 + Integer.parseInt(expiry.substring(3)), host.model.expiryYear);
        ShadowCanvas drawn = drawOverlay(analysis);
        // The overlay draws the number first and the expiry second.
        assertEquals(ScanHost.NUMBER, drawn.getDrawnTextEvent(0).text);
        assertEquals(expiry, drawn.getDrawnTextEvent(1).text);
    }

    @Test
    public void quickReadCardStacksFourGroups() {
        List<float[]> rows = new ArrayList<>();
        String[] groups = ScanHost.NUMBER.split(" ");
        for (int i = 0; i < 4; i++) {
            rows.addAll(ScanHost.text(groups[i], 0.2f + 0.12f * i, 0.3f));
        }
        // A white frame is bright, so torchAvailable stays false.
        FrameAnalysis analysis = read(Color.WHITE, rows);

        // The four groups span more than twice one group's height, so isStacked marks the read as
        // quickRead.
        assertTrue(analysis.cardNumber.quickRead);
        assertEquals(ScanHost.NUMBER, analysis.cardNumber.getText());
        assertFalse(analysis.torchAvailable);
        ShadowCanvas drawn = drawOverlay(analysis);
        assertEquals(4, drawn.getTextHistoryCount());
        // Each group is drawn as a text of its own, the fourth being 1111.
        assertEquals("1111", drawn.getDrawnTextEvent(3).text);
    }

    @Test
    public void frameWiderThanTheCropIsReadFromItsLeft() {
        // No detections are scripted, so only the brightness flag is checked.
        Interpreter.setModelOutput(new float[0][]);
        Bitmap frame = Bitmap.createBitmap(1080, (int) cornerSource.getScale(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);

        // The 1080 px wide white frame must still read as bright.
        assertFalse(classifier.classify(frame).torchAvailable);
    }

    @Test
    public void numberFailingLuhnGivesNoCardNumber() {
        host.model = host.createModel();
        // The last digit breaks Luhn: the sum comes to 31 instead of 30.
        FrameAnalysis analysis = read(Color.BLACK, rows("4111 1111 1111 1112", ScanHost.expiryIn(30)));

        assertNull(analysis.cardNumber);
        assertNull(host.model.cardNumber);
        // The expiry is stored, but a month without a number does not finish the scan.
        assertFalse(analysis.finished);
    }

    @Test
    public void laterOfTwoDatesIsTheExpiry() {
        String expiry = ScanHost.expiryIn(30);
        // Of the two valid dates, the later one, expiryIn(30), is kept.
        FrameAnalysis analysis = read(Color.BLACK, rows(ScanHost.NUMBER, ScanHost.expiryIn(0), expiry));

        assertEquals(expiry, analysis.expiry.formatMonthYearShort());
    }

    @Test
    public void nothingIsStoredBeforeTheModelExists() {
        // host.model is null here, as tearDown left it.
        FrameAnalysis analysis = read(Color.BLACK, rows(ScanHost.NUMBER, ScanHost.expiryIn(30)));

        // The number is still reported in the analysis even though there is no model to store it.
        assertNotNull(analysis.cardNumber);
        assertFalse(analysis.finished);
        assertNull(host.model);
    }

    @Test
    public void fourCornersLightTheCornersAndCreateTheModel() {
        CornerView cornerView = new CornerView(app, null);
        cornerView.corners = cornerSource;
        FrameAnalysis analysis = read(Color.BLACK, ScanHost.corners());
        cornerView.updateCorners(analysis.cards, analysis.finished);

        assertTrue(analysis.cornerDetected);
        // host.model was null before this read, so classifying a frame with corners created it.
        assertNotNull(host.model);
        Canvas canvas = new Canvas();
        cornerView.draw(canvas);
        for (int corner = 0; corner < 4; corner++) {
            // All four corner paths are drawn in activeColor once corners are detected.
            assertEquals(cornerView.activeColor, shadowOf(canvas).getDrawnPathPaint(corner).getColor());
        }
    }
}
