/*
 * Tests RNDyScanModule through a real ReactApplicationContext whose resumed host activity receives
 * the scan intent. scanCard maps the JavaScript options to DyScanActivity extras and keeps the
 * promise. onActivityResult on the context then settles it: it resolves with the card's fields, or
 * rejects on cancellation or a missing key. Arguments.createMap is mocked to return a JavaOnlyMap
 * for each test and released in tearDown.
 */
package com.torrator.dyscan.reactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanActivity;
import com.torrator.android.dyscan.ScanHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RNDyScanModuleTest {
    private final Promise promise = mock(Promise.class);
    private MockedStatic<Arguments> arguments;
    private Activity hostActivity;
    private ReactApplicationContext reactContext;
    private RNDyScanModule module;

    @Before
    public void setUp() {
        arguments = ScanHost.mockCreateMap();
        hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Resuming the context with this activity gives the module a current activity to start the
        // scan from.
        reactContext.onHostResume(hostActivity);
        // The package's first native module is the scan module; the cast fails if that order
        // changes.
        module = (RNDyScanModule) new RNDyScanPackage().createNativeModules(reactContext).get(0);
    }

    @After
    public void tearDown() {
        arguments.close();
    }

    @Test
    public void scanCardStartsTheScanAndResolvesWithTheCard() {
        // The options cover each conversion: a double thickness, opacity as a fraction, a colour
        // string and a string that cannot be parsed as a colour.
        module.scanCard(JavaOnlyMap.of("apiKey", "key", "cornerThickness", 8.0, "bgOpacity", 0.5,
                "bgColor", "#00FF00", "cornerInactiveColor", "not a colour"), promise);
        IntentForResult started = shadowOf(hostActivity).getNextStartedActivityForResult();
        assertEquals(DyScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(RNDyScanModule.DYSCAN_SCAN, started.requestCode);
        Bundle extras = started.intent.getExtras();
        assertEquals("key", extras.getString("api-key"));
        assertTrue(extras.getBoolean("is_react_native"));
        assertEquals(8f, extras.getFloat("corner_thickness"), 0f);
        // Opacity is scaled to 0–255 and truncated: 0.5 × 255 = 127.5 gives 127.
        assertEquals(127, extras.getInt("bg_opacity"));
        assertEquals(Color.GREEN, extras.getInt("bg_color"));
        // The unparseable colour leaves its extra out entirely rather than sending some value.
        assertFalse(extras.containsKey("corner_inactive_color"));

        CreditCard card = new CreditCard();
        card.cardNumber = "4111111111111111";
        card.expiryMonth = 4;
        card.expiryYear = 2030;
        // The result comes back under the request code the scan was started with, as the host
        // activity would deliver it.
        reactContext.onActivityResult(hostActivity, started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(DyScanActivity.SCAN_RESULT, card));

        // Maps come from the mocked createMap, so the resolved value can be captured as a
        // JavaOnlyMap.
        ArgumentCaptor<JavaOnlyMap> result = ArgumentCaptor.forClass(JavaOnlyMap.class);
        verify(promise).resolve(result.capture());
        assertEquals("4111111111111111", result.getValue().getString("cardNumber"));
        assertEquals(4, result.getValue().getInt("expiryMonth"));
        assertEquals(2030, result.getValue().getInt("expiryYear"));
    }

    @Test
    public void noCardRejectsAsCancelledOnce() {
        // The first cancellation arrives before any scan is pending, so there is no promise to
        // reject. After scanCard, the second and third cancellations must together reject it
        // exactly once, since verify expects a single call.
        reactContext.onActivityResult(hostActivity, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_CANCELED, null);
        module.scanCard(JavaOnlyMap.of("apiKey", "key"), promise);
        reactContext.onActivityResult(hostActivity, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_CANCELED, null);
        reactContext.onActivityResult(hostActivity, RNDyScanModule.DYSCAN_SCAN, Activity.RESULT_CANCELED, null);

        verify(promise).reject("user_cancelled", "The user cancelled");
    }

    @Test
    public void missingApiKeyRejects() {
        module.scanCard(new JavaOnlyMap(), promise);

        // With no apiKey in the options, the promise is rejected with no_api_key.
        verify(promise).reject("no_api_key", "Please set the API key");
    }
}
