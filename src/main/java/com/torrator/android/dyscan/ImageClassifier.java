/*
 * Runs a TensorFlow Lite model over a fixed 720x454 crop of a camera bitmap. The constructor
 * memory-maps the model asset, builds the Interpreter, reads the labels and allocates the input
 * buffer. classify then copies the crop's RGB bytes into that buffer, lets the subclass adjust it
 * in fillInputBuffer, and times buildResult, which produces the FrameAnalysis. Subclasses supply
 * the asset paths and these two steps. Changing the thread count or NNAPI use rebuilds the
 * Interpreter from the kept model mapping.
 */
package com.torrator.android.dyscan;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/** Classifies images with Tensorflow Lite. */
abstract class ImageClassifier {
    MappedByteBuffer modelBuffer;

    Interpreter interpreter;

    ScanListener listener;

    /**
     * One entry per line of the labels asset, in file order.
     */
    String[] labels;

    /** Asset paths of the model and its labels */
    protected abstract String getModelPath();

    protected abstract String getLabelsPath();

    Map<Integer, Object> cache = new HashMap<>();

    CornerSource cropInfo;

    private final Interpreter.Options options = new Interpreter.Options();

    /** A ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs. */
    ByteBuffer inputBuffer;

    /**
     * Allocated once and reused for every frame; it holds exactly one 720x454 crop, 326,880 ints.
     */
    private int[] pixels = new int[720 * 454];

    /**
     * Called by classify after the crop's RGB bytes have been written into inputBuffer.
     */
    protected abstract void fillInputBuffer();

    /**
     * Timed into host.classifyTiming; its FrameAnalysis is what classify returns.
     */
    protected abstract FrameAnalysis buildResult();

    ClassifierHost host;

    /** Initializes an {@code ImageClassifier}. */
    ImageClassifier(Resources res, CornerSource cropInfo, ClassifierHost host, ScanListener listener) throws IOException {
        AssetFileDescriptor fileDescriptor = res.getAssets().openFd(getModelPath());
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        // modelBuffer is kept so rebuildInterpreter can build a new Interpreter from the same
        // mapping, which stays valid once the stream and descriptor are closed.
        modelBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        inputStream.close();
        fileDescriptor.close();
        // Built with the default options at this point; later option changes go through
        // rebuildInterpreter.
        interpreter = new Interpreter(modelBuffer, options);
        labels = loadLabels(res);

        this.cropInfo = cropInfo;
        this.listener = listener;
        this.host = host;

        // Three bytes per pixel, one per RGB channel: 720 * 454 * 3 = 980,640 bytes in native byte
        // order.
        inputBuffer = ByteBuffer.allocateDirect(720 * 454 * 3);
        inputBuffer.order(ByteOrder.nativeOrder());
    }

    /** Reads label list from Assets. */
    private String[] loadLabels(Resources res) throws IOException {
        List<String> labels = new ArrayList<>();

        String label;
        // Reading stops at end of stream, so an empty asset yields an empty array.
        BufferedReader reader = new BufferedReader(new InputStreamReader(res.getAssets().open(getLabelsPath())));
        while ((label = reader.readLine()) != null) {
            labels.add(label);
        }
        reader.close();

        return labels.toArray(new String[labels.size()]);
    }

    final void setNumThreads(int numThreads) {
        // Options are read only when an Interpreter is built, so each setter rebuilds it for the
        // change to take effect.
        options.setNumThreads(numThreads);
        rebuildInterpreter();
    }

    final void setUseNnapi(Boolean isChecked) {
        options.setUseNNAPI(isChecked);
        rebuildInterpreter();
    }

    private void rebuildInterpreter() {
        // A null interpreter is left as is, so no Interpreter is created here.
        if (interpreter != null) {
            interpreter.close();
            interpreter = new Interpreter(modelBuffer, options);
        }
    }

    final FrameAnalysis classify(Bitmap bitmap) {
        if (interpreter == null) {
            DebugLog.warn("Image classifier has not been initialized; Skipped.");
        }

        if (inputBuffer != null) {
            // Rewinding puts the position back to byte 0 so each frame overwrites the previous
            // one.
            inputBuffer.rewind();

            // Copies a 720x454 region starting at x 0 and y topFraction * scale, with stride 720
            // so rows pack back to back; getPixels throws if the bitmap is smaller than that
            // region past the offset.
            bitmap.getPixels(pixels, 0, 720,
                    (int)(0.f * cropInfo.getScale()), (int)(cropInfo.getTopFraction() * cropInfo.getScale()), 720, 454);

            int pixel = 0;
            for (int i = 0; i < 720; ++i) {
                for (int j = 0; j < 454; ++j) {
                    final int val = pixels[pixel++];
                    // Pixels are packed ARGB ints and alpha is dropped, e.g. 0xFF102030 writes
                    // bytes 0x10, 0x20, 0x30.
                    inputBuffer.put((byte) ((val >> (8*2)) & 0xFF)); // R
                    inputBuffer.put((byte) ((val >> 8) & 0xFF)); // G
                    inputBuffer.put((byte) (val & 0xFF)); // B
                }
            }
        }

        fillInputBuffer();
        // Only buildResult is timed, not the pixel copy or fillInputBuffer.
        host.classifyTiming.start = ClassifierHost.now();
        FrameAnalysis result = buildResult();
        host.classifyTiming.stop();

        return result;
    }
}
