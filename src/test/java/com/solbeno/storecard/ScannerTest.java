/*
 * Drives ScanBarcodeActivity without a real camera. openScanner() registers a camera entry, grants
 * the permission and calls surfaceCreated, and the tests then push synthetic NV21 preview frames
 * into onPreviewFrame. A QR holding a URL is counted and ignored while the activity stays open. An
 * EAN-13 frame finishes it with RESULT_OK and the digits in the "code" extra. The last test writes
 * a PNG and passes its path as "testImage", so the activity decodes a file instead of frames.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ScannerTest extends Harness {
    static BitMatrix code(String text, BarcodeFormat f) throws Exception {
        // QR codes are drawn 200 wide and 1D codes 300 wide, both 120 high, which fits inside the
        // 640×480 frame.
        return new MultiFormatWriter().encode(text, f, f == BarcodeFormat.QR_CODE ? 200 : 300, 120);
    }

    /** A 640x480 NV21 camera frame with the code drawn in its Y plane. */
    static byte[] frame(BitMatrix m) {
        int w = 640, h = 480;
        // NV21 is a full-size Y plane followed by interleaved chroma at half resolution both ways,
        // hence w*h*3/2 bytes: 460800 for 640×480.
        byte[] f = new byte[w * h * 3 / 2];
        // 128 is neutral chroma and stays in the chroma bytes, while the Y plane is overwritten
        // below.
        java.util.Arrays.fill(f, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The offsets centre the matrix in the frame: set bits become Y=0 (black), and
                // everything else, including pixels outside the matrix, becomes 255.
                int cx = x - (w - m.getWidth()) / 2, cy = y - (h - m.getHeight()) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < m.getWidth() && cy < m.getHeight() && m.get(cx, cy);
                f[y * w + x] = (byte) (dark ? 0 : 255);
            }
        return f;
    }

    static ScanBarcodeActivity openScanner() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanBarcodeActivity a = Robolectric.buildActivity(ScanBarcodeActivity.class).setup().get();
        // Calls surfaceCreated directly with the activity's SurfaceView holder, so the activity
        // takes its surface-ready path before frames are fed.
        a.surfaceCreated(first(a, SurfaceView.class).getHolder());
        return a;
    }

    @Test public void aCameraFrameReturnsTheBarcodeAndUrlCodesAreCounted() throws Exception {
        ScanBarcodeActivity a = openScanner();
        a.onPreviewFrame(frame(code("https://www.example.com/x", BarcodeFormat.QR_CODE)), null);
        // The second TextView in layout order is the status line, which counts ignored URL codes.
        until(() -> ((TextView) all(a.getWindow().getDecorView(), TextView.class).get(1)).getText().toString()
                .equals("已忽略网址码 ×1 —— 对准商品条码/数字码"));
        assertFalse(a.isFinishing());
        a.onPreviewFrame(frame(code("6901234567892", BarcodeFormat.EAN_13)), null);
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("6901234567892", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void theSelfTestDecodesAPictureFile() throws Exception {
        BitMatrix m = code("TEST-8848", BarcodeFormat.QR_CODE);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        File f = File.createTempFile("scan", ".png");
        ImageIO.write(img, "png", f);
        ScanBarcodeActivity a = Robolectric.buildActivity(ScanBarcodeActivity.class,
                new Intent(ctx, ScanBarcodeActivity.class).putExtra("testImage", f.getPath())).setup().get();
        until(a::isFinishing);
        assertEquals("TEST-8848", shadowOf(a).getResultIntent().getStringExtra("code"));
    }
}
