/*
 * Base class for every Robolectric test here. Before each test it starts a StoreServer from the
 * JSON data file on a free port and points the app at it through the "storecard.api" system
 * property, and after each test it stops the server. Its helpers sign in, place widgets under the
 * shadow AppWidgetManager, read and tap their views, walk view trees, call a WebView's script
 * bridge, and poll the main looper with until(). Polling is needed because app threads deliver
 * their results there. Tests call login() before any step that needs stored stores.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import storeserver.StoreServer;

/** Shared set-up: the server stand-in on a free port, sign-in, placing a card, waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected StoreServer server;
    protected Context ctx;

    @Before public void startServer() throws Exception {
        server = new StoreServer("stubs/server/data.json");
        // start(0) binds any free port and returns it. The property is set before any test step
        // runs, so each test talks to its own server instance.
        System.setProperty("storecard.api", "http://127.0.0.1:" + server.start(0));
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void stopServer() { server.stop(); }

    /**
     * Expects Api.login to return null on success, so any returned value fails the test.
     */
    protected void login() { assertNull(Api.login(ctx, "13800000001", "123456")); }

    protected ShadowAppWidgetManager widgets() { return shadowOf(AppWidgetManager.getInstance(ctx)); }

    protected int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        return widgets().createWidget(provider, layout);
    }

    protected String text(int widgetId, int viewId) {
        // Casts to TextView, so it only suits text views. An id missing from the layout makes
        // findViewById return null and the call throw.
        return ((TextView) widgets().getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** A tap on a view of a placed card, as the launcher passes it on. */
    protected void click(int widgetId, int viewId) throws Exception {
        widgets().getViewFor(widgetId).findViewById(viewId).performClick();
        // Idling the main looper runs whatever the click posted there. Work done on other threads
        // still needs until().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of that type under root, in layout order. */
    protected static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Adds root before its children, which gives a depth-first pre-order list, i.e. the layout
        // order first() and the tests rely on.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    protected static <T extends View> T first(Activity a, Class<T> type) {
        // get(0) throws if the activity holds no view of that type.
        return all(a.getWindow().getDecorView(), type).get(0);
    }

    protected static Button button(Activity a, String label) {
        for (Button b : all(a.getWindow().getDecorView(), Button.class)) if (b.getText().toString().equals(label)) return b;
        throw new AssertionError("no button " + label);
    }

    /** Calls the page bridge of the activity's WebView as a page's script would. */
    protected static void page(Activity a, String method, Object... args) throws Exception {
        // Looks up the object the WebView registered under the interface name "XcApp".
        Object bridge = shadowOf(first(a, WebView.class)).getJavascriptInterface("XcApp");
        // Invokes every public method with that name using the given args. An overload whose
        // parameters don't fit them makes invoke throw.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method)) { m.setAccessible(true); m.invoke(bridge, args); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastJs(Activity a) { return shadowOf(first(a, WebView.class)).getLastEvaluatedJavascript(); }

    /** Runs the main looper until the condition holds (the app's threads post there), at most 10 s. */
    protected static void until(Callable<Boolean> done) throws Exception {
        // 400 rounds with 25 ms sleeps give the 10 s limit. The condition is checked right after
        // each idle, so one that already holds returns after a single round.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }
}
