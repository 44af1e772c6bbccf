/*
 * Checks the address BoardActivity loads into its WebView, which it builds from the intent extras.
 * open() launches the activity with one named extra plus "go" and returns the WebView's last
 * loaded URL. Each test signs in first so that stored store tokens exist.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BoardActivityTest extends Harness {
    String open(String key, String value, String go) {
        BoardActivity b = Robolectric.buildActivity(BoardActivity.class, new Intent(ctx, BoardActivity.class)
                .putExtra(key, value).putExtra("go", go)).setup().get();
        return shadowOf(first(b, WebView.class)).getLastLoadedUrl();
    }

    @Test public void theBoardOpensForTheTenantGivenOrTheSupplierLinkOrAWhitelistedUrl() throws Exception {
        login();
        // The stored token uses a '|' separator, and the loaded URL carries it percent-encoded as
        // %7C, so the expected prefix encodes it the same way.
        String token = Api.stores(ctx)[1].token.replace("|", "%7C");
        assertTrue(open("tenant", "S02", "pq").startsWith(
                "https://www.shop-board.example/jqr/web/h5/board.html?tenant=S02&token=" + token + "&go=pq&_r="));
        // S09 is not among the signed-in stores. The address then turns to the supplier page with
        // go=goods and no token.
        assertTrue(open("tenant", "S09", "pq").startsWith(
                "https://www.shop-board.example/jqr/web/h5/sup.html?tenant=S09&go=goods&_r="));
        String page = "https://www.shop-board.example/jqr/web/h5/notice.html?open=x";
        assertEquals(page, open("url", page, null));
    }

    @Test public void anOldTokenIsRenewedBySilentLoginForTheStoreAsked() throws Exception {
        login();   // S01 is the current store; the board asked for is S02
        // Overwrites S02 and its token in the stored list with "legacy", so the activity has to
        // obtain a fresh "S02|…" token for the tenant asked for.
        Api.cfg(ctx).edit().putString("stores", Api.cfg(ctx).getString("stores", "").replaceAll("S02\\|\\w+", "legacy")).apply();
        assertTrue(open("tenant", "S02", null).contains("tenant=S02&token=S02%7C"));
        assertTrue(Api.stores(ctx)[1].token.startsWith("S02|"));
    }
}
