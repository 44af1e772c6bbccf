/*
 * Hosts one WebView inside a given activity and connects page scripts to native features. The
 * owning activity must forward back presses, lifecycle calls, permission results and activity
 * results here. The controller only starts the camera request, file picker and scanner, and holds
 * the pending callbacks until those results arrive. Page JavaScript calls native code through the
 * Bridge registered as XcApp, and native code answers by calling window functions through js.
 */
package com.solbeno.storecard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/** WebView 外壳：网页在 App 内打开，返回键先退网页历史；网页经 JS 桥（XcApp）调扫码、分享、存会话。 */
public class XcWebController {
    /**
     * The activity must route results for these codes to onFileResult and
     * onRequestPermissionsResult. Single scans return under ScanBarcodeActivity.REQ instead.
     */
    static final int REQ_FILE = 61, REQ_CAMERA = 62;

    private final Activity act;
    /**
     * When true, the WebView loads pages without its HTTP cache.
     */
    private final boolean entry;
    private WebView web;
    private ValueCallback<Uri[]> fileCb;
    private PermissionRequest camReq;

    public XcWebController(Activity act, boolean entry) { this.act = act; this.entry = entry; }

    public void attach(ViewGroup root, String url) {
        web = new WebView(act);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        if (entry) ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A plain WebViewClient keeps link navigation inside this WebView.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still waiting for an answer is answered with null before being
                // replaced, so each WebView callback gets exactly one answer.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                act.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), REQ_FILE);
                return true;
            }

            @Override public void onPermissionRequest(PermissionRequest req) {
                // If camera permission is already held, every resource the page asked for is
                // granted at once. Otherwise the request waits for the permission result.
                if (act.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    req.grant(req.getResources());
                    return;
                }
                camReq = req;
                act.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            }
        });
        web.addJavascriptInterface(new Bridge(), "XcApp");
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.loadUrl(url);
    }

    public boolean onBackPressed() {
        // Returning false tells the activity to handle back itself.
        if (web == null || !web.canGoBack()) return false;
        web.goBack();
        return true;
    }

    public void onStart() { if (web != null) web.onResume(); }
    public void onStop() { if (web != null) web.onPause(); }
    /**
     * web is set to null after destroy, so js and the lifecycle methods skip it.
     */
    public void onDestroy() { if (web != null) { web.destroy(); web = null; } }

    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code != REQ_CAMERA || camReq == null) return;
        // Only the first result is checked, since only the camera permission is requested.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) camReq.grant(camReq.getResources());
        else camReq.deny();
        camReq = null;
    }

    public void onScanResult(int resultCode, Intent d) {
        // A cancelled scan or missing data is passed to the page as an empty string.
        String code = resultCode == Activity.RESULT_OK && d != null ? d.getStringExtra("code") : null;
        js("onXcScan", code == null ? "" : code);
    }

    public void onFileResult(int resultCode, Intent d) {
        if (fileCb == null) return;
        Uri u = resultCode == Activity.RESULT_OK && d != null ? d.getData() : null;
        fileCb.onReceiveValue(u == null ? null : new Uri[]{u});
        // Clearing the callback keeps the next chooser from answering it again.
        fileCb = null;
    }

    /** 调网页的全局函数 fn(arg)。 */
    private void js(String fn, String arg) {
        act.runOnUiThread(() -> {
            // JSONObject.quote escapes the argument into a JS string literal, and the window guard
            // skips pages that do not define the function. For example, onXcScan with abc runs
            // window.onXcScan&&onXcScan("abc").
            if (web != null) web.evaluateJavascript("window." + fn + "&&" + fn + "(" + JSONObject.quote(arg) + ")", null);
        });
    }

    private File cacheFile(String name, String b64) throws Exception {
        // getName strips any directory part, so the file always lands directly in the cache dir,
        // and a repeated name overwrites the earlier file.
        File f = new File(act.getCacheDir(), new File(name).getName());
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(Base64.decode(b64, Base64.DEFAULT)); }
        return f;
    }

    private void share(Uri u, String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, u)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Bridge methods run off the UI thread, so the chooser is started through runOnUiThread.
        act.runOnUiThread(() -> act.startActivity(Intent.createChooser(send, "分享到")));
    }

    private class Bridge {
        @JavascriptInterface public void scan() {
            act.runOnUiThread(() -> act.startActivityForResult(new Intent(act, ScanBarcodeActivity.class), ScanBarcodeActivity.REQ));
        }

        @JavascriptInterface public void scanCont() {
            // In continuous mode, the sink is set before the scanner opens. Each code is then
            // pushed to onXcScanCont instead of coming back as an activity result.
            ScanBarcodeActivity.setSink(code -> js("onXcScanCont", code));
            act.runOnUiThread(() -> act.startActivity(new Intent(act, ScanBarcodeActivity.class)));
        }

        @JavascriptInterface public void scanAck() { ScanBarcodeActivity.ack(); }
        @JavascriptInterface public void scanShow(boolean ok, String msg) { ScanBarcodeActivity.showResult(ok, msg); }
        @JavascriptInterface public void scanClose() { ScanBarcodeActivity.closeIfOpen(); }

        @JavascriptInterface public void shareImage(String base64Png) throws Exception {
            share(ShareProvider.stage(cacheFile("share.png", base64Png)), "image/png");
        }

        @JavascriptInterface public void shareFile(String base64, String name) throws Exception {
            // An empty name falls back to report.xlsx for the cache file, and the MIME type for
            // sharing is read from the staged URI.
            Uri u = ShareProvider.stageFile(cacheFile(name == null || name.isEmpty() ? "report.xlsx" : name, base64), name);
            share(u, act.getContentResolver().getType(u));
        }

        @JavascriptInterface public void saveSupSession(String json) {
            // The session JSON is stored as given, then the supplier widget is refreshed so it
            // picks the session up.
            Api.cfg(act).edit().putString("sup_session", json).apply();
            SupplierWidget.fetchNow(act);
        }

        @JavascriptInterface public void setVipPhone(String phone) {
            // Stores the member phone read by Api.vipPhone, then refreshes the member widget.
            Api.cfg(act).edit().putString("vip_phone", phone).apply();
            MemberWidget.fetchNow(act);
        }
    }
}
