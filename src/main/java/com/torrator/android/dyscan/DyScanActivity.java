/*
 * Hosts a full-screen DyScanView and configures it from optional Intent extras before scanning
 * starts. Scanning begins through onPermissionsGranted, either at once when the camera permission
 * is already held or after the user grants it. The view's result listener turns its outcome into
 * the activity result. Lifecycle calls are forwarded so the view opens the camera on resume and
 * closes it on pause and destroy.
 */
package com.torrator.android.dyscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Scans a card and finishes with RESULT_OK and the CreditCard under SCAN_RESULT; back, a refused
 * camera permission or a camera failure finish it with RESULT_CANCELED.
 */
public class DyScanActivity extends Activity {
    public static final String SCAN_RESULT = "com.torrator.android.dyscan.scanResult";
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    DyScanView scanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is built in code, so it gets no XML attributes.
        scanView = new DyScanView(this, null);
        setContentView(scanView);

        // An absent extra leaves the view's default.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // An absent key gives null here and false on the next line, so these two setters are
        // always called, unlike the guarded options.
        scanView.setApiKey(extras.getString("api-key"));
        scanView.setIsReactNative(extras.getBoolean("is_react_native"));
        // containsKey keeps the view's own default when a key is missing, where getBoolean,
        // getFloat or getInt would pass false or 0 instead.
        if (extras.containsKey("show_corners")) {
            scanView.setShowCorners(extras.getBoolean("show_corners"));
        }
        if (extras.containsKey("corner_thickness")) {
            scanView.setCornerThickness(extras.getFloat("corner_thickness"));
        }
        if (extras.containsKey("corner_inactive_color")) {
            scanView.setCornerInactiveColor(extras.getInt("corner_inactive_color"));
        }
        if (extras.containsKey("corner_completed_color")) {
            scanView.setCornerCompletedColor(extras.getInt("corner_completed_color"));
        }
        if (extras.containsKey("bg_color")) {
            scanView.setBgColor(extras.getInt("bg_color"));
        }
        if (extras.containsKey("bg_opacity")) {
            scanView.setBgOpacity(extras.getInt("bg_opacity"));
        }
        if (extras.containsKey("show_torrator_logo")) {
            scanView.setShowTorratorLogo(extras.getBoolean("show_torrator_logo"));
        }
        if (extras.containsKey("show_helper_text")) {
            scanView.setShowHelperText(extras.getBoolean("show_helper_text"));
        }
        if (extras.containsKey("helper_text_string")) {
            scanView.setHelperTextString(extras.getString("helper_text_string"));
        }
        if (extras.containsKey("light_torch_when_dark")) {
            scanView.setLightTorchWhenDark(extras.getBoolean("light_torch_when_dark"));
        }
        if (extras.containsKey("vibrate_on_completion")) {
            scanView.setVibrateOnCompletion(extras.getBoolean("vibrate_on_completion"));
        }

        // Both outcomes finish the activity; success returns the card as a Parcelable extra, and
        // the failure reason is not passed back.
        scanView.setResultListener(new DyScanView.DyScanResultListener() {
            @Override
            public void onSuccess(CreditCard card) {
                setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, card));
                finish();
            }

            @Override
            public void onFailure(int reason) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Scanning starts only through onPermissionsGranted, so the camera never opens without the
        // permission.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanView.onPermissionsGranted();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanView.onPermissionsGranted();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before permission is granted this call does nothing in the view.
        scanView.onResume();
    }

    @Override
    protected void onPause() {
        // The view closes the camera before the activity pauses.
        scanView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view also closes its interpreter and clears the shared card, so it cannot scan after
        // this.
        scanView.onDestroy();
        super.onDestroy();
    }
}
