/*
 * Places CardWidget instances under the shadow AppWidgetManager, taps their views and reads back
 * their text, with figures coming from the local StoreServer after login(). Each tap is followed
 * by until(), because the card's data arrives from other threads that post to the main looper. The
 * tests cover figures and stepping between stores, dropping stores whose tokens the server refuses
 * down to a full sign-out, and a card bound to a store that is no longer in the list.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;

public class CardWidgetTest extends Harness {
    @Test public void placedCardShowsTheStoreFiguresAndStepsToTheNextStore() throws Exception {
        login();
        int id = place(CardWidget.class, R.layout.widget_card);
        // Before any refresh, the first line shows the starting text.
        assertEquals("启动中…", text(id, R.id.w_line1));
        click(id, R.id.w_refresh);
        // Waits on the amount because the figures arrive asynchronously. The remaining fields are
        // then read from the same update.
        until(() -> text(id, R.id.w_amount).equals("453.50"));
        assertEquals("样板门店A", text(id, R.id.w_store));
        assertEquals("1/2 切店", text(id, R.id.w_switch));
        assertEquals("4", text(id, R.id.w_bills));
        assertEquals("113.4", text(id, R.id.w_per));
        assertEquals("昨日全天 400.00", text(id, R.id.w_yest));
        assertEquals("118.50", text(id, R.id.w_profit));
        assertEquals(" · 29.01%", text(id, R.id.w_rate));
        assertEquals("⚠ 临期 1 · 缺货 2", text(id, R.id.w_alert));
        assertEquals("商品", text(id, R.id.w_q1));
        assertEquals("生鲜", text(id, R.id.w_q3));

        // Switching steps to the next store, and "2/2" shows position over total. The second
        // switch at the end wraps back to the first store.
        click(id, R.id.w_switch);
        until(() -> text(id, R.id.w_amount).equals("800.00"));
        assertEquals("样板门店B", text(id, R.id.w_store));
        assertEquals("2/2 切店", text(id, R.id.w_switch));
        assertEquals(" · 25.00%", text(id, R.id.w_rate));
        // Store B's data leaves the second quick-entry slot GONE.
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.w_q2).getVisibility());
        click(id, R.id.w_switch);
        until(() -> text(id, R.id.w_amount).equals("453.50"));
    }

    @Test public void refusedTokensDropTheirStoreAndAtLastSignOut() throws Exception {
        login();
        int a = place(CardWidget.class, R.layout.widget_card), b = place(CardWidget.class, R.layout.widget_card);
        // Binds card b to the next store, so a shows S01 and b shows S02.
        Api.switchWidStore(ctx, b);
        String stores = Api.cfg(ctx).getString("stores", "");
        // A token of "gone" makes the server refuse S02. A refresh then removes that store and
        // reports the count left on the card that was bound to it.
        Api.cfg(ctx).edit().putString("stores", stores.replaceAll("S02\\|\\w+", "S02|gone")).apply();
        click(a, R.id.w_refresh);
        until(() -> text(b, R.id.w_line1).equals("有店的绑定被解除，已自动移除（剩 1 家）"));
        assertEquals("453.50", text(a, R.id.w_amount));
        assertEquals(1, Api.stores(ctx).length);

        // Once the last remaining store's token is refused as well, the app signs out entirely and
        // the card asks for a new sign-in.
        Api.cfg(ctx).edit().putString("stores", Api.cfg(ctx).getString("stores", "").replaceAll("S01\\|\\w+", "S01|gone")).apply();
        click(a, R.id.w_refresh);
        until(() -> text(a, R.id.w_line1).equals("绑定已失效，打开App重新登录"));
        assertEquals("打开App登录", text(a, R.id.w_store));
        assertFalse(Api.hasLogin(ctx));
    }

    @Test public void aBindingWhoseStoreIsGoneSaysSo() throws Exception {
        login();
        int id = place(CardWidget.class, R.layout.widget_card);
        // "wid_<id>" is the preference key holding a card's bound tenant, and S09 is not a
        // signed-in store.
        Api.cfg(ctx).edit().putString("wid_" + id, "S09").apply();
        click(id, R.id.w_refresh);
        until(() -> text(id, R.id.w_line1).equals("这张卡的店不在名下了，点⇄切店换一家"));
        assertEquals("这张卡的店不在了", text(id, R.id.w_store));
        // Tapping the store name on such a card rebinds it to an available store, here the first,
        // whose amount then appears.
        click(id, R.id.w_store);
        until(() -> text(id, R.id.w_amount).equals("453.50"));
    }
}
