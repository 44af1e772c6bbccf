/*
 * Checks the activities that host a WebView page. Each entry activity loads its address with an _r
 * query (the supplier page also appends its go extra), and back moves within the page's history
 * before closing the activity. The page bridge is driven by name: single scans return through
 * request 77, the file chooser through request 61, and the camera is granted to the page only
 * after the runtime permission. Continuous scanning sends one code at a time until acknowledged,
 * and shared images and files reach other apps as content uris inside a chooser.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceView;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

public class WebPagesTest extends Harness {
    /**
     * The address last loaded into the first WebView found in the activity.
     */
    String loaded(Activity a) { return shadowOf(first(a, WebView.class)).getLastLoadedUrl(); }

    @Test public void eachEntryPageLoadsItsAddressAndBackGoesBackInThePageFirst() {
        assertTrue(loaded(Robolectric.buildActivity(SalesEntryActivity.class).setup().get())
                .startsWith("https://www.storecard.example/jxc/web/?_r="));
        // The go extra ends up after the numeric _r value as &go=buy.
        assertTrue(loaded(Robolectric.buildActivity(SupplierEntryActivity.class, new Intent(ctx, SupplierEntryActivity.class)
                .putExtra("go", "buy")).setup().get()).matches("https://www.store.example/jqr/web/h5/sup.html\\?_r=\\d+&go=buy"));
        MemberEntryActivity m = Robolectric.buildActivity(MemberEntryActivity.class).setup().get();
        assertTrue(loaded(m).startsWith("https://h5.example/jqr/web/h5/vip.html?_r="));
        ShadowWebView web = shadowOf(first(m, WebView.class));
        // With page history available, back calls goBack once and keeps the activity. Without
        // history, back finishes it.
        web.setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(m.isFinishing());
        web.setCanGoBack(false);
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test public void aPageScansPicksAFileAndAsksForTheCamera() throws Exception {
        SalesEntryActivity a = Robolectric.buildActivity(SalesEntryActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // The page's scan call starts ScanBarcodeActivity for result 77. A RESULT_OK carrying a
        // code extra is passed back to the page as an onXcScan call with the code as a quoted
        // string.
        page(a, "scan");
        ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
        assertEquals(77, scan.requestCode);
        assertEquals(ScanBarcodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        sa.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("code", "6901234567892"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(lastJs(a).contains("onXcScan(\"6901234567892\")"));

        Uri[][] chosen = new Uri[1][];
        WebView web = first(a, WebView.class);
        // The chooser callback is kept until the result for request 61 arrives, and the picked uri
        // is then handed to it as a one-element array.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> chosen[0] = v, null);
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(61, pick.requestCode);
        Uri file = Uri.parse("content://media/external/file/9");
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        String[] granted = new String[1];
        // Records what the activity grants to, or denies, the page's camera request.
        PermissionRequest cam = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://www.storecard.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] r) { granted[0] = r[0]; }
            @Override public void deny() { granted[0] = "denied"; }
        };
        shadowOf(web).getWebChromeClient().onPermissionRequest(cam);
        // The page's video-capture request turns into a runtime CAMERA request, and the resource
        // is granted to the page only once that request's result reports it granted.
        assertEquals(Manifest.permission.CAMERA, sa.getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(sa.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }

    @Test public void continuousScanningSendsEachCodeLocksUntilAckShowsTheResultAndCloses() throws Exception {
        BoardActivity page = Robolectric.buildActivity(BoardActivity.class, new Intent(ctx, BoardActivity.class)
                .putExtra("url", "https://www.shop-board.example/jqr/web/h5/board.html")).setup().get();
        page(page, "scanCont");
        assertEquals(ScanBarcodeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        ScanBarcodeActivity s = ScannerTest.openScanner();
        s.onPreviewFrame(ScannerTest.frame(ScannerTest.code("6901234567892", BarcodeFormat.EAN_13)), null);
        until(() -> lastJs(page) != null && lastJs(page).contains("onXcScanCont(\"6901234567892\")"));
        // A second code read before scanAck is not sent: the last script still carries the first
        // code.
        s.onPreviewFrame(ScannerTest.frame(ScannerTest.code("ABC-1234", BarcodeFormat.CODE_128)), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(lastJs(page).contains("6901234567892"));
        page(page, "scanAck");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        // After scanAck and 600 ms, the same second code is read again and is now sent.
        s.onPreviewFrame(ScannerTest.frame(ScannerTest.code("ABC-1234", BarcodeFormat.CODE_128)), null);
        until(() -> lastJs(page).contains("onXcScanCont(\"ABC-1234\")"));
        // scanShow with true and a name puts that name plus 扫入成功, two spaces apart, on the
        // scanner's screen.
        page(page, "scanShow", true, "可乐");
        assertTrue(all(s.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals("可乐  扫入成功")));
        page(page, "scanClose");
        assertTrue(s.isFinishing());
    }

    /**
     * Reads the named column of the first row the provider returns for u. A column the provider
     * does not offer throws.
     */
    String read(Uri u, String column) {
        try (Cursor c = ctx.getContentResolver().query(u, null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }

    @Test public void sharedImagesAndFilesAreServedByShareProviderAndOffered() throws Exception {
        SalesEntryActivity a = Robolectric.buildActivity(SalesEntryActivity.class).setup().get();
        // Seven bytes, so the provider must report a size of "7".
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        page(a, "shareImage", Base64.encodeToString(png, Base64.NO_WRAP));
        // Sharing opens a chooser wrapping the send intent, whose stream extra is the content uri
        // checked below.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri img = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("xc_receipt.png", read(img, "_display_name"));
        assertEquals("7", read(img, "_size"));
        assertEquals("image/png", ctx.getContentResolver().getType(img));
        assertArrayEquals(png, Api.readAll(ctx.getContentResolver().openInputStream(img)));

        byte[] sheet = "门店,销售\nS01,453.50\n".getBytes(StandardCharsets.UTF_8);
        // The bytes are plain CSV text: only the given name says xlsx, and the provider must keep
        // that name and serve the bytes unchanged.
        page(a, "shareFile", Base64.encodeToString(sheet, Base64.NO_WRAP), "日报.xlsx");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("日报.xlsx", read(file, "_display_name"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        assertArrayEquals(sheet, Api.readAll(ctx.getContentResolver().openInputStream(file)));
    }
}
