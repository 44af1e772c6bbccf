// Stand-in for ML Kit's BarcodeScanner (its decoder is a native Android library that does not load
// on the JVM): finds every barcode in an image with ZXing. An NV21 frame is read through its Y
// plane, turned upright by the image's rotation; a bitmap through its pixels.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    public Task<List<Barcode>> process(InputImage image) {
        try {
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            List<Barcode> out = new ArrayList<>();
            try {
                for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
                        .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source(image))), hints))
                    out.add(new Barcode(r.getText(), r.getBarcodeFormat().ordinal()));
            } catch (NotFoundException none) { /* no code in this image */ }
            return new Task<>(out, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public void close() {}

    private static LuminanceSource source(InputImage im) {
        if (im.bitmap != null) {
            int[] px = new int[im.width * im.height];
            im.bitmap.getPixels(px, 0, im.width, 0, 0, im.width, im.height);
            return new RGBLuminanceSource(im.width, im.height, px);
        }
        int w = im.width, h = im.height, rot = ((im.rotation % 360) + 360) % 360;
        if (rot == 0) return new PlanarYUVLuminanceSource(im.nv21, w, h, 0, 0, w, h, false);
        boolean turn = rot == 90 || rot == 270;
        int ow = turn ? h : w, oh = turn ? w : h;
        byte[] y = new byte[w * h];
        for (int r = 0; r < h; r++)
            for (int c = 0; c < w; c++) {
                int x = rot == 90 ? h - 1 - r : rot == 180 ? w - 1 - c : r;
                int yy = rot == 90 ? c : rot == 180 ? h - 1 - r : w - 1 - c;
                y[yy * ow + x] = im.nv21[r * w + c];
            }
        return new PlanarYUVLuminanceSource(y, ow, oh, 0, 0, ow, oh, false);
    }
}
