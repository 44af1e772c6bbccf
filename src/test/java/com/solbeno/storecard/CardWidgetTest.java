package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardWidgetTest extends Harness {
    @Test public void placedCardShowsTheStoreFigures() throws Exception {
        login();
        int id = place(CardWidget.class, R.layout.widget_card);
        CardWidget.fetchNow(ctx, "刷新中…");
        until(() -> text(id, R.id.w_amount).equals("453.50"));
        System.out.println("now=" + System.currentTimeMillis() + " " + text(id, R.id.w_store) + text(id, R.id.w_rate) + text(id, R.id.w_alert) + text(id, R.id.w_month));
    }
}
