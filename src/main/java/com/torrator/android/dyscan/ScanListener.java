/*
 * Marker type with no methods, held by ImageClassifier as its listener.
 */
package com.torrator.android.dyscan;

public interface ScanListener {
}
