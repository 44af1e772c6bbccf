/*
 * Polls the notice API and turns unread notices newer than a stored high-water id into system
 * notifications. It keeps the poll time, the high-water id and the badge count in the shared
 * config. poll stamps noticePolledAt on the caller's thread before starting its worker, so calls
 * within 60 seconds are dropped even if that worker fails or finds no credentials. show creates a
 * channel chosen by notice type, plus a PendingIntent that opens BoardActivity on the
 * notice-center URL. refreshBadge and registerPushToken are independent one-shot background calls.
 */
package com.solbeno.storecard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.json.JSONObject;

/** App 通知中心：轮询通知，把还没弹过的未读通知按分类弹系统通知；
 *  点通知进 BoardActivity 打开通知中心页。轮询间隔至少 1 分钟；首次只记高水位，不弹历史。 */
public class NoticeHub {

    private static final long MIN_GAP_MS = 60_000L;
    /**
     * Filled lazily by appIcon and kept for the life of the process. It stays null after a failed
     * load, so the next call retries.
     */
    private static Bitmap icon; // 缓存的 App 图标（通知大图标）

    /** 轮询一次通知：未登录或距上次不足 1 分钟直接返回。同时同步 noticeBadge。
     *  首次（还没存过 lastPoppedId）只记高水位，啥也不弹。 */
    public static void poll(Context ctx) {
        SharedPreferences cfg = Api.cfg(ctx);
        long last = cfg.getLong("noticePolledAt", 0);
        if (System.currentTimeMillis() - last < MIN_GAP_MS) return;
        // The stamp is written before any network work, so a poll that fails or lacks credentials
        // still blocks the next minute.
        cfg.edit().putLong("noticePolledAt", System.currentTimeMillis()).apply();
        new Thread(() -> {
            try {
                if (Api.noticeCred(ctx) == null) return;
                // "First" is decided before the fetch, purely by the absence of lastPoppedId.
                boolean first = !cfg.contains("lastPoppedId");
                Api.NoticeResp r = Api.notices(ctx, false);
                // A failed response changes nothing. An ok response with an empty list updates
                // only the badge and leaves lastPoppedId unwritten, so the next non-empty poll
                // still counts as first.
                if (!r.ok || r.items.size() == 0) {
                    if (r.ok) cfg.edit().putInt("noticeBadge", r.badge).apply();
                    return;
                }
                // Example: hw=10 with items 12 (unread), 11 (read) and 9 (unread) gives newHw=12,
                // and only 12 is shown. On a first poll nothing is shown, but 12 is still stored.
                long hw = cfg.getLong("lastPoppedId", 0);
                long newHw = hw;
                java.util.ArrayList<Api.Notice> toShow = new java.util.ArrayList<>();
                for (Api.Notice n : r.items) {
                    if (n.id > newHw) newHw = n.id;
                    if (first) continue;   // 首次只记高水位，不弹
                    if (n.id <= hw || n.read) continue;
                    toShow.add(n);
                }
                // The mark is saved before anything is posted, so an exception while showing skips
                // the remaining notices instead of repeating them on the next poll.
                cfg.edit().putLong("lastPoppedId", newHw).putInt("noticeBadge", r.badge).apply();
                for (Api.Notice n : toShow) show(ctx, n);
            } catch (Exception ignore) { /* 网络/解析异常，下次再试 */ }
        }, "xc-notice").start();
    }

    /** 只刷新一次 badge。 */
    public static void refreshBadge(Context ctx) {
        new Thread(() -> {
            try {
                Api.NoticeResp r = Api.notices(ctx, true);
                if (r.ok) Api.cfg(ctx).edit().putInt("noticeBadge", r.badge).apply();
            } catch (Exception ignore) {}
        }, "xc-badge").start();
    }

