/*
 * Checks the update flow against the local server's app-version answer, which gives a version
 * code, name, notes and an apk address on the same host. Starting MainActivity prompts once per
 * run. Accepting downloads the package and hands it to the installer through ApkProvider, and a
 * finished update holds back new prompts for a day. Other tests cover RefreshService, which
 * refreshes a card widget and posts an update notification that opens the prompt, and the manual
 * check in settings.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class UpdateTest extends Harness {
    /** A new run of the app: AutoUpdate checks once per run. */
    static void newRun() throws Exception {
        Field f = AutoUpdate.class.getDeclaredField("checkedThisRun");
        f.setAccessible(true);
        f.set(null, false);
        ShadowAlertDialog.reset();
    }

    /**
     * Waits for any dialog, then requires its title to name v1.1.0, the version name in the server
     * data.
     */
    static AlertDialog prompt() throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版 v1.1.0", shadowOf(d).getTitle().toString());
        return d;
    }

    @Test public void atStartANewerVersionIsDownloadedAndHandedToTheInstallerOncePerDay() throws Exception {
        newRun();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = prompt();
        assertEquals("修复若干问题", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = (Application) ctx;
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer must get ApkProvider's content uri with a read grant, not a file path.
        assertEquals(ApkProvider.uriFor(ctx), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served = server.data.getJSONObject("app").getString("package").getBytes(StandardCharsets.UTF_8);
        // Column 0 is the display name and column 1 the size, which must equal the byte length of
        // the package string the server serves at /h5/app.apk.
        try (Cursor c = ctx.getContentResolver().query(install.getData(), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("xc-card.apk", c.getString(0));
            assertEquals(served.length, c.getLong(1));
        }
        assertArrayEquals(served, Api.readAll(ctx.getContentResolver().openInputStream(install.getData())));

        newRun();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The sleep and idle give a background check time to post a dialog, so the null check
        // means no prompt appeared, not just that none had appeared yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Backdating the finish time by 25 hours (90,000,000 ms) puts it more than a day back, so
        // the next run prompts again.
        Api.cfg(ctx).edit().putLong("autoUpdDoneAt", System.currentTimeMillis() - 25 * 3600 * 1000L).apply();
        newRun();
        Robolectric.buildActivity(MainActivity.class).setup();
        prompt();
    }

    @Test public void theServiceRefreshesTheCardsAndItsUpdateNoticeLeadsToTheInstaller() throws Exception {
        login();
        int id = place(CardWidget.class, R.layout.widget_card);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(RefreshService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        until(() -> shadowOf(nm).getNotification(100) != null && text(id, R.id.w_asof).startsWith("🆕"));
        assertEquals("453.50", text(id, R.id.w_amount));
        // lastPoppedId reaching 102 shows that the notices were polled as well as the sales.
        until(() -> Api.cfg(ctx).getLong("lastPoppedId", 0) == 102);   // notices polled
        assertEquals("🆕 有新版 v1.1.0 · 点开App升级", text(id, R.id.w_asof));
        Notification n = shadowOf(nm).getNotification(100);
        assertEquals("🆕 示例服务有新版 v1.1.0", n.extras.getString(Notification.EXTRA_TITLE));

        // Adds a sale of 100 to store S01 today. If the screen-on refresh ran, the card would show
        // 553.50 instead of 453.50.
        server.data.getJSONArray("sales").put(new org.json.JSONObject("{\"store\":\"S01\",\"day\":0,\"time\":\"09:00\",\"amount\":100}"));
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));   // within 20 s of the last fetch: dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("453.50", text(id, R.id.w_amount));

        newRun();
        // Starting MainActivity with the intent saved in the notification must lead to the same
        // update prompt.
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        prompt();
    }

    @Test public void settingsCheckSaysUpToDateOrHandsOver() throws Exception {
        // With the server's code at 1 the check reports the app as current (v1.0.0). With 2 it
        // counts as newer and prompts.
        server.data.getJSONObject("app").put("code", 1);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_updcheck).performClick();
        until(() -> "已是最新版本 v1.0.0".equals(ShadowToast.getTextOfLatestToast()));
        server.data.getJSONObject("app").put("code", 2);
        // Clears recorded dialogs so that prompt() only accepts a dialog shown after the second
        // click.
        ShadowAlertDialog.reset();
        s.findViewById(R.id.btn_updcheck).performClick();
        prompt();
    }
}
