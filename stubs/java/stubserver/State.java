// A stand-in replacement for the mall's API servers, for tests and the start command: the
// in-memory state (seed data from stubs/seed.json plus every user the app creates) and the
// getters a test reads to check what the app changed.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class State {
    public final JSONObject seed;
    /** Users by uuid; each user is a JSONObject (see newUser for its fields). */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** One-time card tokens handed out by /token: token -> {card_number, holder}. */
    final Map<String, JSONObject> tokens = new HashMap<>();
    final Random random = new Random(6);
    int nextId = 10000001, nextSerial = 1000;
    volatile boolean paid;

    public State(String seedPath) {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            JSONArray seeded = seed.optJSONArray("users");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject u = newUser();
                users.remove(u.getString("uuid"));
                JSONObject s = seeded.getJSONObject(i);
                for (java.util.Iterator<String> k = s.keys(); k.hasNext(); ) {
                    String key = k.next();
                    u.put(key, s.get(key));
                }
                prepare(u);
                if (s.has("card_no")) u.put("card", new JSONObject().put("last4", last4(s.getString("card_no"))).put("hash", cardHash(s.getString("card_no"))));
                users.put(s.getString("uuid"), u);
                nextId = Math.max(nextId, u.getInt("id") + 1);
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed " + seedPath + ": " + e, e);
        }
    }

    /** A new user with the seed's welcome gifts (coupons, tickets, staff messages, purchases...). */
    JSONObject newUser() throws JSONException {
        JSONObject w = seed.getJSONObject("welcome");
        JSONObject u = new JSONObject(w.toString());
        u.put("uuid", java.util.UUID.randomUUID().toString()).put("token", hex(16)).put("id", nextId++)
                .put("pin", String.format("%04d", random.nextInt(10000))).put("birthday", "").put("sex_type", 2)
                .put("active", true).put("app_version", "").put("partner", "").put("consent_first", false).put("consent_update", false);
        prepare(u);
        users.put(u.getString("uuid"), u);
        return u;
    }

    /** Fills the lists a user needs and numbers its tickets; seeded users may bring their own. */
    void prepare(JSONObject u) throws JSONException {
        for (String k : new String[]{"fav_stores", "fav_articles", "checkins", "mile_history", "exchanges", "presents", "read_notices", "addresses",
                "coupons", "used_coupons", "tickets", "threads", "purchases", "won_services", "service_answers", "form_answers"})
            if (!u.has(k)) u.put(k, new JSONArray());
        JSONArray tickets = u.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++)
            if (!tickets.getJSONObject(i).has("ticket_id")) tickets.getJSONObject(i).put("ticket_id", nextSerial++);
        JSONArray threads = u.getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++)
            if (!threads.getJSONObject(i).has("is_read")) threads.getJSONObject(i).put("is_read", 0);
    }

    String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    static String last4(String no) {
        return no.length() >= 4 ? no.substring(no.length() - 4) : no;
    }

    /** The same HMAC the app computes (AppUtils.computeCardHash) from the seed's card_hash_info. */
    public String cardHash(String cardNo) throws Exception {
        JSONObject h = seed.getJSONObject("card_hash_info");
        StringBuilder padded = new StringBuilder();
        for (int i = cardNo.length(); i < 16; i++) padded.append('0');
        String algo = "Hmac" + h.getString("hash_algorithm");
        Mac mac = Mac.getInstance(algo);
        mac.init(new SecretKeySpec(h.getString("hash_key").getBytes(StandardCharsets.UTF_8), algo));
        StringBuilder out = new StringBuilder();
        for (byte b : mac.doFinal((h.getString("fixed_value") + padded + cardNo).getBytes(StandardCharsets.UTF_8)))
            out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---- dates: seed and state hold "yyyy-MM-dd HH:mm:ss" (JST) or epoch millis ----
    static SimpleDateFormat fmt(String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f;
    }

    static long millis(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return fmt("yyyy-MM-dd HH:mm:ss", "Asia/Tokyo").parse(String.valueOf(v)).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The app reads most times as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC and adds 9 hours itself. */
    static String iso(Object v) {
        return fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC").format(millis(v));
    }

    /** The coupon lists read "yyyy-MM-dd HH:mm:ss" as is. */
    static String plain(Object v) {
        return fmt("yyyy-MM-dd HH:mm:ss", "Asia/Tokyo").format(millis(v));
    }

    static String day(Object v) {
        return fmt("yyyy/MM/dd", "Asia/Tokyo").format(millis(v));
    }

    JSONObject find(String listKey, String idKey, Object id) {
        return find(seed.optJSONArray(listKey), idKey, id);
    }

    static JSONObject find(JSONArray a, String idKey, Object id) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && String.valueOf(id).equals(o.optString(idKey))) return o;
        }
        return null;
    }

    static int indexOf(JSONArray a, Object v) {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(v).equals(a.optString(i))) return i;
        return -1;
    }

    /** Rank index for the miles: the last rank whose min_mile the miles reach. */
    int rank(int miles) throws JSONException {
        JSONArray ranks = seed.getJSONArray("ranks");
        int r = 0;
        for (int i = 0; i < ranks.length(); i++) if (miles >= ranks.getJSONObject(i).getInt("min_mile")) r = i;
        return r;
    }

    // ---- read access for tests ----
    public synchronized JSONObject user(String uuid) {
        return users.get(uuid);
    }

    /** The user the app made last (through /user/add_info), or the last seeded one. */
    public synchronized JSONObject lastUser() {
        JSONObject last = null;
        for (JSONObject u : users.values()) last = u;
        return last;
    }

    public synchronized int miles(String uuid) {
        return users.get(uuid).optInt("mile");
    }

    public synchronized int ticketYen(String uuid) {
        JSONArray t = users.get(uuid).optJSONArray("tickets");
        int sum = 0;
        for (int i = 0; i < t.length(); i++) sum += t.optJSONObject(i).optInt("yen_balance");
        return sum;
    }

    public synchronized List<String> favouriteStores(String uuid) {
        return strings(users.get(uuid).optJSONArray("fav_stores"), null);
    }

    public synchronized List<String> favouriteArticles(String uuid) {
        return strings(users.get(uuid).optJSONArray("fav_articles"), "article_id");
    }

    public synchronized List<String> readNotices(String uuid) {
        return strings(users.get(uuid).optJSONArray("read_notices"), null);
    }

    public synchronized List<String> usedPresentCodes(String uuid) {
        return strings(users.get(uuid).optJSONArray("presents"), "present_cd");
    }

    public synchronized JSONArray addresses(String uuid) {
        return users.get(uuid).optJSONArray("addresses");
    }

    /** The e-mail code /api/payment_user/update_auth_code last "sent" to this user (null if none). */
    public synchronized String authCode(String uuid) {
        JSONObject a = users.get(uuid).optJSONObject("auth");
        return a == null ? null : a.optString("code");
    }

    static List<String> strings(JSONArray a, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(key == null ? a.optString(i) : a.optJSONObject(i).optString(key));
        return out;
    }
}
