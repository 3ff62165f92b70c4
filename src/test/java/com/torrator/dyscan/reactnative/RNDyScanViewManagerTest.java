/*
 * Tests RNDyScanViewManager with a view it creates, shown in a plain activity, and collects
 * scanCallback events through ScanHost.themedContext. The setApiKey command plus a surface from
 * handSurface starts a scan. Its outcome arrives as the first collected event: a card map on
 * success and null on failure. Prop setters are checked against what the child views draw.
 * tearDown sends shutdown and clears the model output so nothing carries into the next test.
 */
package com.torrator.dyscan.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.torrator.android.dyscan.DyScanView;
import com.torrator.android.dyscan.R;
import com.torrator.android.dyscan.ScanHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.Interpreter;

@RunWith(RobolectricTestRunner.class)
public class RNDyScanViewManagerTest {
    private final List<WritableMap> scanCallbacks = new ArrayList<>();
    private MockedStatic<Arguments> arguments;
    private RNDyScanViewManager manager;
    private DyScanView view;

    @Before
    public void setUp() {
        arguments = ScanHost.mockCreateMap();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Only scanCallback events are kept; any other event is dropped.
        ThemedReactContext context = ScanHost.themedContext(reactContext, activity, (name, event) -> {
            if ("scanCallback".equals(name)) {
                scanCallbacks.add(event);
            }
        });
        manager = (RNDyScanViewManager) new RNDyScanPackage().createViewManagers(reactContext).get(0);
        view = manager.createViewInstance(context);
        // Attaching the view and idling lets it lay out, which the texture position check relies
        // on.
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The permission is granted after the view exists but before any test sends setApiKey.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        manager.receiveCommand(view, manager.getCommandsMap().get("shutdown"), null);
        arguments.close();
        Interpreter.setModelOutput(null);
    }

    private void setApiKey() throws InterruptedException {
        manager.receiveCommand(view, manager.getCommandsMap().get("setApiKey"), JavaOnlyArray.of("key"));
        ScanHost.handSurface(view);
        // Waits for the first scanCallback, whatever its content, and fails the test after about
        // five seconds.
        assertTrue(ScanHost.runUntil(() -> !scanCallbacks.isEmpty()));
    }

    @Test
    public void scanCallbackCarriesTheCard() throws Exception {
        // The camera is registered here rather than in setUp, so scanCallbackIsNullOnFailure runs
        // with no camera and no card.
        ScanHost.addBackCamera();
        ScanHost.showCard(ScanHost.NUMBER, ScanHost.expiryIn(30));
        setApiKey();

        assertEquals("4111111111111111", scanCallbacks.get(0).getString("cardNumber"));
        View texture = view.findViewById(R.id.dyscan_texture);
        // The texture is taller than the view and centred vertically, since top + bottom equal to
        // the height means equal overhang. For example, a 1000-high texture in an 800-high view
        // spans -100 to 900.
        assertTrue(texture.getTop() < 0);
        assertEquals(view.getHeight(), texture.getTop() + texture.getBottom());
    }

    @Test
    public void scanCallbackIsNullOnFailure() throws Exception {
        setApiKey();

        // With no camera registered and no model output set, the event's map is null.
        assertNull(scanCallbacks.get(0));
    }

    @Test
    public void propsReachTheView() {
        manager.setShowCorners(view, false);
        manager.setCornerThickness(view, 6f);
        manager.setCornerInactiveColor(view, "#FF0000");
        // The unparseable colour is ignored, so the red set just before stays.
        manager.setCornerInactiveColor(view, "not a colour");
        manager.setBgColor(view, "#0000FF");
        // Opacity 0.5 becomes alpha 127, and the background colour is checked on its RGB bits
        // only.
        manager.setBgOpacity(view, 0.5f);
        manager.setShowTorratorLogo(view, false);
        manager.setHelperTextString(view, "Hold still");
        manager.setHelperTextColor(view, "#00FF00");
        manager.setShowRotateButton(view, false);

        View corners = view.findViewById(R.id.dyscan_corners);
        // Hidden corners still draw with the set thickness and colour when drawn by hand.
        assertEquals(View.GONE, corners.getVisibility());
        Canvas canvas = new Canvas();
        corners.draw(canvas);
        assertEquals(6f, shadowOf(canvas).getDrawnPathPaint(0).getStrokeWidth(), 0f);
        assertEquals(Color.RED, shadowOf(canvas).getDrawnPathPaint(0).getColor());
        canvas = new Canvas();
        view.findViewById(R.id.dyscan_background).draw(canvas);
        assertEquals(127, shadowOf(canvas).getDrawnPathPaint(0).getAlpha());
        assertEquals(Color.BLUE & 0xFFFFFF, shadowOf(canvas).getDrawnPathPaint(0).getColor() & 0xFFFFFF);
        assertEquals(View.GONE, view.findViewById(R.id.dyscan_logo).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.dyscan_rotate).getVisibility());
        TextView helper = view.findViewById(R.id.dyscan_helper_text);
        assertEquals("Hold still", helper.getText().toString());
        assertEquals(Color.GREEN, helper.getCurrentTextColor());
        // A null helper text falls back to the dyscan_helper_text string resource.
        manager.setHelperTextString(view, null);
        assertEquals(view.getResources().getString(R.string.dyscan_helper_text), helper.getText().toString());
    }
}
