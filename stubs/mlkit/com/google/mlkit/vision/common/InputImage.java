// Stand-in for ML Kit's InputImage: keeps an NV21 camera frame or a bitmap, with the clockwise
// rotation that makes it upright, for BarcodeScanner to decode.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    public final byte[] nv21;
    public final Bitmap bitmap;
    public final int width, height, rotation;

    private InputImage(byte[] nv21, Bitmap bitmap, int width, int height, int rotation) {
        this.nv21 = nv21; this.bitmap = bitmap; this.width = width; this.height = height; this.rotation = rotation;
    }

    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("only NV21 frames are read");
        return new InputImage(data, null, width, height, rotationDegrees);
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(null, bitmap, bitmap.getWidth(), bitmap.getHeight(), rotationDegrees);
    }
}
