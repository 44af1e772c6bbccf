/*
 * Settings screen where the user picks the current store, toggles two display flags, saves the
 * permission-card staff numbers, fetches or regenerates a permission card, pins home-screen
 * widgets, refreshes them, checks for updates, relaxes battery limits and logs out. Most controls
 * write through Api or the preference wrapper and then ask the affected widget classes to fetch or
 * repaint at once, so changes reach the home screen without waiting for a scheduled refresh. The
 * update check and the permission-card fetch run on named background threads and post their
 * results back with runOnUiThread. Scan results return through onActivityResult, keyed by
 * ScanBarcodeActivity.REQ.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);

        // Store buttons are built first; renderStores also rebuilds them after each store tap.
        renderStores();

        // Both checkboxes share one wrapper over the Api.cfg preferences, and each key is kept
        // under a show_ prefix.
        SharedPreferencesEx sp = SharedPreferencesEx.of(this);
        bindCheck(R.id.ck_customers, "customers", sp);
        bindCheck(R.id.ck_per, "per", sp);

        // ===== 权限卡工号 =====
        EditText inGh = findViewById(R.id.in_permghs);
        // The saved list is shown comma-joined, and the box text goes back to savePermGhs
        // unchanged, so the user edits that same form.
        inGh.setText(TextUtils.join(",", Api.permGhs(this)));
        findViewById(R.id.btn_permghs).setOnClickListener(v -> {
            Api.savePermGhs(v.getContext(), inGh.getText().toString());
            Toast.makeText(v.getContext(), "已保存——桌面权限卡点工号行即可轮换", Toast.LENGTH_SHORT).show();
            // 立刻让 PermWidget 重新拉
            PermWidget.fetchNow(v.getContext());
        });

        // This button always asks for the existing card; a new code is requested only from the
        // dialog's regenerate button.
        findViewById(R.id.btn_perm).setOnClickListener(v -> doPerm(false));
        findViewById(R.id.btn_pin).setOnClickListener(v -> pinWidget());

        // 扫码测试：进 ScanBarcodeActivity，结果在 onActivityResult 里用 Toast 回显
        findViewById(R.id.btn_scan).setOnClickListener(v -> {
            Intent si = new Intent(this, ScanBarcodeActivity.class);
            startActivityForResult(si, ScanBarcodeActivity.REQ);
        });

        // 立即刷新所有桌面卡
        findViewById(R.id.btn_refresh).setOnClickListener(v -> {
            Toast.makeText(v.getContext(), "桌面卡刷新中…", Toast.LENGTH_SHORT).show();
            CardWidget.fetchNow(v.getContext(), "刷新中…");
            PermWidget.fetchNow(v.getContext());
            MemberWidget.fetchNow(v.getContext());
            SupplierWidget.fetchNow(v.getContext());
        });
        // 手动检查新版本，网络放后台线程
        findViewById(R.id.btn_updcheck).setOnClickListener(v -> doUpdCheck());
        // 保持后台驻留：引导用户在系统里放开电池优化 / 自启动 / 后台活动
        findViewById(R.id.btn_keep).setOnClickListener(v -> askKeepAlive());

        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            Api.logout(this); Api.wipeWebStorage(this);
            CardWidget.paint(this, null, "已退出登录");
            SupplierWidget.paintEmpty(this);   // 供应链卡也清空
            Toast.makeText(this, "已退出，桌面卡停止刷新", Toast.LENGTH_SHORT).show();
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
            // new one and closes anything above it; finish() then removes this screen as well.
            startActivity(new Intent(this, MainActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
    }

    // 扫码回显——result 非 OK / code 空时提示"已取消"；拿到则 Toast 显示。
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == ScanBarcodeActivity.REQ) {
            // A non-OK result or a missing intent is treated like an empty code, so a cancelled
            // scan and a scan with no code show the same message.
            String code = (res == RESULT_OK && data != null) ? data.getStringExtra("code") : null;
            Toast.makeText(this,
                    code == null || code.isEmpty() ? "没扫到（已取消）" : "扫到：" + code,
                    Toast.LENGTH_LONG).show();
        }
    }

    /* ========== 店铺选择 ========== */
    private void renderStores() {
        // Stores and the current store are re-read from Api on every call, so the highlight
        // follows whatever index was last saved.
        Api.Store[] stores = Api.stores(this);
        // With no stores the title is hidden and the box is left empty.
        findViewById(R.id.store_title).setVisibility(stores.length > 0 ? View.VISIBLE : View.GONE);
        LinearLayout box = findViewById(R.id.store_box);
        // Clearing first keeps repeat calls from stacking duplicate buttons.
        box.removeAllViews();
        Api.Store cur = Api.curStore(this);
        for (Api.Store st : stores) {
            Button b = new Button(this);
            // A null current store is compared against an empty code.
            boolean on = st.code.equals(cur == null ? "" : cur.code);
            b.setText((on ? "● " : "○ ") + st.name + "（" + st.code + "）");
            b.setTextColor(on ? Color.WHITE : 0xFF0E2C52);
            b.setBackgroundResource(on ? R.drawable.store_on : R.drawable.store_off);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 8; b.setLayoutParams(lp);
            b.setAllCaps(false);
            b.setOnClickListener(v -> {
                // The saved value is the array position, not the code. The loop does not break, so
                // if two stores share a code the later index is written. Tapping the second of
                // three stores writes cur = 1.
                for (int i = 0; i < stores.length; i++) {
                    if (stores[i].code.equals(st.code)) {
                        Api.cfg(this).edit().putInt("cur", i).apply();
                    }
                }
                // The list is redrawn before the fetch, so the highlight moves at once while the
                // sales card gets a status text.
                renderStores();
                CardWidget.fetchNow(this, "切换中…");   // 立刻拉刚选门店
            });
            box.addView(b);
        }
    }

    private void bindCheck(int id, String key, SharedPreferencesEx sp) {
        CheckBox c = findViewById(id);
        // Unset keys read as true, so both boxes start checked when nothing is saved.
        c.setChecked(sp.show(key));
        c.setOnCheckedChangeListener((v, ck) -> {
            sp.setShow(key, ck);
            // The sales card is repainted with no data and a status text, then
            // RefreshService.ensure is called.
            CardWidget.paint(this, null, "改好即生效");
            RefreshService.ensure(this);
        });
    }

    /** 先请求忽略电池优化；拿不到则跳应用详情，让用户开「自启动 / 后台活动」。 */
    private void askKeepAlive() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the app is already exempt, the request is skipped and the app details screen opens
        // directly.
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                // If the system cannot handle this request, the exception drops through to the app
                // details screen; if that also fails, nothing is shown.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                Toast.makeText(this, "先点「允许」，再回来看下一步", Toast.LENGTH_LONG).show();
                return;
            } catch (Exception ignored) { /* 退到应用详情 */ }
        }
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "「启动管理」里：允许自启动 + 后台活动全打开", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) { }
    }

    /** 检查新版本（手动）—— 后台线程调 checkUpdate，有新版走 UpdateInstaller，没有提示已是最新。 */
    private void doUpdCheck() {
        Toast.makeText(this, "正在检查新版本…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            // A null result means no newer version; otherwise the array goes to
            // UpdateInstaller.start as index 1, then 0, then 2.
            final String[] v = Api.checkUpdate(this);
            runOnUiThread(() -> {
                if (v == null) {
                    Toast.makeText(this, "已是最新版本 v" + versionName(), Toast.LENGTH_LONG).show();
                } else {
                    UpdateInstaller.start(this, v[1], v[0], v[2]);
                }
            });
        }, "xc-upd-manual").start();
    }

    private String versionName() {
        // Any lookup failure shows "?" in the up-to-date message.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    /* ========== 添加桌面卡 ==========
     * 列表第 0 项进预览页，其余各对应一张 widget：
     *   1) GridWidget  2) CardWidget  3) PermWidget  4) MemberWidget  5) SupplierWidget */
    private void pinWidget() {
        // Index 0 opens the preview. Indices 1 to 5 match cls at which - 1, so a new widget must
        // be added to both arrays in the same position.
        String[] labels = {
                "👁 先看五张卡的样子（预览）",
                "🧩 新创功能卡 · 16格功能直达（4×4大卡）",
                "🏪 新创商超 · 今日销售",
                "🛡 权限卡 · 扫码授权",
                "💳 新创会员 · 会员码+付款",
                "🏬 新创供应链 · 生意总览"
        };
        new AlertDialog.Builder(this)
                .setTitle("添加哪张卡到桌面？")
                .setItems(labels, (d, which) -> {
                    if (which == 0) {
                        startActivity(new Intent(this, CardPreviewActivity.class));
                        return;
                    }
                    Class<?>[] cls = {GridWidget.class, CardWidget.class, PermWidget.class,
                            MemberWidget.class, SupplierWidget.class};
                    // With which = 3, cls[2] gives PermWidget and labels[3] supplies the toast
                    // text.
                    pinOne(cls[which - 1], labels[which]);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 弹系统"添加小组件"框放单张卡；系统不支持固定时走兜底提示。 */
    private void pinOne(Class<?> cls, String label) {
        // Pinning needs API 26 and a launcher that supports it; older systems, unsupported
        // launchers and thrown errors all get the manual instructions. The success toast only
        // means the request was sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            if (awm.isRequestPinAppWidgetSupported()) {
                try {
                    awm.requestPinAppWidget(new ComponentName(this, cls), null, null);
                    Toast.makeText(this, "点系统弹窗里的「添加」," + label + "就上桌面了",
                            Toast.LENGTH_LONG).show();
                    return;
                } catch (Exception ignored) { /* 落到兜底 */ }
            }
        }
        Toast.makeText(this, "这台手机要手动加一次：长按桌面空白 → 小组件 → 找「" + label + "」",
                Toast.LENGTH_LONG).show();
    }

    /* ========== 取权限卡 ==========
     * regenerate 为 true 时要求换新码。成功后弹出工号/姓名和码图。 */
    private void doPerm(boolean regenerate) {
        TextView state = findViewById(R.id.set_state);
        state.setText("取权限卡…");
        new Thread(() -> {
            // This call runs off the UI thread, and all view work is posted back. A failed result
            // only updates the status line.
            final Api.Perm p = Api.permCard(this, regenerate);
            runOnUiThread(() -> {
                if (!p.ok) { state.setText("权限卡：" + p.msg); return; }
                Bitmap show = null;
                try {
                    // A decode or crop failure leaves show null, and the dialog then shows only
                    // the identity line.
                    byte[] data = Base64.decode(p.qrB64, Base64.DEFAULT);
                    show = Api.cropQr(BitmapFactory.decodeByteArray(data, 0, data.length));
                } catch (Exception ignored) {}
                showPermDialog(p, show);
                state.setText("权限卡已取（工号 " + p.gh + (p.regenerated ? "，已换新码" : "") + "）");
                // 立刻刷桌面权限卡
                PermWidget.fetchNow(this);
            });
        }, "xc-perm").start();
    }

    // 权限卡弹窗 = 身份行 + 码图（白底带边距），另有「换新码」按钮。
    private void showPermDialog(Api.Perm p, Bitmap s) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp in pixels; at density 2.0 this is 32 px on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        TextView who = new TextView(this);
        who.setText("🛡 权限卡 · 工号 " + p.gh + (p.name.length() > 0 ? " " + p.name : ""));
        who.setTextColor(0xFF0E2C52);
        who.setTextSize(15); who.setGravity(Gravity.CENTER);
        box.addView(who);
        if (s != null) {
            ImageView img = new ImageView(this);
            // The image is 300 dp square; at density 3.0 that is 900 by 900 px.
            int sz = (int) (300 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
            lp.topMargin = pad;
            img.setLayoutParams(lp);
            img.setBackgroundColor(0xFFFFFFFF);   // 纯白底
            // These are raw pixels, not dp.
            img.setPadding(8, 8, 8, 8);
            img.setImageBitmap(s);
            box.addView(img);
        }
        b.setView(box);
        b.setNegativeButton("关闭", null);
        // Regenerating goes back through doPerm(true), which opens a new dialog on success; this
        // dialog closes when its button is tapped.
        b.setNeutralButton("♻️ 换新码", (d, w) -> doPerm(true));
        b.show();
    }
}
