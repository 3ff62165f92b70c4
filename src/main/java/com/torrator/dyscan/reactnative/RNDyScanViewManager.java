/*
 * Exposes DyScanView to React Native as the native component RCTDyScanView. Each created view
 * reports scan outcomes through a scanCallback event, whose name is also registered as a direct
 * event so JavaScript can bind it as a prop. JavaScript drives the view through three numbered
 * commands. Each annotated prop setter forwards a styling or behaviour option, with colour strings
 * parsed through colorToInt first.
 */
package com.torrator.dyscan.reactnative;

import android.graphics.Color;
import android.util.Log;

import com.torrator.android.dyscan.CreditCard;
import com.torrator.android.dyscan.DyScanView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class RNDyScanViewManager extends SimpleViewManager<DyScanView> {
    /**
     * These ids are the values getCommandsMap exports to JavaScript, and receiveCommand compares
     * against the same constants.
     */
    private static final int COMMAND_ON_RESUME = 2;
    private static final int COMMAND_SET_API_KEY = 1;
    private static final int COMMAND_SHUTDOWN = 3;
    public static final String REACT_CLASS = "RCTDyScanView";

    @Override
    public DyScanView createViewInstance(final ThemedReactContext context) {
        final DyScanView view = new DyScanView(context, null);
        view.setIsReactNative(true);
        view.setResultListener(new DyScanView.DyScanResultListener() {
            @Override
            public void onSuccess(CreditCard creditCard) {
                Log.d(REACT_CLASS, "DYS onSuccess");
                WritableMap map = Arguments.createMap();
                map.putString("cardNumber", creditCard.cardNumber);
                map.putInt("expiryMonth", creditCard.expiryMonth);
                map.putInt("expiryYear", creditCard.expiryYear);
                // The event is addressed by the view's id so only the matching JavaScript
                // component receives it.
                context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "scanCallback", map);
            }

            @Override
            public void onFailure(int reason) {
                Log.d(REACT_CLASS, "DYS onFailure reason: " + reason);
                // A failure sends the same event with no map, so the reason code reaches only the
                // log.
                context.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), "scanCallback", null);
            }
        });
        return view;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of("setApiKey", COMMAND_SET_API_KEY, "onResume", COMMAND_ON_RESUME, "shutdown", COMMAND_SHUTDOWN);
    }

    @Override
    public void receiveCommand(DyScanView aView, int commandId, ReadableArray args) {
        Log.d(REACT_CLASS, "received command " + commandId);
        // Setting the key also calls onPermissionsGranted right after it, so this command both
        // configures the view and advances it past its permission step; args must hold the key as
        // element 0.
        if (commandId == COMMAND_SET_API_KEY) {
            aView.setApiKey(args.getString(0));
            aView.onPermissionsGranted();
        } else if (commandId == COMMAND_ON_RESUME) {
            aView.onResume();
        } else if (commandId == COMMAND_SHUTDOWN) {
            aView.onPause();
            aView.onDestroy();
        }
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JavaScript prop name, both scanCallback, which must
        // match the name passed to receiveEvent above.
        return MapBuilder.of("scanCallback", MapBuilder.of("registrationName", "scanCallback"));
    }

    /**
     * When JavaScript removes a prop that has a default, React Native calls the setter again with
     * that default, here true.
     */
    @ReactProp(defaultBoolean = true, name = "showCorners")
    public void setShowCorners(DyScanView aView, boolean value) {
        aView.setShowCorners(value);
    }

    @ReactProp(defaultFloat = 15.0f, name = "cornerThickness")
    public void setCornerThickness(DyScanView aView, float value) {
        aView.setCornerThickness(value);
    }

    @ReactProp(name = "cornerInactiveColor")
    public void setCornerInactiveColor(DyScanView aView, String value) {
        // A colour prop that is removed or set to an unparsable string gives null, so the setter
        // is skipped and the view keeps its previous colour.
        Integer color = colorToInt(value);
        if (color != null) {
            aView.setCornerInactiveColor(color);
        }
    }

    @ReactProp(name = "cornerCompletedColor")
    public void setCornerCompletedColor(DyScanView aView, String value) {
        Integer color = colorToInt(value);
        if (color != null) {
            aView.setCornerCompletedColor(color);
        }
    }

    @ReactProp(name = "bgColor")
    public void setBgColor(DyScanView aView, String value) {
        Integer color = colorToInt(value);
        if (color != null) {
            aView.setBgColor(color);
        }
    }

    @ReactProp(defaultBoolean = true, name = "showTorratorLogo")
    public void setShowTorratorLogo(DyScanView aView, boolean value) {
        aView.setShowTorratorLogo(value);
    }

    @ReactProp(defaultFloat = 0.5f, name = "bgOpacity")
    public void setBgOpacity(DyScanView aView, float value) {
        // Scales 0 to 1 into a 0 to 255 alpha with truncation; the default 0.5 gives 127.
        aView.setBgOpacity((int) (255.0f * value));
    }

    @ReactProp(defaultBoolean = true, name = "lightTorchWhenDark")
    public void setLightTorchWhenDark(DyScanView aView, boolean value) {
        aView.setLightTorchWhenDark(value);
    }

    @ReactProp(defaultBoolean = true, name = "vibrateOnCompletion")
    public void setVibrateOnCompletion(DyScanView aView, boolean value) {
        aView.setVibrateOnCompletion(value);
    }

    @ReactProp(defaultBoolean = true, name = "showHelperText")
    public void setShowHelperText(DyScanView aView, boolean value) {
        aView.setShowHelperText(value);
    }

    @ReactProp(name = "helperTextString")
    public void setHelperTextString(DyScanView aView, String value) {
        // Unlike the colour props, a null text is passed straight through.
        aView.setHelperTextString(value);
    }

    @ReactProp(name = "helperTextColor")
    public void setHelperTextColor(DyScanView aView, String value) {
        Integer color = colorToInt(value);
        if (color != null) {
            aView.setHelperTextColor(color);
        }
    }

    @ReactProp(defaultBoolean = true, name = "showRotateButton")
    public void setShowRotateButton(DyScanView aView, boolean value) {
        aView.setShowRotateButton(value);
    }

    /**
     * Returns a boxed Integer so that null can mean no usable colour; invalid strings are logged
     * rather than thrown, so a bad prop does not fail the view update.
     */
    private static Integer colorToInt(String color) {
        if (color == null) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.d("DYS", "Failed to parse color " + color);
            return null;
        }
    }

    @Override
    public String getName() {
        // Must equal the name JavaScript uses to require the native component.
        return REACT_CLASS;
    }
}
