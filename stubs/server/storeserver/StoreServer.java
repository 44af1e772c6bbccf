// Stand-in for the store server (which can't be had here): a plain-Java HTTP server on 127.0.0.1
// that answers the endpoints the app calls, computing every answer from its data file
// (stubs/server/data.json). Days in that file are relative to today.
package storeserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StoreServer {
    /** The data file as loaded; a run may add to it (a new notice, say) while the server runs. */
    public final JSONObject data;
    private final Map<String, String[]> staffTokens = new HashMap<>();   // token -> {store, phone}
    private final Map<String, String[]> supTokens = new HashMap<>();     // token -> {store, sup}
    private final Map<String, String> permCodes = new HashMap<>();       // store/gh -> current code
    private final Map<String, String> pushTokens = new HashMap<>();
    private HttpServer http;

    public StoreServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (JSONObject s : list("suppliers")) supTokens.put(s.getString("token"), new String[]{s.getString("home"), s.getString("sup")});
    }

    /** Starts on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/h5/app.apk")) {
                out = data.getJSONObject("app").getString("package").getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.android.package-archive";
            } else {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String host = ex.getRequestHeaders().getFirst("Host");
                out = answer(path, req, host).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = fail("服务出错：" + e).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONObject answer(String path, JSONObject q, String host) throws Exception {
        switch (path) {
            case "/h5/api/login": return login(q);
            case "/h5/api/member-qr": return memberQr(q);
            case "/h5/api/app-version": {
                JSONObject app = data.getJSONObject("app");
                return ok().put("code", app.getInt("code")).put("name", app.getString("name"))
                        .put("notes", app.getString("notes")).put("url", "http://" + host + "/h5/app.apk");
            }
            case "/h5/api/my-stores": case "/h5/api/sup-cred": case "/h5/api/sales-today":
            case "/h5/api/sales-range": case "/h5/api/orders": case "/h5/api/supplier-alerts":
                return supplier(path, q);
            default: break;
        }
        String[] who = staffTokens.get(q.optString("token"));
        if (who == null || !who[0].equals(q.optString("tenant"))) return fail("登录已失效");
        String store = who[0];
        switch (path) {
            case "/h5/api/realtime": {
                double sum = 0; int bills = 0; String last = "";
                for (JSONObject s : sales(store, 0, 0)) {
                    sum += s.getDouble("amount"); bills++;
                    if (s.getString("time").compareTo(last) > 0) last = s.getString("time");
                }
                return ok().put("store", storeName(store)).put("amount", round(sum)).put("bills", bills).put("last", last);
            }
            case "/h5/api/day-amounts": {
                double all = 0, until = 0;
                String now = LocalTime.now().toString().substring(0, 5);
                for (JSONObject s : sales(store, -1, -1)) {
                    all += s.getDouble("amount");
                    if (s.getString("time").compareTo(now) <= 0) until += s.getDouble("amount");
                }
                return ok().put("yesterday", round(all)).put("until_now", round(until));
            }
            case "/h5/api/card-extras": {
                double costed = 0, cost = 0, month = 0;
                for (JSONObject s : sales(store, 0, 0)) if (s.has("cost")) { costed += s.getDouble("amount"); cost += s.getDouble("cost"); }
                for (JSONObject s : sales(store, 1 - LocalDate.now().getDayOfMonth(), 0)) month += s.getDouble("amount");
                int expiring = 0, out = 0;
                for (JSONObject st : list("stock")) {
                    if (!st.getString("store").equals(store)) continue;
                    if (st.getInt("qty") == 0) out++;
                    else if (st.optInt("expires", 999) <= 7) expiring++;
                }
                JSONObject r = ok().put("month", round(month)).put("expiring", expiring).put("out_of_stock", out);
                if (costed > 0) r.put("profit", round(costed - cost)).put("profit_rate", round((costed - cost) * 100 / costed));
                else r.put("profit_note", "今日无成本数据");
                return r;
            }
            case "/h5/api/card-quicks":
                return ok().put("items", find("stores", "code", store).getJSONArray("quicks"));
            case "/h5/api/perm-card": {
                String gh = q.optString("gh");
                if (gh.isEmpty()) gh = staff("phone", who[1]).getJSONObject("gh").optString(store);
                String code = permCodes.get(store + "/" + gh);
                JSONObject cards = data.getJSONObject("perm_cards").optJSONObject(store);
                if (code == null) code = cards == null ? null : cards.optString(gh, null);
                if (code == null) return fail("工号 " + gh + " 没有权限卡");
                boolean regen = q.optBoolean("regenerate");
                if (regen) code = "PERM-" + store + "-" + gh + "-" + UUID.randomUUID().toString().substring(0, 8);
                permCodes.put(store + "/" + gh, code);
                String name = "";
                for (JSONObject s : list("staff")) if (gh.equals(s.getJSONObject("gh").optString(store))) name = s.getString("name");
                return ok().put("gh", gh).put("name", name).put("qr", qrPng(code)).put("regenerated", regen);
            }
            case "/h5/api/notices": {
                JSONArray items = new JSONArray();
                int badge = 0;
                for (JSONObject n : list("notices")) {
                    if (!n.getString("store").equals(store)) continue;
                    if (!n.optBoolean("read")) badge++;
                    items.put(n);
                }
                JSONObject r = ok().put("badge", badge);
                return q.optBoolean("badge_only") ? r : r.put("items", items);
            }
            case "/h5/api/push-token":
                pushTokens.put(q.getString("platform") + "/" + store, q.getString("push_token"));
                return ok();
            default:
                return fail("没有这个接口");
        }
    }

    private JSONObject login(JSONObject q) throws Exception {
        JSONObject s = staff("phone", q.optString("phone"));
        if (s == null || !s.getString("pass").equals(q.optString("pass"))) return fail("手机号或密码不对");
        JSONArray stores = new JSONArray();
        for (String code : s.getJSONObject("gh").keySet()) {
            String token = code + "|" + UUID.randomUUID().toString().replace("-", "");
            staffTokens.put(token, new String[]{code, s.getString("phone")});
            stores.put(new JSONObject().put("code", code).put("name", storeName(code)).put("token", token));
        }
        return ok().put("stores", stores);
    }

    private JSONObject memberQr(JSONObject q) throws Exception {
        for (JSONObject m : list("members"))
            if (m.getString("phone").equals(q.optString("phone")))
                return ok().put("name", m.getString("name")).put("qr", qrPng(m.getString("code")));
        return fail("没有这个会员");
    }

    private JSONObject supplier(String path, JSONObject q) throws Exception {
        String[] who = supTokens.get(q.optString("token"));
        if (who == null || !who[0].equals(q.optString("tenant")) || !who[1].equals(q.optString("sup"))) return fail("登录已失效");
        String store = who[0];
        JSONObject sup = find("suppliers", "sup", who[1]);
        JSONObject view = sup.getJSONObject("sales_view");
        switch (path) {
            case "/h5/api/my-stores": {
                JSONArray a = new JSONArray();
                for (String code : view.keySet()) a.put(new JSONObject().put("code", code).put("name", storeName(code)));
                return ok().put("stores", a);
            }
            case "/h5/api/sup-cred": {
                String target = q.optString("target");
                if (!view.has(target)) return fail("不供这家店");
                String token = target + "|" + UUID.randomUUID().toString().replace("-", "");
                supTokens.put(token, new String[]{target, who[1]});
                return ok().put("sup", who[1]).put("mid", sup.getString("mid")).put("token", token);
            }
            case "/h5/api/sales-today": case "/h5/api/sales-range": {
                if (!view.optBoolean(store)) return fail("这家店未开通销售查看");
                boolean today = path.endsWith("today");
                int from = today ? 0 : dayOf(q.getString("from")), to = today ? 0 : dayOf(q.getString("to"));
                JSONArray items = new JSONArray();
                for (JSONObject s : sales(store, from, to)) {
                    if (!who[1].equals(s.optString("sup"))) continue;
                    items.put(new JSONObject().put("amount", s.getDouble("amount")));
                    JSONArray parts = s.optJSONArray("parts");
                    for (int i = 0; parts != null && i < parts.length(); i++)
                        items.put(new JSONObject().put("amount", parts.getDouble(i)).put("sub", true));
                }
                return ok().put("items", items);
            }
            case "/h5/api/orders": {
                JSONArray a = new JSONArray();
                for (JSONObject o : list("orders"))
                    if (o.getString("store").equals(store) && o.getString("sup").equals(who[1]))
                        a.put(new JSONObject().put("status", o.getString("status")));
                return ok().put("orders", a);
            }
            default: {
                JSONArray hot = new JSONArray();
                for (JSONObject st : list("stock"))
                    if (st.getString("store").equals(store) && who[1].equals(st.optString("sup"))
                            && st.getInt("qty") <= st.getInt("min")) hot.put(st.getString("item"));
                return ok().put("detail", new JSONObject().put("hot", hot));
            }
        }
    }

    /** Sales of a store whose day (relative to today) lies in [from, to]. */
    private Iterable<JSONObject> sales(String store, int from, int to) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (JSONObject s : list("sales"))
            if (s.getString("store").equals(store) && s.getInt("day") >= from && s.getInt("day") <= to) out.add(s);
        return out;
    }

    private static int dayOf(String isoDate) {
        return (int) (LocalDate.parse(isoDate).toEpochDay() - LocalDate.now().toEpochDay());
    }

    private java.util.List<JSONObject> list(String key) throws Exception {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray a = data.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String key, String field, String value) throws Exception {
        for (JSONObject o : list(key)) if (o.getString(field).equals(value)) return o;
        return null;
    }

    private JSONObject staff(String field, String value) throws Exception { return find("staff", field, value); }

    private String storeName(String code) throws Exception { return find("stores", "code", code).getString("name"); }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static JSONObject fail(String msg) {
        try { return new JSONObject().put("ok", false).put("msg", msg); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** A QR code of text as a base64 PNG, black on white with a quiet zone. */
    private static String qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return Base64.getEncoder().encodeToString(bo.toByteArray());
    }
}
