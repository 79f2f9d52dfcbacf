// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (ML Kit's native model cannot run here):
// its clients really decode, with ZXing (MultiFormatReader through GenericMultipleBarcodeReader, TRY_HARDER).
// process() decodes on the calling thread and returns a completed Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanning {
    // ZXing's format at the same index as ML Kit's.
    private static final BarcodeFormat[] ZXING_FORMATS = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC,
    };
    private static final int[] MLKIT_FORMATS = {
        Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
        Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF,
        Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC,
    };

    private BarcodeScanning() {
    }

    /**
     * Only the no-argument client exists here, while ML Kit also offers
     * getClient(BarcodeScannerOptions) to choose the formats.
     */
    public static BarcodeScanner getClient() {
        return new ZxingScanner(Barcode.FORMAT_ALL_FORMATS);
    }

    private static final class ZxingScanner implements BarcodeScanner {
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private volatile boolean closed;

        ZxingScanner(int formats) {
            List<BarcodeFormat> possible = new ArrayList<>();
            for (int i = 0; i < MLKIT_FORMATS.length; i++) {
                if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & MLKIT_FORMATS[i]) != 0) {
                    possible.add(ZXING_FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            TaskCompletionSource<List<Barcode>> completion = new TaskCompletionSource<>();
            if (closed) {
                completion.setException(new IllegalStateException("This detector is already closed!"));
                return completion.getTask();
            }
            List<Barcode> barcodes = new ArrayList<>();
            try {
                BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(upright(image)));
                Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints);
                for (Result result : results) {
                    barcodes.add(toBarcode(result));
                }
            } catch (NotFoundException e) {
                // nothing found: an empty list, as ML Kit answers
            } catch (Exception e) {
                completion.setException(e);
                return completion.getTask();
            }
            completion.setResult(barcodes);
            return completion.getTask();
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    // The image's luminance, turned clockwise by its rotation so that it is upright.
    private static LuminanceSource upright(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        LuminanceSource source;
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        } else {
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            byte[] nv21 = new byte[buffer.remaining()];
            buffer.get(nv21);
            // The Y plane leads NV21; the chroma after it is not read.
            source = new PlanarYUVLuminanceSource(nv21, image.getWidth(), image.getHeight(), 0, 0,
                    image.getWidth(), image.getHeight(), false);
        }
        int rotation = image.getRotationDegrees();
        if (rotation == 0) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] luma = source.getMatrix();
        boolean turned = rotation == 90 || rotation == 270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        byte[] out = new byte[luma.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int outX;
                int outY;
                if (rotation == 90) {
                    outX = height - 1 - y;
                    outY = x;
                } else if (rotation == 180) {
                    outX = width - 1 - x;
                    outY = height - 1 - y;
                } else {
                    outX = y;
                    outY = width - 1 - x;
                }
                out[outY * outWidth + outX] = luma[y * width + x];
            }
        }
        return new PlanarYUVLuminanceSource(out, outWidth, outHeight, 0, 0, outWidth, outHeight, false);
    }

    private static Barcode toBarcode(Result result) {
        int format = Barcode.FORMAT_UNKNOWN;
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                format = MLKIT_FORMATS[i];
            }
        }
        List<ResultPoint> points = new ArrayList<>();
        if (result.getResultPoints() != null) {
            for (ResultPoint point : result.getResultPoints()) {
                if (point != null) {
                    points.add(point);
                }
            }
        }
        if (points.isEmpty()) {
            return new Barcode(result.getText(), format, null, null);
        }
        float[][] corners;
        if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE && points.size() >= 3) {
            // ZXing gives the finder pattern centres bottom left, top left, top right; the fourth corner
            // completes the parallelogram.
            ResultPoint bottomLeft = points.get(0);
            ResultPoint topLeft = points.get(1);
            ResultPoint topRight = points.get(2);
            corners = new float[][] {
                {topLeft.getX(), topLeft.getY()},
                {topRight.getX(), topRight.getY()},
                {topRight.getX() + bottomLeft.getX() - topLeft.getX(), topRight.getY() + bottomLeft.getY() - topLeft.getY()},
                {bottomLeft.getX(), bottomLeft.getY()},
            };
        } else {
            // Other formats: the corners of the rectangle around the points (for 1D codes, the scanned row).
            float left = Float.MAX_VALUE;
            float top = Float.MAX_VALUE;
            float right = -Float.MAX_VALUE;
            float bottom = -Float.MAX_VALUE;
            for (ResultPoint point : points) {
                left = Math.min(left, point.getX());
                top = Math.min(top, point.getY());
                right = Math.max(right, point.getX());
                bottom = Math.max(bottom, point.getY());
            }
            corners = new float[][] {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        }
        Point[] cornerPoints = new Point[4];
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            cornerPoints[i] = new Point(Math.round(corners[i][0]), Math.round(corners[i][1]));
            left = Math.min(left, corners[i][0]);
            top = Math.min(top, corners[i][1]);
            right = Math.max(right, corners[i][0]);
            bottom = Math.max(bottom, corners[i][1]);
        }
        Rect box = new Rect((int) Math.floor(left), (int) Math.floor(top), (int) Math.ceil(right), (int) Math.ceil(bottom));
        return new Barcode(result.getText(), format, box, cornerPoints);
    }
}
