/*
 * Checks the supplier home-screen card against the local server's data. With no saved supplier
 * session the card shows a login prompt; once SupplierEntryActivity's page saves a session, the
 * card shows totals over all of the supplier's stores. Each tap on the scope field then steps
 * through the stores one at a time and back to all. The first test also covers a stored scope the
 * server no longer grants, and the second a supplier with five stores.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SupplierWidgetTest extends Harness {
    @Test public void theCardSumsAllStoresOrOneAndAsksToLogInWithoutASession() throws Exception {
        int id = place(SupplierWidget.class, R.layout.supplier_card);
        until(() -> text(id, R.id.s_info).equals("还没登录：点卡进去登录一次，经营总览就上来了"));
        SupplierEntryActivity page = Robolectric.buildActivity(SupplierEntryActivity.class,
                new Intent(ctx, SupplierEntryActivity.class).putExtra("go", "today")).setup().get();
        // The token has to be one the server loaded from its suppliers list, with matching tenant
        // and sup, or every supplier endpoint answers that the login has expired.
        page(page, "saveSupSession", "{\"tenant\":\"S01\",\"sup\":\"G01\",\"mid\":\"1\",\"token\":\"S01|sup-G01\"}");
        // The all-stores figure is 320.00 from store A plus 500.00 from store B. Store C adds
        // nothing because it gives no sales view, which is the one store the note counts.
        until(() -> text(id, R.id.s_today).equals("820.00"));
        assertEquals("全部3家", text(id, R.id.s_scope));
        assertEquals("3", text(id, R.id.s_stores));
        assertEquals("2", text(id, R.id.s_wa));
        assertEquals("2", text(id, R.id.s_wd));
        assertEquals("3", text(id, R.id.s_gap));
        assertEquals("1 家无销售权限", text(id, R.id.s_note));
        assertEquals("优先跟进 4 张订单", text(id, R.id.s_todo));
        assertTrue(text(id, R.id.s_month).startsWith("本月销售 "));

        click(id, R.id.s_scope);   // bundle parts (sub) are left out: 120 + 200
        // The taps step through A, B and C in turn, then return to all three.
        until(() -> text(id, R.id.s_scope).equals("样板门店A"));
        assertEquals("320.00", text(id, R.id.s_today));
        assertEquals("1", text(id, R.id.s_stores));
        assertEquals("1", text(id, R.id.s_wa));
        assertEquals("1", text(id, R.id.s_gap));
        click(id, R.id.s_scope);
        until(() -> text(id, R.id.s_today).equals("500.00"));
        click(id, R.id.s_scope);
        until(() -> text(id, R.id.s_scope).equals("样板门店C"));
        // Store C's sales-today request fails on the server because its sales_view flag is off, so
        // the card shows a dash and not 0.00.
        assertEquals("—", text(id, R.id.s_today));
        assertEquals("1 家无销售权限", text(id, R.id.s_note));
        click(id, R.id.s_scope);
        until(() -> text(id, R.id.s_scope).equals("全部3家"));

        Api.cfg(ctx).edit().putString("supwid_" + id, "S09").apply();   // a store that no longer lets this supplier in
        SupplierWidget.fetchNow(ctx);
        // With no store name known for this code, the card shows the raw code, and the note counts
        // a failed fetch rather than a missing permission.
        until(() -> text(id, R.id.s_scope).equals("S09"));
        assertEquals("—", text(id, R.id.s_today));
        assertEquals("1 家取数失败", text(id, R.id.s_note));
    }

    /**
     * Here a different tenant and supplier are used, so the scope label and the 500.00 total must
     * cover five stores.
     */
    @Test public void theTotalCoversEveryStoreOfALargerSupplier() throws Exception {
        int id = place(SupplierWidget.class, R.layout.supplier_card);
        SupplierEntryActivity page = Robolectric.buildActivity(SupplierEntryActivity.class,
                new Intent(ctx, SupplierEntryActivity.class)).setup().get();
        page(page, "saveSupSession", "{\"tenant\":\"S04\",\"sup\":\"G02\",\"mid\":\"2\",\"token\":\"S04|sup-G02\"}");
        until(() -> text(id, R.id.s_scope).equals("全部5家"));
        assertEquals("500.00", text(id, R.id.s_today));
    }
}
