/*
 * Opens a web board, chosen from the launching Intent, inside a full-screen FrameLayout driven by
 * an XcWebController. A url extra with the allowed prefix is loaded as is. Otherwise the tenant
 * code picks a local store, whose token may be refreshed by a silent login, and Api.boardUrl
 * builds the address. With a tenant but no local store, a sup.html deep link is tried instead. The
 * activity forwards back presses, lifecycle calls, permission results and activity results to the
 * controller.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

public class BoardActivity extends Activity {
    private XcWebController web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 调用方传入的店铺代码、目标页和直开地址
        final String tenant = getIntent() != null ? getIntent().getStringExtra("tenant") : null;
        final String go = getIntent() != null ? getIntent().getStringExtra("go") : null;
        final String url = getIntent() != null ? getIntent().getStringExtra("url") : null;

        // 白名单内的地址直接打开，不再查本地店铺
        if (url != null && url.startsWith("https://www.shop-board.example/")) {
            android.widget.FrameLayout root = new android.widget.FrameLayout(this);
            root.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(root);
            web = new XcWebController(this, false);
            web.attach(root, url);
            return;
        }

        // 登录已失效（pass_stale）时回首页重新登录
        if (redirectStaleLogin(tenant, go)) return;

        // 指定了 tenant 却在本地查不到对应店铺时，不拿 storeForBoard() 的任意一家店兜底
        boolean tenantLooksValid = (tenant != null && tenant.length() > 0);
        Api.Store s = tenantLooksValid ? Api.storeByCode(this, tenant) : null;
        // The any-store fallback is used only when no tenant was given. A tenant that matches
        // nothing leaves s null.
        if (s == null && !tenantLooksValid) s = Api.storeForBoard(this);
        if (s != null) {
            s = freshStore(s);
        }
        // Checked a second time because freshStore, which can call Api.login, runs between the two
        // checks.
        if (redirectStaleLogin(tenant, go)) return;

        if (s == null) {
            // Without a tenant there is no deep link, so a null store in that case ends at
            // MainActivity.
            String supUrl = tenantLooksValid ? supDeepLink(tenant, go) : null;
            if (supUrl != null) {
                android.widget.FrameLayout root = new android.widget.FrameLayout(this);
                root.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setContentView(root);
                web = new XcWebController(this, false);
                web.attach(root, supUrl);
                return;
            }
            // 查不到指定的店：提示删卡重加，然后回首页
            if (tenantLooksValid) {
                try { android.widget.Toast.makeText(this,
                    "这张卡上的店（" + tenant + "）已经进不去了，请删卡重加", android.widget.Toast.LENGTH_LONG).show(); } catch (Exception ig) {}
            }
            startActivity(new Intent(this, MainActivity.class)); finish(); return;
        }
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web = new XcWebController(this, false);
        web.attach(root, Api.boardUrl(this, s, go));
    }

    /**
     * pass_stale 置位时，带上店铺代码和目标页重开 MainActivity 重新登录，并关闭本页。
     */
    private boolean redirectStaleLogin(String tenant, String go) {
        if (!Api.cfg(this).getBoolean("pass_stale", false)) return false;
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack, clears the
        // activities above it and hands it these extras.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("relogin", true)
                .putExtra("relogin_tenant", tenant)
                .putExtra("relogin_go", go)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /**
     * 本地查不到店铺时，按 tenant 和 go 拼出 sup.html 的直开地址；go=pq 改为 goods。
     * tenant 为空时返回 null。
     */
    private String supDeepLink(String tenant, String go) {
        try {
            if (tenant == null || tenant.length() == 0) return null;
            String g = go != null ? go : "";
            if ("pq".equals(g)) g = "goods";
            // For tenant "a b" and go "pq", the result is ...sup.html?tenant=a+b&go=goods&_r=
            // followed by the current milliseconds, which makes each address unique.
            String u = "https://www.shop-board.example/jqr/web/h5/sup.html?tenant=" + java.net.URLEncoder.encode(tenant, "UTF-8");
            if (g.length() > 0) u += "&go=" + java.net.URLEncoder.encode(g, "UTF-8");
            u += "&_r=" + System.currentTimeMillis();
            return u;
        } catch (Exception e) { return null; }
    }

    /**
     * 店铺 token 不含 "|" 时，用保存的手机号和密码静默登录一次；
     * 同一家店拿到带 "|" 的新 token 就换用它，否则沿用原来的。
     */
    private Api.Store freshStore(Api.Store s) {
        try {
            if (s == null) return s;
            // A token that already contains "|" is kept without any login.
            if (s.token == null || !s.token.contains("|")) {
                SharedPreferences sp = Api.cfg(this);
                String u = sp.getString("phone", ""), p = sp.getString("pass", "");
                // A missing phone or password is read as an empty string, which skips the login.
                if (u.length() > 0 && p.length() > 0 && Api.silentLoginAllowed(this)) {
                    Api.login(this, u, p);
                    // The replacement is the store with the same code, so the board stays on it.
                    Api.Store n = Api.storeByCode(this, s.code);
                    if (n != null && n.token != null && n.token.contains("|")) s = n;
                }
            }
        } catch (Exception ig) {}
        // Any exception leaves the original store to be returned.
        return s;
    }

    @Override public void onBackPressed() {
        // The controller gets the back press first, and a true result means it consumed it.
        if (web != null && web.onBackPressed()) return;
        super.onBackPressed();
    }
    @Override protected void onStart() { super.onStart(); if (web != null) web.onStart(); }
    @Override protected void onStop()  { super.onStop();  if (web != null) web.onStop(); }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] g) {
        super.onRequestPermissionsResult(c, p, g);
        if (web != null) web.onRequestPermissionsResult(c, p, g);
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent d) {
        super.onActivityResult(requestCode, resultCode, d);
        // The two request codes are checked independently, so a result reaches whichever handler
        // matches its code.
        if (requestCode == ScanBarcodeActivity.REQ && web != null) web.onScanResult(resultCode, d);
        if (requestCode == XcWebController.REQ_FILE && web != null) web.onFileResult(resultCode, d);
    }
    @Override protected void onDestroy() {
        // Setting web to null makes the forwarding methods above skip the controller after
        // destruction.
        if (web != null) { web.onDestroy(); web = null; }
        super.onDestroy();
    }
}
