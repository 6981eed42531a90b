// A stand-in replacement for the mall's API servers, for tests and the start command: an HTTP
// server (JDK com.sun.net.httpserver) on a free local port that answers every path the app calls,
// computing each answer from the in-memory State (seeded from stubs/seed.json) and the request.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
    private final State st;
    private final Set<String> maintenance = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private String base;

    public ApiServer() {
        this("stubs/seed.json");
    }

    public ApiServer(String seedPath) {
        st = new State(seedPath);
    }

    public void start() {
        try {
            // The server binds only to the loopback address, and port 0 lets the system pick a
            // free port, so the app reaches it only from the same machine; baseUrl() stays null
            // until start() has run.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public String baseUrl() {
        return base;
    }

    /** While on, the path answers status 5031 with display_error.url = a page on this server. */
    public void setMaintenance(String path, boolean on) {
        if (on) maintenance.add(path);
        else maintenance.remove(path);
    }

    /** The card-payment (3-D Secure) billing stand-in: unpaid unless a test says paid. */
    public void setPaid(boolean paid) {
        st.paid = paid;
    }

    public State state() {
        return st;
    }

    /** Runs the server alone until killed: java stubserver.ApiServer [seed.json]. */
    public static void main(String[] args) {
        ApiServer s = args.length > 0 ? new ApiServer(args[0]) : new ApiServer();
        s.start();
        System.out.println(s.baseUrl());
    }

    /** A business error: answered as its status code with display_error title and message. */
    static class Fail extends RuntimeException {
        final int code;
        final String title;

        Fail(int code, String title, String message) {
            super(message);
            this.code = code;
            this.title = title;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "application/json; charset=UTF-8";
        byte[] out;
        String text;
        try {
            synchronized (st) {
                if (maintenance.contains(path)) {
                    text = answer(5031, "メンテナンス中", "ただいまメンテナンス中です。").toString();
                } else if (path.startsWith("/img/") || path.matches(".*\\.(png|jpg|jpeg|gif)$")) {
                    text = null;
                } else if (path.equals("/maintenance.html")) {
                    type = "text/html; charset=UTF-8";
                    text = "<html><body><h1>メンテナンス中</h1><p>ただいまメンテナンス中です。しばらくお待ちください。</p></body></html>";
                } else {
                    String body = new String(readAll(ex), StandardCharsets.UTF_8);
                    String query = ex.getRequestURI().getRawQuery();
                    JSONObject d = parse(body.isEmpty() && query != null ? query : body);
                    JSONObject u = null;
                    if (!path.equals("/user/add_info") && !path.equals("/token")) {
                        u = st.users.get(String.valueOf(ex.getRequestHeaders().getFirst("x-uuid")));
                        if (u == null || !u.optString("token").equals(ex.getRequestHeaders().getFirst("x-access-token")) || !u.optBoolean("active"))
                            throw new Fail(4011, "認証エラー", "会員情報を確認できませんでした。アプリを再起動してください。");
                    }
                    text = route(path, d, u).toString();
                }
            }
        } catch (Fail f) {
            text = answer(f.code, f.title, f.getMessage()).toString();
        } catch (Exception e) {
            text = answer(5000, "サーバーエラー", String.valueOf(e)).toString();
        }
        if (text == null) {
            type = "image/png";
            // Every image path gets a PNG built on the spot, with HTTP status 200, whatever file
            // it names; nothing is read from disk, so a missing picture never shows up as an error
            // here.
            out = image(path);
        } else {
            // Each {base} in an answer, seed text included, becomes this server's own address, so
            // QR, maintenance and token links lead back here rather than to an outside host.
            out = text.replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    /** The form field "data" (JSON text), or a raw JSON body. */
    static JSONObject parse(String body) throws Exception {
        String t = body.trim();
        if (t.startsWith("{")) return new JSONObject(t);
        for (String pair : t.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("data"))
                return new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return new JSONObject();
    }

    JSONObject answer(int code, String title, String message) {
        try {
            JSONObject info = new JSONObject().put("status_code", code);
            if (code != 2000)
                info.put("display_error", new JSONObject().put("title", title).put("message", message)
                        .put("url", code == 5031 ? "{base}/maintenance.html" : ""));
            return new JSONObject().put("return_info", info);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading the request: keys are looked up at any depth of the data JSON ----
    static Object q(Object o, String key) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.has(key) && !j.isNull(key)) return j.opt(key);
            for (java.util.Iterator<String> k = j.keys(); k.hasNext(); ) {
                Object v = q(j.opt(k.next()), key);
                if (v != null) return v;
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                Object v = q(((JSONArray) o).opt(i), key);
                if (v != null) return v;
            }
        }
        return null;
    }

    static String s(JSONObject d, String key) {
        Object v = q(d, key);
        return v == null || v instanceof JSONObject || v instanceof JSONArray ? "" : String.valueOf(v);
    }

    static double num(JSONObject d, String key, double def) {
        try {
            return Double.parseDouble(s(d, key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int n(JSONObject d, String key, int def) {
        return (int) num(d, key, def);
    }

    static boolean flag(JSONObject d, String... keys) {
        for (String k : keys) {
            String v = s(d, k);
            if (!v.isEmpty()) return v.equals("1") || v.equalsIgnoreCase("true");
        }
        return false;
    }

    /** app_input_info x_offset / x_limit (0 = all), or page (1-based, 20 a page). */
    static JSONArray page(JSONArray all, JSONObject d) {
        int off = n(d, "x_offset", 0), lim = n(d, "x_limit", 0), pg = n(d, "page", 0);
        if (pg > 0) {
            off = (pg - 1) * 20;
            lim = 20;
        }
        JSONArray out = new JSONArray();
        for (int i = off; i < all.length() && (lim <= 0 || i < off + lim); i++) out.put(all.opt(i));
        return out;
    }

    static JSONArray reversed(JSONArray a) {
        JSONArray out = new JSONArray();
        for (int i = a.length() - 1; i >= 0; i--) out.put(a.opt(i));
        return out;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- the paths ----
    JSONObject route(String path, JSONObject d, JSONObject u) throws Exception {
        JSONObject r = answer(2000, null, null);
        switch (path) {
            case "/user/add_info": {
                JSONObject nu = st.newUser();
                if (!s(d, "birthday").isEmpty()) nu.put("birthday", s(d, "birthday"));
                nu.put("sex_type", n(d, "sex_type", 2));
                return r.put("user_master", new JSONObject().put("uuid", nu.get("uuid")).put("device_access_token", nu.get("token"))
                        .put("for_display_user_id", nu.get("id")).put("pin_cd", nu.get("pin")));
            }
            case "/user/info2":
                return info2(r, d, u);
            case "/user/update_info":
                if (q(d, "birthday") != null) u.put("birthday", s(d, "birthday"));
                if (q(d, "sex_type") != null) u.put("sex_type", n(d, "sex_type", 2));
                return r;
            case "/user/update_account2":
                return updateAccount(r, d, u);
            case "/user/external_link_info":
            case "/api/payment_user/account_info":
                r.put("user_link_master", linkMaster(u));
                return r.put("app_payment_user_active", u.has("customer")).put("exist_delivery_address_master", u.getJSONArray("addresses").length() > 0);
            case "/user/update_ilumine_info": {
                String mail = s(d, "ilumine_mail_address");
                JSONObject acc = st.find("partner_accounts", "mail", mail);
                if (acc == null || !acc.optString("password").equals(s(d, "x_ilumine_password")))
                    throw new Fail(4004, "連携エラー", "メールアドレスまたはパスワードが正しくありません。");
                for (JSONObject o : st.users.values())
                    if (o != u && o.optBoolean("active") && mail.equals(o.optString("partner")))
                        throw new Fail(4091, "連携エラー", "このIDはすでに他の会員と連携されています。");
                u.put("partner", mail);
                return r.put("present_cd_master", new JSONObject().put("return_message", linkPresent(u, d, "ilumine")));
            }
            case "/user/delete_ilumine_info":
                if (u.optString("partner").isEmpty()) throw new Fail(4042, "連携解除", "IDは連携されていません。");
                u.put("partner", "");
                return r;
            case "/user/update_credit_info2": {
                String card = takeToken(d, "credit_card_no_hash");
                String hash = st.cardHash(card);
                for (JSONObject o : st.users.values())
                    if (o != u && o.optBoolean("active") && o.has("card") && o.getJSONObject("card").optString("hash").equals(hash))
                        throw new Fail(4091, "連携エラー", "このカードはすでに他の会員と連携されています。");
                u.put("card", new JSONObject().put("last4", State.last4(card)).put("hash", hash));
                return r.put("present_cd_master", new JSONObject().put("return_message", linkPresent(u, d, "credit")));
            }
            case "/user/delete_credit_info":
                if (u.remove("card") == null) throw new Fail(4042, "連携解除", "カードは連携されていません。");
                return r;
            case "/user2/update_payment_credit_info": {
                String card = takeToken(d, "payment_credit_card_no_hash");
                u.put("pay_card", new JSONObject().put("last4", State.last4(card)).put("hash", st.cardHash(card))
                        .put("holder", s(d, "payment_credit_card_holder_name")).put("id", "C" + st.nextSerial++).put("brand", brand(card)));
                if (!u.has("payment_pin")) u.put("payment_pin", String.format("%04d", st.random.nextInt(10000)));
                return r.put("return_message", "ご登録のカード：●●●● " + State.last4(card));
            }
            case "/user2/delete_payment_credit_info":
                if (u.remove("pay_card") == null) throw new Fail(4042, "登録解除", "カードは登録されていません。");
                return r;
            case "/user/present_cd_list":
                return presentList(r, d, u);
            case "/campaign/input_code": {
                JSONObject res = usePresent(u, s(d, "present_cd"), "input");
                if (res == null) throw new Fail(4043, "特典コードエラー", "入力された特典コードは存在しません。");
                return r.put("present_cd_master", res);
            }
            case "/user/mile_history": {
                JSONArray rows = new JSONArray(), all = reversed(u.getJSONArray("mile_history"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject m = all.getJSONObject(i);
                    rows.put(new JSONObject().put("get_mile", m.getInt("mile")).put("x_for_type_display_name", m.optString("type"))
                            .put("get_datetime", State.iso(m.opt("time"))));
                }
                return r.put("user_mile_get_history", page(rows, d));
            }
            case "/user/purchase_history": {
                String[] keys = {"leks_purchase_history_info", "leks_purchase_history_info_ginren", "ilumine_order_info"};
                JSONArray[] rows = {new JSONArray(), new JSONArray(), new JSONArray()};
                JSONArray all = reversed(u.getJSONArray("purchases"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.getJSONObject(i);
                    JSONObject store = st.find("stores", "yakata_id", p.optString("yakata_id"));
                    rows[p.optInt("kind")].put(new JSONObject().put("purchase_id", p.getInt("purchase_id"))
                            .put("yakata_master", new JSONObject().put("yakata_id", p.optString("yakata_id")).put("yakata_name", store == null ? "" : store.optString("yakata_name")))
                            .put("shop_name", p.optString("shop_name")).put("for_display_purchase_datetime", State.iso(p.opt("time")))
                            .put("mile_get_target_price", p.optInt("price")).put("return_flag", p.optInt("return_flag"))
                            .put("transition_url", p.optString("transition_url")).put("get_datetime", p.has("get_time") ? State.iso(p.opt("get_time")) : JSONObject.NULL)
                            .put("nps_count", p.optInt("nps_count")).put("user_credit_card_mile_get_history", new JSONArray()));
                }
                for (int i = 0; i < 3; i++) r.put(keys[i], page(rows[i], d));
                return r;
            }
            case "/user/update_nps_count": {
                JSONObject p = State.find(u.getJSONArray("purchases"), "purchase_id", s(d, "purchase_id"));
                if (p == null) throw new Fail(4044, "アンケート", "お買い物履歴が見つかりません。");
                p.put("nps_count", p.optInt("nps_count") + 1);
                return r;
            }
            case "/user/checkin_history": {
                JSONArray rows = new JSONArray(), all = reversed(u.getJSONArray("checkins"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    JSONObject store = st.find("stores", "yakata_id", c.getString("yakata_id"));
                    rows.put(new JSONObject().put("checkin_datetime", State.iso(c.opt("time"))).put("get_mile", c.optInt("mile"))
                            .put("yakata_master", new JSONObject().put("yakata_id", store.get("yakata_id")).put("yakata_name", store.get("yakata_name"))));
                }
                return r.put("user_checkin_history", page(rows, d));
            }
            case "/user/give_and_exchange_history":
                return r.put("history", page(reversed(u.getJSONArray("exchanges")), d));
            case "/user/campaign_coupon_list": {
                JSONArray rows = new JSONArray(), owned = u.getJSONArray("coupons");
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject c = copy(st.find("coupons", "coupon_cd", owned.getString(i)));
                    for (String k : new String[]{"display_start_date", "display_end_date", "coupon_active_due"}) c.put(k, State.iso(c.opt(k)));
                    rows.put(c);
                }
                return r.put("coupon_master", rows);
            }
            case "/user/ticket_unused_history": {
                JSONArray rows = new JSONArray(), t = u.getJSONArray("tickets");
                for (int i = 0; i < t.length(); i++) {
                    JSONObject k = t.getJSONObject(i);
                    if (k.optInt("yen_balance") > 0)
                        rows.put(new JSONObject().put("ticket_id", k.get("ticket_id")).put("yen_balance", k.get("yen_balance")).put("active_due", State.iso(k.opt("active_due")))
                                .put("ticket_master", new JSONObject().put("ticket_name", k.optString("ticket_name")).put("issue_yen", k.optInt("issue_yen"))));
                }
                return r.put("user_ticket_giving_history", rows);
            }
            case "/user/form_list":
            case "/user/booking_list": {
                String kind = path.endsWith("form_list") ? "form" : "booking";
                JSONArray forms = st.seed.getJSONArray("forms"), master = new JSONArray(), answers = new JSONArray();
                for (int i = 0; i < forms.length(); i++) {
                    JSONObject f = forms.getJSONObject(i);
                    if (!f.optString("kind").equals(kind)) continue;
                    master.put(new JSONObject().put("form_id", f.getInt("form_id")).put("form_title", f.optString("form_title"))
                            .put("banner_image", f.optString("banner_image")).put("start_datetime", State.iso(f.opt("start_datetime"))));
                    if (State.indexOf(u.getJSONArray("form_answers"), f.getInt("form_id")) >= 0)
                        answers.put(new JSONObject().put("form_id", f.getInt("form_id")));
                }
                return r.put("form_master", master).put("form_answer", answers);
            }
            case "/user/campaign_coupon_exchange": {
                String cd = s(d, "coupon_cd");
                JSONObject c = st.find("coupons", "coupon_cd", cd);
                if (c == null || (State.indexOf(u.getJSONArray("coupons"), cd) < 0 && State.find(u.getJSONArray("exchanges"), "coupon_cd", cd) == null))
                    throw new Fail(4044, "クーポンエラー", "このクーポンはご利用いただけません。");
                if (State.indexOf(u.getJSONArray("coupons"), cd) >= 0) {
                    int cost = c.optInt("needed_mile");
                    if (u.optInt("mile") < cost)
                        throw new Fail(4021, "マイル不足", "マイルが不足しています（必要マイル：" + String.format("%,d", cost) + "）。");
                    u.put("mile", u.optInt("mile") - cost);
                    useCoupon(u, cd);
                    exchange(u, "クーポン発行", c.optString("coupon_name"), c.optInt("needed_yen") + "円", c.optString("detail_sentence"), 1, cd);
                }
                return r.put("user_coupon", new JSONObject().put("coupon_cd", cd).put("qr_code_url", "{base}/img/qr/coupon_" + u.get("id") + "_" + cd + ".png"))
                        .put("coupon_master", new JSONObject().put("coupon_cd", cd).put("coupon_name", c.optString("coupon_name")).put("detail_sentence", c.optString("detail_sentence")));
            }
            case "/user/campaign_check_linked":
                requirePartner(u);
                return r;
            case "/user/campaign_exchange": {
                requirePartner(u);
                String cd = s(d, "coupon_cd");
                JSONArray owned = u.getJSONArray("coupons");
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject c = st.find("coupons", "coupon_cd", owned.getString(i));
                    if (c.optInt("ilumine_coupon_exchangeable_flag") == 1 && (cd.equals(c.optString("for_campaign_ilumine_coupon_cd")) || cd.equals(c.optString("coupon_cd")))) {
                        useCoupon(u, c.getString("coupon_cd"));
                        exchange(u, "提携クーポン交換", c.optString("coupon_name"), c.optInt("needed_yen") + "円", "提携先のクーポンに交換しました", 0, cd);
                        return r;
                    }
                }
                throw new Fail(4044, "クーポンエラー", "このクーポンは交換できません。");
            }
            case "/user/qr_code":
                return r.put("user_master", new JSONObject().put("for_display_user_id", u.get("id")).put("qr_code_url", "{base}/img/qr/member_" + u.get("id") + ".png"));
            case "/user2/menu_list": {
                JSONArray menu = st.seed.getJSONArray("menu"), rows = new JSONArray();
                int rank = st.rank(u.optInt("mile"));
                for (int i = 0; i < menu.length(); i++)
                    if (menu.getJSONObject(i).optInt("min_rank") <= rank) rows.put(menu.get(i));
                return r.put("app_menu_master", rows);
            }
            case "/user2/account_inactivation":
                if (!s(d, "for_display_user_id").equals(u.optString("id")))
                    throw new Fail(4001, "退会エラー", "会員IDが一致しません。");
                u.put("active", false);
                return r;
            case "/yakata/list":
                return storeList(r, d, u);
            case "/yakata/update_favorite": {
                String id = s(d, "yakata_id");
                if (st.find("stores", "yakata_id", id) == null) throw new Fail(4044, "お気に入り", "店舗が見つかりません。");
                JSONArray fav = u.getJSONArray("fav_stores");
                int at = State.indexOf(fav, id);
                if (flag(d, "frequent_use_yakata_flag") && at < 0) fav.put(id);
                if (!flag(d, "frequent_use_yakata_flag") && at >= 0) fav.remove(at);
                return r;
            }
            case "/checkin/add":
                return checkin(r, d, u);
            case "/notice/info": {
                JSONObject nt = st.find("notices", "notice_id", s(d, "notice_id"));
                if (nt == null) throw new Fail(4044, "お知らせ", "お知らせが見つかりません。");
                return r.put("user_notice", notice(nt, u));
            }
            case "/notice/update_read_status": {
                JSONObject nt = st.find("notices", "notice_id", s(d, "notice_id"));
                if (nt == null) throw new Fail(4044, "お知らせ", "お知らせが見つかりません。");
                if (State.indexOf(u.getJSONArray("read_notices"), nt.get("notice_id")) < 0) u.getJSONArray("read_notices").put(nt.get("notice_id"));
                return r;
            }
            case "/article/list":
            case "/article/favorite_history":
                return articles(r, d, u, path.endsWith("favorite_history"));
            case "/article/update_favorite": {
                String id = s(d, "article_id");
                if (st.find("articles", "article_id", id) == null) throw new Fail(4044, "お気に入り", "記事が見つかりません。");
                JSONArray fav = u.getJSONArray("fav_articles");
                JSONObject at = State.find(fav, "article_id", id);
                boolean on = flag(d, "favorite_flag", "favorite", "flag");
                if (on && at == null) fav.put(new JSONObject().put("article_id", id).put("time", now()));
                for (int i = fav.length() - 1; !on && i >= 0; i--) if (fav.getJSONObject(i).optString("article_id").equals(id)) fav.remove(i);
                return r.put("user_timeline", new JSONObject().put("article_id", id).put("favorite_flag", on ? 1 : 0));
            }
            case "/coupon/partner_info": {
                JSONObject p = st.seed.getJSONObject("partner_coupon");
                return r.put("coupon_master", new JSONObject().put("needed_yen", p.getInt("needed_yen")).put("min_needed_price", p.getInt("min_needed_price"))
                        .put("x_active_due", State.iso(now() + p.getLong("active_days") * 86400000L)));
            }
            case "/coupon/partner_exchange":
                return partnerExchange(r, u);
            case "/qrcoupon/qr_coupon_select":
                return qrSelect(r, d, u);
            case "/qrcoupon/qr_coupon_issue":
                return qrIssue(r, d, u);
            case "/original_service/qr_code": {
                String cd = s(d, "original_service_cd");
                JSONObject svc = st.find("premium_services", "original_service_cd", cd);
                if (svc == null || State.indexOf(u.getJSONArray("won_services"), cd) < 0)
                    throw new Fail(4044, "プレミアムサービス", "このサービスはご利用いただけません。");
                return r.put("original_service_transaction_data", new JSONObject().put("qr_code_url", "{base}/img/qr/service_" + u.get("id") + "_" + cd + ".png")
                        .put("original_service_master", new JSONObject().put("original_service_cd", cd).put("service_name", svc.optString("service_name"))
                                .put("original_service_winner_master", new JSONObject().put("description", svc.optString("description")))));
            }
            case "/other/card_auth_info": {
                JSONObject c = st.seed.getJSONObject("card_auth_info");
                return r.put("card_auth_info", copy(c).put("token_api_url", "{base}/token")).put("card_hash_info", st.seed.getJSONObject("card_hash_info"));
            }
            case "/other/release":
                return r.put("release", st.seed.getJSONObject("release"));
            case "/token":
                return token(d);
            case "/event_page/list2":
                return events(r);
            case "/api/payment_user/add_info2":
                return addCustomer(r, d, u);
            case "/api/payment_user/update_auth_code": {
                String mail = s(d, "email");
                if (!mail.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(4001, "入力エラー", "メールアドレスが正しくありません。");
                // The six-digit code is only stored in the user's auth entry and no mail goes out,
                // so a caller has to read it from state() before /api/payment_user/add_info2
                // accepts the address.
                u.put("auth", new JSONObject().put("email", mail).put("code", String.format("%06d", st.random.nextInt(1000000))));
                return r;
            }
            case "/api/payment_user/info":
                return r.put("app_payment_user_master", u.has("customer") ? u.getJSONObject("customer") : new JSONObject());
            case "/api/payment_user/delete":
                if (u.remove("customer") == null) throw new Fail(4042, "会員情報", "会員基本情報は登録されていません。");
                u.remove("payment_pin");
                u.remove("pay_card");
                u.put("addresses", new JSONArray());
                return r;
            case "/api/payment_user/consent_status":
                return r.put("app_payment_user_master", new JSONObject().put("certified_first_time", u.optBoolean("consent_first"))
                        .put("certified_after_update", u.optBoolean("consent_update")));
            case "/api/payment_user/update_consent":
                u.put("consent_first", flag(d, "certified_first_time")).put("consent_update", flag(d, "certified_after_update"));
                return r.put("app_payment_user_master", new JSONObject().put("certified_first_time", u.getBoolean("consent_first"))
                        .put("certified_after_update", u.getBoolean("consent_update")));
            case "/api/payment_user/pin_info":
                return r.put("app_payment_user_master", new JSONObject().put("app_payment_pin_cd", u.optString("payment_pin")));
            case "/api/payment_user/address_info": {
                String zip = s(d, "zip_code").replaceAll("[^0-9]", "");
                JSONObject z = st.seed.getJSONObject("zip_codes").optJSONObject(zip);
                if (z == null) throw new Fail(4040, "住所検索", "該当する住所が見つかりません。");
                return r.put("zip_code_master", copy(z).put("zip_code", zip));
            }
            case "/api/payment_user/delivery_address_list":
                return r.put("delivery_address_master", u.getJSONArray("addresses"));
            case "/api/payment_user/default_delivery_address": {
                JSONObject def = State.find(u.getJSONArray("addresses"), "default_flg", 1);
                return def == null ? r : r.put("delivery_address_master", def);
            }
            case "/api/payment_user/delivery_address_add":
            case "/api/payment_user/delivery_address_delete":
            case "/api/payment_user/update_default_delivery_address":
                return address(r, path, d, u);
            case "/api/payment_order/info": {
                JSONObject th = State.find(u.getJSONArray("threads"), "thread_id", s(d, "thread_id"));
                if (th == null || !th.has("order")) throw new Fail(4044, "ご注文", "お支払いできるご注文がありません。");
                if (th.getJSONObject("order").has("paid_time")) throw new Fail(4094, "ご注文", "このご注文はお支払い済みです。");
                return r.put("payment_order_info", order(th, false)).put("jpo_list", st.seed.getJSONArray("jpo_list"))
                        .put("membership_number_max_count", st.seed.optInt("membership_number_max_count"));
            }
            case "/api/payment_order/payment":
                return payment(r, d, u);
            case "/api/payment_order/order_list": {
                JSONArray th = reversed(u.getJSONArray("threads")), rows = new JSONArray();
                for (int i = 0; i < th.length(); i++)
                    if (th.getJSONObject(i).has("order") && th.getJSONObject(i).getJSONObject("order").has("paid_time"))
                        rows.put(order(th.getJSONObject(i), true));
                return r.put("order_list", page(rows, d));
            }
            case "/api/payment_order/order_detail": {
                JSONArray th = u.getJSONArray("threads");
                for (int i = 0; i < th.length(); i++) {
                    JSONObject o = th.getJSONObject(i).optJSONObject("order");
                    if (o != null && o.has("paid_time") && o.optString("order_id").equals(s(d, "order_id")))
                        return r.put("payment_order_info", order(th.getJSONObject(i), true));
                }
                throw new Fail(4044, "ご注文", "ご注文が見つかりません。");
            }
            case "/api/payment_notice/info_list": {
                JSONArray th = reversed(u.getJSONArray("threads")), rows = new JSONArray();
                for (int i = 0; i < th.length(); i++) rows.put(thread(th.getJSONObject(i)));
                return r.put("notice_list", page(rows, d));
            }
            case "/api/payment_notice/info_detail": {
                JSONObject th = findThread(u, s(d, "thread_id"));
                JSONArray replys = new JSONArray(), src = th.optJSONArray("replys");
                for (int i = 0; src != null && i < src.length(); i++) replys.put(copy(src.getJSONObject(i)).put("thread_id", th.get("thread_id")));
                return r.put("notice", thread(th)).put("replys", replys);
            }
            case "/api/payment_notice/unread_count": {
                JSONArray th = u.getJSONArray("threads");
                int unread = 0;
                for (int i = 0; i < th.length(); i++) if (th.getJSONObject(i).optInt("is_read") == 0) unread++;
                return r.put("user_notice", new JSONObject().put("notice_unread_count", unread));
            }
            case "/api/payment_notice/update_thread_read_status":
                findThread(u, s(d, "thread_id")).put("is_read", 1);
                return r;
            default:
                throw new Fail(4040, "エラー", "このAPIはありません：" + path);
        }
    }

    JSONObject info2(JSONObject r, JSONObject d, JSONObject u) throws Exception {
        String ver = s(d, "app_version"), prev = u.optString("app_version");
        int firstAccess = !ver.isEmpty() && !prev.isEmpty() && !prev.equals(ver) ? 1 : 0;
        if (!ver.isEmpty()) u.put("app_version", ver);
        JSONObject rel = st.seed.getJSONObject("release");
        int recommend = ver.isEmpty() ? 0 : older(ver, rel.optString("android_min")) ? 2 : older(ver, rel.optString("android")) ? 1 : 0;
        int mile = u.optInt("mile"), ri = st.rank(mile);
        JSONArray ranks = st.seed.getJSONArray("ranks");
        JSONObject rank = ranks.getJSONObject(ri), next = ranks.optJSONObject(ri + 1);
        int need = next == null ? 0 : next.getInt("min_mile") - mile;
        int pct = next == null ? 100 : (mile - rank.getInt("min_mile")) * 100 / (next.getInt("min_mile") - rank.getInt("min_mile"));
        JSONArray notices = st.seed.getJSONArray("notices");
        int unread = 0;
        for (int i = 0; i < notices.length(); i++)
            if (State.indexOf(u.getJSONArray("read_notices"), notices.getJSONObject(i).get("notice_id")) < 0) unread++;
        r.put("user_master", new JSONObject().put("uuid", u.get("uuid")).put("for_display_user_id", u.get("id")).put("pin_cd", u.get("pin"))
                .put("birthday", u.optString("birthday")).put("sex_type", u.optInt("sex_type")).put("get_mile", mile).put("mile_percent", pct)
                .put("upgrade_needed_mile", need).put("mile_rank_master", new JSONObject().put("rank_id", ri).put("rank_name", rank.getString("rank_name")))
                .put("notice_unread_count", unread).put("yen_balance", st.ticketYen(u.getString("uuid")))
                .put("x_recommendation_type", recommend).put("x_version_access_first_time_flag", firstAccess));
        JSONArray owned = u.getJSONArray("coupons"), coupons = new JSONArray();
        for (int i = 0; i < owned.length(); i++) coupons.put(new JSONObject().put("coupon_cd", owned.getString(i)));
        int[] counts = new int[2];
        JSONArray forms = st.seed.getJSONArray("forms");
        for (int i = 0; i < forms.length(); i++)
            if (State.indexOf(u.getJSONArray("form_answers"), forms.getJSONObject(i).getInt("form_id")) < 0)
                counts[forms.getJSONObject(i).optString("kind").equals("form") ? 0 : 1]++;
        r.put("coupon_master", coupons).put("app_output_info", new JSONObject().put("rank_banner_image_flag", next == null ? 0 : 1)
                .put("last_year_rank_message", "昨年のランクは" + u.optString("last_year_rank", ranks.getJSONObject(0).getString("rank_name")) + "です")
                .put("form_count", counts[0]).put("booking_count", counts[1]));
        JSONArray svcs = st.seed.getJSONArray("premium_services"), master = new JSONArray(), won = new JSONArray(), answered = new JSONArray();
        for (int i = 0; i < svcs.length(); i++) {
            JSONObject v = svcs.getJSONObject(i);
            String cd = v.getString("original_service_cd");
            master.put(new JSONObject().put("original_service_cd", cd).put("service_name", v.optString("service_name")).put("banner_image", v.optString("banner_image"))
                    .put("apply_form_url", v.optString("apply_form_url")).put("display_end_datetime", State.iso(v.opt("display_end_datetime"))));
            if (State.indexOf(u.getJSONArray("won_services"), cd) >= 0)
                won.put(new JSONObject().put("original_service_cd", cd).put("banner_image_url", v.optString("banner_image"))
                        .put("qr_code_display_end_datetime", State.iso(v.opt("qr_code_display_end_datetime"))));
            if (State.indexOf(u.getJSONArray("service_answers"), cd) >= 0) answered.put(new JSONObject().put("original_service_cd", cd));
        }
        return r.put("original_service_master", master).put("original_service_winner_master", won).put("original_service_answer", answered);
    }

    static boolean older(String ver, String than) {
        String[] a = ver.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0, y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** Restores an account by ID+PIN (gamen 4), partner mail+password (3) or card hash (1). */
    JSONObject updateAccount(JSONObject r, JSONObject d, JSONObject u) throws Exception {
        int gamen = n(d, "gamen_id", -1);
        JSONObject target = null;
        if (gamen == 1) {
            String card = takeToken(d, "credit_card_no_hash");
            for (JSONObject o : st.users.values())
                if (o.optBoolean("active") && o.has("card") && o.getJSONObject("card").optString("hash").equals(st.cardHash(card))) target = o;
        } else if (gamen == 3) {
            JSONObject acc = st.find("partner_accounts", "mail", s(d, "ilumine_mail_address"));
            for (JSONObject o : st.users.values())
                if (acc != null && acc.optString("password").equals(s(d, "x_ilumine_password")) && o.optBoolean("active") && acc.getString("mail").equals(o.optString("partner")))
                    target = o;
        } else if (gamen == 4) {
            for (JSONObject o : st.users.values())
                if (o.optBoolean("active") && o.optString("id").equals(s(d, "for_display_user_id")) && o.optString("pin").equals(s(d, "pin_cd"))) target = o;
        }
        if (target == null) throw new Fail(4044, "復元エラー", "入力された情報に一致する会員が見つかりません。");
        return r.put("user_master", new JSONObject().put("uuid", target.get("uuid")).put("device_access_token", target.get("token"))
                .put("for_display_user_id", target.get("id")));
    }

    /** Checks the app's token result, uses up the one-time token and returns its card number. */
    String takeToken(JSONObject d, String hashKey) throws Exception {
        if (!s(d, "status").equals("success")) throw new Fail(4002, "カード認証エラー", s(d, "message").isEmpty() ? "カード情報を確認できませんでした。" : s(d, "message"));
        JSONObject t = st.tokens.remove(s(d, "card_one_time_token"));
        if (t == null) throw new Fail(4002, "カード認証エラー", "カードのトークンが無効です。");
        String card = t.getString("card_number");
        if (!s(d, hashKey).equals(st.cardHash(card))) throw new Fail(4002, "カード認証エラー", "カード番号を確認できませんでした。");
        return card;
    }

    /** The card-token API (token_api_url): raw JSON in, {status, token, message} out. */
    JSONObject token(JSONObject d) throws Exception {
        JSONObject keys = st.seed.getJSONObject("card_auth_info");
        String key = s(d, "token_api_key"), no = s(d, "card_number"), exp = s(d, "card_expire"), cvc = s(d, "security_code");
        // Only the format is checked: 14 to 16 digits, an MM/YY expiry that may already be past,
        // and a 3- or 4-digit code. There is no checksum and no issuer call, unlike a real
        // card-token service, so any well-formed number gets a token.
        String why = !key.equals(keys.optString("token_api_key")) && !key.equals(keys.optString("payment_token_api_key")) ? "APIキーが正しくありません。"
                : !no.matches("\\d{14,16}") ? "カード番号が正しくありません。"
                : !exp.matches("(0[1-9]|1[0-2])/\\d{2}") ? "有効期限が正しくありません。"
                : !cvc.matches("\\d{3,4}") ? "セキュリティコードが正しくありません。" : null;
        if (why != null) return new JSONObject().put("status", "failure").put("message", why);
        // The token is random hex kept only in memory, and takeToken removes it on first use, so
        // it does not survive stop() or a second request.
        String tok = "tok_" + st.hex(12);
        st.tokens.put(tok, new JSONObject().put("card_number", no).put("holder", s(d, "cardholder_name")));
        return new JSONObject().put("status", "success").put("token", tok).put("message", "トークンを発行しました。");
    }

    JSONObject linkMaster(JSONObject u) throws JSONException {
        JSONObject card = u.optJSONObject("card"), pay = u.optJSONObject("pay_card");
        return new JSONObject().put("ilumine_mail_address", u.optString("partner"))
                .put("credit_card_no_last4digits", card == null ? "" : card.optString("last4"))
                .put("payment_credit_card_no_last4digits", pay == null ? "" : pay.optString("last4"))
                .put("payment_credit_card_id", pay == null ? "" : pay.optString("id"))
                .put("payment_credit_card_holder_name", pay == null ? "" : pay.optString("holder"));
    }

    static String brand(String card) {
        // The brand comes from the leading digits alone: 4 gives VISA, 5 Mastercard, 34 or 37
        // American Express, and any other number JCB. A real brand lookup works on wider number
        // ranges.
        return card.startsWith("4") ? "VISA" : card.startsWith("5") ? "Mastercard" : card.startsWith("34") || card.startsWith("37") ? "American Express" : "JCB";
    }

    void requirePartner(JSONObject u) {
        if (u.optString("partner").isEmpty()) throw new Fail(4045, "ID未連携", "提携先のIDと連携してからご利用ください。");
    }

    void useCoupon(JSONObject u, String cd) throws JSONException {
        JSONArray owned = u.getJSONArray("coupons");
        owned.remove(State.indexOf(owned, cd));
        u.getJSONArray("used_coupons").put(cd);
    }

    void exchange(JSONObject u, String what, String name, String amount, String detail, int qr, String cd) throws JSONException {
        u.getJSONArray("exchanges").put(new JSONObject().put("text1", State.day(now()) + "　" + what).put("text2", name).put("text3", amount)
                .put("text4", detail).put("qr_issue_flag", qr).put("coupon_cd", cd));
    }

    void addMiles(JSONObject u, int mile, String type) throws JSONException {
        u.put("mile", u.optInt("mile") + mile);
        u.getJSONArray("mile_history").put(new JSONObject().put("mile", mile).put("type", type).put("time", now()));
    }

    /** Uses a present code once: grants its miles / coupon / ticket; a second use reports the first. */
    JSONObject usePresent(JSONObject u, String code, String via) throws JSONException {
        JSONObject p = st.find("present_codes", "present_cd", code);
        if (p == null) return null;
        JSONObject res = new JSONObject().put("title", p.optString("title")).put("present_message", p.optString("present_message"));
        JSONObject used = State.find(u.getJSONArray("presents"), "present_cd", code);
        if (used != null) return res.put("duplicate_input_message", State.day(used.opt("time")) + "に入力済みの特典コードです。");
        if (p.optInt("mile") > 0) addMiles(u, p.optInt("mile"), "特典コード");
        if (p.has("coupon_cd")) u.getJSONArray("coupons").put(p.getString("coupon_cd"));
        if (p.has("ticket")) u.getJSONArray("tickets").put(copy(p.getJSONObject("ticket")).put("ticket_id", st.nextSerial++));
        u.getJSONArray("presents").put(new JSONObject().put("present_cd", code).put("title", p.optString("title"))
                .put("group", p.optString("group")).put("via", via).put("time", now()));
        return res.put("duplicate_input_message", "");
    }

    String linkPresent(JSONObject u, JSONObject d, String via) throws JSONException {
        String code = s(d, "present_cd");
        if (code.isEmpty()) return "";
        JSONObject res = usePresent(u, code, via);
        if (res == null) return "特典コードが正しくありません。";
        return res.optString("duplicate_input_message").isEmpty() ? res.optString("present_message") : res.optString("duplicate_input_message");
    }

    JSONObject presentList(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        JSONArray all = reversed(u.getJSONArray("presents")), hist = new JSONArray(), shop = new JSONArray(), credit = new JSONArray(), partner = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            JSONObject row = new JSONObject().put("present_cd", p.get("present_cd")).put("text1", p.optString("title")).put("text2", State.day(p.opt("time")) + " 入力");
            hist.put(row);
            if (p.optString("group").equals("shop")) shop.put(row);
            if (p.optString("via").equals("credit")) credit.put(row);
            if (p.optString("via").equals("ilumine")) partner.put(row);
        }
        return r.put("history", page(hist, d)).put("shop_grp_history", shop).put("credit_link_present_cd_history", credit)
                .put("ilumine_link_present_cd_history", partner);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * p / 2), 2)
                + Math.cos(lat1 * p) * Math.cos(lat2 * p) * Math.pow(Math.sin((lng2 - lng1) * p / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    JSONObject storeList(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        double lat = num(d, "last_checkin_latitude", Double.NaN), lng = num(d, "last_checkin_longitude", Double.NaN);
        if (s(d, "gamen_id").equals("checkin") && !Double.isNaN(lat)) u.put("lat", lat).put("lng", lng);
        JSONArray stores = st.seed.getJSONArray("stores"), rows = new JSONArray(), fav = new JSONArray();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject s = stores.getJSONObject(i);
            JSONObject c = lastCheckin(u, s.getString("yakata_id"));
            rows.put(new JSONObject().put("yakata_id", s.get("yakata_id")).put("yakata_name", s.get("yakata_name")).put("latitude", s.get("latitude"))
                    .put("longitude", s.get("longitude")).put("yakata_url", s.optString("yakata_url")).put("enable_distance", s.getInt("enable_distance"))
                    .put("x_distance", Double.isNaN(lat) ? -1 : Math.round(meters(lat, lng, s.getDouble("latitude"), s.getDouble("longitude"))))
                    .put("x_checkin_datetime", c == null ? "" : State.iso(c.opt("time"))));
        }
        JSONArray f = u.getJSONArray("fav_stores");
        for (int i = 0; i < f.length(); i++) fav.put(new JSONObject().put("yakata_id", f.getString(i)));
        return r.put("yakata_master", rows).put("user_frequent_use_yakata", fav);
    }

    static JSONObject lastCheckin(JSONObject u, String store) throws JSONException {
        JSONObject last = null;
        JSONArray c = u.getJSONArray("checkins");
        for (int i = 0; i < c.length(); i++) if (c.getJSONObject(i).optString("yakata_id").equals(store)) last = c.getJSONObject(i);
        return last;
    }

    /** A check-in: once a day a store, within its range of the position the check-in tab sent. */
    JSONObject checkin(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        JSONObject s = st.find("stores", "yakata_id", s(d, "yakata_id"));
        if (s == null) throw new Fail(4044, "チェックイン", "店舗が見つかりません。");
        JSONObject last = lastCheckin(u, s.getString("yakata_id"));
        if (last != null && State.day(last.opt("time")).equals(State.day(now())))
            throw new Fail(4092, "チェックイン", "本日はすでにこの店舗にチェックインしています。");
        if (u.has("lat") && meters(u.getDouble("lat"), u.getDouble("lng"), s.getDouble("latitude"), s.getDouble("longitude")) > s.getInt("enable_distance"))
            throw new Fail(4046, "チェックイン", "店舗の近くでチェックインしてください。");
        int mile = s.optInt("checkin_mile");
        addMiles(u, mile, "チェックイン");
        u.getJSONArray("checkins").put(new JSONObject().put("yakata_id", s.get("yakata_id")).put("mile", mile).put("time", now()));
        return r.put("user_checkin_history", new JSONObject().put("yakata_id", s.get("yakata_id")).put("get_mile", mile).put("checkin_datetime", State.iso(now())));
    }

    JSONObject notice(JSONObject nt, JSONObject u) throws JSONException {
        return copy(nt).put("posting_start_datetime", State.iso(nt.opt("posting_start_datetime")))
                .put("read_flag", State.indexOf(u.getJSONArray("read_notices"), nt.get("notice_id")) >= 0 ? 1 : 0);
    }

    /** The timeline (user_timeline) of a category, or the user's favourites (newest first). */
    JSONObject articles(JSONObject r, JSONObject d, JSONObject u, boolean favourites) throws JSONException {
        String cat = s(d, "category_type").isEmpty() ? s(d, "category") : s(d, "category_type");
        JSONArray src = favourites ? reversed(u.getJSONArray("fav_articles")) : reversed(st.seed.getJSONArray("articles")), rows = new JSONArray();
        // the store filter of the blog and Instagram pages; shop news only from the favourite stores
        java.util.List<String> only = State.strings((JSONArray) q(d, "yakata_filter"), "yakata_id");
        if (!favourites && cat.equals("9")) only = State.strings(u.getJSONArray("fav_stores"), null);
        for (int i = 0; i < src.length(); i++) {
            JSONObject a = favourites ? st.find("articles", "article_id", src.getJSONObject(i).optString("article_id")) : src.getJSONObject(i);
            if (a == null || !cat.isEmpty() && !cat.equals(a.optString("category_type"))) continue;
            if (!favourites && (!only.isEmpty() || cat.equals("9")) && !only.contains(a.optString("yakata_id"))) continue;
            rows.put(copy(a).put("posting_start_datetime", State.iso(a.opt("posting_start_datetime")))
                    .put("favorite_flag", State.find(u.getJSONArray("fav_articles"), "article_id", a.get("article_id")) != null ? 1 : 0));
        }
        return r.put("user_timeline", page(rows, d));
    }

    /** Takes needed_yen from the shopping tickets (earliest due first) for the partner coupon. */
    JSONObject partnerExchange(JSONObject r, JSONObject u) throws JSONException {
        requirePartner(u);
        int cost = st.seed.getJSONObject("partner_coupon").getInt("needed_yen");
        if (st.ticketYen(u.getString("uuid")) < cost) throw new Fail(4022, "チケット不足", "ショッピングチケットの残高が不足しています。");
        java.util.List<JSONObject> t = new java.util.ArrayList<>();
        for (int i = 0; i < u.getJSONArray("tickets").length(); i++) t.add(u.getJSONArray("tickets").getJSONObject(i));
        t.sort((a, b) -> Long.compare(State.millis(a.opt("active_due")), State.millis(b.opt("active_due"))));
        int left = cost;
        for (JSONObject k : t) {
            int take = Math.min(left, k.optInt("yen_balance"));
            k.put("yen_balance", k.optInt("yen_balance") - take);
            left -= take;
        }
        exchange(u, "提携クーポン交換", "提携先クーポン", String.format("%,d", cost) + "円", "ショッピングチケットと交換しました", 0, "");
        return r;
    }

    JSONObject qrSelect(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        java.util.List<String> chosen = State.strings(d.optJSONArray("coupon_master"), "coupon_cd");
        // the picked tickets come in coupon_master too: they don't count against combining
        chosen.removeIf(cd -> State.find(u.optJSONArray("tickets"), "coupon_cd", cd) != null);
        boolean allCombine = true;
        for (String cd : chosen) allCombine &= st.find("coupons", "coupon_cd", cd) != null && st.find("coupons", "coupon_cd", cd).optInt("combine_flag") == 1;
        JSONArray owned = u.getJSONArray("coupons"), coupons = new JSONArray(), tickets = new JSONArray();
        for (int i = 0; i < owned.length(); i++) {
            JSONObject c = st.find("coupons", "coupon_cd", owned.getString(i));
            if (c.optInt("qr_coupon_use_flag") != 1) continue;
            boolean can = !chosen.contains(c.getString("coupon_cd")) && (chosen.isEmpty() || allCombine && c.optInt("combine_flag") == 1);
            coupons.put(new JSONObject().put("coupon_cd", c.get("coupon_cd")).put("coupon_name", c.optString("coupon_name")).put("needed_yen", c.optInt("needed_yen"))
                    .put("coupon_active_due", State.plain(c.opt("coupon_active_due"))).put("select_available_flag", can ? 1 : 0));
        }
        JSONArray t = u.getJSONArray("tickets");
        for (int i = 0; i < t.length(); i++) {
            JSONObject k = t.getJSONObject(i);
            if (k.optInt("yen_balance") > 0)
                tickets.put(new JSONObject().put("coupon_cd", k.optString("coupon_cd")).put("coupon_name", k.optString("ticket_name")).put("ticket_id", k.get("ticket_id"))
                        .put("yen_balance", k.getInt("yen_balance")).put("active_due", State.plain(k.opt("active_due"))).put("seq", i + 1));
        }
        return r.put("qr_coupon_data", coupons).put("user_ticket_coupon", tickets);
    }

    /** A QR for coupons and/or ticket amounts; fails when a coupon is neither held nor issued at the ticket machine, or a ticket is short. */
    JSONObject qrIssue(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        JSONArray cs = d.optJSONArray("coupon_master"), ts = d.optJSONArray("user_ticket_coupon"), details = new JSONArray();
        int total = 0;
        boolean allCombine = true;
        for (int i = 0; cs != null && i < cs.length(); i++) {
            String cd = cs.getJSONObject(i).optString("coupon_cd");
            JSONObject c = st.find("coupons", "coupon_cd", cd);
            if (c == null || State.indexOf(u.getJSONArray("coupons"), cd) < 0 && State.find(u.getJSONArray("exchanges"), "coupon_cd", cd) == null || c.optInt("qr_coupon_use_flag") != 1)
                throw new Fail(4044, "QRクーポン", "このクーポンはご利用いただけません。");
            total += c.optInt("needed_yen");
            allCombine &= c.optInt("combine_flag") == 1;
            details.put(new JSONObject().put("coupon_cd", cd).put("coupon_name", c.optString("coupon_name")).put("needed_yen", c.optInt("needed_yen"))
                    .put("coupon_qr_description", c.optString("coupon_qr_description")));
        }
        int usedTickets = 0;
        for (int i = 0; ts != null && i < ts.length(); i++) {
            JSONObject want = ts.getJSONObject(i);
            JSONObject k = State.find(u.getJSONArray("tickets"), "ticket_id", want.optString("ticket_id"));
            if (k == null || k.optInt("yen_balance") < want.optInt("use_yen"))
                throw new Fail(4022, "QRチケット", "ショッピングチケットの残高が不足しています。");
            total += want.optInt("use_yen");
            usedTickets++;
            details.put(new JSONObject().put("coupon_cd", k.optString("coupon_cd")).put("coupon_name", k.optString("ticket_name")).put("needed_yen", want.optInt("use_yen")));
        }
        int others = st.ticketYen(u.getString("uuid")) > 0 && usedTickets == 0 ? 1 : 0;
        for (int i = 0; i < u.getJSONArray("coupons").length(); i++) {
            JSONObject c = st.find("coupons", "coupon_cd", u.getJSONArray("coupons").getString(i));
            if (c.optInt("combine_flag") == 1 && c.optInt("qr_coupon_use_flag") == 1 && State.find(cs, "coupon_cd", c.get("coupon_cd")) == null) others = 1;
        }
        return r.put("total_yen", total).put("qr_code_url", "{base}/img/qr/issue_" + u.get("id") + "_" + st.nextSerial++ + ".png")
                .put("combine_available_flag", allCombine ? others : 0).put("coupon_master", details);
    }

    JSONObject events(JSONObject r) throws JSONException {
        JSONArray ev = st.seed.getJSONArray("events");
        JSONObject left = new JSONObject().put("title", "").put("url", ""), right = new JSONObject().put("title", "").put("url", "");
        int priority = 0;
        for (int i = 0; i < ev.length(); i++) {
            JSONObject e = ev.getJSONObject(i);
            if (State.millis(e.opt("start")) > now() || State.millis(e.opt("end")) < now()) continue;
            JSONObject page = new JSONObject().put("title", e.optString("title")).put("url", e.optString("url"));
            if (e.optString("position").equals("right")) right = page;
            else {
                left = page;
                priority = e.optInt("priority_display");
            }
        }
        return r.put("limited_page", left).put("right_limited_page", right).put("priority_display", new JSONObject().put("priority_display", priority));
    }

    static final String[] CUSTOMER = {"shimei_kanji_sei", "shimei_kanji_mei", "shimei_kana_sei", "shimei_kana_mei", "email", "denwa_no"};

    /** Customer info; a new e-mail address, or a request that sends a code, needs the code /update_auth_code sent. */
    JSONObject addCustomer(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : CUSTOMER) {
            if (s(d, k).isEmpty() && !k.equals("denwa_no")) throw new Fail(4001, "入力エラー", "未入力の項目があります。");
            c.put(k, s(d, k));
        }
        JSONObject cur = u.optJSONObject("customer"), auth = u.optJSONObject("auth");
        if (cur == null || !cur.optString("email").equals(c.getString("email")) || q(d, "auth_code") != null) {
            if (auth == null || !auth.optString("email").equals(c.getString("email")) || !auth.optString("code").equals(s(d, "auth_code")))
                throw new Fail(4005, "認証エラー", "認証コードが正しくありません。");
            u.remove("auth");
        }
        u.put("customer", c);
        return r.put("message", cur == null ? "会員基本情報を登録しました。" : "会員基本情報を更新しました。");
    }

    static final String[] ADDRESS = {"shimei_kanji_sei", "shimei_kanji_mei", "shimei_kana_sei", "shimei_kana_mei", "zip_code", "prefecture", "city", "block", "building", "denwa_no"};

    /** Delivery addresses: at most 5, exactly one default while any exist. */
    JSONObject address(JSONObject r, String path, JSONObject d, JSONObject u) throws JSONException {
        JSONArray list = u.getJSONArray("addresses");
        int id = n(d, "delivery_address_id", -1);
        JSONObject a = State.find(list, "delivery_address_id", id);
        if (path.endsWith("delivery_address_add")) {
            if (a == null) {
                if (list.length() >= 5) throw new Fail(4093, "登録上限", "配送先は5件まで登録できます。");
                a = new JSONObject().put("delivery_address_id", st.nextSerial++);
                list.put(a);
            }
            for (String k : ADDRESS) {
                if (s(d, k).isEmpty() && !k.equals("building") && !k.equals("denwa_no")) throw new Fail(4001, "入力エラー", "未入力の項目があります。");
                a.put(k, s(d, k));
            }
            a.put("default_flg", n(d, "default_flg", 0) == 1 ? 1 : 0);
            if (a.getInt("default_flg") == 1) makeDefault(list, a);
        } else {
            if (a == null) throw new Fail(4044, "配送先", "配送先が見つかりません。");
            if (path.endsWith("delivery_address_delete")) list.remove(State.indexOf(list, a));
            else makeDefault(list, a);
        }
        if (list.length() > 0 && State.find(list, "default_flg", 1) == null) list.getJSONObject(0).put("default_flg", 1);
        return r;
    }

    static void makeDefault(JSONArray list, JSONObject a) throws JSONException {
        for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("default_flg", list.getJSONObject(i) == a ? 1 : 0);
    }

    JSONObject findThread(JSONObject u, String id) throws JSONException {
        JSONArray th = u.getJSONArray("threads");
        for (int i = 0; i < th.length(); i++)
            if (th.getJSONObject(i).optString("thread_id").equals(id) || th.getJSONObject(i).optString("message_id").equals(id)) return th.getJSONObject(i);
        throw new Fail(4044, "メッセージ", "メッセージが見つかりません。");
    }

    JSONObject thread(JSONObject th) throws JSONException {
        JSONObject o = th.optJSONObject("order");
        return new JSONObject().put("thread_id", th.get("thread_id")).put("message_id", th.optString("message_id")).put("title", th.optString("title"))
                .put("message", th.optString("message")).put("branch_disp_name", th.optString("branch_disp_name")).put("shop_name", th.optString("shop_name"))
                .put("last_update_datetime", State.day(th.opt("top_send_datetime"))).put("top_send_datetime", State.day(th.opt("top_send_datetime")))
                .put("is_read", th.optInt("is_read")).put("payment_flg", o == null ? "0" : "1").put("payment_completed", o != null && o.has("paid_time") ? "1" : "0")
                .put("order_cancel_datetime", o == null ? "" : o.optString("order_cancel_datetime")).put("refund_datetime", o == null ? "" : o.optString("refund_datetime"));
    }

    JSONObject order(JSONObject th, boolean detail) throws JSONException {
        JSONObject o = th.getJSONObject("order");
        JSONArray items = o.getJSONArray("item_list");
        int sum = 0;
        for (int i = 0; i < items.length(); i++) sum += items.getJSONObject(i).optInt("item_price") * items.getJSONObject(i).optInt("item_quantity", 1);
        JSONObject r = new JSONObject().put("order_id", o.get("order_id")).put("thread_id", th.get("thread_id")).put("item_list", items)
                .put("shipping_amount", o.optInt("shipping_amount")).put("gross_amount", sum + o.optInt("shipping_amount")).put("item_price", sum)
                .put("branch_disp_name", th.optString("branch_disp_name")).put("shop_name", th.optString("shop_name"));
        if (!detail) return r;
        JSONObject a = o.getJSONObject("delivery");
        for (String k : ADDRESS) r.put("delivery_dest_" + k, a.optString(k));
        return r.put("delivery_status", o.optString("delivery_status", "発送準備中")).put("payment_datetime", State.day(o.opt("paid_time")))
                .put("sale_date", State.day(o.opt("paid_time"))).put("refund_datetime", o.optString("refund_datetime")).put("brand_name", o.optString("brand_name"))
                .put("card_number_last4digits", o.optString("card_last4")).put("jpo_information", o.optString("jpo_information"))
                .put("payment_method", o.optString("jpo_information")).put("tracking_number", o.optString("tracking_number"));
    }

    /** The billing stand-in: the 3-D Secure page ends in success only after setPaid(true). */
    JSONObject payment(JSONObject r, JSONObject d, JSONObject u) throws JSONException {
        JSONObject th = null;
        JSONArray all = u.getJSONArray("threads");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).has("order") && all.getJSONObject(i).getJSONObject("order").optString("order_id").equals(s(d, "order_id"))) th = all.getJSONObject(i);
        if (th == null) throw new Fail(4044, "ご注文", "ご注文が見つかりません。");
        JSONObject o = th.getJSONObject("order");
        if (o.has("paid_time")) throw new Fail(4094, "ご注文", "このご注文はお支払い済みです。");
        JSONObject a = State.find(u.getJSONArray("addresses"), "delivery_address_id", s(d, "delivery_address_id"));
        if (a == null) throw new Fail(4001, "配送先", "配送先を選択してください。");
        JSONObject card = u.optJSONObject("pay_card");
        if (card == null || !card.optString("id").equals(s(d, "card_id"))) throw new Fail(4006, "カード未登録", "お支払いに使うカードを登録してください。");
        JSONObject jpo = State.find(st.seed.getJSONArray("jpo_list"), "key", s(d, "jpo"));
        if (jpo == null) throw new Fail(4001, "お支払い回数", "お支払い回数を選択してください。");
        // The order is marked paid without charging anything: the card is matched only by its
        // stored id, and no amount reaches an issuer or acquirer.
        String result = st.paid ? "success" : "failure";
        if (st.paid)
            o.put("paid_time", now()).put("delivery", copy(a)).put("card_last4", card.optString("last4")).put("brand_name", card.optString("brand"))
                    .put("jpo_information", jpo.optString("disp")).put("membership_cards", q(d, "membership_cards"));
        // The page has no challenge form, unlike a real 3-D Secure step where the issuer
        // authenticates the cardholder; it holds one link whose query already carries the outcome,
        // e.g. MpiMstatus=failure&CardMstatus=failure while setPaid(false).
        String back = "exampleapp://check.authentication?MpiMstatus=" + result + "&CardMstatus=" + result;
        return r.put("mpi_authorize_response_dto", new JSONObject().put("res_response_contents",
                "<html><body><p>本人認証</p><a id=\"auth\" href=\"" + back + "\">認証する</a></body></html>"));
    }

    // ---- images: a real QR code of what a /img/qr/ path names; any other path a plain banner ----
    static byte[] image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.\\w+$", "");
        if (path.startsWith("/img/qr/")) {
            try {
                // The QR encodes only the file name without its extension, e.g.
                // /img/qr/member_12.png encodes member_12.
                BitMatrix m = new QRCodeWriter().encode(name, BarcodeFormat.QR_CODE, 200, 200);
                return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0 : 0xffffff);
            } catch (WriterException e) {
                throw new IOException(e);
            }
        }
        // Any image other than a QR is a single-colour 60×20 block derived from the path's hash,
        // not the banner or photo the path names.
        int rgb = 0x404040 + (path.hashCode() & 0x7f7f7f);
        return png(60, 20, (x, y) -> rgb);
    }

    static byte[] png(int w, int h, IntBinaryOperator rgbAt) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = rgbAt.applyAsInt(x, y);
                raw.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream def = new DeflaterOutputStream(z)) {
            def.write(raw.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