    private static void show(Context ctx, Api.Notice n) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = channelOf(n.type);
        // Without a notification manager nothing is shown; the channel id was computed but goes
        // unused.
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8+ 需先建渠道；日报用默认重要性，其余用高重要性。
            NotificationChannel ch = new NotificationChannel(channelId, channelName(channelId),
                "xc_daily".equals(channelId) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
            // Creating the same channel on every notice is allowed; an existing channel keeps the
            // importance it was first given.
            nm.createNotificationChannel(ch);
        }
        Intent it = new Intent(ctx, BoardActivity.class)
            .putExtra("url", Api.noticeCenterUrl(ctx, n.deeplink))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Masking to 31 bits gives a non-negative int. It serves both as the request code, keeping
        // each notice's URL extra separate, and as the notification id, so re-posting the same
        // notice replaces the earlier one.
        PendingIntent pi = PendingIntent.getActivity(ctx, (int)(n.id & 0x7fffffff), it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, channelId) : new Notification.Builder(ctx);
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setLargeIcon(appIcon(ctx))
         .setContentTitle(n.title != null && n.title.length() > 0 ? n.title : "有一条新消息")
         .setContentText(n.body)
         .setStyle(new Notification.BigTextStyle().bigText(n.body))
         .setAutoCancel(true)
         .setContentIntent(pi)
         // 声音 + 振动
         .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        try { nm.notify((int)(n.id & 0x7fffffff), b.build()); } catch (Exception ignore) {}
    }

    /** 通知类型 → 渠道 id。 */
    static String channelOf(String type) {
        // Null and unknown types fall through to xc_msg.
        if ("order".equals(type) || "recv".equals(type) || "settle".equals(type)) return "xc_doc";
        if ("alarm".equals(type)) return "xc_alarm";
        if ("daily".equals(type)) return "xc_daily";
        return "xc_msg";
    }

    /**
     * A bitmap drawable is used directly. An adaptive icon has its background and foreground
     * layers each stretched over a 192x192 square with no mask. Any other drawable is drawn into
     * 96x96.
     */
    private static Bitmap appIcon(Context ctx) {
        if (icon != null) return icon;
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(ctx.getPackageName());
            if (d instanceof BitmapDrawable) icon = ((BitmapDrawable) d).getBitmap();
            else if (d instanceof AdaptiveIconDrawable) {
                AdaptiveIconDrawable ad = (AdaptiveIconDrawable) d;
                Bitmap bmp = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bmp);
                Rect r = new Rect(0, 0, 192, 192);
                Drawable bg = ad.getBackground(); if (bg != null) { bg.setBounds(r); bg.draw(cv); }
                Drawable fg = ad.getForeground(); if (fg != null) { fg.setBounds(r); fg.draw(cv); }
                icon = bmp;
            } else {
                Bitmap bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bmp);
                d.setBounds(0, 0, 96, 96); d.draw(cv);
                icon = bmp;
            }
        } catch (Exception ignore) { icon = null; }
        return icon;
    }

    /**
     * Maps a channel id to its user-visible name; the default case covers xc_msg.
     */
    static String channelName(String id) {
        switch (id) {
            case "xc_doc": return "单据通知";
            case "xc_alarm": return "预警提醒";
            case "xc_daily": return "经营日报";
            default: return "App消息";
        }
    }

    /** 上传推送 token，成功后记下该平台已上传。 */
    public static void registerPushToken(Context ctx, String platform, String token) {
        JSONObject cred = Api.noticeCred(ctx);
        // Nothing is sent without credentials, a platform and a non-empty token.
        if (cred == null || platform == null || token == null || token.length() == 0) return;
        new Thread(() -> {
            try {
                // Reparsing the string copies the credentials, so the added fields do not change
                // the object returned by noticeCred.
                JSONObject body = new JSONObject(cred.toString());
                body.put("platform", platform).put("push_token", token);
                JSONObject r = Api.postPublic("/h5/api/push-token", body);
                if (r != null && r.optBoolean("ok")) {
                    // The per-platform flag is set only when the response has ok=true; failures
                    // leave it unset.
                    Api.cfg(ctx).edit().putBoolean("pushTokenOk_" + platform, true).apply();
                }
            } catch (Exception ignore) {}
        }, "xc-pushtok").start();
    }
}
