/*
 * Runs the whole scan. Permission, resume and the preview texture each call openCamera, whose
 * guards let the back camera open only once all three are ready. When the capture session is
 * configured, a reader thread repeatedly grabs the view as a bitmap, classifies it and pushes
 * corners, number and expiry to the overlays. Camera callbacks and listener calls run on the main
 * thread through mainHandler, while readFrames runs on its own thread. The volatile reader field
 * is that loop's stop signal, cleared by closeCamera or on completion, and both success and
 * failure reach the result listener.
 */
package com.torrator.android.dyscan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;

/**
 * The scanning view: the camera preview, the dimmed background with the card frame, the corner
 * markers and the text read, which it hands to its listener once a card is read.
 */
public class DyScanView extends FrameLayout implements ScanListener {
    public interface DyScanResultListener {
        void onSuccess(CreditCard card);

        void onFailure(int reason);
    }

    private static final int VIBRATION_MS = 200;

    final AutoFitTextureView textureView;
    final BGView bgView;
    final CornerView cornerView;
    final OverlayView overlayView;
    final TextView helperText;
    final ImageView logo;
    final Button rotateButton;
    /**
     * One CornerSource is shared by the classifier and the three overlay views, so all of them
     * place the card frame from this view's current size.
     */
    private final CornerSource cornerSource;
    private final ClassifierHost host = ClassifierHost.getInstance();
    private final ImageClassifier classifier;
    /**
     * Camera callbacks, preview updates and listener calls all run on the main looper through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DyScanResultListener resultListener;
    private String apiKey;
    /**
     * Both options default to on.
     */
    private boolean lightTorchWhenDark = true;
    private boolean vibrateOnCompletion = true;

    /**
     * Set only by onPermissionsGranted; until then openCamera returns at once, whatever texture or
     * resume calls arrive.
     */
    private boolean started;
    /**
     * True from the moment an open is requested, before the device exists, so repeated openCamera
     * calls cannot open twice; closeCamera clears it, which makes a late onOpened close the
     * device.
     */
    private boolean cameraOpen;
    private boolean flashAvailable;
    /**
     * Set on the reader thread and read when the preview request is rebuilt; once on, it stays on
     * for the life of the view.
     */
    private boolean torchOn;
    private SurfaceTexture surfaceTexture;
    private Size previewSize;
    private Surface previewSurface;
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Kept so updatePreview can change the flash mode and rebuild the repeating request.
     */
    CaptureRequest.Builder previewRequest;
    /**
     * The loop in readFrames runs only while this holds its own thread, so setting it to null or
     * to a newer thread stops the old loop after its current frame.
     */
    private volatile Thread reader;
    /**
     * Reused across frames and reallocated only when the frame height changes.
     */
    private Bitmap frame;

