/*
 * Hosts a full-screen web page inside an XcWebController mounted on a bare FrameLayout, and
 * forwards the activity's lifecycle, back-key, permission and activity-result callbacks to it. The
 * controller is created in onCreate and is released and nulled in onDestroy, so every forwarder
 * null-checks it before use.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** 会员页入口（给桌面小部件的“进会员页”点击用）：一个承载 XcWebController 的 WebView 页，
 *  加载 vip.html。返回键先交给网页处理。 */
public class MemberEntryActivity extends Activity {

    private XcWebController web;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web = new XcWebController(this, true);
        // The current-time query parameter gives each launch a distinct URL, so HTTP caches cannot
        // serve an earlier copy of the page.
        web.attach(root, "https://h5.example/jqr/web/h5/vip.html?_r=" + System.currentTimeMillis());
    }

    @Override public void onBackPressed() {
        // The page gets the first claim on the back key; the activity only closes when the
        // controller reports it did not handle it.
        if (web != null && web.onBackPressed()) return;
        super.onBackPressed();
    }
    @Override protected void onStart() { super.onStart(); if (web != null) web.onStart(); }
    @Override protected void onStop() { super.onStop(); if (web != null) web.onStop(); }
    @Override public void onRequestPermissionsResult(int rc, String[] p, int[] gr) {
        super.onRequestPermissionsResult(rc, p, gr);
        if (web != null) web.onRequestPermissionsResult(rc, p, gr);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 77 = 扫码结果，61 = 选文件结果
        if (request == ScanBarcodeActivity.REQ && web != null) web.onScanResult(result, data);
        // The two request-code checks are independent, so a result whose code matches neither
        // constant is simply not forwarded.
        if (request == XcWebController.REQ_FILE && web != null) web.onFileResult(result, data);
    }
    /**
     * The controller is torn down before super.onDestroy and then nulled, so any callback arriving
     * later is skipped.
     */
    @Override protected void onDestroy() { if (web != null) { web.onDestroy(); web = null; } super.onDestroy(); }
}
