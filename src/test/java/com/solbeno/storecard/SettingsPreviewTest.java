/*
 * Drives SettingsActivity and CardPreviewActivity while placed widgets show the effects. The first
 * test covers switching stores through the store_box buttons and the "cur" preference, turning off
 * the per-bill figure, saving staff numbers, and fetching a permission card whose dialog can renew
 * the code. The second covers the pin menu, a cancelled scan, the refresh toast and the
 * battery-optimisation request. The third covers sign-out, which clears login and supplier session
 * but keeps the phone. The last covers the preview of the five cards with their pin buttons.
 */
package com.solbeno.storecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SettingsPreviewTest extends Harness {
    SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    String state(Activity a) { return ((TextView) a.findViewById(R.id.set_state)).getText().toString(); }

    @Test public void storesSwitchesStaffNumbersAndThePermissionCard() throws Exception {
        login();
        int card = place(CardWidget.class, R.layout.widget_card);
        SettingsActivity s = open();
        LinearLayout box = s.findViewById(R.id.store_box);
        // The current store's button carries the ● mark. Tapping the second button moves the mark
        // and stores index 1 in "cur".
        assertEquals("● 样板门店A（S01）", ((Button) box.getChildAt(0)).getText().toString());
        box.getChildAt(1).performClick();
        assertEquals(1, Api.cfg(ctx).getInt("cur", 0));
        assertEquals("● 样板门店B（S02）", ((Button) box.getChildAt(1)).getText().toString());
        // The placed card follows the switch to store B without being tapped.
        until(() -> text(card, R.id.w_amount).equals("800.00"));
        assertEquals("400.0", text(card, R.id.w_per));
        ((CheckBox) s.findViewById(R.id.ck_per)).performClick();
        // After the checkbox, the per-bill field shows its placeholder while the amount stays, so
        // only that figure is turned off.
        until(() -> text(card, R.id.w_per).equals("—") && text(card, R.id.w_amount).equals("800.00"));

        ((EditText) s.findViewById(R.id.in_permghs)).setText("1, 2");
        s.findViewById(R.id.btn_permghs).performClick();
        assertArrayEquals(new String[]{"1", "2"}, Api.permGhs(ctx));
        s.findViewById(R.id.btn_perm).performClick();
        // The card is fetched for the first saved staff number, 1.
        until(() -> state(s).equals("权限卡已取（工号 1）"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<TextView> texts = all(d.getWindow().getDecorView(), TextView.class);
        assertTrue(texts.stream().anyMatch(t -> t.getText().toString().equals("🛡 权限卡 · 工号 1 李小红")));
        assertTrue(all(d.getWindow().getDecorView(), ImageView.class).stream().anyMatch(i -> i.getDrawable() != null));
        // The neutral button asks for a new code, and the state line then says the code was
        // renewed.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> state(s).equals("权限卡已取（工号 1，已换新码）"));
    }

    @Test public void pinScanTestRefreshAndKeepAlive() throws Exception {
        SettingsActivity s = open();
        ShadowActivity sa = shadowOf(s);
        s.findViewById(R.id.btn_pin).performClick();
        // Item 0 of the pin dialog opens CardPreviewActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(CardPreviewActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        widgets().setRequestPinAppWidgetSupported(false);
        s.findViewById(R.id.btn_pin).performClick();
        // With pinning unsupported, item 3 answers with a toast on adding the permission card by
        // hand.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("这台手机要手动加一次：长按桌面空白 → 小组件 → 找「🛡 权限卡 · 扫码授权」", ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
        // The scanner is started for result with request code 77. A cancelled result only brings a
        // toast.
        assertEquals(77, scan.requestCode);
        sa.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("没扫到（已取消）", ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.btn_refresh).performClick();
        assertEquals("桌面卡刷新中…", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.btn_keep).performClick();
        // The keep-alive button asks the system to exempt the app from battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sa.getNextStartedActivity().getAction());
    }

    @Test public void logoutSignsOutAndTheStaffAndSupplierCardsSaySo() throws Exception {
        login();
        // Gives logout a supplier session to clear.
        Api.cfg(ctx).edit().putString("sup_session", "{}").apply();
        int card = place(CardWidget.class, R.layout.widget_card), sup = place(SupplierWidget.class, R.layout.supplier_card);
        SettingsActivity s = open();
        s.findViewById(R.id.btn_logout).performClick();
        assertFalse(Api.hasLogin(ctx));
        assertEquals("", Api.cfg(ctx).getString("sup_session", ""));
        // Logout keeps the phone number for the next sign-in.
        assertEquals("13800000001", Api.cfg(ctx).getString("phone", ""));
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Both cards switch to signed-out text without being tapped.
        until(() -> text(card, R.id.w_line1).equals("打开App先登录") && text(sup, R.id.s_info).equals("打开App登录后显示"));
        assertEquals("打开App登录", text(card, R.id.w_store));
    }

    @Test public void thePreviewDrawsFiveCardsAndPinsOrSaysHow() throws Exception {
        login();
        Api.cfg(ctx).edit().putString("vip_phone", "13811112222").apply();
        CardPreviewActivity p = Robolectric.buildActivity(CardPreviewActivity.class).setup().get();
        List<Button> pins = all(p.getWindow().getDecorView(), Button.class);
        // One pin button per previewed card, in layout order; the test uses the first and the
        // last.
        assertEquals(5, pins.size());
        assertEquals("138****2222", ((TextView) p.findViewById(R.id.m_phone)).getText().toString());
        until(() -> ((ImageView) p.findViewById(R.id.p_qr)).getDrawable() != null);
        widgets().setRequestPinAppWidgetSupported(true);
        pins.get(0).performClick();
        // With pinning supported, the toast points to the system prompt. With it unsupported, the
        // last button gives manual steps instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("点系统弹窗里的「添加」就上桌面"));
        widgets().setRequestPinAppWidgetSupported(false);
        pins.get(4).performClick();
        assertEquals("这台设备要手动加：长按桌面空白 → 窗口小部件 → 新创服务", ShadowToast.getTextOfLatestToast());
    }
}
