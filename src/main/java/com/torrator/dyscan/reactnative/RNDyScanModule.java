/*
 * Lets React Native JavaScript start a card scan and receive its result as a promise. scanCard
 * copies the options map into intent extras, keeps the promise in a field and starts
 * DyScanActivity for a result. onActivityResult is called because the constructor registered this
 * module as an activity listener, and it settles that promise with the card number and expiry or
 * rejects it. Only one promise is held, so a second scanCard call before a result replaces the
 * first.
 */
package com.torrator.dyscan.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class RNDyScanModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to pick out
     * this module's scan.
     */
    public static final int DYSCAN_SCAN = 1;
    /**
     * Pending scan promise; scanCard sets it, and it is cleared to null whenever it is resolved or
     * rejected, so each one is settled once.
     */
    private Promise promise;

    public RNDyScanModule(ReactApplicationContext aReactContext) {
        super(aReactContext);
        aReactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this name.
        return "DyScanModule";
    }

    @ReactMethod
    public void scanCard(ReadableMap options, Promise promise) {
        this.promise = promise;
        Activity currentActivity = getCurrentActivity();
        Intent intent = new Intent(currentActivity, DyScanActivity.class);
        // The API key gates everything: without it no option is read, no activity starts and the
        // promise is rejected with no_api_key.
        if (options.hasKey("apiKey")) {
            intent.putExtra("api-key", options.getString("apiKey"));
            intent.putExtra("is_react_native", true);
            if (options.hasKey("showCorners")) {
                intent.putExtra("show_corners", options.getBoolean("showCorners"));
            }
            if (options.hasKey("cornerThickness")) {
                // JavaScript numbers arrive as doubles and are narrowed to the float the extra is
                // stored as.
                intent.putExtra("corner_thickness", (float) options.getDouble("cornerThickness"));
            }
            if (options.hasKey("cornerInactiveColor")) {
                try {
                    // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB; an unparsable
                    // string only logs and leaves the extra unset.
                    intent.putExtra("corner_inactive_color", Color.parseColor(options.getString("cornerInactiveColor")));
                } catch (IllegalArgumentException e) {
                    Log.d("DYS", "Failed to parse color " + options.getString("cornerInactiveColor"));
                }
            }
            if (options.hasKey("cornerCompletedColor")) {
                try {
                    intent.putExtra("corner_completed_color", Color.parseColor(options.getString("cornerCompletedColor")));
                } catch (IllegalArgumentException e) {
                    Log.d("DYS", "Failed to parse color " + options.getString("cornerCompletedColor"));
                }
            }
            if (options.hasKey("bgColor")) {
                try {
                    intent.putExtra("bg_color", Color.parseColor(options.getString("bgColor")));
                } catch (IllegalArgumentException e) {
                    Log.d("DYS", "Failed to parse color " + options.getString("bgColor"));
                }
            }
            if (options.hasKey("bgOpacity")) {
                // Opacity from 0 to 1 is scaled to an alpha of 0 to 255 and truncated, so 0.5
                // becomes 127.
                intent.putExtra("bg_opacity", (int) (options.getDouble("bgOpacity") * 255.0d));
            }
            if (options.hasKey("showTorratorLogo")) {
                intent.putExtra("show_torrator_logo", options.getBoolean("showTorratorLogo"));
            }
            if (options.hasKey("showHelperText")) {
                intent.putExtra("show_helper_text", options.getBoolean("showHelperText"));
            }
            if (options.hasKey("helperTextString")) {
                intent.putExtra("helper_text_string", options.getString("helperTextString"));
            }
            if (options.hasKey("lightTorchWhenDark")) {
                intent.putExtra("light_torch_when_dark", options.getBoolean("lightTorchWhenDark"));
            }
            if (options.hasKey("vibrateOnCompletion")) {
                intent.putExtra("vibrate_on_completion", options.getBoolean("vibrateOnCompletion"));
            }
            // With no current activity, nothing is launched and the promise is rejected.
            if (currentActivity != null) {
                // The request code must match the check in onActivityResult.
                currentActivity.startActivityForResult(intent, DYSCAN_SCAN);
                return;
            }
            // The field is cleared before rejecting so a later activity result finds no pending
            // promise.
            this.promise = null;
            promise.reject("no_activity", "There is no activity to start the scan from");
            return;
        }
        this.promise = null;
        promise.reject("no_api_key", "Please set the API key");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // This listener sees every activity result, so other request codes, and results with no
        // scan pending, are ignored.
        if (requestCode == DYSCAN_SCAN && this.promise != null) {
            // A result without data, or without the SCAN_RESULT extra, counts as a cancel whatever
            // the result code.
            if (data != null && data.hasExtra(DyScanActivity.SCAN_RESULT)) {
                CreditCard card = data.getParcelableExtra(DyScanActivity.SCAN_RESULT);
                WritableMap map = Arguments.createMap();
                // The parcelled card is flattened into a map, with the number as a string and the
                // month and year as integers.
                map.putString("cardNumber", card.cardNumber);
                map.putInt("expiryMonth", card.expiryMonth);
                map.putInt("expiryYear", card.expiryYear);
                this.promise.resolve(map);
                this.promise = null;
                return;
            }
            this.promise.reject("user_cancelled", "The user cancelled");
            this.promise = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
