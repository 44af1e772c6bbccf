package com.solbeno.storecard;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.Callable;

import storeserver.StoreServer;

/** Shared set-up: the server stand-in on a free port, sign-in, placing a card, waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StoreServer server;
    protected Context ctx;

    @Before public void startServer() throws Exception {
        server = new StoreServer("stubs/server/data.json");
        System.setProperty("storecard.api", "http://127.0.0.1:" + server.start(0));
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void stopServer() { server.stop(); }

    protected void login() { assertNull(Api.login(ctx, "13800000001", "123456")); }

    protected ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(ctx)); }

    protected int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        return widgets().createWidget(provider, layout);
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the app's threads post there), at most 10 s. */
    protected static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }
}
