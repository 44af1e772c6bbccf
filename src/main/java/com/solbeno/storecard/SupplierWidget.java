/*
 * Runs a home-screen widget that shows a supplier's sales overview for one store or for several
 * stores added together. Update and tap broadcasts reach onUpdate and onReceive, which call
 * fetchNow. fetchNow works on a background thread: it reads each widget's saved scope, calls
 * fetchSup once for each distinct scope, and then paints every widget on the main thread through
 * paintOne. fetchSup signs in with the sup_session JSON kept in the Api.cfg preferences and caches
 * the store list under supStores. cycleScope reads that cached list, so the scope button can only
 * step through stores after a fetch has succeeded. Each widget's chosen scope is stored under
 * supwid_<id>.
 */
package com.solbeno.storecard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 供货端门店经营总览卡。
 *
 * 凭证取自 sup_session，走 /h5/api/* 接口：my-stores / sales-today / sales-range / orders /
 * supplier-alerts。每家店各取“今日 / 本月”，按当前范围聚合（单店 或 全部汇总）。
 */
public class SupplierWidget extends AppWidgetProvider {

    /**
     * These are custom broadcast actions. paintOne wraps them in PendingIntents aimed at this
     * provider, and onReceive dispatches on them.
     */
    public static final String ACTION_REFRESH = "com.solbeno.storecard.SUP_REFRESH";
    public static final String ACTION_SCOPE = "com.solbeno.storecard.SUP_SCOPE";
    private static class Sup {
        String todaySales = "—", monthSales = "", note = "",
               scopeLabel = "", asOf = "", storeN = "—", wa = "—", wd = "—", gap = "—", todo = "";
    }

