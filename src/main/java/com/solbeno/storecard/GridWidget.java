/*
 * Draws a 16-cell home-screen widget whose cells open BoardActivity at a server-chosen page for
 * the store bound to that widget instance. fetchNow first paints every instance from the cached
 * quick-cell keys. A background thread then refreshes those keys through Api.cardQuicks and
 * repaints on the main thread. Tapping the store row sends ACTION_NEXT_STORE back to this
 * provider, which advances the binding and runs fetchNow again. Deleting an instance removes its
 * binding.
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

/** 功能宫格卡：16 格按所绑门店的快捷格直达看板；点店名行切到下一家店。 */
public class GridWidget extends AppWidgetProvider {

    public static final String ACTION_NEXT_STORE = "com.solbeno.storecard.GRID_NEXT_STORE";
    private static final int[] CELLS = {R.id.w_g_1, R.id.w_g_2, R.id.w_g_3, R.id.w_g_4, R.id.w_g_5,
            R.id.w_g_6, R.id.w_g_7, R.id.w_g_8, R.id.w_g_9, R.id.w_g_10, R.id.w_g_11, R.id.w_g_12,
            R.id.w_g_13, R.id.w_g_14, R.id.w_g_15, R.id.w_g_16};

    /**
     * The ids passed in are ignored; fetchNow repaints every instance of this provider.
     */
    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) { fetchNow(ctx); }

    @Override public void onDeleted(Context ctx, int[] ids) {
        for (int id : ids) Api.clearWidStore(ctx, id);
        super.onDeleted(ctx, ids);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        if (ACTION_NEXT_STORE.equals(intent.getAction())) {
            // A missing extra gives -1, which reads and writes the key wid_-1.
            Api.switchWidStore(ctx, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            fetchNow(ctx);
            return;
        }
        super.onReceive(ctx, intent);
    }

    /** 先按已存的格子画一次，再拉各店快捷格重画。 */
    public static void fetchNow(Context ctx) {
        // With no placed instances, the method returns without starting the thread.
        int[] ids = AppWidgetManager.getInstance(ctx).getAppWidgetIds(new ComponentName(ctx, GridWidget.class));
        if (ids == null || ids.length == 0) return;
        for (int id : ids) paintOne(ctx, id);
        new Thread(() -> {
            // Instances are fetched one after another, so two widgets bound to the same store
            // fetch it twice.
            for (int id : ids) Api.cardQuicks(ctx, Api.widStore(ctx, id));
            new Handler(Looper.getMainLooper()).post(() -> { for (int id : ids) paintOne(ctx, id); });
        }, "xc-grid").start();
    }

    private static void paintOne(Context ctx, int id) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_grid);
        Api.Store[] stores = Api.stores(ctx);
        Api.Store cur = Api.widStore(ctx, id);
        int pos = 0;
        // pos stays 0 when the bound store is not in the list.
        for (int i = 0; cur != null && i < stores.length; i++) if (stores[i].code.equals(cur.code)) pos = i;
        v.setTextViewText(R.id.w_g_store, cur == null ? "🏪 打开App登录"
                : "🏪 " + cur.name + " ‹" + (pos + 1) + "/" + stores.length + "›");
        // The request code id+7000 is distinct for each instance, so FLAG_UPDATE_CURRENT does not
        // overwrite another widget's id extra.
        v.setOnClickPendingIntent(R.id.w_g_store, PendingIntent.getBroadcast(ctx, id + 7000,
                new Intent(ctx, GridWidget.class).setAction(ACTION_NEXT_STORE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        String code = cur == null ? "" : cur.code;
        String[] gos = Api.cfg(ctx).getString("quicks_" + code, "").split(",");
        String[] names = Api.cfg(ctx).getString("quicknames_" + code, "").split(",");
        for (int i = 0; i < CELLS.length; i++) {
            // A cell is shown only when both arrays reach index i and its go is non-empty. An
            // empty cache splits to [""], which hides every cell.
            boolean used = cur != null && i < gos.length && i < names.length && gos[i].length() > 0;
            // INVISIBLE keeps the empty cell's space, so the grid layout does not shift.
            v.setViewVisibility(CELLS[i], used ? View.VISIBLE : View.INVISIBLE);
            if (!used) continue;
            v.setTextViewText(CELLS[i], names[i]);
            Intent open = new Intent(ctx, BoardActivity.class).putExtra("tenant", code).putExtra("go", gos[i])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // id*20+8000+i leaves 20 request codes per instance for the 16 cells. For example,
            // widget 3, cell 0 uses 8060.
            v.setOnClickPendingIntent(CELLS[i], PendingIntent.getActivity(ctx, id * 20 + 8000 + i, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        AppWidgetManager.getInstance(ctx).updateAppWidget(id, v);
    }
}
