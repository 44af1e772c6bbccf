/*
 * Shows the web sales page in a full-screen WebView controller with no native tab bar, and passes
 * lifecycle, back, permission and activity-result events on to that controller.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// 销售开单入口 Activity：承载进销存 web 版销售页面，不带原生标签栏。
public class SalesEntryActivity extends Activity {

    private XcWebController web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web = new XcWebController(this, true);
        // _r 时间戳只是破缓存用
        web.attach(root, "https://www.storecard.example/jxc/web/?_r=" + System.currentTimeMillis());
    }

    @Override public void onBackPressed() {
        // The controller gets the back press first; only when it returns false does the activity
        // close.
        if (web != null && web.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override protected void onStart() {
        super.onStart(); if (web != null) web.onStart();
    }

    @Override protected void onStop() {
        super.onStop(); if (web != null) web.onStop();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (web != null) web.onRequestPermissionsResult(req, perms, res);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results are sent on by request code, so scan and file-chooser results reach the right
        // controller handler.
        if (req == ScanBarcodeActivity.REQ && web != null) web.onScanResult(res, data);
        if (req == XcWebController.REQ_FILE && web != null) web.onFileResult(res, data);
    }

    @Override protected void onDestroy() {
        // Setting the field to null makes any later forwarded callback skip the destroyed
        // controller.
        if (web != null) { web.onDestroy(); web = null; }
        super.onDestroy();
    }
}
