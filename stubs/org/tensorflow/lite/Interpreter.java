/*
 * Stub interpreter sharing one static output across all instances, with the model and options
 * ignored.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;

/**
 * Stand-in for TensorFlow Lite's Interpreter. The real runtime is Android native code that does
 * not load on a desktop JVM, and the trained model can't be had, so this runs no model: run()
 * leaves the caller's output as it was (nothing detected) unless setModelOutput has handed it
 * the output a model would give, which it then copies into the caller's output arrays.
 */
public final class Interpreter {
    private static volatile Object modelOutput;

    /**
     * Both arguments are ignored, unlike TensorFlow Lite, whose constructor loads the model and
     * rejects an invalid buffer.
     */
    public Interpreter(ByteBuffer model, Options options) { }

    /** Sets what every later run() writes into its output; null writes nothing. */
    public static void setModelOutput(Object output) {
        modelOutput = output;
    }

    public void run(Object input, Object output) {
        Object from = modelOutput;
        if (from != null) {
            copy(from, output);
        }
    }

    private static void copy(Object from, Object to) {
        if (from instanceof float[]) {
            float[] values = (float[]) from;
            System.arraycopy(values, 0, to, 0, Math.min(values.length, ((float[]) to).length));
            return;
        }
        Object[] rows = (Object[]) from;
        Object[] target = (Object[]) to;
        for (int i = 0; i < Math.min(rows.length, target.length); i++) {
            copy(rows[i], target[i]);
        }
    }

    public void close() { }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            return this;
        }
    }
}
