/*
 * Shows a permission card in each widget instance, with each instance tied to a current staff
 * number (gh) held in a per-instance cursor inside Api. onUpdate paints a loading frame and calls
 * fetchNow. On a worker thread, fetchNow resolves every instance's gh, fetches and crops each
 * distinct gh's card once, then posts paintOne for all instances to the main thread. Tapping the
 * title row advances that instance's cursor and refetches; tapping the rest of the card opens
 * MainActivity.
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
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 权限卡小部件：按各实例当前的工号拉权限卡，裁出二维码直接画出。
 *  点工号行切到下一个工号，点整卡打开 App。位图每次 fetchNow 现拉，不存磁盘。 */
public class PermWidget extends AppWidgetProvider {

    public static final String ACTION_NEXT_GH = "com.solbeno.storecard.PERM_NEXT_GH"; // 点工号行 → 切到下一个工号
    public static final String ACTION_REFRESH = "com.solbeno.storecard.PERM_REFRESH"; // 拉最新权限卡（当前工号）

    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        // Passing a null card selects paintOne's loading branch with this text.
        for (int id : ids) paintOne(ctx, id, null, null, "取权限卡…"); // 先画框、再异步拉码
        fetchNow(ctx);
    }

    /** 小部件删除时清掉该实例的工号游标。 */
    @Override public void onDeleted(Context ctx, int[] ids) {
        for (int id : ids) Api.clearPermWidGh(ctx, id);
        super.onDeleted(ctx, ids);
    }

    /** 首次放置时确保刷新服务在运行。 */
    @Override public void onEnabled(Context ctx) { RefreshService.ensure(ctx); }

    @Override public void onReceive(Context ctx, Intent intent) {
        String act = intent.getAction();
        if (ACTION_REFRESH.equals(act)) {
            fetchNow(ctx);
        } else if (ACTION_NEXT_GH.equals(act)) {
            // 推进到下一工号，拉它的新码
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Api.switchPermWidGh(ctx, id);
            // The refetch repaints every instance, not only the one that was tapped.
            fetchNow(ctx);
        } else {
            super.onReceive(ctx, intent);
        }
    }

    /** 拉取权限卡 → 裁 QR 出位图 → 逐个小部件刷出。无权限卡非错误。 */
    public static void fetchNow(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PermWidget.class));
        if (ids == null || ids.length == 0) return;
        new Thread(() -> {
            // 多个小部件指向同一工号时只拉码、裁图一次。
            java.util.HashMap<String, Api.Perm> perms = new java.util.HashMap<>();
            java.util.HashMap<String, Bitmap> qrs = new java.util.HashMap<>();
            java.util.HashMap<Integer, Api.Perm> byId = new java.util.HashMap<>();
            java.util.HashMap<Integer, Bitmap> qrById = new java.util.HashMap<>();
            for (int id : ids) {
                String gh = Api.permWidGh(ctx, id);
                Api.Perm p; Bitmap qr;
                // Example: if instances 5 and 7 both point at gh "A", permCard runs once, and 7
                // reuses the same result and the same Bitmap object.
                if (perms.containsKey(gh)) { p = perms.get(gh); qr = qrs.get(gh); }
                else {
                    p = Api.permCard(ctx, gh, false); /* 非强制刷新 */
                    qr = null;
                    // A failed card or empty base64 leaves qr null. An ok card whose image fails
                    // to decode then lands in paintOne's message branch, because qr is null.
                    if (p.ok && p.qrB64.length() > 0) {
                        try { byte[] raw = Base64.decode(p.qrB64, Base64.DEFAULT);
                              qr = Api.cropQr(BitmapFactory.decodeByteArray(raw, 0, raw.length)); }
                        catch (Exception ignore) { /* 坏图当没码 */ }
                    }
                    perms.put(gh, p); qrs.put(gh, qr);   // 未成功的结果也缓存，同一工号只拉一次
                }
                byId.put(id, p); qrById.put(id, qr);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int id : ids) paintOne(ctx, id, byId.get(id), qrById.get(id), null);
            });
        }, "xc-perm").start();
    }

    /** perm 为空时显示 err（为空则显示「取权限卡…」）。 */
    private static void paintOne(Context ctx, int widgetId, Api.Perm perm, Bitmap qr, String err) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.perm_card);
        // The time of this repaint, shown as when the code was changed.
        String hhmm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());
        // The full card needs both an ok result and a bitmap. Any other present result shows its
        // message: a msg containing "没有" or "未" is replaced by a fixed line, and an empty one by a
        // default. A null result shows err, or the loading text.
        if (perm != null && perm.ok && qr != null) {
            rv.setTextViewText(R.id.p_title, "🛡 工号 " + perm.gh + (perm.name.length() > 0 ? " " + perm.name : ""));
            rv.setImageViewBitmap(R.id.p_qr, qr);
            // The switch hint appears only when more than one gh is configured.
            rv.setTextViewText(R.id.p_info, (perm.regenerated ? "🆕新码 " : "") + hhmm + " 换"
                + (Api.permGhs(ctx).length > 1 ? " · 点工号行换人" : ""));
            // 有待装新版时在底部提示（复用 p_info）。
            String[] pu = Api.pendingUpdate(ctx);
            // A pending update replaces the whole info line, including the change time.
            if (pu != null) rv.setTextViewText(R.id.p_info, "🆕 有新版 v" + pu[0] + " · 点开App升级");
        } else if (perm != null) {
            rv.setTextViewText(R.id.p_title, "🛡 权限卡");
            String m = perm.msg != null ? perm.msg : "";
            rv.setTextViewText(R.id.p_info, (m.contains("没有") || m.contains("未")) ? "该工号未开权限卡" : (m.isEmpty() ? "未开权限卡" : m));
        } else {
            rv.setTextViewText(R.id.p_title, "🛡 权限卡");
            rv.setTextViewText(R.id.p_info, err == null ? "取权限卡…" : err);
        }
        // 点击：整卡 → 打开 App；工号行 → 换工号（逐实例，带 AppWidgetId）。
        {
            Intent show = new Intent(ctx, MainActivity.class);
            // This intent has no extras, so one request code serves every instance.
            PendingIntent sp = PendingIntent.getActivity(ctx, 2, show, PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(R.id.p_root, sp); // 整卡 → 打开 App
        }
        Intent next = new Intent(ctx, PermWidget.class).setAction(ACTION_NEXT_GH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // widgetId+2000 gives each instance its own PendingIntent, so FLAG_UPDATE_CURRENT
        // refreshes only that instance's id extra.
        PendingIntent np = PendingIntent.getBroadcast(ctx, widgetId + 2000, next, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title's own click target handles taps on the title row instead of the root's.
        rv.setOnClickPendingIntent(R.id.p_title, np); // 工号行 = 换工号
        AppWidgetManager.getInstance(ctx).updateAppWidget(widgetId, rv);
    }

    @Override public void onDisabled(Context ctx) {}
}