    public DyScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.dyscan_view, this);
        textureView = findViewById(R.id.dyscan_texture);
        bgView = findViewById(R.id.dyscan_background);
        cornerView = findViewById(R.id.dyscan_corners);
        overlayView = findViewById(R.id.dyscan_overlay);
        helperText = findViewById(R.id.dyscan_helper_text);
        logo = findViewById(R.id.dyscan_logo);
        rotateButton = findViewById(R.id.dyscan_rotate);

        cornerSource = new CornerSource(this);
        bgView.corners = cornerSource;
        cornerView.corners = cornerSource;
        overlayView.cardLayout = cornerSource;
        try {
            // The model loads here; a load failure becomes an IllegalStateException, so no view
            // exists without a classifier.
            classifier = new CardClassifier(getResources(), cornerSource, host, this);
        } catch (IOException e) {
            throw new IllegalStateException("The card model could not be loaded", e);
        }

        // A quarter turn of the preview; the frames read are taken as shown, so they turn too.
        rotateButton.setOnClickListener(v -> textureView.setRotation((textureView.getRotation() + 90) % 360));
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A texture that arrives after permission opens the camera; one that arrives first
                // is kept until onPermissionsGranted.
                surfaceTexture = texture;
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                surfaceTexture = null;
                // Returning true lets the TextureView release the texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
    }

    public void setIsReactNative(boolean reactNative) {
        textureView.setIsReactNative(reactNative);
    }

    public void setResultListener(DyScanResultListener listener) {
        resultListener = listener;
    }

    public void setApiKey(String key) {
        apiKey = key;
    }

    /** Starts scanning: the camera opens as soon as the preview's texture is available. */
    public void onPermissionsGranted() {
        // started must be set before openCamera, or its guard would return.
        started = true;
        openCamera();
    }

    public void onResume() {
        openCamera();
    }

    public void onPause() {
        closeCamera();
    }

    public void onDestroy() {
        closeCamera();
        // The interpreter is closed here, so this view cannot classify again.
        classifier.interpreter.close();
        // The host is a shared singleton that outlives this view, so its card is cleared here.
        host.model = null;
    }

    public void setShowCorners(boolean show) {
        cornerView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCornerThickness(float thickness) {
        cornerView.setStrokeWidth(thickness);
        cornerView.invalidate();
    }

    public void setCornerInactiveColor(int color) {
        cornerView.defaultColor = color;
        cornerView.invalidate();
    }

    public void setCornerCompletedColor(int color) {
        cornerView.highlightColor = color;
        cornerView.invalidate();
    }

    public void setBgColor(int color) {
        bgView.color = color;
        bgView.invalidate();
    }

    public void setBgOpacity(int opacity) {
        bgView.alpha = opacity;
        bgView.invalidate();
    }

    public void setShowTorratorLogo(boolean show) {
        logo.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowHelperText(boolean show) {
        helperText.setVisibility(show ? VISIBLE : GONE);
    }

    /** Null gives back the default text. */
    public void setHelperTextString(String text) {
        helperText.setText(text != null ? text : getResources().getString(R.string.dyscan_helper_text));
    }

    public void setHelperTextColor(int color) {
        helperText.setTextColor(color);
    }

    public void setShowRotateButton(boolean show) {
        rotateButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setLightTorchWhenDark(boolean light) {
        lightTorchWhenDark = light;
    }

    public void setVibrateOnCompletion(boolean vibrate) {
        vibrateOnCompletion = vibrate;
    }

    private void openCamera() {
        // Permission, texture and resume may arrive in any order; the camera opens only when
        // started is set, a texture exists and no open is pending, so the last of them to arrive
        // does the open.
        if (!started || surfaceTexture == null || cameraOpen) {
            return;
        }
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first back-facing camera in the list is used; a camera that reports no facing is
            // skipped.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }
                previewSize = largest(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(SurfaceTexture.class));
                // The sensor is landscape: in portrait the preview shows it turned.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In portrait the ratio is swapped: a 1920×1080 output size gives a 1080:1920
                    // view.
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                } else {
                    textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                }
                // A missing flash entry counts as no flash, so the torch is never lit on such a
                // camera.
                flashAvailable = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
                // Set before the asynchronous open, so a second call while the device is still
                // opening returns early.
                cameraOpen = true;
                manager.openCamera(id, cameraCallback, mainHandler);
                return;
            }
            // Having no back-facing camera ends the scan with CAMERA_ERROR.
            fail(CameraAccessException.CAMERA_ERROR);
        } catch (CameraAccessException e) {
            DebugLog.error("Failed to open the camera", e);
            // Cleared so a later resume can try again.
            cameraOpen = false;
            fail(e.getReason());
        }
    }

    private static Size largest(Size[] sizes) {
        Size best = sizes[0];
        for (Size size : sizes) {
            // Area decides: 1920×1080 (2,073,600) beats 1440×1080 (1,555,200), and a tie keeps the
            // earlier size.
            if (size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        return best;
    }

    private final CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // closeCamera may run while the open is pending; the late device is then closed
            // instead of used.
            if (!cameraOpen) {
                device.close();
                return;
            }
            camera = device;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            // A disconnect is handled as an error with the CAMERA_DISCONNECTED reason.
            onError(device, CameraAccessException.CAMERA_DISCONNECTED);
        }

        @Override
        public void onError(CameraDevice device, int error) {
            // The device passed in is closed directly, since camera is still null if the error
            // comes before onOpened.
            device.close();
            closeCamera();
            fail(error);
        }
    };

    private void startPreview() {
        try {
            // The buffer takes the preview size before a Surface is made from it, so the stream
            // matches the ratio set in openCamera.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(surfaceTexture);
            previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(previewSurface);
            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The session's only output is the preview surface; frames are read back from the
            // TextureView, not from the camera.
            camera.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    // camera is null when closeCamera ran while the session was being configured.
                    if (camera == null) {
                        return;
                    }
                    session = configured;
                    updatePreview();
                    // reader is assigned before start, so the new thread's loop finds itself there
                    // and keeps running.
                    reader = new Thread(DyScanView.this::readFrames, "DyScanReader");
                    reader.start();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    closeCamera();
                    fail(CameraAccessException.CAMERA_ERROR);
                }
            }, mainHandler);
        } catch (CameraAccessException e) {
            DebugLog.error("Failed to start the preview", e);
            closeCamera();
            fail(e.getReason());
        }
    }

    private void updatePreview() {
        // Before the session is configured, or after it closes, there is nothing to update.
        if (session == null) {
            return;
        }
        // Torch mode keeps the flash lit steadily during the preview.
        previewRequest.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        try {
            // This replaces the running request, so a torch change takes effect on the next
            // frames.
            session.setRepeatingRequest(previewRequest.build(), null, mainHandler);
        } catch (CameraAccessException e) {
            DebugLog.error("Failed to update the preview", e);
        }
    }

    private void closeCamera() {
        // Clearing cameraOpen first makes a pending onOpened close its device, and clearing reader
        // stops the loop after its current frame.
        cameraOpen = false;
        reader = null;
        // The session is closed before its camera, and the preview surface is released last.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /** Reads the frames shown until a card is read or the camera closes. */
    private void readFrames() {
        Thread self = Thread.currentThread();
        // Comparing with the current thread stops an older loop once a newer reader replaces it.
        while (reader == self) {
            FrameAnalysis analysis = classifier.classify(grabFrame());
            cornerView.updateCorners(analysis.cards, analysis.finished);
            overlayView.setCard(analysis.cardNumber);
            overlayView.setExpiry(analysis.expiry);
            // The torch is lit at most once: only when allowed, when the camera has a flash and
            // when the frame reads as dark; the request is rebuilt on the main thread, where the
            // session's callbacks run.
            if (lightTorchWhenDark && flashAvailable && analysis.torchAvailable && !torchOn) {
                torchOn = true;
                mainHandler.post(this::updatePreview);
            }
            if (analysis.finished) {
                // Cleared before the result is posted, so the loop ends after this frame.
                reader = null;
                if (vibrateOnCompletion) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                // The card comes from the shared host, where the classifier stored the number and
                // expiry.
                CreditCard card = host.model;
                // resultListener must be set before a card can be read, or this posted call throws
                // on the main thread.
                mainHandler.post(() -> resultListener.onSuccess(card));
            }
        }
    }

    /** The frame as the view shows it, 720 px wide, with the preview's place and turn. */
    private Bitmap grabFrame() {
        // Frames are 720 px wide whatever the view's width: a 1080 wide view gives a scale of 2/3.
        float scale = 720f / getWidth();
        // The height keeps the view's ratio: a 1080×1920 view gives 1280.
        int height = (int) cornerSource.getScale();
        if (frame == null || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(720, height, Bitmap.Config.ARGB_8888);
        }
        // Areas the preview does not cover stay black and lower the classifier's brightness mean.
        frame.eraseColor(Color.BLACK);
        // The preview is fetched already shrunk by the same scale, so fewer pixels are copied.
        Bitmap preview = textureView.getBitmap(Math.round(textureView.getWidth() * scale),
                Math.round(textureView.getHeight() * scale));
        if (preview != null) {
            Canvas canvas = new Canvas(frame);
            canvas.scale(scale, scale);
            // The drawing repeats the texture's layout, first its offset in this view and then its
            // own matrix with the rotate button's turn, so the frame matches what the screen
            // shows.
            canvas.translate(textureView.getLeft(), textureView.getTop());
            canvas.concat(textureView.getMatrix());
            canvas.drawBitmap(preview, null, new RectF(0, 0, textureView.getWidth(), textureView.getHeight()), null);
        }
        return frame;
    }

    private void fail(int reason) {
        // Posted to the main thread, so camera callbacks and catch blocks may call it from
        // anywhere.
        mainHandler.post(() -> resultListener.onFailure(reason));
    }
}
