/*
 * Places a GridWidget and checks that its cells fill from the first signed-in store. A tap on a
 * cell should start BoardActivity with "tenant" and "go" extras, and a tap on the store line
 * should step to the second store, whose cell set differs. until() waits for the cells because
 * they fill asynchronously.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class GridWidgetTest extends Harness {
    @Test public void theGridShowsTheStoreCellsOpeningTheBoardAndStepsStores() throws Exception {
        login();
        int id = place(GridWidget.class, R.layout.widget_grid);
        until(() -> text(id, R.id.w_g_5).equals("报表"));
        assertEquals("🏪 样板门店A ‹1/2›", text(id, R.id.w_g_store));
        assertEquals("商品", text(id, R.id.w_g_1));
        // Unused cells in this grid are INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, widgets().getViewFor(id).findViewById(R.id.w_g_6).getVisibility());
        click(id, R.id.w_g_4);
        // The tap starts the activity from the application context, so the intent is read from the
        // application's shadow.
        Intent open = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertEquals(BoardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("S01", open.getStringExtra("tenant"));
        assertEquals("stock", open.getStringExtra("go"));

        click(id, R.id.w_g_store);
        until(() -> text(id, R.id.w_g_2).equals("订货"));
        assertEquals("🏪 样板门店B ‹2/2›", text(id, R.id.w_g_store));
        assertEquals(View.INVISIBLE, widgets().getViewFor(id).findViewById(R.id.w_g_3).getVisibility());
    }
}
