/*
 * Plugs the scanner into React Native: when the app builds its package list, the bridge calls
 * these factories and gets one RNDyScanModule and one RNDyScanViewManager for each call. Both
 * lists hold a single entry and cannot be changed.
 */
package com.torrator.dyscan.reactnative;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers DyScanModule and the RCTDyScanView component with a React Native app.
 */
public class RNDyScanPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNDyScanModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNDyScanViewManager());
    }
}
