/*
 * Keeps the app's local state in one private SharedPreferences file and wraps the JSON calls this
 * app makes to its server. Login writes the store list (code, name, token) into that file. Most
 * later calls read a store back, either through curStore or through a per-widget binding key, and
 * turn it into the tenant/token credential they POST. Every request goes through postJson, which
 * returns null on any failure. Each caller therefore turns null or ok=false into an empty result,
 * a result carrying a message, or null, rather than throwing. Widget bindings, quick cells,
 * permission-card numbers and update state live as plain keys in the same file.
 */
package com.solbeno.storecard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** App 客户端：本地配置、店铺与卡片绑定、服务端接口、二维码位图处理。 */
public class Api {

    /**
     * All keys read or written in this class live in this one file, and other classes write keys
     * such as vip_phone and sup_session into it directly.
     */
    public static SharedPreferences cfg(Context ctx) {
        return ctx.getSharedPreferences("storecard", Context.MODE_PRIVATE);
    }

    /* ========== 店铺 ========== */
    public static class Store {
        /**
         * Fields start empty, matching the optString defaults used when parsing, so a store read
         * back from storage has non-null strings.
         */
        public String code = "", name = "", token = "";
    }

    /**
     * Parses the stored JSON on every call with no cache, so callers always see the latest saved
     * list. If parsing fails partway, the stores added before the exception are still returned,
     * and a missing key yields an empty array.
     */
    public static Store[] stores(Context ctx) {
        List<Store> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(cfg(ctx).getString("stores", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Store s = new Store();
                s.code = o.optString("code", ""); s.name = o.optString("name", ""); s.token = o.optString("token", "");
                out.add(s);
            }
        } catch (Exception ignore) {}
        return out.toArray(new Store[0]);
    }

    private static void saveStores(Context ctx, JSONArray a) {
        cfg(ctx).edit().putString("stores", a.toString()).apply();
    }

    public static Store curStore(Context ctx) {
        Store[] st = stores(ctx);
        if (st.length == 0) return null;
        // The saved index falls back to the first store when it is out of range. For example, with
        // 3 stores and cur=5 this returns stores[0].
        int i = cfg(ctx).getInt("cur", 0);
        return st[i >= 0 && i < st.length ? i : 0];
    }

    public static Store storeForBoard(Context ctx) { return curStore(ctx); }

    public static boolean hasLogin(Context ctx) { return stores(ctx).length > 0; }

    /** 去掉一家店，返回剩几家。 */
    public static int shrinkStore(Context ctx, String code) {
        // Every entry whose code matches is dropped and the rest are rewritten. A result of 0
        // means no stores remain, so hasLogin turns false. The saved cur index is left as is;
        // curStore's range check then falls back to the first store.
        JSONArray keep = new JSONArray();
        for (Store s : stores(ctx)) {
            if (s.code.equals(code)) continue;
            keep.put(storeJson(s));
        }
        saveStores(ctx, keep);
        return keep.length();
    }

