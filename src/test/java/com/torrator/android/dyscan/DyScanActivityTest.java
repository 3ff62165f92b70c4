/*
 * Runs DyScanActivity end to end under Robolectric. A back camera is registered before each test,
 * and ScanHost supplies card detections and the preview surface. The test then pumps the main
 * looper until the activity finishes. It checks the result intent for a read card and cancellation
 * when the camera permission is refused or the camera disconnects. It also checks that intent
 * extras shape the overlay, torch and vibration. The controller field lets tearDown release
 * whichever activity a test started.
 */
package com.torrator.android.dyscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.tensorflow.lite.Interpreter;

@RunWith(RobolectricTestRunner.class)
public class DyScanActivityTest {
    private ActivityController<DyScanActivity> controller;

    @Before
    public void setUp() {
        ScanHost.addBackCamera();
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @After
    public void tearDown() {
        // A test that fails before start leaves controller null, so there is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The model output is static, so clearing it keeps one test's card from reaching the next
        // test.
        Interpreter.setModelOutput(null);
    }

    private DyScanActivity start(Intent intent) {
        // setup() carries the activity through create, start and resume, so tests grant the camera
        // permission before calling start.
        controller = Robolectric.buildActivity(DyScanActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void readsACardAndFinishesWithIt() throws Exception {
        grantCamera();
        String expiry = ScanHost.expiryIn(30);
        ScanHost.showCard(ScanHost.NUMBER, expiry);
        DyScanActivity activity = start(new Intent().putExtra("api-key", "key"));
        ScanHost.handSurface(activity.scanView);

        assertTrue(ScanHost.runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CreditCard card = shadowOf(activity).getResultIntent().getParcelableExtra(DyScanActivity.SCAN_RESULT);
        assertEquals("4111111111111111", card.cardNumber);
        // The expiry string is MM/yy: substring(0, 2) is the month and substring(3) the two-digit
        // year, which the card holds as 2000 plus that year.
        assertEquals(Integer.parseInt(expiry.substring(0, 2)), card.expiryMonth);
        assertEquals(2000 + Integer.parseInt(expiry.substring(3)), card.expiryYear);
        // With no extras, the preview request ends with the torch on and the device vibrating;
        // extrasShowOnTheScreen turns both off and expects the reverse.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) activity.scanView.previewRequest.get(CaptureRequest.FLASH_MODE));
        assertTrue(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void refusedPermissionCancels() {
        // No permission was granted, so starting the activity must ask for CAMERA.
        DyScanActivity activity = start(new Intent());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by calling onRequestPermissionsResult directly, with request
        // code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void cameraErrorCancels() throws Exception {
        grantCamera();
        DyScanActivity activity = start(new Intent());
        ScanHost.handSurface(activity.scanView);
        // Idling the main looper runs the queued camera work before the disconnect is triggered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).triggerDisconnect();

        assertTrue(ScanHost.runUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void extrasShowOnTheScreen() throws Exception {
        grantCamera();
        ScanHost.showCard(ScanHost.NUMBER, ScanHost.expiryIn(30));
        // Hides the corners, logo and helper text and sets the corner thickness and colours, the
        // background colour and opacity, and the helper text. It also turns off the torch and
        // vibration.
        DyScanActivity activity = start(new Intent()
                .putExtra("show_corners", false).putExtra("corner_thickness", 8f)
                .putExtra("corner_inactive_color", Color.RED).putExtra("corner_completed_color", Color.BLUE)
                .putExtra("bg_color", Color.YELLOW).putExtra("bg_opacity", 127)
                .putExtra("show_torrator_logo", false).putExtra("show_helper_text", false)
                .putExtra("helper_text_string", "Hold still")
                .putExtra("light_torch_when_dark", false).putExtra("vibrate_on_completion", false));
        DyScanView view = activity.scanView;

        // Hiding the corners changes only their visibility: drawing the view by hand still uses
        // the configured stroke width and inactive colour.
        assertEquals(View.GONE, view.cornerView.getVisibility());
        Canvas canvas = new Canvas();
        view.cornerView.draw(canvas);
        assertEquals(8f, shadowOf(canvas).getDrawnPathPaint(0).getStrokeWidth(), 0f);
        assertEquals(Color.RED, shadowOf(canvas).getDrawnPathPaint(0).getColor());
        assertEquals(Color.BLUE, view.cornerView.highlightColor);
        canvas = new Canvas();
        view.bgView.draw(canvas);
        // bg_opacity 127 becomes the paint's alpha, so the colour is compared on its RGB bits
        // alone through the 0xFFFFFF mask.
        assertEquals(127, shadowOf(canvas).getDrawnPathPaint(0).getAlpha());
        assertEquals(Color.YELLOW & 0xFFFFFF, shadowOf(canvas).getDrawnPathPaint(0).getColor() & 0xFFFFFF);
        assertEquals(View.GONE, view.logo.getVisibility());
        assertEquals(View.GONE, view.helperText.getVisibility());
        assertEquals("Hold still", view.helperText.getText().toString());
        // One tap of the rotate button turns the preview texture by 90 degrees.
        view.rotateButton.performClick();
        assertEquals(90f, view.textureView.getRotation(), 0f);

        ScanHost.handSurface(view);
        assertTrue(ScanHost.runUntil(activity::isFinishing));
        // With light_torch_when_dark false, the flash stays off even after a complete scan, and no
        // vibration follows the result.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) view.previewRequest.get(CaptureRequest.FLASH_MODE));
        assertFalse(shadowOf(vibrator()).isVibrating());
    }
}