    @Override public void onEnabled(Context c) { }
    @Override public void onDisabled(Context c) { }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager awm, int[] ids) {
        // Shows the loading text on every widget at once, because the fetch below runs
        // asynchronously and paints later.
        for (int id : ids) paintOne(ctx, id, null, "取数中…");
        fetchNow(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REFRESH.equals(action)) {
            fetchNow(ctx);
        } else if (ACTION_SCOPE.equals(action)) {
            // Falls back to -1 when the extra is absent.
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // The scope is saved before fetchNow so that the new fetch reads it. Every widget is
            // fetched again, not only the one that was tapped.
            cycleScope(ctx, id);
            fetchNow(ctx);
        } else super.onReceive(ctx, intent);
    }

    /** 在所有卡上显示登录指引。 */
    public static void paintEmpty(final Context ctx) {
        final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        final int[] ids = awm.getAppWidgetIds(
                new ComponentName(ctx, SupplierWidget.class));
        if (ids == null || ids.length == 0) return;
        // Posting to the main looper lets this method be called from a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int id : ids) paintOne(ctx, id, null, "打开App登录后显示");
        });
    }

    /** 一张卡各走哪家：id → 门店编码（""=全部汇总）。 */
    private static String scopeOf(Context ctx, int id) {
        // The empty default means a widget with no saved choice shows the total for all stores.
        return Api.cfg(ctx).getString("supwid_" + id, "");
    }

    /** 在“全部汇总”与各家店间循环切换，保存为该卡的范围。 */
    private static void cycleScope(Context ctx, int id) {
        SharedPreferences cfg = Api.cfg(ctx);
        List<String> codes = new ArrayList<>();
        String joined = cfg.getString("supStores", "");
        // supStores holds "code|name;" entries written by fetchSup. When it is empty, codes stays
        // empty and cycling always yields "".
        if (joined.length() > 0) for (String p : joined.split(";")) {
            String c = p.split("\\|")[0]; if (c.length() > 0) codes.add(c);
        }
        String cur = scopeOf(ctx, id);
        String next;
        // From the total, move to the first store only when more than one store is known. From a
        // store, move to the next one; after the last store, or when the code is no longer listed,
        // go back to "". For example, with codes [A,B] the scope goes "" → A → B → "".
        if (cur.length() == 0) next = codes.size() > 1 ? codes.get(0) : "";
        else { int i = codes.indexOf(cur); next = (i >= 0 && i + 1 < codes.size()) ? codes.get(i + 1) : ""; }
        cfg.edit().putString("supwid_" + id, next).apply();
    }

    public static void fetchNow(final Context ctx) {
        final AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        final int[] ids = awm.getAppWidgetIds(new ComponentName(ctx, SupplierWidget.class));
        if (ids == null || ids.length == 0) return;
        // Network calls run off the main thread. The results are posted back so that all widget
        // updates happen on the main looper.
        new Thread(() -> {
            SharedPreferences cfg = Api.cfg(ctx);
            // With no session, no request is made and every widget gets the login hint.
            if (cfg.getString("sup_session", "").length() == 0) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (int id : ids) paintOne(ctx, id, null, "还没登录：点卡进去登录一次，经营总览就上来了");
                });
                return;
            }
            // Widgets that share a scope share one fetchSup result, so two widgets both showing
            // the total cost a single round of requests.
            Map<String, Sup> byScope = new HashMap<>();
            for (int id : ids) {
                String sc = scopeOf(ctx, id);
                if (!byScope.containsKey(sc)) byScope.put(sc, fetchSup(ctx, sc));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // The scope is read again at paint time. If it is missing from the map, s is null,
                // and paintOne then shows the body without setting any of its text.
                for (int id : ids) paintOne(ctx, id, byScope.get(scopeOf(ctx, id)), null);
            });
        }, "xc-supcard").start();
    }

    /** 取一个范围的聚合指标：scope="" 全部汇总；否则只取该编码。 */
    private static Sup fetchSup(Context ctx, String scope) {
        // If anything throws, including an unparsable session, this object is returned with its
        // placeholder values.
        Sup s = new Sup();
        try {
            SharedPreferences cfg = Api.cfg(ctx);
            JSONObject sess = new JSONObject(cfg.getString("sup_session", ""));
            String tenant = sess.optString("tenant", "");
            String sup = sess.optString("sup", "");
            String mid = sess.optString("mid", "0");
            String token = sess.optString("token", "");

            // 门店清单
            JSONObject mr = Api.postJson("/h5/api/my-stores", new JSONObject()
                    .put("tenant", tenant).put("sup", sup).put("mid", mid).put("token", token));
            // The list stays empty if my-stores fails. In that case the store count falls back to
            // 1 and a single-store label shows the raw code.
            List<String[]> stores = new ArrayList<>(); // [code,name]
            if (mr != null && mr.optBoolean("ok") && mr.optJSONArray("stores") != null) {
                JSONArray sa = mr.optJSONArray("stores");
                for (int i = 0; i < sa.length(); i++) {
                    JSONObject so = sa.optJSONObject(i); if (so == null) continue;
                    stores.add(new String[]{so.optString("code", ""), so.optString("name", "")});
                }
                StringBuilder sj = new StringBuilder();
                for (String[] st : stores)
                    if (st[0].length() > 0) sj.append(st[0]).append('|').append(st[1]).append(';');
                // The list is overwritten only after an ok response, so a failed call keeps the
                // previous list for cycleScope.
                cfg.edit().putString("supStores", sj.toString()).apply();
            }

            // 要聚合的实例列表（每家一套独立凭证）
            List<Object[]> insts = new ArrayList<>(); // {code,name,sup,mid,token}
            if (scope.length() > 0) {
                String nm = scope;
                for (String[] st : stores) if (st[0].equals(scope)) nm = st[1];
                // The login store reuses the session credentials; any other store needs its own
                // from Api.supCred. If that call returns null, nothing is added here.
                if (scope.equals(tenant)) insts.add(new Object[]{scope, nm, sup, mid, token});
                else { JSONObject c = Api.supCred(ctx, tenant, sup, mid, token, scope);
                       if (c != null) insts.add(new Object[]{scope, nm, c.optString("sup", ""), c.optString("mid", "0"), c.optString("token", "")}); }
            } else {
                insts.add(new Object[]{tenant, "", sup, mid, token}); // 登录店
                // Total mode starts with the login store and adds every other store that returns
                // credentials.
                for (String[] st : stores) {
                    if (st[0].length() == 0 || st[0].equals(tenant)) continue;
                    JSONObject c = Api.supCred(ctx, tenant, sup, mid, token, st[0]);
                    if (c != null) insts.add(new Object[]{st[0], st[1],
                            c.optString("sup", ""), c.optString("mid", "0"), c.optString("token", "")});
                }
            }

            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            // The first eight characters of "yyyy-MM-dd" are the year, the month and the trailing
            // dash, so appending "01" gives the first day of the current month.
            String monthStart = today.substring(0, 8) + "01";
            double saleToday = 0, saleMonth = 0;
            // Each ok flag turns true once any store answers that call. A metric is therefore
            // shown if at least one store succeeded, and its sum covers only the stores that did.
            boolean okToday = false, okMonth = false, okOrders = false, okGap = false;
            // Only a single-store scope that lost its credentials has no instance. It counts as a
            // failed store, so the card shows no figures rather than the login store's.
            int wa = 0, wd = 0, hot = 0, errStores = insts.isEmpty() ? 1 : 0, noPermStores = 0;

            for (Object[] it : insts) {
                String tn = (String) it[0], sp = (String) it[2], md = (String) it[3], tk = (String) it[4];
                JSONObject base = new JSONObject().put("tenant", tn).put("sup", sp).put("mid", md).put("token", tk);

                // 今日销售
                JSONObject st = Api.postJson("/h5/api/sales-today", base);
                double t = sumItems(st);
                // Only the today call feeds the failure notes. A message containing 权限 or 开通
                // counts the store as lacking permission; any other failure, including a null
                // response, counts it as an error.
                if (st != null && st.optBoolean("ok") && t >= 0) { saleToday += t; okToday = true; }
                else {
                    String err = st == null ? "" : st.optString("msg", "");
                    if (err.contains("权限") || err.contains("开通")) noPermStores++; else errStores++;
                }

                // 本月销售
                JSONObject mm = Api.postJson("/h5/api/sales-range", new JSONObject()
                        .put("tenant", tn).put("sup", sp).put("mid", md).put("token", tk)
                        .put("from", monthStart).put("to", today).put("merged", true));
                double mv = sumItems(mm);
                if (mm != null && mm.optBoolean("ok") && mv >= 0) { saleMonth += mv; okMonth = true; }

                // 订单待办（无状态 + 已接单）
                JSONObject os = Api.postJson("/h5/api/orders", base);
                if (os != null && os.optBoolean("ok") && os.optJSONArray("orders") != null) {
                    JSONArray oa = os.optJSONArray("orders");
                    for (int i = 0; i < oa.length(); i++) {
                        // A null entry gets "?" and falls into neither bucket. An empty status
                        // counts toward wa, and 已接单 counts toward wd.
                        JSONObject o = oa.optJSONObject(i); String ss = o == null ? "?" : o.optString("status", "");
                        if (ss.length() == 0) wa++; else if (ss.equals("已接单")) wd++;
                    }
                    okOrders = true;
                }

                // 进货预警
                JSONObject al = Api.postJson("/h5/api/supplier-alerts", base);
                if (al != null && al.optBoolean("ok") && al.optJSONObject("detail") != null
                        && al.optJSONObject("detail").optJSONArray("hot") != null) {
                    // Adds the length of the detail.hot array for each store.
                    hot += al.optJSONObject("detail").optJSONArray("hot").length();
                    okGap = true;
                }
            }

            // Counts every store my-stores returned, with a minimum of 1.
            int shopsN = Math.max(stores.size(), 1);
            List<String> notes = new ArrayList<>();
            if (noPermStores > 0) notes.add(noPermStores + " 家无销售权限");
            if (errStores > 0)    notes.add(errStores + " 家取数失败");
            StringBuilder note = new StringBuilder();
            // For example, one store without permission and two failed stores give "1 家无销售权限 · 2
            // 家取数失败".
            for (String x : notes) { if (note.length() > 0) note.append(" · "); note.append(x); }

            s.todaySales = okToday ? CardWidget.fmtAmount(saleToday) : "—";
            s.monthSales = okMonth ? CardWidget.fmtAmount(saleMonth) : "";
            s.note = note.toString();
            s.storeN = scope.length() == 0 ? String.valueOf(shopsN) : "1";
            s.wa = okOrders ? String.valueOf(wa) : "—";
            s.wd = okOrders ? String.valueOf(wd) : "—";
            s.gap = okGap ? String.valueOf(hot) : "—";
            // Uses the raw counters, so the sum is 0 when the orders call never succeeded.
            int wait = wa + wd;
            s.todo = wait > 0 ? "优先跟进 " + wait + " 张订单" : "";

            if (scope.length() == 0) {
                // If my-stores lists 6 stores, this gives "全部6家".
                s.scopeLabel = "全部" + shopsN + "家";
            } else {
                String nm = scope;
                for (String[] st : stores) if (st[0].equals(scope)) nm = st[1];
                s.scopeLabel = nm;
            }
            // asOf is set only when the whole block completes, so it stays empty after an
            // exception.
            s.asOf = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()) + " 更新";
            return s;
        } catch (Exception e) { return s; }
    }

    /** 销售响应里所有非 sub 条目的金额合计；失败返回 -1。 */
    private static double sumItems(JSONObject o) {
        // Returning -1 separates a failed call from a real total of zero.
        if (o == null || !o.optBoolean("ok") || o.optJSONArray("items") == null) return -1;
        JSONArray a = o.optJSONArray("items");
        double s = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i); if (it == null) continue;
            // An item is skipped as a sub-entry when sub is present, not JSON null, and its string
            // form is neither "false" nor "". So sub:true or sub:1 skip the item, while sub:false,
            // sub:"" or sub:null keep it. For example, [{amount:10},{amount:5,sub:true}] sums to
            // 10.
            if (it.has("sub") && !it.isNull("sub") && !"false".equals(String.valueOf(it.opt("sub")))
                    && !"".equals(String.valueOf(it.opt("sub")))) continue;
            // An item without an amount adds 0.
            s += it.optDouble("amount", 0);
        }
        return s;
    }

    private static void paintOne(Context ctx, int id, Sup s, String info) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.supplier_card);
        // A non-null info shows only the message line and hides the body; s is ignored in that
        // case.
        if (info != null) {
            rv.setViewVisibility(R.id.s_info, View.VISIBLE);
            rv.setViewVisibility(R.id.s_body, View.GONE);
            rv.setTextViewText(R.id.s_info, info);
        } else {
            rv.setViewVisibility(R.id.s_info, View.GONE);
            rv.setViewVisibility(R.id.s_body, View.VISIBLE);
            if (s != null) {
                rv.setTextViewText(R.id.s_asof, s.asOf);
                rv.setTextViewText(R.id.s_scope, s.scopeLabel.length() > 0 ? s.scopeLabel : "范围");
                rv.setTextViewText(R.id.s_today, s.todaySales);
                // An empty monthSales clears the line rather than showing the label with no
                // amount.
                rv.setTextViewText(R.id.s_month, s.monthSales.length() > 0 ? "本月销售 " + s.monthSales : "");
                rv.setTextViewText(R.id.s_note, s.note);
                rv.setTextViewText(R.id.s_stores, s.storeN);
                rv.setTextViewText(R.id.s_wa, s.wa);
                rv.setTextViewText(R.id.s_wd, s.wd);
                rv.setTextViewText(R.id.s_gap, s.gap);
                rv.setTextViewText(R.id.s_todo, s.todo);

                // 待办数字大于 0 时变色提示
                int wa = parseOrMinus(s.wa), wd = parseOrMinus(s.wd);
                // Uses the highlight colour when the count is positive and the normal colour
                // otherwise.
                rv.setTextColor(R.id.s_wa, wa > 0 ? 0xfff0c786 : 0xfff0f6fc);
                rv.setTextColor(R.id.s_wd, wd > 0 ? 0xfff0c786 : 0xfff0f6fc);
            }
        }
        // Request code 4 and an intent with no extras are the same for every widget, so all
        // widgets share this PendingIntent.
        PendingIntent open = PendingIntent.getActivity(ctx, 4,
                new Intent(ctx, SupplierEntryActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.s_root, open);

        // 范围按钮：循环 全部 ⇄ 各家店
        Intent scopeIntent = new Intent(ctx, SupplierWidget.class).setAction(ACTION_SCOPE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // id+5000 gives each widget its own request code, so FLAG_UPDATE_CURRENT cannot overwrite
        // another widget's id extra.
        PendingIntent pscope = PendingIntent.getBroadcast(ctx, id + 5000, scopeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.s_scope, pscope);
        // 刷新
        Intent refresh = new Intent(ctx, SupplierWidget.class).setAction(ACTION_REFRESH);
        // One shared PendingIntent is enough here, because fetchNow refreshes every widget anyway.
        PendingIntent pre = PendingIntent.getBroadcast(ctx, 5, refresh,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.s_refresh, pre);

        // 快捷入口：三个点都点进 App，由 go 参数决定去向
        String[] targets = {"today", "buy", "recv"};
        int[] qids = {R.id.s_q1, R.id.s_q2, R.id.s_q3};
        for (int k = 0; k < 3; k++) {
            Intent qi = new Intent(ctx, SupplierEntryActivity.class).putExtra("go", targets[k]);
            // id*10+6000+k gives each widget three codes that differ by k (0 to 2) and keeps them
            // apart from other widgets' codes, since ids step by 10.
            PendingIntent pq = PendingIntent.getActivity(ctx, id * 10 + 6000 + k, qi,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            rv.setOnClickPendingIntent(qids[k], pq);
        }
        // Replaces the whole view, which is why every paint registers all click handlers again.
        AppWidgetManager.getInstance(ctx).updateAppWidget(id, rv);
    }

    /** 解析整数，非数字返回 -1。 */
    private static int parseOrMinus(String v) {
        // Any failure to parse, including a null v, returns -1.
        try { return Integer.parseInt(v); } catch (Exception e) { return -1; }
    }
}