    private static JSONObject storeJson(Store s) {
        try { return new JSONObject().put("code", s.code).put("name", s.name).put("token", s.token); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** 退出：清店铺、密码和供应商会话，手机号保留。 */
    public static void logout(Context ctx) {
        // The phone key survives so the login form can prefill it. Widget bindings and cached
        // quick cells are not touched.
        cfg(ctx).edit().remove("stores").remove("pass").remove("sup_session").apply();
    }

    /** 登录成功返回 null，否则返回提示。密码被拒时置 pass_stale。 */
    public static String login(Context ctx, String phone, String pass) {
        try {
            // A response with ok=false marks the password stale. That blocks maybeRelogin until a
            // later successful login removes the flag.
            JSONObject r = postJson("/h5/api/login", new JSONObject().put("phone", phone).put("pass", pass));
            // A null response means a network or parse failure, which does not mark the password
            // stale.
            if (r == null) return "连不上服务器，稍后再试";
            if (!r.optBoolean("ok")) {
                cfg(ctx).edit().putBoolean("pass_stale", true).apply();
                return r.optString("msg", "登录失败");
            }
            JSONArray a = r.optJSONArray("stores");
            // An ok response without a stores array saves an empty list, so hasLogin stays false
            // even though the login succeeded.
            saveStores(ctx, a != null ? a : new JSONArray());
            // The phone and password are kept so maybeRelogin can repeat this call later without
            // the user.
            cfg(ctx).edit().putString("phone", phone).putString("pass", pass).remove("pass_stale").apply();
            return null;
        } catch (Exception e) { return "登录失败：" + e.getMessage(); }
    }

    public static boolean silentLoginAllowed(Context ctx) {
        return !cfg(ctx).getBoolean("pass_stale", false);
    }

    /** 有旧 token（不带 "|"）时用保存的手机号和密码静默重登。 */
    public static void maybeRelogin(Context ctx) {
        boolean old = false;
        // One store whose token lacks "|" is enough to trigger a full relogin, and that relogin
        // replaces the whole store list.
        for (Store s : stores(ctx)) if (!s.token.contains("|")) old = true;
        String u = cfg(ctx).getString("phone", ""), p = cfg(ctx).getString("pass", "");
        if (old && u.length() > 0 && p.length() > 0 && silentLoginAllowed(ctx)) login(ctx, u, p);
    }

    public static boolean isAuthError(String msg) {
        // The check matches a fixed phrase inside the server's message text, so it depends on the
        // wording of that message.
        return msg != null && msg.contains("登录已失效");
    }

    /* ========== 卡片绑定 ========== */
    public static Store widStore(Context ctx, int id) {
        // An unbound widget follows curStore. A bound widget whose store has since been removed
        // gets null from storeByCode rather than falling back.
        String code = cfg(ctx).getString("wid_" + id, "");
        return code.length() == 0 ? curStore(ctx) : storeByCode(ctx, code);
    }

    public static Store storeByCode(Context ctx, String code) {
        for (Store s : stores(ctx)) if (s.code.equals(code)) return s;
        return null;
    }

    public static void switchWidStore(Context ctx, int id) {
        Store[] st = stores(ctx);
        if (st.length == 0) return;
        Store cur = widStore(ctx, id);
        int i = -1;
        // If the current store is not found, i stays -1 and (i+1)%n picks the first store. With 3
        // stores and the widget on index 2, the next one is (2+1)%3=0. If codes repeat, the last
        // match wins.
        for (int k = 0; k < st.length; k++) if (cur != null && st[k].code.equals(cur.code)) i = k;
        cfg(ctx).edit().putString("wid_" + id, st[(i + 1) % st.length].code).apply();
    }

    public static void clearWidStore(Context ctx, int id) {
        cfg(ctx).edit().remove("wid_" + id).apply();
    }

    private static JSONObject cred(Store s) throws Exception {
        // This tenant/token pair is the credential body that every per-store endpoint below starts
        // from.
        return new JSONObject().put("tenant", s.code).put("token", s.token);
    }

    /* ========== 员工速览卡 ========== */
    public static class Realtime {
        public boolean ok;
        public String msg = "", store = "", asOf = "", yAmt = "", pAmt = "";
        public double amount;
        public int bills;
    }

    public static class Extras {
        public String profit = "", profitRate = "", profitNote = "", monthSales = "", alertLine = "";
    }

    public static Realtime realtime(Context ctx, Store s) {
        Realtime rt = new Realtime();
        try {
            JSONObject r = postJson("/h5/api/realtime", cred(s));
            // With no response, ok stays false and only the message is set, so callers can show it
            // directly.
            if (r == null) { rt.msg = "网络不通"; return rt; }
            rt.ok = r.optBoolean("ok");
            rt.msg = r.optString("msg", "");
            rt.store = r.optString("store", "");
            rt.amount = r.optDouble("amount", 0);
            rt.bills = r.optInt("bills", 0);
            rt.asOf = r.optString("last", "");
        } catch (Exception e) { rt.msg = "取数失败"; }
        return rt;
    }

    /** {昨日全天, 昨日截至此刻}，取不到返回 null。 */
    public static String[] dayAmounts(Context ctx, Store s) {
        try {
            JSONObject r = postJson("/h5/api/day-amounts", cred(s));
            if (r == null || !r.optBoolean("ok")) return null;
            // Returns yesterday's total first and yesterday up to this moment second, both already
            // formatted for display. A missing key is treated as 0.
            return new String[]{CardWidget.fmtAmount(r.optDouble("yesterday", 0)),
                    CardWidget.fmtAmount(r.optDouble("until_now", 0))};
        } catch (Exception e) { return null; }
    }

    public static Extras cardExtras(Context ctx, Store s) {
        Extras ex = new Extras();
        try {
            JSONObject r = postJson("/h5/api/card-extras", cred(s));
            if (r == null || !r.optBoolean("ok")) return ex;
            // Profit fields are filled only when the server sends profit_rate, so they stay empty
            // otherwise.
            if (r.has("profit_rate")) {
                ex.profit = CardWidget.fmtAmount(r.optDouble("profit", 0));
                // Locale.CHINA keeps the decimal separator a dot, so for example 12.3 becomes
                // "12.30%".
                ex.profitRate = String.format(Locale.CHINA, "%.2f%%", r.optDouble("profit_rate", 0));
            }
            ex.profitNote = r.optString("profit_note", "");
            ex.monthSales = CardWidget.fmtAmount(r.optDouble("month", 0));
            // For example, expiring=3 and out_of_stock=0 give a one-item line, and when both are 0
            // alertLine stays empty.
            int exp = r.optInt("expiring", 0), out = r.optInt("out_of_stock", 0);
            List<String> al = new ArrayList<>();
            if (exp > 0) al.add("临期 " + exp);
            if (out > 0) al.add("缺货 " + out);
            ex.alertLine = android.text.TextUtils.join(" · ", al);
        } catch (Exception ignore) {}
        return ex;
    }

    /** 拉这家店的快捷格：go 存 quicks_<code>，名字同序存 quicknames_<code>。 */
    public static void cardQuicks(Context ctx, Store s) {
        if (s == null) return;
        try {
            JSONObject r = postJson("/h5/api/card-quicks", cred(s));
            // On any failure the method returns before writing, so the previously cached cells
            // stay in place.
            JSONArray a = r == null || !r.optBoolean("ok") ? null : r.optJSONArray("items");
            if (a == null) return;
            List<String> go = new ArrayList<>(), names = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                // go and name are appended at the same index, so GridWidget can pair them by
                // position after splitting on commas.
                go.add(a.getJSONObject(i).optString("go", ""));
                names.add(a.getJSONObject(i).optString("name", ""));
            }
            cfg(ctx).edit().putString("quicks_" + s.code, android.text.TextUtils.join(",", go))
                    .putString("quicknames_" + s.code, android.text.TextUtils.join(",", names)).apply();
        } catch (Exception ignore) {}
    }

    private static String enc(String v) {
        // A null value encodes as an empty string.
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); } catch (Exception e) { return ""; }
    }

    public static String boardUrl(Context ctx, Store s, String go) {
        // The go parameter is added only when non-empty. The trailing millisecond timestamp makes
        // each generated URL differ from one taken in another millisecond.
        return "https://www.shop-board.example/jqr/web/h5/board.html?tenant=" + enc(s.code)
                + "&token=" + enc(s.token) + (go != null && go.length() > 0 ? "&go=" + enc(go) : "")
                + "&_r=" + System.currentTimeMillis();
    }

    /* ========== 权限卡 ========== */
    public static class Perm {
        public boolean ok, regenerated;
        public String msg = "", gh = "", name = "", qrB64 = "";
    }

    public static Perm permCard(Context ctx, boolean regen) { return permCard(ctx, "", regen); }

    /**
     * Uses the app's current store, not a widget binding. The one-argument overload sends an empty
     * gh.
     */
    public static Perm permCard(Context ctx, String gh, boolean regen) {
        Perm p = new Perm();
        Store s = curStore(ctx);
        if (s == null) { p.msg = "打开App先登录"; return p; }
        try {
            JSONObject r = postJson("/h5/api/perm-card", cred(s).put("gh", gh).put("regenerate", regen));
            if (r == null) { p.msg = "网络不通"; return p; }
            p.ok = r.optBoolean("ok");
            p.msg = r.optString("msg", "");
            // If the response omits gh, the requested gh is kept.
            p.gh = r.optString("gh", gh);
            p.name = r.optString("name", "");
            p.qrB64 = r.optString("qr", "");
            p.regenerated = r.optBoolean("regenerated");
        } catch (Exception e) { p.msg = "取权限卡失败"; }
        return p;
    }

    public static String[] permGhs(Context ctx) {
        String v = cfg(ctx).getString("perm_ghs", "");
        // An empty string is handled separately because "".split(",") would give one empty
        // element.
        return v.length() == 0 ? new String[0] : v.split(",");
    }

    /** 按逗号和空白拆开保存。 */
    public static void savePermGhs(Context ctx, String text) {
        List<String> out = new ArrayList<>();
        // The split accepts the ASCII comma, the full-width comma and any whitespace, and empty
        // pieces are dropped. For example, "a, b，c" is stored as "a,b,c".
        for (String g : text.split("[,，\\s]+")) if (g.length() > 0) out.add(g);
        cfg(ctx).edit().putString("perm_ghs", android.text.TextUtils.join(",", out)).apply();
    }

    public static String permWidGh(Context ctx, int id) {
        String[] ghs = permGhs(ctx);
        // An unbound widget shows the first saved number, or an empty string when none are saved.
        return cfg(ctx).getString("permgh_" + id, ghs.length > 0 ? ghs[0] : "");
    }

    public static void switchPermWidGh(Context ctx, int id) {
        String[] ghs = permGhs(ctx);
        if (ghs.length == 0) return;
        // indexOf gives -1 when the bound number is no longer in the list, so the next one is
        // ghs[0]. With 3 numbers and the widget on index 2, the next is (2+1)%3=0.
        int i = java.util.Arrays.asList(ghs).indexOf(permWidGh(ctx, id));
        cfg(ctx).edit().putString("permgh_" + id, ghs[(i + 1) % ghs.length]).apply();
    }

    public static void clearPermWidGh(Context ctx, int id) {
        cfg(ctx).edit().remove("permgh_" + id).apply();
    }

    /* ========== 会员卡 ========== */
    public static String vipPhone(Context ctx) { return cfg(ctx).getString("vip_phone", ""); }

    public static String maskPhone(String p) {
        // Values shorter than 7 characters are returned unchanged. An 11-digit value such as
        // 12345678901 becomes 123****8901.
        return p.length() < 7 ? p : p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    public static class MemberQr {
        public boolean ok;
        public String msg = "", name = "", qrB64 = "";
    }

    /**
     * Sends only the phone, with no store credential.
     */
    public static MemberQr memberQr(String phone) {
        MemberQr m = new MemberQr();
        try {
            JSONObject r = postJson("/h5/api/member-qr", new JSONObject().put("phone", phone));
            if (r == null) { m.msg = "网络不通"; return m; }
            m.ok = r.optBoolean("ok");
            m.msg = r.optString("msg", "");
            m.name = r.optString("name", "");
            m.qrB64 = r.optString("qr", "");
        } catch (Exception e) { m.msg = "取会员码失败"; }
        return m;
    }

    /* ========== 二维码位图 ========== */
    private static boolean dark(int c) {
        // A pixel counts as dark when it is more than half opaque and its RGB sum is below 384, an
        // average under 128. For example, grey (100,100,100) sums to 300 and is dark, while a
        // transparent pixel never is.
        return Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384;
    }

    /** 裁到深色像素的外框。 */
    public static Bitmap cropQr(Bitmap b) {
        // The left and top bounds start at the far edge and the right and bottom at -1, so each
        // dark pixel can only widen the box.
        int w = b.getWidth(), h = b.getHeight(), l = w, t = h, r = -1, btm = -1;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (dark(px[y * w + x])) { l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); btm = Math.max(btm, y); }
        // If no dark pixel is found, r stays -1 and the original bitmap is returned. Dark pixels
        // spanning x 10..89 give a width of 89-10+1=80.
        return r < 0 ? b : Bitmap.createBitmap(b, l, t, r - l + 1, btm - t + 1);
    }

    /** 深色像素换成 color，其余白色。 */
    public static Bitmap recolorQr(Bitmap b, int color) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) px[i] = dark(px[i]) ? color : Color.WHITE;
        // The output has the same size as the input, and transparent pixels come out white rather
        // than transparent.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /* ========== 通知 ========== */
    public static JSONObject noticeCred(Context ctx) {
        Store s = curStore(ctx);
        // Returns null when no store is saved, and notices treats that as a failed request.
        try { return s == null ? null : cred(s); } catch (Exception e) { return null; }
    }

    public static class Notice {
        public long id;
        public boolean read;
        public String type = "", title = "", body = "", deeplink = "";
    }

    public static class NoticeResp {
        public boolean ok;
        public int badge;
        public List<Notice> items = new ArrayList<>();
    }

    public static NoticeResp notices(Context ctx, boolean badgeOnly) {
        NoticeResp out = new NoticeResp();
        try {
            JSONObject c = noticeCred(ctx);
            // Without a credential, no request is made and the result keeps ok=false.
            JSONObject r = c == null ? null : postJson("/h5/api/notices", c.put("badge_only", badgeOnly));
            if (r == null || !r.optBoolean("ok")) return out;
            out.ok = true;
            out.badge = r.optInt("badge", 0);
            JSONArray a = r.optJSONArray("items");
            // A missing items array leaves the list empty while the badge count is still set.
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Notice n = new Notice();
                n.id = o.optLong("id"); n.read = o.optBoolean("read");
                n.type = o.optString("type", ""); n.title = o.optString("title", "");
                n.body = o.optString("body", ""); n.deeplink = o.optString("deeplink", "");
                out.items.add(n);
            }
        } catch (Exception ignore) {}
        return out;
    }

    public static String noticeCenterUrl(Context ctx, String deeplink) {
        Store s = curStore(ctx);
        // With no store, the tenant and token are sent empty instead of the method failing.
        return "https://www.shop-board.example/jqr/web/h5/notice.html?tenant=" + enc(s == null ? "" : s.code)
                + "&token=" + enc(s == null ? "" : s.token) + "&open=" + enc(deeplink);
    }

    /* ========== 供应商 ========== */
    /** 供应商在另一家店的凭证 {sup, mid, token}，拿不到返回 null。 */
    public static JSONObject supCred(Context ctx, String tenant, String sup, String mid, String token, String code) {
        try {
            JSONObject r = postJson("/h5/api/sup-cred", new JSONObject().put("tenant", tenant).put("sup", sup)
                    .put("mid", mid).put("token", token).put("target", code));
            // On success, the whole response object is returned, so callers read the credential
            // fields from it.
            return r != null && r.optBoolean("ok") ? r : null;
        } catch (Exception e) { return null; }
    }

    /* ========== 更新 ========== */
    private static int versionCode(Context ctx) {
        // Returns 0 if the package lookup fails.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    /** 有新版返回 {url, 版本名, 说明}，否则 null；最新版本号存 updLatest。 */
    public static String[] checkUpdate(Context ctx) {
        try {
            JSONObject r = postJson("/h5/api/app-version", new JSONObject());
            if (r == null || !r.optBoolean("ok")) return null;
            int code = r.optInt("code", 0);
            String name = r.optString("name", "");
            // The latest version is saved before the comparison, so pendingUpdate can report it
            // later without a network call.
            cfg(ctx).edit().putInt("updLatest", code).putString("updLatestName", name).apply();
            // Returns null when the server's code equals or is below the installed code.
            if (code <= versionCode(ctx)) return null;
            return new String[]{r.optString("url", ""), name, r.optString("notes", "")};
        } catch (Exception e) { return null; }
    }

    /** 已知有更新且还没装上时返回 {版本名}。 */
    public static String[] pendingUpdate(Context ctx) {
        // Until checkUpdate has stored a value, the default 0 never exceeds the installed code, so
        // nothing is pending.
        if (cfg(ctx).getInt("updLatest", 0) <= versionCode(ctx)) return null;
        return new String[]{cfg(ctx).getString("updLatestName", "")};
    }

    public static void wipeWebStorage(Context ctx) {
        try {
            // Clears all WebView cookies and web storage for the app. Any exception is swallowed.
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
        } catch (Exception ignore) {}
    }

    /* ========== 网络 ========== */
    /** POST JSON 到服务端，返回应答 JSON；网络或解析失败返回 null。 */
    public static JSONObject postJson(String path, JSONObject body) {
        try {
            // The base address can be overridden with the storecard.api system property; otherwise
            // the built-in server is used.
            URL u = new URL(System.getProperty("storecard.api", "https://www.storecard.example") + path);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            // The connect timeout is 8 s and the read timeout 15 s, so a stalled server turns into
            // null within those limits.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }
            // A non-2xx status makes getInputStream throw, and a body that is not JSON fails to
            // parse. Both paths end in null.
            return new JSONObject(new String(readAll(c.getInputStream()), "UTF-8"));
        } catch (Exception e) { return null; }
    }

    /**
     * Identical to postJson; no credential is added here either.
     */
    public static JSONObject postPublic(String path, JSONObject body) { return postJson(path, body); }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns -1 or 0, and try-with-resources closes the stream on every
            // path.
            for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
