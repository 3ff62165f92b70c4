/*
 * Test helpers that play the host's part. They register a Robolectric back camera, hand a surface
 * to the scan view, build detection rows for one card and install them with
 * Interpreter.setModelOutput. They also pump the main looper until a condition holds and fake the
 * React Native pieces the bridge needs. Tests usually call addBackCamera and showCard, then start
 * the scan, call handSurface and wait with runUntil. The model output is static and stays set
 * until a test resets it.
 */
package com.torrator.android.dyscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Does the host's part in the tests and the example: the camera, the surface, the model's output. */
public final class ScanHost {
    /**
     * text() skips the spaces but still advances the column for each one, and the scanned
     * cardNumber comes back without them.
     */
    public static final String NUMBER = "4111 1111 1111 1111";

    private ScanHost() { }

    /** Registers a back camera with a flash unit and a 1920x1080 preview size. */
    public static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** Hands the preview's surface to the view, as the display system would. */
    public static void handSurface(View scanView) {
        TextureView texture = scanView.findViewById(R.id.dyscan_texture);
        // The view must already have installed its listener, or this call throws
        // NullPointerException. The 1080x1920 size swaps the sides of the registered 1920x1080
        // output size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    /** An expiry this many months from now, as MM/yy. */
    public static String expiryIn(int months) {
        // Built from today's date so the expiry stays in the future whenever the tests run; the
        // day of the month is left as it is.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, months);
        return new SimpleDateFormat("MM/yy", Locale.US).format(calendar.getTime());
    }

    /** The detections a model gives for text, one character a row, starting at (left, top). */
    public static List<float[]> text(String text, float top, float left) {
        List<float[]> rows = new ArrayList<>();
        float x = left;
        // Each non-space character gives one row: 0.9f, a class, then top, left, top + 0.08f and
        // left + 0.04f. A digit's class is the digit plus 1 and '/' is 11, so '4' is 5 and '0' is
        // 1. Every character, spaces included, moves left on by 0.045f. So in NUMBER starting at
        // 0.08f, the fifth digit sits at 0.08 + 5 × 0.045 = 0.305.
        for (char c : text.toCharArray()) {
            if (c != ' ') {
                rows.add(new float[]{0.9f, c == '/' ? 11 : c - '0' + 1, top, x, top + 0.08f, x + 0.04f});
            }
            x += 0.045f;
        }
        return rows;
    }

    /** The four corners of the card frame. */
    public static List<float[]> corners() {
        List<float[]> rows = new ArrayList<>();
        // Four 0.1 by 0.1 boxes, all of class 0, placed at 0.05 and 0.85 on both axes.
        for (float[] at : new float[][]{{0.05f, 0.05f}, {0.05f, 0.85f}, {0.85f, 0.05f}, {0.85f, 0.85f}}) {
            rows.add(new float[]{0.9f, 0, at[0], at[1], at[0] + 0.1f, at[1] + 0.1f});
        }
        return rows;
    }

    /** Hands the detections of one card, its corners, number and expiry, to the model stand-in. */
    public static void showCard(String number, String expiry) {
        // Corners come first, then the number at top 0.45f from left 0.08f, then the expiry at top
        // 0.7f from left 0.5f.
        List<float[]> rows = corners();
        rows.addAll(text(number, 0.45f, 0.08f));
        rows.addAll(text(expiry, 0.7f, 0.5f));
        org.tensorflow.lite.Interpreter.setModelOutput(rows.toArray(new float[0][]));
    }

    /** Runs the main looper until done, for five seconds at most. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 passes of idle followed by a 10 ms sleep, about five seconds in all. The sleep
        // leaves time for work the main looper does not run. The final check is returned so
        // callers can assert on a timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Answers Arguments.createMap() with a JavaOnlyMap, the part of React Native's runtime. */
    public static MockedStatic<Arguments> mockCreateMap() {
        MockedStatic<Arguments> arguments = Mockito.mockStatic(Arguments.class);
        // Each createMap call gets a new JavaOnlyMap. The returned MockedStatic must be closed,
        // because while it is open every other static method of Arguments is mocked on this thread
        // too.
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        return arguments;
    }

    /** A React Native context whose event emitter hands each event's name and map on. */
    public static ThemedReactContext themedContext(ReactApplicationContext reactContext, Activity activity,
            BiConsumer<String, WritableMap> events) {
        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                events.accept(eventName, event);
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) { }
        };
        return new ThemedReactContext(reactContext, activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
                // Every requested module is cast to the emitter, so asking for any interface other
                // than RCTEventEmitter throws ClassCastException.
                return moduleInterface.cast(emitter);
            }
        };
    }
}
