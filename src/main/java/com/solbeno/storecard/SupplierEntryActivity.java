/*
 * Full-screen host for the supplier web page: it builds a bare FrameLayout, lets XcWebController
 * attach to it, and forwards back presses, start and stop, permission results, scan and
 * file-picker results, and destruction to that controller.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupplierEntryActivity extends Activity {

    private XcWebController web;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web = new XcWebController(this, true);
        // 可选的 ?go= 参数透传给页面
        String go = (getIntent() == null) ? "" : getIntent().getStringExtra("go");
        // The current time in _r gives every launch a different query string; go is added only
        // when the extra is present and non-empty.
        web.attach(root, "https://www.store.example/jqr/web/h5/sup.html?_r=" + System.currentTimeMillis()
                + (go != null && go.length() > 0 ? "&go=" + go : ""));
    }

    @Override public void onBackPressed() {
        // The controller gets the first chance, and the activity closes only when it reports the
        // press unhandled.
        if (web != null && web.onBackPressed()) return;
        super.onBackPressed();
    }
    @Override protected void onStart() { super.onStart(); if (web != null) web.onStart(); }
    @Override protected void onStop()  { super.onStop();  if (web != null) web.onStop();  }
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (web != null) web.onRequestPermissionsResult(code, perms, res);
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results are routed by request code, so scanner and file-picker replies reach their own
        // handlers.
        if (req == ScanBarcodeActivity.REQ && web != null) web.onScanResult(res, data);
        if (req == XcWebController.REQ_FILE && web != null)  web.onFileResult(res, data);
    }
    @Override protected void onDestroy() {
        // The controller is torn down before super and the field cleared, so any later callback
        // skips it.
        if (web != null) { web.onDestroy(); web = null; }
        super.onDestroy();
    }
}
