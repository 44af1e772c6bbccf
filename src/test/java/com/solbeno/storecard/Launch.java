/*
 * Runs as a JUnit test but acts as a demo: results go to standard output, and only until() can
 * fail it. Phone, password and member phone come from the system properties "phone", "pass" and
 * "member", defaulting to the values the other tests use. The order matters: sign in, save staff
 * numbers, place the cards, start the refresh service, hand member and supplier sessions over
 * through the page bridge, then wait until every card has filled before printing.
 */
package com.solbeno.storecard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: the server stand-in on 127.0.0.1 and the app under Robolectric, which does the
 * host's part. It opens MainActivity, signs in as a user would, places the five cards and prints what each shows.
 */
public class Launch extends Harness {
    /**
     * Keeps only visible TextViews with text, in layout order, so hidden and blank fields stay out
     * of the printout.
     */
    static void show(String title, View root) {
        List<String> lines = new ArrayList<>();
        for (TextView t : all(root, TextView.class))
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) lines.add(t.getText().toString());
        System.out.println("== " + title + "\n  " + String.join("\n  ", lines));
    }

    @Test public void run() throws Exception {
        System.out.println("store server stand-in: " + System.getProperty("storecard.api"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("MainActivity", main.getWindow().getDecorView());
        List<EditText> f = all(main.getWindow().getDecorView(), EditText.class);
        f.get(0).setText(System.getProperty("phone", "13800000001"));
        f.get(1).setText(System.getProperty("pass", "123456"));
        button(main, "登录").performClick();
        // The sign-in form's EditTexts disappear once sign-in completes, and that serves as the
        // signal to go on.
        until(() -> all(main.getWindow().getDecorView(), EditText.class).isEmpty());
        show("MainActivity, signed in", main.getWindow().getDecorView());
        // Staff numbers 1 and 2 give the permission card entries to show.
        Api.savePermGhs(ctx, "1 2");
        int card = place(CardWidget.class, R.layout.widget_card), grid = place(GridWidget.class, R.layout.widget_grid),
                perm = place(PermWidget.class, R.layout.perm_card), member = place(MemberWidget.class, R.layout.member_card),
                sup = place(SupplierWidget.class, R.layout.supplier_card);
        // create() runs only the service's onCreate. The 400 ms of looper time lets the work it
        // posts run.
        Robolectric.buildService(RefreshService.class).create();   // the service the cards ask for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // what vip.html and sup.html hand to the app after their own sign-in
        page(Robolectric.buildActivity(MemberEntryActivity.class).setup().get(), "setVipPhone", System.getProperty("member", "13811112222"));
        // The JSON holds what the supplier page hands over: tenant, supplier, an id and a token in
        // the same "tenant|…" form as staff tokens.
        page(Robolectric.buildActivity(SupplierEntryActivity.class).setup().get(), "saveSupSession",
                "{\"tenant\":\"S01\",\"sup\":\"G01\",\"mid\":\"1\",\"token\":\"S01|sup-G01\"}");
        // Each condition watches a field that changes only once data has arrived: the amount
        // leaves its "—" placeholder, the first grid cell gains text, the permission title names a
        // staff number, the member phone is masked, and the supplier figure has a decimal point.
        until(() -> !text(card, R.id.w_amount).equals("—") && text(grid, R.id.w_g_1).length() > 0
                && text(perm, R.id.p_title).contains("工号") && text(member, R.id.m_phone).contains("*")
                && text(sup, R.id.s_today).contains("."));
        show("CardWidget", widgets().getViewFor(card));
        show("GridWidget", widgets().getViewFor(grid));
        show("PermWidget", widgets().getViewFor(perm));
        show("MemberWidget", widgets().getViewFor(member));
        show("SupplierWidget", widgets().getViewFor(sup));
    }
}
