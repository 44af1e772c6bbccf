/*
 * Renders a member card in each widget instance and handles its own broadcast actions. onUpdate
 * first paints every instance without a code image, then calls fetchNow. fetchNow reads the stored
 * phone on a worker thread, fetches the member code, caches the member name and posts repaints to
 * the main thread. A per-instance boolean under member_qr_on_<id>, defaulting to true, decides
 * whether the code image is shown. paintOne rereads that flag, the phone and the cached name on
 * every repaint. The pay buttons hand off to an external payment app's code screen.
 */
package com.solbeno.storecard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

/** 会员小部件：显示手机号与会员码。点左侧开/关出码，点右侧进会员页，
 *  付款按钮拉起支付宝/微信付款码。出码开关按小部件实例存成布尔值。 */
public class MemberWidget extends AppWidgetProvider {

    /**
     * Each action is matched in onReceive and sent only to this provider; toggle intents carry the
     * widget id, and pay intents carry a kind extra.
     */
    public static final String ACTION_TOGGLE = "com.solbeno.storecard.MEMBER_TOGGLE"; // 开/关出码
    public static final String ACTION_REFRESH = "com.solbeno.storecard.MEMBER_REFRESH"; // 重新拉取会员码
    public static final String ACTION_PAY = "com.solbeno.storecard.MEMBER_PAY";        // 拉起支付宝/微信付款码（kind=alipay|wechat）

    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        for (int id : ids) paintOne(ctx, id, null, null);   // 先出框架，再异步拉码
        fetchNow(ctx);
    }

    /** 小部件删除时清掉该实例的开/关。 */
    @Override public void onDeleted(Context ctx, int[] ids) {
        // Removes the per-instance toggle key so that no flag outlives its widget.
        for (int id : ids) Api.cfg(ctx).edit().remove("member_qr_on_" + id).apply();
        super.onDeleted(ctx, ids);
    }

    /** 首次放置时确保刷新服务在运行。 */
    @Override public void onEnabled(Context ctx) { RefreshService.ensure(ctx); }

    @Override public void onReceive(Context ctx, Intent intent) {
        String act = intent.getAction();
        if (ACTION_PAY.equals(act)) {
            String kind = intent.getStringExtra("kind");
            // Any kind other than "wechat", including a missing extra, takes this first branch.
            if (!"wechat".equals(kind)) {
                // 支付宝付款码入口
                Intent a = new Intent(Intent.ACTION_VIEW, Uri.parse("alipayqr://platformapi/startapp?saId=20000056"));
                a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(a); } catch (Exception ignore) { /* 没装支付宝：静默 */ }
            } else {
                // 微信：显式 PayCodeUI → 失败落回常规启动 → 再失败用 scheme。
                try {
                    // Three launch attempts run in order: the explicit pay-code component, then
                    // the package's launcher intent, then the bare URI scheme. Each later attempt
                    // runs only when the one before it throws, or when no launcher intent exists.
                    Intent w = new Intent();
                    w.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.offlinewallet.pay.PayCodeUI"));
                    w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(w);
                } catch (Exception e) {
                    Intent l = ctx.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                    // The return skips the scheme attempt once the launcher start has succeeded.
                    if (l != null) { l.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); try { ctx.startActivity(l); return; } catch (Exception ignore) {} }
                    try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignore) {}
                }
            }
        } else if (ACTION_TOGGLE.equals(act)) {
            // 翻转该实例的出码开关
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            String key = "member_qr_on_" + id;
            // The default of true matches the one in paintOne, so an instance that was never
            // toggled shows its code, and the first tap turns it off.
            boolean on = Api.cfg(ctx).getBoolean(key, true);
            Api.cfg(ctx).edit().putBoolean(key, !on).apply();
            // on holds the old value. Switching on needs a fresh fetch, which repaints every
            // instance, because the stored bitmap is not kept. Switching off only repaints this
            // instance without an image.
            if (!on) {
                fetchNow(ctx);   // 开码：重新拉码
            } else {
                paintOne(ctx, id, null, null);   // 关码：立刻重画
            }
        } else if (ACTION_REFRESH.equals(act)) {
            fetchNow(ctx);
        } else {
            super.onReceive(ctx, intent);
        }
    }

    /** 拉会员码 → 缓存会员名、裁剪并着色二维码 → 逐个小部件刷新。没设手机号是常态（非错误）。 */
    public static void fetchNow(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, MemberWidget.class));
        // With no placed instances, no thread is started.
        if (ids == null || ids.length == 0) return;
        new Thread(() -> {
            String phone = Api.vipPhone(ctx);
            String sub = "";
            Bitmap bmp = null;
            // With an empty phone no network call is made; the message reaches paintOne as err,
            // and bmp stays null.
            if (phone.length() == 0) {
                sub = "还没设手机号（打开App设置）";
            } else {
                Api.MemberQr mq = Api.memberQr(phone);
                if (!mq.ok) { sub = mq.msg; }
                else {
                    // The name is cached so that later repaints without a bitmap, such as a
                    // toggle-off, still show it.
                    Api.cfg(ctx).edit().putString("member_name", mq.name).apply();
                    if (mq.qrB64.length() > 0) {
                        // An exception anywhere in decoding, cropping or recoloring leaves bmp
                        // null, so the instances show the placeholder.
                        try {
                            byte[] raw = Base64.decode(mq.qrB64, Base64.DEFAULT);
                            // 先裁掉四周白边，再给码着色。
                            bmp = Api.recolorQr(Api.cropQr(
                                BitmapFactory.decodeByteArray(raw, 0, raw.length)), 0xFFB8860B);
                        } catch (Exception ignore) { /* 坏图当没码 */ }
                    }
                }
            }
            // Effectively-final copies are needed for the posted lambda.
            Bitmap outBmp = bmp; String outSub = sub;
            new Handler(Looper.getMainLooper()).post(() -> {
                // An empty sub becomes null so that paintOne falls back to the name text. Every
                // instance receives the same bitmap and message.
                for (int id : ids) paintOne(ctx, id, outBmp, outSub.isEmpty() ? null : outSub);
            });
        }, "xc-member").start();
    }

    /**
     * Builds the whole RemoteViews afresh each time. The name line prefers err, then the
     * missing-phone text, then the cached name, then a generic label. The image appears only when
     * the flag is on and qr is non-null. For example, the first paint from onUpdate has on=true
     * and qr=null, so it shows the off placeholder.
     */
    private static void paintOne(Context ctx, int widgetId, Bitmap qr, String err) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.member_card);
        String phone = Api.vipPhone(ctx);
        String name = Api.cfg(ctx).getString("member_name", "");
        boolean on = Api.cfg(ctx).getBoolean("member_qr_on_" + widgetId, true);
        if (err != null) rv.setTextViewText(R.id.m_name, err);
        else if (phone.length() == 0) rv.setTextViewText(R.id.m_name, "还没设手机号");
        else rv.setTextViewText(R.id.m_name, name.length() > 0 ? name : "会员");
        rv.setTextViewText(R.id.m_phone, phone.length() > 0 ? Api.maskPhone(phone) : "打开App设置");
        rv.setTextViewText(R.id.m_hint, on ? "← 点码可关闭 · 点此进会员页" : "← 点亮出码 · 点此进会员页");
        boolean showQr = on && qr != null;
        rv.setViewVisibility(R.id.m_qr, showQr ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(R.id.m_qr_off, showQr ? View.GONE : View.VISIBLE);
        if (showQr) rv.setImageViewBitmap(R.id.m_qr, qr);

        // 逐实例点击（带 AppWidgetId）：左侧=出码开关；右侧=进会员页。
        Intent toggle = new Intent(ctx, MemberWidget.class).setAction(ACTION_TOGGLE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // PendingIntent identity ignores extras, so the request code widgetId+3000 keeps each
        // instance's toggle separate. FLAG_UPDATE_CURRENT then refreshes the id extra.
        PendingIntent tp = PendingIntent.getBroadcast(ctx, widgetId + 3000, toggle,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.m_left, tp);
        Intent entry = new Intent(ctx, MemberEntryActivity.class);
        // The entry intent has no extras, so one shared request code serves all instances.
        PendingIntent ep = PendingIntent.getActivity(ctx, 3002, entry, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.m_right, ep);
        // 付款按钮 → 支付宝/微信付款码（带 kind）。
        Intent pa = new Intent(ctx, MemberWidget.class).setAction(ACTION_PAY).putExtra("kind", "alipay");
        // The two pay intents differ only by their kind extra. Distinct codes 3003 and 3004 keep
        // them as separate PendingIntents; with a shared code, FLAG_UPDATE_CURRENT would overwrite
        // the kind.
        rv.setOnClickPendingIntent(R.id.m_pay_ali, PendingIntent.getBroadcast(ctx, 3003, pa, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent pw = new Intent(ctx, MemberWidget.class).setAction(ACTION_PAY).putExtra("kind", "wechat");
        rv.setOnClickPendingIntent(R.id.m_pay_wx, PendingIntent.getBroadcast(ctx, 3004, pw, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        AppWidgetManager.getInstance(ctx).updateAppWidget(widgetId, rv);
    }

    @Override public void onDisabled(Context ctx) {}
}
