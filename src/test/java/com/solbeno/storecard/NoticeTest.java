/*
 * Exercises NoticeHub against the server's notice list. The first poll only records the highest
 * notice id in lastPoppedId. Later polls post newer notices on the channel their type maps to, and
 * they are throttled by the time stored in noticePolledAt. The file also covers the unread badge,
 * push-token registration and the type-to-channel table.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NoticeTest extends Harness {
    NotificationManager nm() { return (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE); }

    /**
     * Adds an unread S01 notice straight into the running server's data. Its deeplink later
     * becomes the page's "open" parameter.
     */
    void addNotice(int id, String type) throws Exception {
        server.data.getJSONArray("notices").put(new JSONObject().put("store", "S01").put("id", id).put("read", false)
                .put("type", type).put("title", "新消息 " + id).put("body", "正文").put("deeplink", "n/" + id));
    }

    @Test public void theFirstPollSetsTheMarkThenNewNoticesArePostedOnTheirChannel() throws Exception {
        login();
        NoticeHub.poll(ctx);
        // The server data's notices end at id 102, so the first poll sets the mark and posts
        // nothing.
        until(() -> Api.cfg(ctx).getLong("lastPoppedId", 0) == 102);
        assertEquals(0, shadowOf(nm()).size());
        addNotice(103, "alarm");
        addNotice(104, "daily");
        // A poll straight after the last one is skipped. Clearing noticePolledAt to 0 lets the
        // next one run.
        NoticeHub.poll(ctx);   // within the minute: nothing
        Api.cfg(ctx).edit().putLong("noticePolledAt", 0).apply();
        NoticeHub.poll(ctx);
        until(() -> shadowOf(nm()).size() == 2);
        Notification n = shadowOf(nm()).getNotification(103);
        assertEquals("xc_alarm", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm().getNotificationChannel("xc_alarm").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm().getNotificationChannel("xc_daily").getImportance());
        // The badge counts unread notices: the one unread in the server data plus the two added
        // gives 3, the same one that refreshBadge finds alone below.
        assertEquals(3, Api.cfg(ctx).getInt("noticeBadge", 0));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        BoardActivity b = Robolectric.buildActivity(BoardActivity.class, tap).setup().get();
        String url = shadowOf(first(b, WebView.class)).getLastLoadedUrl();
        // The tap opens the notice page for S01 with its token, and deeplink "n/103" arrives
        // URL-encoded as n%2F103.
        assertTrue(url.startsWith("https://www.shop-board.example/jqr/web/h5/notice.html?tenant=S01&token=S01%7C"));
        assertTrue(url.endsWith("&open=n%2F103"));
    }

    @Test public void badgeRefreshAndPushTokenRegistration() throws Exception {
        login();
        NoticeHub.refreshBadge(ctx);
        until(() -> Api.cfg(ctx).getInt("noticeBadge", -1) == 1);
        NoticeHub.registerPushToken(ctx, "fcm", "tok-123");
        until(() -> Api.cfg(ctx).getBoolean("pushTokenOk_fcm", false));
    }

    @Test public void noticeTypesMapToChannels() {
        for (String t : new String[]{"order", "recv", "settle"}) assertEquals("xc_doc", NoticeHub.channelOf(t));
        assertEquals("xc_alarm", NoticeHub.channelOf("alarm"));
        assertEquals("xc_daily", NoticeHub.channelOf("daily"));
        // A null type falls back to xc_msg.
        assertEquals("xc_msg", NoticeHub.channelOf(null));
    }
}
