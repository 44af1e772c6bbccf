/*
 * Drives the staff quick-view home-screen widget. The provider reacts to system lifecycle
 * callbacks and to its own store-switch and refresh broadcasts, and redraws go through
 * fetchAndPaintAll and paintOne. fetchAndPaintAll paints a placeholder message at once, then
 * fetches data for each widget's store on a background thread, fetching each store code once per
 * pass. It posts the results to the main thread, where paintOne builds the RemoteViews for one
 * widget id and wires its tap targets back to this provider or to BoardActivity.
 * RefreshService.ensure is called from several entry points.
 */
package com.solbeno.storecard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * 桌面小组件 —— 员工速览卡。
 */
public class CardWidget extends AppWidgetProvider {

    /**
     * Custom actions that come back to this provider through the PendingIntents built in paintOne;
     * onReceive checks them before handing other intents to the base class.
     */
    public static final String ACTION_NEXT_STORE = "com.solbeno.storecard.NEXT_STORE";
    public static final String ACTION_REFRESH = "com.solbeno.storecard.REFRESH";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // 先亮壳子显示"启动中"，再异步取数
        for (int id : ids) paintOne(ctx, id, null, null, "启动中…");
        RefreshService.ensure(ctx);
    }

    /**
     * Each removed widget id drops its store binding through Api.clearWidStore before the base
     * handling runs.
     */
    @Override public void onDeleted(Context ctx, int[] ids) {
        for (int id : ids) Api.clearWidStore(ctx, id);
        super.onDeleted(ctx, ids);
    }

    @Override public void onEnabled(Context ctx) { RefreshService.ensure(ctx); }
    /**
     * When the last instance of this widget is removed, the refresh service is stopped.
     */
    @Override public void onDisabled(Context ctx) { ctx.stopService(new Intent(ctx, RefreshService.class)); }

    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        // 换店/手动刷新：先显示提示，再异步拉数
        if (ACTION_NEXT_STORE.equals(a)) {
            // A missing id extra yields -1, which is passed on as is; after the switch, every
            // widget of this provider is refetched, not only the one that was tapped.
            Api.switchWidStore(ctx, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            fetchAndPaintAll(ctx, "切换中…");
            return;
        }
        // Both custom actions return without calling super, so the base dispatch never sees them.
        if (ACTION_REFRESH.equals(a)) { fetchAndPaintAll(ctx, "刷新中…"); return; }
        super.onReceive(ctx, intent);
    }

    /** 立刻刷一次（异步拉数，先显示提示） */
    public static void fetchNow(Context ctx, String msg) {
        fetchAndPaintAll(ctx, msg);
    }

    /** 忽略传入的结果，重新拉数并刷新所有卡 */
    public static void paint(Context ctx, Api.Realtime r, String msg) {
        fetchAndPaintAll(ctx, msg);
    }

    /**
     * 拉数据并刷新所有员工速览卡（同一家店只拉一次）。立刻返回（先显示"msg"），
     * 后台线程拉完实时数/日汇总/附加数据，主线程一次性刷新。
     */
    public static void fetchAndPaintAll(Context ctx, String msg) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        final int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, CardWidget.class));
        // With no widgets placed there is nothing to paint, but the service is still ensured
        // before returning.
        if (ids == null || ids.length == 0) { RefreshService.ensure(ctx); return; }
        // 立刻显示提示
        if (msg != null) {
            for (int id : ids) paintOne(ctx, id, null, null, msg);
        }
        // 后台拉数据
        new Thread(() -> {
            // 必要时自动重登
            Api.maybeRelogin(ctx);
            // rtCache and exCache are keyed by store code, so widgets bound to the same store
            // share one fetch; byId and exById collect the per-widget results for the single paint
            // at the end.
            HashMap<String, Api.Realtime> rtCache = new HashMap<>();
            HashMap<String, Api.Extras> exCache = new HashMap<>();
            HashMap<Integer, Api.Realtime> byId = new HashMap<>();
            HashMap<Integer, Api.Extras> exById = new HashMap<>();
            HashSet<String> dead = new HashSet<>();  // 鉴权失败的店
            for (int id : ids) {
                Api.Store s = Api.widStore(ctx, id);
                Api.Realtime rt;
                Api.Extras ex;
                if (s == null) {
                    rt = new Api.Realtime();
                    // An unbound widget gets a failure result whose message depends on whether any
                    // stores exist: none means nobody is logged in, otherwise its store is no
                    // longer in the list.
                    rt.msg = Api.stores(ctx).length == 0 ? "打开App先登录" : "这张卡的店不在名下了，点⇄切店换一家";
                    ex = new Api.Extras();
                } else if (rtCache.containsKey(s.code)) {
                    rt = rtCache.get(s.code);
                    ex = exCache.get(s.code);
                } else {
                    rt = Api.realtime(ctx, s);
                    String[] yp = Api.dayAmounts(ctx, s);
                    // The two day amounts are copied into the realtime result only when dayAmounts
                    // returns non-null; index 0 goes to yAmt and index 1 to pAmt.
                    if (yp != null) { rt.yAmt = yp[0]; rt.pAmt = yp[1]; }
                    ex = Api.cardExtras(ctx, s);
                    rtCache.put(s.code, rt);
                    exCache.put(s.code, ex);
                }
                // 顺手预拉这家店的快捷格
                Api.cardQuicks(ctx, s);
                // A store is marked dead only when its result failed and Api.isAuthError treats
                // the message as an authentication failure; a cache hit may add the same code
                // again, which the set absorbs.
                if (!rt.ok && Api.isAuthError(rt.msg) && s != null) dead.add(s.code);
                byId.put(id, rt);
                exById.put(id, ex);
            }
            // 有店绑定失效：从名单移除；全部失效则登出，并告知用户
            if (!dead.isEmpty() && Api.hasLogin(ctx)) {
                // left becomes the smallest count returned by shrinkStore across the dead stores,
                // e.g. two dead codes returning 3 then 2 give 2. Zero or less logs the user out
                // and puts the relogin notice on every widget.
                int left = Integer.MAX_VALUE;
                for (String code : dead) left = Math.min(left, Api.shrinkStore(ctx, code));
                Api.Realtime notice = new Api.Realtime();
                if (left <= 0) {
                    Api.logout(ctx);
                    notice.msg = "绑定已失效，打开App重新登录";
                    for (int id : ids) byId.put(id, notice);
                } else {
                    notice.msg = "有店的绑定被解除，已自动移除（剩 " + left + " 家）";
                    for (int id : ids) {
                        // The binding is read again after shrinking, so widgets whose store was
                        // removed get null or a dead code and receive the notice; the other
                        // widgets keep their own results.
                        Api.Store s = Api.widStore(ctx, id);
                        if (s == null || dead.contains(s.code)) byId.put(id, notice);
                    }
                }
            }
            // All updates are posted to the main looper in one batch after every fetch finishes;
            // exById still holds per-widget extras even where byId was replaced by a notice.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (int id : ids) paintOne(ctx, id, byId.get(id), exById.get(id), null);
            });
        }, "xc-fetchall").start();
        // This runs on the calling thread right after the worker starts, not after the fetch
        // completes.
        RefreshService.ensure(ctx);
    }

    /** 渲染单张卡 */
    public static void paintOne(Context ctx, int id, Api.Realtime r, Api.Extras ex, String msg) {
        // A fresh RemoteViews replaces the widget's whole view, so every field and click target
        // must be set again on each call; fields left unset show the layout's defaults.
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_card);
        Api.Store[] stores = Api.stores(ctx);
        Api.Store cur = Api.widStore(ctx, id);
        String now = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date());

        String storeName;
        String switchHint = "切店";
        String storeSetId = Api.cfg(ctx).getString("wid_" + id, "");
        // storeDead is true only when a wid_ binding was saved and stores still exist but the
        // bound one cannot be resolved; a widget never set up, or with nobody logged in, shows the
        // login hint instead.
        boolean storeDead = cur == null && stores.length > 0 && storeSetId.length() > 0;
        if (cur != null) {
            int pos = 0;
            // pos stays 0 if the current code is not in the list; with three stores and the
            // current one at index 1, the hint reads 2/3 切店.
            for (int i = 0; i < stores.length; i++) if (stores[i].code.equals(cur.code)) { pos = i; break; }
            // The name reported by the server wins only when the result is ok and that name is
            // non-empty; otherwise the locally saved name is used.
            storeName = (r != null && r.ok && r.store.length() > 0) ? r.store : cur.name;
            if (stores.length > 1) switchHint = (pos + 1) + "/" + stores.length + " 切店";
        } else {
            storeName = storeDead ? "这张卡的店不在了" : "打开App登录";
        }
        v.setTextViewText(R.id.w_store, storeName);
        v.setTextViewText(R.id.w_switch, switchHint);

        if (r == null || !r.ok) {
            v.setTextViewText(R.id.w_amount, "—");
            v.setTextViewText(R.id.w_yest, "");
            // A failure result shows its own message; with no result at all, the caller's msg is
            // shown, then a generic wait text if msg is also null. Only a non-null failed result
            // adds the failure tag after the time.
            v.setTextViewText(R.id.w_line1, r != null ? r.msg : (msg != null ? msg : "等一下…"));
            v.setTextViewText(R.id.w_asof, now + (r != null ? " 取数失败" : ""));
        } else {
            // A missing or empty server time falls back to the local HH:mm.
            String asOf = r.asOf != null && !r.asOf.isEmpty() ? r.asOf : now;
            v.setTextViewText(R.id.w_amount, fmtAmount(r.amount));
            v.setTextViewText(R.id.w_yest, r.yAmt.length() > 0 ? "昨日全天 " + r.yAmt : "");
            v.setTextViewText(R.id.w_line1, "");
            // 单数/客单价（客单价按配置显示）
            SharedPreferencesEx pf = SharedPreferencesEx.of(ctx);
            v.setTextViewText(R.id.w_bills, String.valueOf(r.bills));
            // Zero bills gives 0 rather than a division by zero; e.g. 38652.80 over 826 bills is
            // 46.795…, shown as 46.8.
            double per = r.bills > 0 ? r.amount / r.bills : 0;
            // The per-bill value is shown only when the "per" setting allows it; otherwise a dash
            // is shown.
            v.setTextViewText(R.id.w_per,
                    pf.show("per") ? String.format(Locale.CHINA, "%.1f", per) : "—");
            // 毛利 / 月销 / 预警
            if (ex != null) {
                v.setTextViewText(R.id.w_profit, ex.profit.length() > 0 ? ex.profit : "—");
                // The rate field prefers profitRate, then profitNote, each with a separator in
                // front, and is blank when both are empty.
                v.setTextViewText(R.id.w_rate, ex.profitRate.length() > 0 ? " · " + ex.profitRate
                        : (ex.profitNote.length() > 0 ? " · " + ex.profitNote : ""));
                v.setTextViewText(R.id.w_month, ex.monthSales.length() > 0 ? ex.monthSales : "—");
                v.setTextViewText(R.id.w_alert, ex.alertLine.length() > 0 ? "⚠ " + ex.alertLine : "");
            }
            v.setTextViewText(R.id.w_asof, asOf + " 更新");
            // 有新版 → 提示点开升级（醒目色）
            String[] nv = Api.pendingUpdate(ctx);
            // A non-null result from pendingUpdate replaces the time line with its first element
            // as the version number, in a highlight colour.
            if (nv != null) {
                v.setTextViewText(R.id.w_asof, "🆕 有新版 v" + nv[0] + " · 点开App升级");
                v.setTextColor(R.id.w_asof, 0xFFF0C786);
            } else {
                v.setTextColor(R.id.w_asof, 0xFF9BB0C2);
            }
        }

        // 顶栏 → 切到下一家店
        PendingIntent nextStore = PendingIntent.getBroadcast(ctx, id + 1000, new Intent(ctx, CardWidget.class)
                .setAction(ACTION_NEXT_STORE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The top bar, the store name and the switch hint all send the same next-store broadcast.
        v.setOnClickPendingIntent(R.id.w_topbar, nextStore);
        v.setOnClickPendingIntent(R.id.w_store, nextStore);
        v.setOnClickPendingIntent(R.id.w_switch, nextStore);

        // 刷新
        PendingIntent refresh = PendingIntent.getBroadcast(ctx, id + 1500, new Intent(ctx, CardWidget.class)
                .setAction(ACTION_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        v.setOnClickPendingIntent(R.id.w_refresh, refresh);

        // 快捷格：按店配置（商品/标签/生鲜），无店时只显示商品
        String storeCode = cur != null ? cur.code : storeSetId;
        // The per-store setting defaults to all three kinds; with no store, only the product cell
        // is offered.
        String quicks = cur != null
                ? Api.cfg(ctx).getString("quicks_" + cur.code, "pq,tag,fresh")
                : "pq";
        // Three slots are filled from the comma list, and missing or unknown entries hide their
        // slot; e.g. "tag" alone shows 标签 in the first slot and hides the other two.
        String[] qs = quicks.split(",");
        int[] qids = {R.id.w_q1, R.id.w_q2, R.id.w_q3};
        for (int i = 0; i < 3; i++) {
            String q = i < qs.length ? qs[i].trim() : "";
            String qname = q.equals("pq") ? "商品" : q.equals("tag") ? "标签"
                    : q.equals("fresh") ? "生鲜" : "";
            if (qname.isEmpty()) {
                v.setViewVisibility(qids[i], View.GONE);
            } else {
                v.setViewVisibility(qids[i], View.VISIBLE);
                v.setTextViewText(qids[i], qname);
                Intent qi = new Intent(ctx, BoardActivity.class)
                        .putExtra("tenant", storeCode).putExtra("go", q)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // id*10 + 2000 + i gives each widget a block of ten request codes, of which
                // offsets 0 to 2 are used; e.g. widget 7, slot 1 uses 2071.
                PendingIntent qp = PendingIntent.getActivity(ctx, id * 10 + 2000 + i, qi,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                v.setOnClickPendingIntent(qids[i], qp);
            }
        }

        // 点卡片其它地方 → 开 App 看板
        Intent open = new Intent(ctx, BoardActivity.class).putExtra("tenant", storeCode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openApp = PendingIntent.getActivity(ctx, id + 3000, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The root and the alert line open the board; child views that have their own pending
        // intents keep those instead.
        v.setOnClickPendingIntent(R.id.w_root, openApp);
        v.setOnClickPendingIntent(R.id.w_alert, openApp);

        AppWidgetManager.getInstance(ctx).updateAppWidget(id, v);
    }

    /** 桌面小组件金额的缩写（百万起以万为单位） */
    static String fmtAmount(double v) {
        // At one million or more, the amount is shown in units of ten thousand with one decimal,
        // e.g. 1,186,400 becomes 118.6万. Below that it uses digit grouping and two decimals, e.g.
        // 38652.8 becomes 38,652.80.
        if (v >= 1000000) return String.format(Locale.CHINA, "%.1f万", v / 10000.0);
        return String.format(Locale.CHINA, "%,.2f", v);
    }
}
