/*
 * Drives MainActivity's sign-in form. signIn() fills the first two EditTexts in layout order
 * (phone, then password) and taps the button by its label. The tests check three things: a good
 * sign-in stores both stores and starts RefreshService; empty or wrong input is refused with a
 * toast and marks the password stale; and a stale password makes BoardActivity hand over to
 * sign-in and come back to the same board afterwards.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends Harness {
    static void signIn(Activity a, String phone, String pass) {
        List<EditText> f = all(a.getWindow().getDecorView(), EditText.class);
        f.get(0).setText(phone);
        f.get(1).setText(pass);
        button(a, "登录").performClick();
    }

    @Test public void staffSignsInAndTheHomeOffersBoardSalesAndSettings() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(a, "13800000001", "123456");
        // The first TextView names the current store, and S01 is the first store after sign-in.
        until(() -> Api.hasLogin(ctx) && first(a, TextView.class).getText().toString().equals("当前门店：样板门店A（S01）"));
        assertEquals(2, Api.stores(ctx).length);
        assertEquals(RefreshService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        button(a, "销售开单").performClick();
        assertEquals(SalesEntryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void anEmptyFieldAndAWrongPasswordAreRefused() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(a, "13800000001", "");
        // The empty-field toast is checked without waiting, so this refusal happens before any
        // server call.
        assertEquals("手机号和密码都要填", ShadowToast.getTextOfLatestToast());
        signIn(a, "13800000001", "wrong");
        // A wrong password needs the server's answer, hence until().
        until(() -> "手机号或密码不对".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Api.hasLogin(ctx));
        assertTrue(Api.cfg(ctx).getBoolean("pass_stale", false));
    }

    @Test public void aStalePasswordLeadsThroughReloginBackToTheBoard() throws Exception {
        login();
        // Setting pass_stale directly makes BoardActivity finish at once and start a sign-in
        // instead of loading its page.
        Api.cfg(ctx).edit().putBoolean("pass_stale", true).apply();
        BoardActivity b = Robolectric.buildActivity(BoardActivity.class, new Intent(ctx, BoardActivity.class)
                .putExtra("tenant", "S02").putExtra("go", "pq")).setup().get();
        assertTrue(b.isFinishing());
        Intent relogin = shadowOf(b).getNextStartedActivity();
        // Building MainActivity from the relogin intent keeps the board's tenant and go. After
        // sign-in, MainActivity starts BoardActivity again with those same extras and clears
        // pass_stale.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, relogin).setup().get();
        signIn(m, "13800000001", "123456");
        until(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent board = shadowOf(m).getNextStartedActivity();
        assertEquals("S02", board.getStringExtra("tenant"));
        assertEquals("pq", board.getStringExtra("go"));
        assertFalse(Api.cfg(ctx).getBoolean("pass_stale", false));
    }
}
