/*
 * Builds its screens in code and switches between a login form and a home menu by replacing the
 * whole content view. onCreate and onNewIntent both go through handle, which may start an update
 * check and then chooses a screen from the relogin extra and whether any store is saved. After a
 * successful login, it starts RefreshService. If the intent asked for relogin, it also reopens the
 * board for relogin_tenant and relogin_go and replaces the intent so that branch does not repeat.
 */
package com.solbeno.storecard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 首页：未登录时手机号+密码登录；已登录时显示当前门店和看板/销售开单/设置入口。
 *  带 relogin 时登录成功后回到指定店铺的看板；带 autoUpdate 时检查新版并弹安装页。 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs on every creation, independent of the autoUpdate extra handled in handle.
        AutoUpdate.check(this);
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets showLogin and the login callback read this intent's extras
        // instead of the old ones.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent it) {
        if (it.getBooleanExtra("autoUpdate", false)) {
            // The check does network I/O, so it runs off the UI thread. The result array is
            // ordered url, name, notes, while UpdateInstaller.start takes name, url, notes.
            new Thread(() -> {
                String[] r = Api.checkUpdate(this);
                if (r != null) runOnUiThread(() -> UpdateInstaller.start(this, r[1], r[0], r[2]));
            }, "xc-upd-notice").start();
        }
        // The relogin extra forces the login form even when stores are still saved.
        if (it.getBooleanExtra("relogin", false) || !Api.hasLogin(this)) showLogin(); else showHome();
    }

    private LinearLayout page() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels; for example, a density of 2.75 gives 44 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        // Each call replaces the whole screen, dropping the previous page's views and listeners.
        setContentView(box);
        return box;
    }

    private void showLogin() {
        LinearLayout box = page();
        TextView title = new TextView(this);
        title.setText(getIntent().getBooleanExtra("relogin", false) ? "登录已失效，请重新登录" : "员工登录");
        title.setTextSize(18);
        box.addView(title);
        EditText phone = new EditText(this);
        phone.setHint("手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // Prefills the phone saved by the last successful login, which logout keeps.
        phone.setText(Api.cfg(this).getString("phone", ""));
        box.addView(phone);
        EditText pass = new EditText(this);
        pass.setHint("密码");
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(pass);
        Button go = new Button(this);
        go.setText("登录");
        go.setOnClickListener(v -> {
            // The phone is trimmed but the password is sent exactly as typed.
            String u = phone.getText().toString().trim(), p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) { toast("手机号和密码都要填"); return; }
            // The button stays disabled until the login thread reports back, so a second tap
            // cannot start another request.
            go.setEnabled(false);
            new Thread(() -> {
                String err = Api.login(this, u, p);
                runOnUiThread(() -> {
                    go.setEnabled(true);
                    if (err != null) { toast(err); return; }
                    RefreshService.ensure(this);
                    Intent it = getIntent();
                    if (it.getBooleanExtra("relogin", false)) {
                        startActivity(new Intent(this, BoardActivity.class)
                                .putExtra("tenant", it.getStringExtra("relogin_tenant"))
                                .putExtra("go", it.getStringExtra("relogin_go")));
                        // Without this reset, a later login on the same screen would reopen the
                        // board again and showLogin would keep the relogin title.
                        setIntent(new Intent(this, MainActivity.class));
                    }
                    showHome();
                });
            }, "xc-login").start();
        });
        box.addView(go);
    }

    private void showHome() {
        LinearLayout box = page();
        TextView store = new TextView(this);
        Api.Store s = Api.curStore(this);
        // With no saved store, the label ends with an empty name.
        store.setText("当前门店：" + (s == null ? "" : s.name + "（" + s.code + "）"));
        store.setTextSize(18);
        box.addView(store);
        box.addView(button("进入看板", BoardActivity.class));
        box.addView(button("销售开单", SalesEntryActivity.class));
        box.addView(button("设置", SettingsActivity.class));
    }

    private Button button(String label, Class<?> target) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> startActivity(new Intent(this, target)));
        return b;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
