/*
 * Walks through the library's two host paths and prints what each gives back. First it starts
 * DyScanActivity from a plain app intent. Then, with createMap mocked, it calls
 * RNDyScanModule.scanCard, runs the started activity and returns its result through the context so
 * the promise settles, and shows a call with no options being rejected. Finally it mounts a
 * DyScanView from the view manager, sends setApiKey and waits for an event before shutting down.
 * The card detections set at the start serve every scan.
 */
package com.torrator.dyscan.reactnative;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanActivity;
import com.torrator.android.dyscan.DyScanView;
import com.torrator.android.dyscan.ScanHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Runs the library as its hosts would, under Robolectric: `mvn test -Dtest=ScanExample`.
 * The camera is Robolectric's, and the detections of one card are handed to the model stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    /** Starts DyScanActivity with the intent, lets it read the card and prints what it gives back. */
    private static ActivityController<DyScanActivity> scan(Intent intent) throws InterruptedException {
        // Needs the camera, permission and card detections in place first; the card is read once
        // the surface arrives.
        ActivityController<DyScanActivity> scan = Robolectric.buildActivity(DyScanActivity.class, intent).setup();
        // handSurface looks up the texture by id below the content view, so the root of the
        // activity's layout is enough.
        ScanHost.handSurface(scan.get().findViewById(android.R.id.content));
        // Pumps the main looper until the activity finishes, for about five seconds at most.
        ScanHost.runUntil(scan.get()::isFinishing);
        CreditCard card = shadowOf(scan.get()).getResultIntent().getParcelableExtra(DyScanActivity.SCAN_RESULT);
        System.out.println("Activity result code " + shadowOf(scan.get()).getResultCode() + ", card "
                + card.cardNumber + " expiring " + card.expiryMonth + "/" + card.expiryYear);
        // Returns the destroyed controller, whose activity still holds its result code and intent
        // for the caller.
        return scan.pause().stop().destroy();
    }

    @Test
    public void run() throws Exception {
        ScanHost.addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanHost.showCard(ScanHost.NUMBER, ScanHost.expiryIn(30));

        System.out.println("== As an Android app");
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        scan(new Intent(app, DyScanActivity.class).putExtra("api-key", "key").putExtra("bg_color", Color.BLACK));

        System.out.println("== As React Native");
        try (MockedStatic<Arguments> arguments = ScanHost.mockCreateMap()) {
            ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            reactContext.onHostResume(app);
            RNDyScanPackage reactPackage = new RNDyScanPackage();
            RNDyScanModule module = (RNDyScanModule) reactPackage.createNativeModules(reactContext).get(0);
            // Every call on the promise, resolve or reject, is printed with its arguments and
            // otherwise does nothing.
            Promise promise = mock(Promise.class, invocation -> {
                System.out.println("promise." + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
                return null;
            });

            // showHelperText and bgOpacity reach the activity as extras, alongside the API key.
            module.scanCard(JavaOnlyMap.of("apiKey", "key", "showHelperText", false, "bgOpacity", 0.6), promise);
            IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            ActivityController<DyScanActivity> scan = scan(started.intent);
            // The activity's own result code and intent go back under the request code the module
            // used, as the host activity would deliver them.
            reactContext.onActivityResult(app, started.requestCode, shadowOf(scan.get()).getResultCode(),
                    shadowOf(scan.get()).getResultIntent());
            // An empty options map has no apiKey, so this promise is rejected without a scan.
            module.scanCard(new JavaOnlyMap(), promise);

            // A one-element array lets the lambda flag the first event, since captured locals must
            // be effectively final.
            boolean[] sent = {false};
            ThemedReactContext context = ScanHost.themedContext(reactContext, app, (name, event) -> {
                sent[0] = true;
                System.out.println("event " + name + ": " + event);
            });
            RNDyScanViewManager manager = (RNDyScanViewManager) reactPackage.createViewManagers(reactContext).get(0);
            DyScanView view = manager.createViewInstance(context);
            app.setContentView(view);
            shadowOf(Looper.getMainLooper()).idle();
            manager.setCornerCompletedColor(view, "#00FF00");
            manager.setHelperTextString(view, "Hold your card still");
            // Props are set before setApiKey; together with the surface, this starts the scan, and
            // the first event ends the wait.
            manager.receiveCommand(view, manager.getCommandsMap().get("setApiKey"), JavaOnlyArray.of("key"));
            ScanHost.handSurface(view);
            ScanHost.runUntil(() -> sent[0]);
            // shutdown is sent explicitly, as RNDyScanViewManagerTest's tearDown also does.
            manager.receiveCommand(view, manager.getCommandsMap().get("shutdown"), null);
            System.out.println("RCTDyScanView shut down");
        }
    }
}
