/*
 * Runs a full-screen camera preview with the legacy Camera API and passes each NV21 preview frame
 * to an ML Kit barcode scanner, skipping frames while one is still being decoded. Decoded values
 * shorter than three characters or shaped like web links are dropped, and the first remaining
 * value goes to hit, which suppresses quick repeats and beeps. With no sink, the code comes back
 * as the "code" extra with RESULT_OK and the screen closes. With a sink, each code is handed over
 * and recognition stays locked until ack unlocks it 0.5 seconds later, or a 6-second timeout does;
 * static methods reach the live screen through openInst.
 */
package com.solbeno.storecard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;

/**
 * 条码 / 二维码扫描器（ML Kit）。
 *
 *   识别到一个码 → 发一次；同码短时间内重识不再发。
 *   网址码不进（过滤并提示）。
 *   单次模式：回传结果并关闭；连续模式（设了 CodeSink）：交给 sink，发码后锁住识别，
 *   等回执或安全超时再放行。界面上有 ⚡手电 / ✕关闭。
 */
public class ScanBarcodeActivity extends Activity
        implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public static final int REQ = 77;
    private static final String TAG = "XCSCAN";

    /**
     * The static sink chooses the mode: isCont and hit both read it, and onDestroy clears it, so
     * continuous mode has to be set again before each opening.
     */
    public interface CodeSink { void onCode(String code); }
    private static CodeSink sink = null;

    /**
     * Set in onCreate; onDestroy clears it only while it still points at the same instance, so an
     * older screen being destroyed does not detach a newer one.
     */
    private static ScanBarcodeActivity openInst = null;

    public static void setSink(CodeSink s) { sink = s; }
    public static void closeIfOpen() {
        ScanBarcodeActivity a = openInst;
        if (a != null) a.finish();
    }

    private SurfaceView surf;
    private View band;
    private TextView counter;
    private Camera cam;
    private BarcodeScanner scanner;
    private ToneGenerator tone;
    private boolean torch = false;

    /**
     * busy allows one frame in ML Kit at a time; done is set once a single-mode result is sent,
     * and from then on every new frame is ignored.
     */
    private volatile boolean busy = false;
    private volatile boolean done = false;

    private String lastCode = "";
    private long lastAt = 0;
    private int count = 0;
    /**
     * Defaults to 90 until surfaceCreated computes the real value; the same angle serves as
     * display orientation and as the rotation of every InputImage.
     */
    private int imgRot = 90;
    private int urlSkipN = 0;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the pending runnable that blanks the counter, so a newer result can cancel the older
     * clear.
     */
    private Runnable clearRes = null;

    // ===== 回执锁 =====
    // 连续模式下发码后锁住识别，等回执（ack）后延迟解锁；安全超时兜底，防不回执永久卡死。
    private volatile boolean locked = false;      // 锁：ack 后延迟解，或安全超时解
    private Runnable unlockRun = null;            // ack 后的延迟解锁
    private Runnable safetyRun = null;            // 安全超时解锁（锁 → 6 秒后强制解）
    /**
     * Both lock runnables and ack's body run on the main looper, so locked is written there while
     * the recognition listener only reads it.
     */
    private final Handler lockUi = new Handler(Looper.getMainLooper());
    private volatile long resultAt = 0;           // UI 线程写（ack），识别回调读（同码判重）

    /**
     * Example: a code is sent at t=0 and locks; ack at 2000 ms schedules the unlock for 2500 ms.
     * If the lock has already lapsed, only resultAt is updated, which still drives the same-code
     * window in hit.
     */
    public static void ack() {
        ScanBarcodeActivity a = openInst;
        if (a == null) return;
        a.lockUi.post(() -> {
            // 记下回执时刻；只有正锁着时才排延迟解锁
            a.resultAt = android.os.SystemClock.elapsedRealtime();
            if (!a.locked) return;
            // A second ack cancels the earlier pending unlock, so the 0.5-second delay restarts
            // from the latest ack.
            if (a.unlockRun != null) a.lockUi.removeCallbacks(a.unlockRun);
            a.unlockRun = () -> a.locked = false;
            a.lockUi.postDelayed(a.unlockRun, 500);  // 0.5 秒后解锁
        });
    }

    // 锁住继续扫，但安全超时解锁——仅防极端下不回执永久卡死
    private void lockNow() {
        locked = true;
        // Each new lock cancels the previous timeout, so the 6 seconds always count from the
        // latest sent code.
        if (safetyRun != null) lockUi.removeCallbacks(safetyRun);
        safetyRun = () -> locked = false;
        lockUi.postDelayed(safetyRun, 6000); // 6 秒安全超时
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before the test branch, so the static methods also reach an instance running a test
        // decode.
        openInst = this;

        // 内建自测：Intent 带 testImage（图片路径）时直接识别该图
        String testImage = getIntent().getStringExtra("testImage");
        // Test mode opens no camera and builds no UI; scanner stays null, so onPreviewFrame would
        // return at once.
        if (testImage != null) {
            testDecode(testImage);
            return;
        }

        // Created before the permission check so it already exists when buildUi runs from the
        // permission callback.
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 51);
            return;
        }
        buildUi();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perm, int[] gr) {
        if (req != 51) { super.onRequestPermissionsResult(req, perm, gr); return; }
        // An empty result array, as when the request is interrupted, counts as a denial and closes
        // without a result.
        if (gr.length > 0 && gr[0] == PackageManager.PERMISSION_GRANTED) buildUi();
        else { toast("没给相机权限，扫不了"); finish(); }
    }

    /**
     * Adding this as the surface callback is what opens the camera, in surfaceCreated. The hint is
     * chosen from isCont at build time, so the sink must be set before this runs. Sizes and
     * margins are raw pixels.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surf = new SurfaceView(this);
        root.addView(surf, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        surf.getHolder().addCallback(this);

        band = new View(this);
        // A translucent centered band 300 px tall; it only guides aim, since every frame is
        // decoded in full.
        band.setBackgroundColor(0x5522C55E);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 300, Gravity.CENTER);
        root.addView(band, bl);

        TextView hint = new TextView(this);
        hint.setText(isCont() ? "连续扫码中：扫完一件接着扫下一件\n扫完点 ✕ 或按返回收工"
                              : "对准条码 / 二维码\n自动识别，拿稳就行");
        hint.setTextColor(Color.WHITE);
        hint.setTextSize(15);
        hint.setGravity(Gravity.CENTER);
        hint.setShadowLayer(4f, 0, 0, Color.BLACK);
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        hl.topMargin = 120;
        root.addView(hint, hl);

        counter = new TextView(this);
        counter.setTextColor(0xFFA7F3D0);
        counter.setTextSize(13);
        counter.setGravity(Gravity.CENTER);
        counter.setShadowLayer(3f, 0, 0, Color.BLACK);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        cl.topMargin = 210;
        root.addView(counter, cl);

        TextView tbtn = new TextView(this);
        tbtn.setText("⚡");
        tbtn.setTextSize(24);
        tbtn.setTextColor(Color.WHITE);
        tbtn.setBackgroundColor(0x66000000);
        tbtn.setGravity(Gravity.CENTER);
        tbtn.setOnClickListener(v -> toggleTorch());
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(132, 132, Gravity.TOP | Gravity.RIGHT);
        tl.rightMargin = 24; tl.topMargin = 60;
        root.addView(tbtn, tl);

        TextView kbtn = new TextView(this);
        kbtn.setText("✕");
        kbtn.setTextSize(22);
        kbtn.setTextColor(Color.WHITE);
        kbtn.setBackgroundColor(0x66000000);
        kbtn.setGravity(Gravity.CENTER);
        kbtn.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams kl = new FrameLayout.LayoutParams(132, 132, Gravity.TOP | Gravity.LEFT);
        kl.leftMargin = 24; kl.topMargin = 60;
        root.addView(kbtn, kl);

        setContentView(root);
    }

    /**
     * Any failure, including a call while no camera is open, lands in the catch and only shows a
     * toast.
     */
    private void toggleTorch() {
        torch = !torch;
        try {
            Camera.Parameters p = cam.getParameters();
            p.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(p);
        } catch (Exception e) { toast("这个相机开不了手电"); }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            cam.setPreviewDisplay(h);
            Camera.Parameters p = cam.getParameters();
            java.util.List<Camera.Size> szs = p.getSupportedPreviewSizes();
            if (szs != null) {
                // 选不超过 1280x720 的最大横向预览尺寸
                Camera.Size pick = null; int cap = 1280 * 720, best = 0;
                for (Camera.Size s : szs) {
                    int area = s.width * s.height;
                    if (s.width > s.height && area > best && area <= cap) { pick = s; best = area; }
                }
                if (pick != null) p.setPreviewSize(pick.width, pick.height);
            }
            // Kept in its own try so a camera without continuous focus still gets the other
            // parameters applied.
            try { p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); } catch (Exception e) {}
            cam.setParameters(p);
            imgRot = displayRotation(Camera.CameraInfo.CAMERA_FACING_BACK);
            cam.setDisplayOrientation(imgRot);
            // Registered before startPreview so that frames flow from the start.
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (IOException e) { toast("相机打不开"); finish(); }
        catch (Exception e) { toast("相机被占用或没权限"); finish(); }
    }

    /**
     * Returns (sensor orientation − display degrees + 360) % 360. Example: sensor 90 in portrait
     * (0°) gives 90; in ROTATION_90 landscape it gives 0. The default branch covers ROTATION_270.
     */
    private int displayRotation(int camId) {
        int deg;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:   deg = 0;   break;
            case Surface.ROTATION_90:  deg = 90;  break;
            case Surface.ROTATION_180: deg = 180; break;
            default:                   deg = 270; break;
        }
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, ci);
        return (ci.orientation - deg + 360) % 360;
    }

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
    /**
     * Each time the surface is created again, surfaceCreated opens a new camera.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { release(); }

    private void release() {
        if (cam != null) {
            // The callback is removed before stopping so no frame arrives for a released camera;
            // errors are ignored and cam is nulled anyway.
            try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception e) {}
            cam = null;
        }
    }

    @Override
    protected void onDestroy() {
        release();
        if (openInst == this) openInst = null;
        sink = null;
        if (tone != null) { try { tone.release(); } catch (Exception e) {} tone = null; }
        if (scanner != null) { try { scanner.close(); } catch (Exception e) {} scanner = null; }
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (cam == null || scanner == null || busy || done) return;
        try {
            // The preview size is read from the camera on every frame, so width and height match
            // whatever surfaceCreated applied.
            Camera.Parameters p = cam.getParameters();
            Camera.Size ps = p.getPreviewSize();
            busy = true;
            InputImage img = InputImage.fromByteArray(data, ps.width, ps.height, imgRot,
                    InputImage.IMAGE_FORMAT_NV21);
            scanner.process(img)
                .addOnSuccessListener(barcodes -> {
                    // Checked again because a lock or a finished result may have arrived while the
                    // frame was being decoded.
                    if (done || locked) return;
                    String hitCode = "";
                    String suspUrl = "";
                    for (Barcode bc : barcodes) {
                        String raw = bc.getRawValue();
                        if (raw == null) continue;
                        raw = raw.trim();
                        if (raw.length() < 3) continue;
                        if (isUrl(raw)) { if (suspUrl.isEmpty()) suspUrl = raw; }
                        else { hitCode = raw; break; }
                    }
                    if (!hitCode.isEmpty()) hit(hitCode);
                    else if (!suspUrl.isEmpty()) urlSkipped();
                })
                .addOnFailureListener(e -> {})
                .addOnCompleteListener(t -> busy = false);
        } catch (Exception e) { busy = false; }
    }

    /** 网址/链接：不进表（对准商品条码不是网址） */
    public static boolean isUrl(String s) {
        String l = s.toLowerCase();
        return l.startsWith("http://") || l.startsWith("https://")
                || l.startsWith("www.") || l.contains("://");
    }

    // 只扫到网址码时提示已忽略的次数
    private void urlSkipped() {
        // The count grows for the life of the screen and is never reset; a later showResult
        // overwrites the text.
        urlSkipN++;
        counter.setText("已忽略网址码 ×" + urlSkipN + " —— 对准商品条码/数字码");
    }

    // 自测：识别给定路径的图片，取第一个有效码走 hit
    private void testDecode(final String path) {
        new Thread(() -> {
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(path);
            if (bm == null) { android.util.Log.i(TAG,"test fail: file decode null "+path); runOnUiThread(()->{toast("测试图读不出");finish();}); return; }
            BarcodeScanner sc = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());
            InputImage img = InputImage.fromBitmap(bm, 0);
            sc.process(img).addOnSuccessListener(barcodes -> {
                String best = "";
                for (Barcode bc : barcodes) {
                    String raw = bc.getRawValue();
                    int fmt = bc.getFormat();
                    android.util.Log.i(TAG, "test hit fmt="+fmt+" val="+raw);
                    if (raw != null && raw.trim().length() >= 3 && !isUrl(raw.trim())) { best = raw.trim(); break; }
                }
                android.util.Log.i(TAG, "test result=" + (best.isEmpty()? "(none)" : best));
                final String f = best;
                runOnUiThread(()-> { if (!f.isEmpty()) hit(f); else finish(); });
            }).addOnFailureListener(e -> { android.util.Log.i(TAG, "test err " + e); runOnUiThread(this::finish); })
              .addOnCompleteListener(t -> sc.close());
        }, "xc-scantest").start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // === 识别到码 → 发一次；连续模式交给 sink 并锁住，单次模式回传结果并关闭 ===
    private void hit(String code) {
        if (done) return;
        // Both callers pass the first code that is not a web link; this drops any that slips by.
        if (isUrl(code)) return;   // 网址码直接丢，不进表
        // 同码在回执后 1.5 秒内重识不发
        if (code.equals(lastCode) && resultAt > 0
                && android.os.SystemClock.elapsedRealtime() - resultAt < 1500) return;
        // 同码距上次发送 0.5 秒内重识不发
        long nowd = android.os.SystemClock.elapsedRealtime();
        if (code.equals(lastCode) && nowd - lastAt < 500) return;
        lastCode = code;
        lastAt = nowd;
        beep();
        if (sink != null) {
            // 发码 → 立即锁住继续扫，等回执或安全超时放行
            lockNow();
            // Exceptions from the sink are swallowed so scanning goes on; the lock stays until ack
            // or the timeout.
            try { sink.onCode(code); } catch (Exception e) {}
            return;
        }
        // Set before finish so frames already being decoded do nothing further.
        done = true;
        Intent it = new Intent();
        it.putExtra("code", code);
        setResult(RESULT_OK, it);
        finish();
    }

    private void beep() {
        // The tone generator is made on the first beep at volume 80 and released in onDestroy; any
        // audio failure is silent.
        try { if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (Exception e) {}
    }

    /**
     * Posts to the main thread, so it can be called from any thread. Green text marks success and
     * red marks an unknown code, cleared after 1.6 seconds; the larger bold style stays
     * afterwards. If counter is not built yet (test mode, or before permission), the exception is
     * swallowed.
     */
    public static void showResult(final boolean ok, final String msg) {
        final ScanBarcodeActivity a = openInst;
        if (a == null) return;
        a.ui.post(() -> {
            try {
                a.counter.setTextSize(21);
                a.counter.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                if (ok) {
                    a.counter.setTextColor(0xFF34D399);
                    a.counter.setText(msg + "  扫入成功");
                } else {
                    a.counter.setTextColor(0xFFF87171);
                    a.counter.setText(msg + "  无此条码信息");
                }
                // 1.6 秒后清掉提示
                if (a.clearRes != null) a.ui.removeCallbacks(a.clearRes);
                a.clearRes = () -> {
                    try {
                        a.counter.setText("");
                    } catch (Exception e) {}
                };
                a.ui.postDelayed(a.clearRes, 1600);
            } catch (Exception e) {}
        });
    }

    private boolean isCont() { return sink != null; }
}
