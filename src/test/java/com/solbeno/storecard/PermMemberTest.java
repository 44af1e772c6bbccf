/*
 * Covers the permission and member cards and the QR helpers in Api. The permission card cycles
 * through the saved staff numbers: it shows a QR for a number that has a card and a message for
 * one that hasn't. The member card waits for a phone saved through the member page's bridge. It
 * then shows the masked phone and a coloured QR, toggles the QR off and on, and its two pay
 * buttons start other apps by intent.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PermMemberTest extends Harness {
    Bitmap image(int id, int view) {
        ImageView v = widgets().getViewFor(id).findViewById(view);
        return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test public void thePermissionCardShowsEachNumbersQrAndStepsToTheNext() throws Exception {
        login();
        Api.savePermGhs(ctx, "1 3");
        int id = place(PermWidget.class, R.layout.perm_card);
        until(() -> text(id, R.id.p_title).equals("🛡 工号 1 李小红"));
        Bitmap qr = image(id, R.id.p_qr);
        // The QR is cropped, so its top-left pixel is a dark module and its width stays under 240
        // px.
        assertTrue(qr.getWidth() < 240 && qr.getPixel(0, 0) == Color.BLACK);
        click(id, R.id.p_title);
        // Staff number 3 has no card, so the title turns generic and the info line says so. The
        // next tap wraps back to number 1.
        until(() -> text(id, R.id.p_info).equals("该工号未开权限卡"));
        assertEquals("🛡 权限卡", text(id, R.id.p_title));
        click(id, R.id.p_title);
        until(() -> text(id, R.id.p_title).equals("🛡 工号 1 李小红"));
    }

    @Test public void theMemberCardShowsTheColouredQrTogglesAndStartsPay() throws Exception {
        int id = place(MemberWidget.class, R.layout.member_card);
        until(() -> text(id, R.id.m_name).equals("还没设手机号（打开App设置）"));
        MemberEntryActivity page = Robolectric.buildActivity(MemberEntryActivity.class).setup().get();
        page(page, "setVipPhone", "13811112222");
        until(() -> text(id, R.id.m_name).equals("张会员"));
        assertEquals("138****2222", text(id, R.id.m_phone));
        // The member QR is drawn in 0xFFB8860B instead of black, so its corner pixel has that
        // colour.
        assertEquals(0xFFB8860B, image(id, R.id.m_qr).getPixel(0, 0));

        click(id, R.id.m_left);
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.m_qr).getVisibility());
        assertEquals(View.VISIBLE, widgets().getViewFor(id).findViewById(R.id.m_qr_off).getVisibility());
        click(id, R.id.m_left);
        until(() -> widgets().getViewFor(id).findViewById(R.id.m_qr).getVisibility() == View.VISIBLE);

        Application app = (Application) ctx;
        click(id, R.id.m_pay_ali);
        assertEquals("alipayqr", shadowOf(app).getNextStartedActivity().getData().getScheme());
        click(id, R.id.m_pay_wx);
        Intent wx = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.offlinewallet.pay.PayCodeUI", wx.getComponent().getClassName());
    }

    @Test public void qrHelpersCropToTheDarkBoxAndRecolour() {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // A checkerboard on white where (x+y) is even. At y=5 the dark pixels sit at x=5..11, and
        // at y=6 at x=4..10, so the dark box spans x 4..11 and y 5..9, i.e. 8×5. Its (0,0) is
        // (4,5), which is white, and its (1,0) is (5,5), which is dark and turns red.
        for (int y = 5; y < 10; y++) for (int x = 4; x < 12; x++) if ((x + y) % 2 == 0) b.setPixel(x, y, Color.BLACK);
        Bitmap c = Api.cropQr(b);
        assertEquals(8, c.getWidth());
        assertEquals(5, c.getHeight());
        Bitmap r = Api.recolorQr(c, Color.RED);
        assertEquals(Color.WHITE, r.getPixel(0, 0));
        assertEquals(Color.RED, r.getPixel(1, 0));
    }

    @Test public void staffNumbersSplitOnCommasAndSpaces() {
        // The input mixes an ASCII comma, spaces, a full-width comma, doubled spaces and trailing
        // commas, and the empty pieces are dropped.
        Api.savePermGhs(ctx, " 1, 2，3  4,,");
        assertArrayEquals(new String[]{"1", "2", "3", "4"}, Api.permGhs(ctx));
    }
}
