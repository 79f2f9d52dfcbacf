// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit's native model cannot run here): a
// Bitmap or NV21 bytes with the clockwise rotation that makes them upright. The stand-in BarcodeScanner reads it
// and decodes with ZXing.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final Bitmap bitmap;
    private final ByteBuffer buffer;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, ByteBuffer buffer, int width, int height, int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation. Only 0, 90, 180, 270 are supported currently.");
        }
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    // The Bitmap is kept, and its pixels are read when a scanner processes the image.
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        // ML Kit's InputImage.fromByteArray also accepts IMAGE_FORMAT_YV12, but this stub rejects
        // every format except NV21 with an IllegalArgumentException.
        if (format != IMAGE_FORMAT_NV21) {
            throw new IllegalArgumentException("Only IMAGE_FORMAT_NV21 is supported, got " + format);
        }
        return new InputImage(null, ByteBuffer.wrap(byteArray), width, height, rotationDegrees);
    }

    // Decodes the file and turns it by its EXIF orientation; width and height are then the upright ones.
    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = open(context, imageUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + imageUri);
        }
        int orientation;
        try (InputStream in = open(context, imageUri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        int rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        boolean turned = rotation == 90 || rotation == 270;
        return new InputImage(bitmap, null,
                turned ? bitmap.getHeight() : bitmap.getWidth(),
                turned ? bitmap.getWidth() : bitmap.getHeight(), rotation);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    // The Bitmap given to fromBitmap or decoded by fromFilePath, else null.
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    // The bytes given to fromByteArray, else null.
    public ByteBuffer getByteBuffer() {
        return buffer;
    }
}
