/*
 * Checks for a newer app version at most once per process, on a background thread, and opens the
 * install page on the main thread. The SharedPreferences keys autoUpdDone and autoUpdDoneAt record
 * which version was last prompted and when. The same quiet-period test against them runs both
 * before and after the network check.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * 自动更新：每次 app 启动最多检查一次（checkedThisRun）。Api.checkUpdate() 发现新版时，
 * 回到主线程用 UpdateInstaller.start 弹安装确认页。
 * 同一个版本号在 REPROMPT_MS 内只弹一次安装页，过了这段时间还没装上会再提示一次。
 */
public class AutoUpdate {
    // 同一个版本号，距离上次弹安装页至少要过这么久，才再弹一次
    private static final long REPROMPT_MS = 24 * 60 * 60 * 1000L;
    /**
     * The flag is static, so it resets only when the process restarts. It is set before any work,
     * so a check that fails is not retried in this run.
     */
    private static boolean checkedThisRun = false;

    public static void check(final Activity a) {
        try {
            if (checkedThisRun) return;
            checkedThisRun = true;
            final SharedPreferences sp = Api.cfg(a);
            final long now = System.currentTimeMillis();
            // 已弹过的版本 + REPROMPT_MS 内 → 静默，不再打扰
            int latest = sp.getInt("updLatest", 0);
            if (latest > 0 && sp.getInt("autoUpdDone", 0) >= latest
                    && (now - sp.getLong("autoUpdDoneAt", 0)) < REPROMPT_MS) return;
            new Thread(() -> {
                String[] r = Api.checkUpdate(a);
                if (r == null) return;
                int latestVer = Api.cfg(a).getInt("updLatest", 0);
                // The test is repeated with the updLatest value read after checkUpdate returns.
                // now is still the time taken before the thread started.
                if (latestVer > 0 && Api.cfg(a).getInt("autoUpdDone", 0) >= latestVer
                        && (now - Api.cfg(a).getLong("autoUpdDoneAt", 0)) < REPROMPT_MS) return;
                // The prompt is recorded before posting to the main thread. The 24-hour
                // (86,400,000 ms) quiet period therefore starts even if UpdateInstaller.start
                // throws.
                Api.cfg(a).edit()
                        .putInt("autoUpdDone", latestVer)
                        .putLong("autoUpdDoneAt", System.currentTimeMillis())
                        .apply();
                // 弹安装确认页要回到主线程
                final String url = r[0], ver = r[1], notes = r[2];
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { UpdateInstaller.start(a, ver, url, notes); } catch (Exception ignore) {}
                });
            }, "xc-autoupd").start();
        } catch (Exception ignore) {}
    }
}
