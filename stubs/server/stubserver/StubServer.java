// Stands in for the app's backend server (not available here): in-memory state seeded from stubserver/seed.json.
package stubserver;

import static stubserver.Req.distance;
import static stubserver.Req.error;
import static stubserver.Req.fail;
import static stubserver.Req.obj;
import static stubserver.Req.ok;
import static stubserver.Req.round1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    private static final String NEW = "已下单", ASSIGNED = "已指派司机", ACCEPTED = "司机已接受订单",
            DONE = "已完成", CANCELLED = "已取消";
    private static final Set<String> SIGNED = Set.of("/login", "/passenger/info", "/list", "/city/id", "/price",
            "/price/addr", "/order/commit", "/order/available", "/order/cancel", "/order/driver",
            "/comment/available", "/comment", "/itinerary", "/pay/confirm", "/pay/wx", "/pay/wx/result", "/rental");

    private final JSONObject seed;
    private final byte[] apk;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> boundTicket = new HashMap<>();
    /** When each user last logged in and each live ticket was issued, on one counter. */
    private final Map<String, Long> loginAt = new HashMap<>(), liveTickets = new HashMap<>();
    private long clock;
    private final List<JSONObject> orders = new ArrayList<>();
    private final Map<String, JSONObject> trades = new HashMap<>();
    private final List<JSONObject> hires = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextItid = 1001, tradeSeq;
    private String latestVersion;
    private boolean mustUpdate;
    private HttpServer server;
    private ExecutorService pool;
    private volatile int port;

    public StubServer() {
        try {
            seed = loadSeed();
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = new JSONObject(list.getJSONObject(i).toString());
                users.put(u.getString("uid"), u);
            }
            latestVersion = seed.getJSONObject("version").getString("latest");
            mustUpdate = seed.getJSONObject("version").getBoolean("must");
            apk = Base64.getDecoder().decode(seed.getString("apk"));
        } catch (JSONException e) {
            throw new IllegalStateException("bad stubserver/seed.json", e);
        }
    }

    private static JSONObject loadSeed() throws JSONException {
        ClassLoader cl = StubServer.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream("stubserver/seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json is not on the classpath");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- lifecycle ----

    public synchronized void start(int port) {
        if (server != null) throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return "http://localhost:" + port;
    }

    // ---- what a driver, WeChat Pay or a test would do ----

    public synchronized void assignDriver(long itid) {
        JSONObject o = stored(itid);
        try {
            if (!NEW.equals(o.getString("status"))) throw new IllegalStateException(itid + " is " + o.getString("status"));
            JSONArray drivers = seed.getJSONArray("drivers");
            o.put("driver", nearest(drivers, o.getDouble("from_lat"), o.getDouble("from_lng")));
            o.put("status", ASSIGNED);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void acceptOrder(long itid) {
        JSONObject o = stored(itid);
        if (NEW.equals(o.optString("status"))) assignDriver(itid);
        if (!ASSIGNED.equals(o.optString("status"))) throw new IllegalStateException(itid + " is " + o.optString("status"));
        put(o, "status", ACCEPTED);
    }

    public synchronized void finishTrip(long itid, boolean payOnline) {
        JSONObject o = stored(itid);
        if (NEW.equals(o.optString("status"))) assignDriver(itid);
        String s = o.optString("status");
        if (!ASSIGNED.equals(s) && !ACCEPTED.equals(s)) throw new IllegalStateException(itid + " is " + s);
        put(o, "status", DONE);
        put(o, "payOnline", payOnline);
        if (!payOnline) put(o, "paid", true); // settled with the driver
    }

    public synchronized void wxPayNotify(String outTradeNo) {
        JSONObject t = trades.get(outTradeNo);
        if (t == null) throw new IllegalArgumentException("no trade " + outTradeNo);
        put(t, "paid", true);
    }

    public synchronized void expireTickets() {
        liveTickets.clear();
    }

    public synchronized void setLatestVersion(String version, boolean must) {
        latestVersion = version;
        mustUpdate = must;
    }

    public synchronized List<JSONObject> hires() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject h : hires) copy.add(copy(h));
        return copy;
    }

    /** A copy of the stored order, or null when unknown. */
    public synchronized JSONObject order(long itid) {
        JSONObject o = byId(itid);
        return o == null ? null : copy(o);
    }

    /** The newest order id of that user, or -1. */
    public synchronized long latestOrderId(String uid) {
        long id = -1;
        for (JSONObject o : orders) if (o.optString("uid").equals(uid)) id = Math.max(id, o.optLong("itid"));
        return id;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/download/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            Req r = new Req(ex);
            JSONObject out;
            synchronized (this) {
                try {
                    out = route(path, r);
                } catch (NumberFormatException e) {
                    out = fail("参数错误");
                }
            }
            if (out == null) send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject route(String path, Req r) throws JSONException {
        switch (path) {
            case "/ticket": {
                String t = Req.hex(randomBytes(16));
                liveTickets.put(t, ++clock);
                return ok(obj("ticket", t));
            }
            case "/app/version":
                return ok(obj("version", latestVersion, "must", mustUpdate, "url", getUrl() + "/download/app.apk"));
            case "/menu":
                return ok(pick(seed.getJSONArray("menu"), "mid", "name"));
            case "/car/types":
                return ok(pick(seed.getJSONArray("carTypes"), "id", "name", "icon"));
            case "/service/phone":
                return ok(obj("phone", seed.getString("servicePhone")));
            case "/cities":
                return ok(pick(cities(), "cid", "name", "lat", "lng"));
            case "/lines": {
                JSONArray out = new JSONArray(), lines = seed.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.getJSONObject(i);
                    JSONObject to = find(cities(), "cid", l.getString("to"));
                    if (l.getString("from").equals(r.str("cid")) && to != null) out.put(obj("lid", l.getInt("lid"),
                            "cid", to.getInt("cid"), "name", to.getString("name"), "lat", to.getDouble("lat"), "lng", to.getDouble("lng")));
                }
                return ok(out);
            }
            default:
        }
        if (!SIGNED.contains(path)) return null;
        JSONObject refused = checkSign(r);
        return refused != null ? refused : signed(path, r);
    }

    private JSONObject checkSign(Req r) throws JSONException {
        String ticket = r.str("ticket");
        if (ticket == null || !liveTickets.containsKey(ticket)) return error("103", "ticket无效");
        if (!Req.md5(r.signBase()).equals(r.str("sign"))) return error("102", "签名错误");
        String uid = r.str("userid") != null ? r.str("userid") : r.str("uid");
        if (uid != null && users.containsKey(uid)) {
            // a ticket issued before the account last logged in on another ticket is pushed out
            String bound = boundTicket.get(uid);
            if (bound != null && !bound.equals(ticket) && liveTickets.get(ticket) < loginAt.get(uid)) return error("603", "账号在其他设备登录");
        }
        return null;
    }

    private JSONObject signed(String path, Req r) throws JSONException {
        String uid = r.str("userid");
        JSONObject user = uid == null ? null : users.get(uid);
        switch (path) {
            case "/login":
                for (JSONObject u : users.values()) {
                    if (u.getString("phone").equals(r.str("phone")) && u.getString("password").equals(r.str("password"))) {
                        boundTicket.put(u.getString("uid"), r.str("ticket"));
                        loginAt.put(u.getString("uid"), ++clock);
                        return ok(obj("uid", u.getString("uid"), "name", u.getString("name")));
                    }
                }
                return fail("手机号或密码错误");
            case "/list": {
                JSONObject m = find(seed.getJSONArray("menu"), "mid", r.str("mid"));
                return m == null || m.getJSONArray("items").length() == 0 ? fail("暂无数据") : ok(m.getJSONArray("items"));
            }
            case "/city/id": {
                JSONObject c = cityOf(r.str("addr"));
                return c == null ? fail("该城市暂未开通城际拼车") : ok(obj("cid", c.getInt("cid")));
            }
            case "/price": {
                JSONObject line = find(seed.getJSONArray("lines"), "lid", r.str("lid"));
                if (line == null) return fail("该线路暂未开通");
                double kilo = kilo(r, "lat", "lng", "lat1", "lng1");
                return ok(obj("kilo", kilo, "money", Math.round(kilo * line.getDouble("price"))));
            }
            case "/price/addr": {
                JSONObject c = cityOf(r.str("addr"));
                if (c == null) return fail("该城市暂未开通市内约车");
                double kilo = kilo(r, "lat", "lng", "lat1", "lng1");
                return ok(obj("kilo", kilo, "money", Math.round(kilo * c.getDouble("price"))));
            }
            case "/order/cancel": {
                JSONObject o = byId(r.str("itid"));
                if (o == null) return fail("订单不存在");
                String s = o.getString("status");
                if (s.equals(CANCELLED)) return fail("订单已取消");
                if (!s.equals(NEW) && !s.equals(ASSIGNED)) return fail("司机已接单，无法取消");
                o.put("status", CANCELLED);
                return ok(obj("itid", o.getLong("itid")));
            }
            case "/pay/wx": {
                JSONObject o = byId(r.str("oid"));
                if (o == null || !o.getString("uid").equals(r.str("uid"))) return fail("订单不存在");
                if (o.getBoolean("paid")) return fail("订单已支付");
                if (o.getString("status").equals(CANCELLED)) return fail("订单已取消");
                String no = "T" + System.currentTimeMillis() + String.format("%04d", ++tradeSeq);
                trades.put(no, obj("itid", o.getLong("itid"), "paid", false));
                o.put("out_trade_no", no);
                // the app's pay request is signed here, since only the server holds the merchant key
                String prepay = "wx" + Req.hex(randomBytes(14)), nonce = Req.hex(randomBytes(16)),
                        time = String.valueOf(System.currentTimeMillis() / 1000);
                String sign = Req.md5("appid=" + seed.getString("wxAppId") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                        + seed.getString("mchId") + "&prepayid=" + prepay + "&timestamp=" + time + "&key=" + seed.getString("wxApiKey"));
                return ok(obj("mch_id", seed.getString("mchId"), "prepay_id", prepay, "noncestr", nonce, "timestamp", time,
                        "sign", sign.toUpperCase(Locale.ROOT), "out_trade_no", no));
            }
            case "/pay/wx/result": {
                JSONObject t = trades.get(r.str("out_trade_no"));
                if (t == null) return fail("交易不存在");
                if (!t.getBoolean("paid")) return fail("支付未完成");
                byId(t.getLong("itid")).put("paid", true);
                return ok(obj("out_trade_no", r.str("out_trade_no"), "oid", String.valueOf(t.getLong("itid"))));
            }
            default:
        }
        if (user == null) return fail("用户不存在");
        return userCall(path, r, uid, user);
    }

    private JSONObject userCall(String path, Req r, String uid, JSONObject user) throws JSONException {
        switch (path) {
            case "/passenger/info": {
                JSONObject o = running(uid);
                JSONObject d = obj("name", user.getString("name"), "money", user.getLong("balance"),
                        "status", o == null ? "暂未下单" : o.getString("status"),
                        "type", o == null ? "" : o.getInt("type") == 1 ? "城际拼车" : "市内约车");
                for (String k : new String[] {"from_lat", "from_lng", "to_lat", "to_lng"}) d.put(k, o == null ? 0 : o.getDouble(k));
                return ok(d);
            }
            case "/order/commit":
                return commit(r, uid);
            case "/order/available": {
                JSONObject o = running(uid);
                boolean accepted = o != null && o.getString("status").equals(ACCEPTED);
                return ok(obj("status", o == null ? "暂未下单" : accepted ? ACCEPTED : "存在有效订单,正在为你配单",
                        "if_del", o != null && !accepted, "itid", o == null ? "" : String.valueOf(o.getLong("itid"))));
            }
            case "/order/driver": {
                JSONObject o = null;
                for (JSONObject x : mine(uid)) if (x.getString("status").equals(ACCEPTED) || owing(x)) { o = x; break; }
                if (o == null || !o.has("driver")) return fail("暂无进行中的行程");
                JSONObject dr = seed.getJSONArray("drivers").getJSONObject(o.getInt("driver"));
                double away = distance(dr.getDouble("lat"), dr.getDouble("lng"), o.getDouble("from_lat"), o.getDouble("from_lng"));
                JSONObject d = obj("itid", String.valueOf(o.getLong("itid")), "driver_name", dr.getString("name"),
                        "driver_mobphone", dr.getString("mobphone"), "car_code", dr.getString("car_code"),
                        "car_color", dr.getString("car_color"), "car_brand", dr.getString("car_brand"),
                        "juli", String.format(Locale.ROOT, "%.1f公里", away),
                        "costtime", Math.max(1, Math.round(away * 60 / 30)) + "分钟",
                        "kilometers", o.getDouble("kilo"), "num", o.getInt("num"), "total", o.getLong("total"),
                        "info", owing(o) ? "确认为线上支付" : "司机已接单");
                for (String k : new String[] {"from_lat", "from_lng", "to_lat", "to_lng"}) d.put(k, o.getDouble(k));
                return ok(d);
            }
            case "/comment/available":
                for (JSONObject o : mine(uid)) {
                    if (o.getString("status").equals(DONE) && !o.has("score") && o.getBoolean("paid")) return ok(obj("itid", o.getLong("itid")));
                }
                return fail("暂无可评价的行程");
            case "/comment": {
                JSONObject o = byId(r.str("itid"));
                if (o == null || !o.getString("uid").equals(uid)) return fail("行程不存在");
                if (!o.getString("status").equals(DONE)) return fail("行程尚未结束");
                if (o.has("score")) return fail("该行程已评价");
                int score = r.integer("score");
                if (score < 1 || score > 5) return fail("评分须在1到5之间");
                o.put("score", score);
                o.put("content", r.str("content") == null ? "" : r.str("content"));
                return ok(obj("itid", o.getLong("itid")));
            }
            case "/itinerary": {
                JSONArray out = new JSONArray();
                for (JSONObject o : mine(uid)) out.put(obj("itid", o.getLong("itid"), "from_place", o.getString("from_place"),
                        "to_place", o.getString("to_place"), "status", o.getString("status"), "total", o.getLong("total"),
                        "commented", o.has("score")));
                return ok(out);
            }
            case "/pay/confirm": {
                JSONObject o = byId(r.str("itid"));
                if (o == null || !o.getString("uid").equals(uid)) return fail("订单不存在");
                return ok(obj("oid", String.valueOf(o.getLong("itid")), "from_place", o.getString("from_place"),
                        "to_place", o.getString("to_place"), "nowtotalkilo", o.getDouble("kilo"), "num", o.getInt("num"),
                        "math_money", Req.yuan(o.getLong("total")), "cmoney", Req.yuan(user.getLong("balance"))));
            }
            case "/rental": {
                String carType = r.str("car_type");
                if (carType == null || carType.trim().isEmpty()) return fail("请选择车型");
                hires.add(obj("uid", uid, "car_type", carType, "number", opt(r.str("number")), "remark", opt(r.str("remark")),
                        "time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
                return ok(obj("id", hires.size()));
            }
            default:
                return null;
        }
    }

    private JSONObject commit(Req r, String uid) throws JSONException {
        for (JSONObject o : mine(uid)) if (isOpen(o) || owing(o)) return fail("您有未完成的订单");
        int type = r.integer("type");
        if (type != 1 && type != 2) return fail("参数错误");
        double fromLat = r.num("from_lat"), fromLng = r.num("from_lng");
        double kilo = kilo(r, "from_lat", "from_lng", "to_lat", "to_lng");
        JSONObject o = obj("itid", nextItid, "uid", uid, "type", type, "status", NEW, "from_lat", fromLat, "from_lng", fromLng,
                "to_lat", r.num("to_lat"), "to_lng", r.num("to_lng"), "from_place", opt(r.str("from_place")),
                "to_place", opt(r.str("to_place")), "kilo", kilo, "payOnline", false, "paid", false,
                "time", System.currentTimeMillis());
        if (type == 1) {
            if (find(seed.getJSONArray("lines"), "lid", r.str("line")) == null) return fail("该线路暂未开通");
            int num = r.integer("num");
            if (num < 1) return fail("参数错误");
            long price = Math.round(r.num("price"));
            o.put("line", Integer.parseInt(r.str("line").trim())).put("price", price).put("num", num).put("total", price * num);
        } else {
            JSONObject city = cities().getJSONObject(nearest(cities(), fromLat, fromLng));
            o.put("cid", city.getInt("cid")).put("num", 1).put("total", Math.round(kilo * city.getDouble("price")));
        }
        orders.add(o);
        nextItid++;
        return ok(obj("itid", o.getLong("itid")));
    }

    // ---- state helpers ----

    private static boolean isOpen(JSONObject o) {
        String s = o.optString("status");
        return s.equals(NEW) || s.equals(ASSIGNED) || s.equals(ACCEPTED);
    }

    /** Finished, to be paid online, not paid yet. */
    private static boolean owing(JSONObject o) {
        return o.optString("status").equals(DONE) && o.optBoolean("payOnline") && !o.optBoolean("paid");
    }

    /** The user's orders, newest first. */
    private List<JSONObject> mine(String uid) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).optString("uid").equals(uid)) out.add(orders.get(i));
        return out;
    }

    private JSONObject running(String uid) {
        for (JSONObject o : mine(uid)) if (isOpen(o)) return o;
        return null;
    }

    private JSONObject byId(long itid) {
        for (JSONObject o : orders) if (o.optLong("itid") == itid) return o;
        return null;
    }

    private JSONObject byId(String itid) {
        if (itid == null) return null;
        try {
            return byId(Long.parseLong(itid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject stored(long itid) {
        JSONObject o = byId(itid);
        if (o == null) throw new IllegalArgumentException("no order " + itid);
        return o;
    }

    private JSONArray cities() throws JSONException {
        return seed.getJSONArray("cities");
    }

    /** The city named in the "@shi@" part of an address like "@sheng@广东省@shi@广州市@qu@...". */
    private JSONObject cityOf(String addr) throws JSONException {
        if (addr == null) return null;
        String[] parts = addr.split("@");
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals("shi")) return find(cities(), "name", parts[i + 1].trim());
        return null;
    }

    private static double kilo(Req r, String lat, String lng, String lat1, String lng1) {
        return round1(distance(r.num(lat), r.num(lng), r.num(lat1), r.num(lng1)));
    }

    private static int nearest(JSONArray places, double lat, double lng) throws JSONException {
        int best = 0;
        double bestKm = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double km = distance(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
            if (km < bestKm) {
                bestKm = km;
                best = i;
            }
        }
        return best;
    }

    private static JSONObject find(JSONArray arr, String key, String value) throws JSONException {
        if (value == null) return null;
        for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).optString(key).equals(value.trim())) return arr.getJSONObject(i);
        return null;
    }

    private static JSONArray pick(JSONArray arr, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = new JSONObject();
            for (String k : keys) o.put(k, arr.getJSONObject(i).get(k));
            out.put(o);
        }
        return out;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String opt(String s) {
        return s == null ? "" : s;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
