// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit's native model cannot run here).
// The one that BarcodeScanning.getClient returns decodes with ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.List;

public interface BarcodeScanner extends Closeable {
    // Every barcode found, an empty list when there is none; the task fails on a real error.
    Task<List<Barcode>> process(InputImage image);

    @Override
    void close();
}
