/*
 * Keeps a foreground service alive so the data widgets refresh when the screen turns on or is
 * unlocked, and at most every 30 minutes from the once-a-minute time tick; it also checks for a
 * new app version. Screen events go through scheduleFetch, which debounces them on the main-thread
 * handler, while ticks call maybeFetch directly. maybeFetch does the widget fetches and the update
 * check on a background thread. The volatile lastFetch and fetching fields are shared between the
 * main thread and that worker thread.
 */
package com.solbeno.storecard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 公共前台刷新服务：亮屏/解锁即刻刷新 + 前台期分钟心跳兜底，并检测版本更新。
 */
public class RefreshService extends Service {
    /**
     * 30 minutes (1,800,000 ms). It is the gap for the tick-driven refresh and also the throttle
     * on the stored update-check time.
     */
    private static final long PERIOD_MS = 30L * 60 * 1000;
    private static final long MIN_GAP_MS = 20L * 1000;      // 最小间隔：20秒内重复事件丢弃（防抖）
    private static final long SCREEN_DELAY_MS = 1500L;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Starts at 0, so the first check sees a gap the size of the current epoch time and always
     * lets a fetch through.
     */
    private volatile long lastFetch = 0;
    /**
     * Set on the main thread and cleared by the worker thread, which is why it is volatile; it
     * stops a second fetch while one is still running.
     */
    private volatile boolean fetching = false;

    private BroadcastReceiver screenRx;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, because a service started with startForegroundService must call
        // startForeground soon after it starts.
        startForegroundInner();

        // Registered at runtime because SCREEN_ON and TIME_TICK are only delivered to receivers
        // registered in code, not ones declared in the manifest.
        screenRx = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String act = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(act)) {
                    // 分钟心跳：周期到期才刷新
                    maybeFetch(true);
                    NoticeHub.poll(ctx);
                } else if (Intent.ACTION_SCREEN_ON.equals(act) || Intent.ACTION_USER_PRESENT.equals(act)) {
                    scheduleFetch(SCREEN_DELAY_MS);
                    NoticeHub.poll(ctx);
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(screenRx, f);

        // 首次进来先拉一次，避免要等到下一次屏幕事件
        scheduleFetch(300);
        NoticeHub.poll(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleFetch(100);
        NoticeHub.poll(this);
        // START_STICKY lets the system recreate the service after killing it; onCreate then
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregister errors are ignored so that super.onDestroy still runs.
        if (screenRx != null) { try { unregisterReceiver(screenRx); } catch (Exception ig) {} }
        super.onDestroy();
    }

    /** 延迟触发一次刷新（20秒内刚刷新过则丢弃，只防抖） */
    private void scheduleFetch(long delay) {
        if (System.currentTimeMillis() - lastFetch < MIN_GAP_MS) return;
        // Clears every pending post on this handler, so a SCREEN_ON followed quickly by
        // USER_PRESENT becomes one fetch, using the last delay given.
        main.removeCallbacksAndMessages(null);
        main.postDelayed(() -> maybeFetch(false), delay);
    }

    /** 刷新: force=true 分钟心跳→周期到期才刷新 | force=false 亮屏/解锁→20秒内重复时丢弃防抖 */
    private void maybeFetch(boolean force) {
        if (fetching) return;
        long since = System.currentTimeMillis() - lastFetch;
        // Example: lastFetch was 10 minutes ago. A tick returns here (600,000 < 1,800,000 ms),
        // while a screen event goes on, because 600,000 ms is past the 20 s gap.
        if (force && since < PERIOD_MS) return;     // 分钟心跳等到 30 分钟
        if (!force && since < MIN_GAP_MS) return;   // 解锁/亮屏：20 秒内防抖丢弃
        fetching = true;
        // Stamped before the thread starts, so both gaps count from the start of a fetch, not its
        // end.
        lastFetch = System.currentTimeMillis();
        new Thread(() -> {
            CardWidget.fetchAndPaintAll(this, null);   // 补刷动态组件
            PermWidget.fetchNow(this);
            MemberWidget.fetchNow(this);
            maybeCheckUpdate();             // 顺带检测版本更新（自带30分钟节流）
            fetching = false;
        }, "xc-fetch").start();
    }

    private void maybeCheckUpdate() {
        long last = Api.cfg(this).getLong("updCheckedAt", 0);
        if (System.currentTimeMillis() - last < PERIOD_MS) return;
        // 先记检测时间，避免重复检测
        Api.cfg(this).edit().putLong("updCheckedAt", System.currentTimeMillis()).apply();
        String[] r = Api.checkUpdate(this);
        if (r == null) return;
        int ver = Api.cfg(this).getInt("updLatest", 0);
        int notified = Api.cfg(this).getInt("updNotified", 0);
        // Notifies only when the stored latest version is above the one already announced. For
        // example, latest 12 and notified 11 gives one notice and stores 12, and later checks stop
        // here.
        if (notified >= ver) return;   // 本版已提示过，只提示一次
        Api.cfg(this).edit().putInt("updNotified", ver).apply();
        // 发升级通知，点开进入 MainActivity 并带 autoUpdate 标记
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new NotificationChannel("upd", "新版本提醒", NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "upd") : new Notification.Builder(this);
            Notification n = nb.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("🆕 示例服务有新版 v" + r[1])
                    .setContentText(r[2] != null && r[2].length() > 0 ? r[2] : "点这里直接升级")
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 3,
                            new Intent(this, MainActivity.class).putExtra("autoUpdate", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            // The fixed id 100 replaces any earlier update notice; FLAG_UPDATE_CURRENT on request
            // code 3 refreshes the autoUpdate extra.
            nm.notify(100, n);
        } catch (Exception ig) {}
        CardWidget.fetchAndPaintAll(this, null);   // 补刷组件
    }

    private void startForegroundInner() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_MIN keeps the required ongoing notification as quiet as the platform
            // allows.
            NotificationChannel ch = new NotificationChannel("card", "桌面数据卡片", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("常驻保证亮屏自动刷新，可以忽略");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "card")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("示例数据卡运行中")
                    .setContentText("亮屏自动刷新 · 点开工作台")
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE))
                    .setOngoing(true)
                    .build()
                : new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("示例数据卡运行中")
                    .setContentText("亮屏自动刷新 · 点开设置")
                    .setOngoing(true)
                    .build();
        startForeground(1, n);
    }

    /** 确保前台刷新服务在运行 */
    public static void ensure(Context ctx) {
        Intent i = new Intent(ctx, RefreshService.class);
        // From Android O, background apps must use startForegroundService, which onCreate meets
        // through startForegroundInner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }
}
