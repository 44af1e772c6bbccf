/*
 * Builds a scrollable screen that shows each home-screen card layout filled with sample values.
 * Each card sits in a labelled slot of fixed size with a button beneath it that asks the launcher
 * to pin the matching widget provider. onCreate inflates the layouts and fills them through the
 * fill helpers. It then wraps each one with slot, which sizes it from the screen width and wires
 * its button to pinOne by a kind string. fillPerm fetches its QR image on a background thread and
 * posts the bitmap back to the UI thread.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 卡片预览：纵向滚动 ScrollView + 五个卡片真样式 + 每张下面一个「加到桌面」按钮。
 * 按钮直接请求添加对应的那个小组件。
 */
public class CardPreviewActivity extends Activity {
    /**
     * The ScrollView holds a single vertical LinearLayout, and every title, tip and slot is
     * appended to that box in order, so the cards appear top to bottom in the order they are
     * added.
     */
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0B1F42);
        // Fill-viewport stretches the box to the screen height when the content is shorter than
        // the screen.
        sv.setFillViewport(true);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(20), dp(16), dp(28));
        sv.addView(box);
        setContentView(sv);

        TextView title = new TextView(this);
        title.setText("五张桌面卡 · 实际样式");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        box.addView(title);
        TextView tip = new TextView(this);
        tip.setText("样式与桌面小组件完全一致（大小可在桌面拖拽调整）\n点卡片下方的按钮把它加到桌面");
        tip.setTextColor(0xFFB9D2FA);
        tip.setTextSize(12);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, dp(6), 0, dp(14));
        box.addView(tip);

        // 卡宽：屏宽减去两侧边距；各卡高度按卡宽的比例（1.05/1.0/1.35/0.55/1.0）
        int cw = getResources().getDisplayMetrics().widthPixels - dp(32);
        // The width is kept as a float so each height is a fractional multiple before truncation;
        // on a 1080-pixel screen at density 3, cw is 1080 − 96 = 984 and the grid card is
        // (int)(984 × 1.05) = 1033 pixels high.
        float r = cw;

        // 功能宫格 1.05（格子内容员工端抽屉自己勾）
        View vg = getLayoutInflater().inflate(R.layout.widget_grid, null);
        ((TextView) vg.findViewById(R.id.w_g_store)).setText("🏪 样板门店A ‹1/1›");
        // The kind "grid" is what slot maps to GridWidget when its button is pressed; the label is
        // only shown as text above the card.
        box.addView(slot(vg, cw, (int) (r * 1.05f), "🧩 新创功能卡 · 16格功能直达（格子内容在员工端抽屉自己勾）", "grid"));

        // 员工速览 1.0
        View vc = getLayoutInflater().inflate(R.layout.widget_card, null);
        fillStaff(vc);
        // h is kept in a variable because the supplier card further down reuses it, so both cards
        // get the same height.
        int h = (int) (r * 1.0f);
        box.addView(slot(vc, cw, h, "🏪 新创商超 · 今日销售", "employee"));

        // 权限卡 1.35
        View vp = getLayoutInflater().inflate(R.layout.perm_card, null);
        fillPerm(vp);
        box.addView(slot(vp, cw, (int) (r * 1.35f), "🛡 权限卡 · 扫码授权", "perm"));

        // 会员卡 0.55
        View vm = getLayoutInflater().inflate(R.layout.member_card, null);
        fillMember(vm);
        box.addView(slot(vm, cw, (int) (r * 0.55f), "💳 会员卡 · 会员码+付款", "member"));

        // 供应商总览 1.0（与员工卡同高）
        View vs = getLayoutInflater().inflate(R.layout.supplier_card, null);
        ((TextView) vs.findViewById(R.id.s_asof)).setText("15:14 更新");
        ((TextView) vs.findViewById(R.id.s_scope)).setText("全部5家");
        ((TextView) vs.findViewById(R.id.s_today)).setText("12,860.00");
        ((TextView) vs.findViewById(R.id.s_month)).setText("本月销售 286,400.00");
        ((TextView) vs.findViewById(R.id.s_stores)).setText("5");
        ((TextView) vs.findViewById(R.id.s_wa)).setText("2");
        ((TextView) vs.findViewById(R.id.s_wd)).setText("3");
        ((TextView) vs.findViewById(R.id.s_gap)).setText("6");
        ((TextView) vs.findViewById(R.id.s_todo)).setText("优先跟进 5 张订单");
        vs.findViewById(R.id.s_info).setVisibility(View.GONE);
        ((TextView) vs.findViewById(R.id.s_info)).setText("点卡进入供应商平台");
        box.addView(slot(vs, cw, h, "🏬 新创供应链 · 生意总览", "supplier"));
    }

    /** 一个展位=标题 + 卡本体 + 底部"把它加到桌面"按钮 */
    private View slot(View card, int cw, int h, String label, String kind) {
        // Each slot stacks a label, a fixed-size card frame and a button vertically; the bottom
        // padding separates consecutive slots.
        LinearLayout slot = new LinearLayout(this);
        slot.setOrientation(LinearLayout.VERTICAL);
        slot.setPadding(0, 0, 0, dp(18));
        TextView tt = new TextView(this);
        tt.setText(label);
        tt.setTextColor(0xFF8FB6E3);
        tt.setTextSize(13);
        tt.setTypeface(null, Typeface.BOLD);
        tt.setPadding(dp(2), 0, 0, dp(6));
        slot.addView(tt);

        FrameLayout box = new FrameLayout(this);
        // The frame takes the exact pixel size passed in, and the card fills it with MATCH_PARENT,
        // so the size the card would take from its own inflated layout does not apply.
        box.setLayoutParams(new LinearLayout.LayoutParams(cw, h));
        card.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.addView(card);
        slot.addView(box);

        Button add = new Button(this);
        add.setText("⬆ 加这张到桌面");
        add.setTextColor(0xFFFFFFFF);
        add.setBackgroundTintList(ColorStateList.valueOf(0xFF1D4ED8));
        add.setAllCaps(false);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        bp.topMargin = dp(8);
        add.setLayoutParams(bp);
        // The kind is matched against four literals; any other value, including "employee", falls
        // through to CardWidget.
        add.setOnClickListener(v -> pinOne("grid".equals(kind) ? GridWidget.class
                : "perm".equals(kind) ? PermWidget.class
                : "member".equals(kind) ? MemberWidget.class
                : "supplier".equals(kind) ? SupplierWidget.class
                : CardWidget.class));
        slot.addView(add);
        return slot;
    }

    /** 直接请求添加这一个小组件（Android 8+），按钮一点调出系统对话框 */
    private void pinOne(Class<?> cls) {
        // Pinning needs API 26. On older versions, when the launcher reports no pin support, or
        // when the request throws, control reaches the manual-add toast at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager am = AppWidgetManager.getInstance(this);
            if (am.isRequestPinAppWidgetSupported()) {
                try {
                    // Both the preview configuration and the success callback are null, so the app
                    // gets no report of whether the user accepted; the toast only tells the user
                    // to confirm the system dialog.
                    am.requestPinAppWidget(new ComponentName(this, cls), null, null);
                    toast("点系统弹窗里的「添加」就上桌面（雷电偶尔不弹=模拟器毛病，真机正常）");
                    return;
                } catch (Exception ignored) {}
            }
        }
        toast("这台设备要手动加：长按桌面空白 → 窗口小部件 → 新创服务");
    }

    /** 员工速览样式填充（示例数据） */
    private void fillStaff(View v) {
        ((TextView) v.findViewById(R.id.w_store)).setText("样板门店A");
        ((TextView) v.findViewById(R.id.w_switch)).setText("1/5 切店");
        ((TextView) v.findViewById(R.id.w_amount)).setText("38,652.80");
        ((TextView) v.findViewById(R.id.w_yest)).setText("昨日全天 42,380.60");
        ((TextView) v.findViewById(R.id.w_line1)).setText("");
        ((TextView) v.findViewById(R.id.w_profit)).setText("8,213.72");
        ((TextView) v.findViewById(R.id.w_rate)).setText(" · 21.25%");
        ((TextView) v.findViewById(R.id.w_bills)).setText("826");
        ((TextView) v.findViewById(R.id.w_per)).setText("46.80");
        ((TextView) v.findViewById(R.id.w_month)).setText("118.64万");
        ((TextView) v.findViewById(R.id.w_alert)).setText("⚠ 临期 8 · 缺货 6");
        ((TextView) v.findViewById(R.id.w_asof)).setText("15:14 更新");
    }

    /** 权限卡样式填充（异步取二维码） */
    private void fillPerm(View v) {
        ((TextView) v.findViewById(R.id.p_title)).setText("🛡 1 李小红");
        ((TextView) v.findViewById(R.id.p_info)).setText("14:05 换 · 点工号行换人");
        // The network call runs off the main thread; the captured view is updated through
        // runOnUiThread because views may only be touched on the UI thread.
        new Thread(() -> {
            Api.Perm pe = Api.permCard(this, false);
            // The QR image is decoded only when the response is ok and carries a non-empty Base64
            // string; any decoding or cropping exception is swallowed, leaving the layout's
            // default image in place.
            if (pe.ok && pe.qrB64.length() > 0) try {
                byte[] gb = Base64.decode(pe.qrB64, Base64.DEFAULT);
                Bitmap r = Api.cropQr(BitmapFactory.decodeByteArray(gb, 0, gb.length));
                runOnUiThread(() -> ((ImageView) v.findViewById(R.id.p_qr)).setImageBitmap(r));
            } catch (Exception ignored) {}
        }, "xc-prev-perm").start();
    }

    /** 会员卡样式填充 */
    private void fillMember(View v) {
        // An empty stored phone switches the card to sample text and swaps the QR view for its
        // placeholder; otherwise the real number is shown through maskPhone.
        String ph = Api.vipPhone(this);
        ((TextView) v.findViewById(R.id.m_name)).setText(ph.length() > 0 ? "会员" : "会员（示例）");
        ((TextView) v.findViewById(R.id.m_phone)).setText(ph.length() > 0 ? Api.maskPhone(ph) : "138****1111");
        if (ph.length() == 0) {
            v.findViewById(R.id.m_qr_off).setVisibility(View.VISIBLE);
            v.findViewById(R.id.m_qr).setVisibility(View.GONE);
        }
    }

    /**
     * Converts density-independent pixels to raw pixels by multiplying by the display density and
     * truncating, e.g. 16 at density 2.75 gives 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
