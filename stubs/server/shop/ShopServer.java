// Stand-in for the shop server at https://app.service.example, which can't be had here. It serves
// the calls the app makes, over HTTPS on this machine's port 443 (the hosts file beside it and the
// build's own certificate point the fixed host here), keeps its data in memory, loaded from
// seed.json beside it, and computes every answer from that data and from what the app has posted.
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    static final Path HOME = Paths.get("stubs", "server");
    static final int PAGE = 30;
    static final List<String> CURRENCIES = List.of("RUB", "USD", "EUR");
    private static HttpsServer server;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, byte[]> art = new HashMap<>();
    /** The seed as changed by what the app posted. */
    public static JSONObject data;
    /** Device key to the CSRF token of its shop session. */
    static final Map<String, String> sessions = new HashMap<>();
    static final Set<String> requestIds = new HashSet<>();

    /** An answer other than 200: the status and the error text. */
    static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    private ShopServer() {}

    /** Starts the server once and puts the seed data back. */
    public static synchronized void start() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(HOME.resolve("seed.json")), StandardCharsets.UTF_8));
        sessions.clear(); requestIds.clear();
        if (server != null) return;
        try (var pictures = Files.newDirectoryStream(HOME.resolve("art"), "*.png")) {
            for (Path picture : pictures) { byte[] bytes = Files.readAllBytes(picture); art.put(hex(MessageDigest.getInstance("SHA-256").digest(bytes)), bytes); }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        // Under Robolectric, Conscrypt comes first; a JDK server in the same JVM must use it too.
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ShopServer::exchange);
        server.start();
    }

    static void exchange(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject answer; List<String> cookies = new ArrayList<>();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(text.isEmpty() ? "{}" : text) : null;
            synchronized (ShopServer.class) { answer = route(exchange, body, cookies); }
        } catch (Refusal refusal) {
            status = refusal.status; answer = new JSONObject(Map.of("error", refusal.getMessage()));
        } catch (Exception error) {
            status = 400; answer = new JSONObject(Map.of("error", "Bad request: " + error.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/; Secure; HttpOnly");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static JSONObject route(HttpExchange exchange, JSONObject body, List<String> cookies) throws Exception {
        String path = exchange.getRequestURI().getPath(), csrf = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        Map<String, String> cookie = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String pair : header.split(";\\s*")) { String[] parts = pair.split("=", 2); if (parts.length == 2) cookie.put(parts[0], parts[1]); }
        if (path.equals("/platform/session")) {
            String token = hex(random.generateSeed(16)); cookies.add("rental_route_csrf=" + token);
            return new JSONObject().put("csrf", token);
        }
        if (path.equals("/platform/select")) {
            if (body == null || csrf == null || !csrf.equals(cookie.get("rental_route_csrf"))) throw new Refusal(403, "CSRF check failed");
            String shop = body.optString("shop");
            JSONArray shops = data.getJSONArray("shops"); boolean found = false;
            for (int i = 0; i < shops.length(); i++) found |= shops.getString(i).equals(shop);
            if (!found) throw new Refusal(404, "Unknown shop");
            cookies.add("rental_shop=" + shop);
            return new JSONObject().put("shop", shop);
        }
        if (!path.startsWith("/api/")) throw new Refusal(404, "Not found");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization"), key = "";
        if (authorization != null && authorization.startsWith("Bearer ")) key = authorization.substring(7);
        JSONObject device = data.getJSONObject("devices").optJSONObject(key);
        if (device != null && !device.optString("shop").equals(cookie.get("rental_shop"))) throw new Refusal(403, "The device key is for another shop");
        if (path.equals("/api/session")) {
            if (device == null) return new JSONObject().put("authenticated", false);
            return new JSONObject().put("authenticated", true).put("principal", device.getJSONObject("principal"))
                    .put("csrf", sessions.computeIfAbsent(key, ignored -> hex(random.generateSeed(16))));
        }
        if (device == null) throw new Refusal(401, "No session");
        if (body == null) throw new Refusal(405, "POST only");
        if (csrf == null || !csrf.equals(sessions.get(key))) throw new Refusal(403, "CSRF check failed");
        JSONObject config = data.getJSONObject("config");
        double now = System.currentTimeMillis() / 1000.0;
        switch (path) {
            case "/api/push-register": {
                String token = body.optString("token");
                if (token.isEmpty()) throw new Refusal(400, "Token required");
                if (!device.has("device_id")) device.put("device_id", hex(random.generateSeed(8)));
                device.put("push_token", token);
                return new JSONObject().put("device_id", device.getString("device_id"));
            }
            case "/api/push-unregister": device.remove("push_token"); return new JSONObject().put("ok", true);
            case "/api/assets": {
                int id = body.optInt("account_id");
                JSONArray accounts = new JSONArray();
                for (JSONObject account : accounts()) {
                    if (id == 0) accounts.put(view(account, null));
                    else if (account.getInt("id") == id) accounts.put(view(account, body));
                }
                return new JSONObject().put("config", config).put("accounts", accounts);
            }
            case "/api/asset-image": {
                byte[] picture = art.get(body.optString("key"));
                return new JSONObject().put("base64", picture == null ? JSONObject.NULL : Base64.getEncoder().encodeToString(picture));
            }
            case "/api/assets-refresh":
                for (JSONObject account : accounts()) for (String list : new String[]{"games", "items"})
                    for (JSONObject entry : list(account, list)) if (entry.optJSONObject("price") != null) entry.getJSONObject("price").put("at", now);
                config.put("market_source_at", now);
                return new JSONObject().put("ok", true);
            case "/api/assets-config": {
                JSONObject rates = new JSONObject();
                for (String code : CURRENCIES) {
                    if (!body.optString("rate_" + code).trim().isEmpty()) rates.put(code, positive(body, "rate_" + code));
                }
                String country = body.optString("country").trim().toUpperCase(), currency = currency(body, "currency");
                if (!country.matches("[A-Z]{2}")) throw new Refusal(400, "Country is two letters");
                config.put("country", country).put("currency", currency).put("rates", rates);
                return new JSONObject().put("config", config);
            }
            default: break;
        }
        JSONObject account = account(body.has("account_id") ? body.optInt("account_id") : body.optInt("id"));
        String actor = device.getJSONObject("principal").optString("username");
        String requestId = body.optString("request_id");
        if (!requestId.isEmpty() && requestIds.contains(requestId)) return new JSONObject().put("ok", true).put("repeated", true);
        switch (path) {
            case "/api/account": {
                String cost = body.optString("purchase_cost").trim();
                Object purchase = cost.isEmpty() ? JSONObject.NULL : String.format(Locale.ROOT, "%.2f", cents(body, "purchase_cost") / 100.0);
                String currency = currency(body, "purchase_currency");
                account.getJSONObject("profile").put("purchase_cost", purchase).put("purchase_currency", currency);
                break;
            }
            case "/api/assets-cost": {
                String kind = body.optString("kind");
                if (!List.of("game", "inventory", "preparation", "purchase_fee").contains(kind)) throw new Refusal(400, "Unknown cost kind");
                account.getJSONArray("costs").put(new JSONObject().put("id", nextId()).put("kind", kind)
                        .put("amount_cents", cents(body, "amount")).put("currency", currency(body, "currency"))
                        .put("note", body.optString("note")).put("created_at", now).put("actor", actor).put("voided_at", JSONObject.NULL));
                break;
            }
            case "/api/assets-estimate": {
                double fee = positive(body, "sale_fee_percent");
                if (fee >= 100) throw new Refusal(400, "Fee is under 100%");
                JSONObject manual = new JSONObject().put("currency", currency(body, "currency")).put("low", cents(body, "low"))
                        .put("recommended", cents(body, "recommended")).put("high", cents(body, "high"))
                        .put("sale_fee_percent", body.optString("sale_fee_percent").trim())
                        .put("sale_fixed_cents", cents(body, "sale_fixed_cost")).put("note", body.optString("note"));
                if (manual.getLong("low") > manual.getLong("recommended") || manual.getLong("recommended") > manual.getLong("high"))
                    throw new Refusal(400, "Low, recommended and high go up");
                account.put("manual", manual);
                account.getJSONArray("history").put(new JSONObject().put("at", now).put("recommended", manual.get("recommended"))
                        .put("currency", manual.get("currency")).put("note", manual.get("note")));
                break;
            }
            case "/api/assets-comparable": {
                String url = body.optString("url").trim(), kind = body.optString("kind");
                if (!url.matches("https://[^\\s/]+\\.[^\\s]+")) throw new Refusal(400, "An https link is required");
                if (!kind.equals("asking") && !kind.equals("deal")) throw new Refusal(400, "Unknown price kind");
                JSONObject comparable = new JSONObject().put("id", nextId()).put("url", url).put("price_cents", cents(body, "amount"))
                        .put("currency", currency(body, "currency")).put("kind", kind).put("observed_at", body.optDouble("observed_at", now))
                        .put("note", body.optString("note")).put("includes_inventory", body.optBoolean("includes_inventory"))
                        .put("restricted", body.optBoolean("restricted")).put("voided_at", JSONObject.NULL);
                for (String number : new String[]{"appid", "mmr", "hours", "behavior", "games"}) comparable.put(number, (long) positive(body, number));
                account.getJSONArray("comparables").put(comparable);
                break;
            }
            case "/api/assets-void": {
                if (!body.optBoolean("confirmed")) throw new Refusal(400, "Cancelling needs a confirmation");
                String kind = body.optString("kind");
                if (!kind.equals("cost") && !kind.equals("comparable")) throw new Refusal(400, "Unknown kind");
                JSONObject entry = null;
                for (JSONObject item : list(account, kind.equals("cost") ? "costs" : "comparables")) if (item.getInt("id") == body.optInt("id")) entry = item;
                if (entry == null) throw new Refusal(404, "No such entry");
                if (entry.isNull("voided_at")) entry.put("voided_at", now);
                break;
            }
            default: throw new Refusal(404, "Not found");
        }
        if (!requestId.isEmpty()) requestIds.add(requestId);
        return new JSONObject().put("ok", true);
    }

    /**
     * One account as the app reads it: stored fields, sums in config.currency, and with a request
     * (the detail) its pages of games and items and its lists.
     */
    static JSONObject view(JSONObject account, JSONObject request) throws JSONException {
        JSONObject out = new JSONObject(account.toString()), config = data.getJSONObject("config");
        boolean complete = true;
        JSONArray games = new JSONArray(), items = new JSONArray();
        long gameValue = 0; int gamePriced = 0;
        for (JSONObject game : list(out, "games")) {
            JSONObject price = game.optJSONObject("price");
            game.put("priced", price != null); complete &= price != null;
            if (price != null) { gamePriced++; Long amount = convert(price.optLong("amount_cents"), "RUB"); price.put("amount_cents", amount); gameValue += amount == null ? 0 : amount; }
            games.put(game);
        }
        Long inventoryValue = null, marketValue = null, referenceValue = null;
        int count = 0, priced = 0, locked = 0;
        for (JSONObject item : list(out, "items")) {
            JSONObject price = item.optJSONObject("price"), market = item.optJSONObject("market_price");
            int amount = item.optInt("amount", 1); count += amount;
            if (item.has("marketable") && !item.optBoolean("marketable")) locked += amount; else complete &= price != null;
            item.put("priced", price != null).put("market_reference", market != null);
            if (price != null) {
                Long unit = convert(price.optLong("amount_cents"), "RUB"); price.put("amount_cents", unit);
                priced += amount; inventoryValue = add(inventoryValue, unit, amount);
            }
            if (market != null) {
                Long unit = convert(market.optLong("amount_cents"), "RUB"); market.put("amount_cents", unit);
                referenceValue = add(referenceValue, unit, amount);
                if (item.optBoolean("market_priced")) marketValue = add(marketValue, unit, amount);
            }
            items.put(item);
        }
        JSONObject profile = account.getJSONObject("profile");
        Long basis = profile.isNull("purchase_cost") ? null
                : convert(Math.round(Double.parseDouble(profile.getString("purchase_cost")) * 100), profile.optString("purchase_currency"));
        for (JSONObject cost : list(account, "costs"))
            if (basis != null && cost.isNull("voided_at")) { Long amount = convert(cost.getLong("amount_cents"), cost.getString("currency")); basis = amount == null ? null : basis + amount; }
        JSONArray comparables = new JSONArray(); List<Long> eligible = new ArrayList<>();
        for (JSONObject comparable : list(out, "comparables")) {
            Long price = convert(comparable.getLong("price_cents"), comparable.getString("currency"));
            String reason = !comparable.isNull("voided_at") ? "Отменён" : price == null ? "Нет курса валюты"
                    : Math.abs(comparable.optInt("mmr") - account.optInt("mmr")) > 1000 ? "MMR отличается более чем на 1000"
                    : comparable.optBoolean("restricted") ? "Есть ограничения" : "";
            if (reason.isEmpty()) eligible.add(price);
            comparables.put(comparable.put("eligible", reason.isEmpty()).put("reason", reason));
        }
        JSONObject manual = account.optJSONObject("manual"), estimate = null;
        long fixed = 0; double fee = 0;
        if (manual != null) {
            Long low = convert(manual.getLong("low"), manual.getString("currency")), recommended = convert(manual.getLong("recommended"), manual.getString("currency")),
                    high = convert(manual.getLong("high"), manual.getString("currency")), cost = convert(manual.getLong("sale_fixed_cents"), manual.getString("currency"));
            fee = manual.optDouble("sale_fee_percent", 0); fixed = cost == null ? 0 : cost;
            if (recommended != null) estimate = new JSONObject().put("low", low).put("recommended", recommended).put("high", high)
                    .put("method", "manual").put("confidence", "ручная оценка");
        }
        if (estimate == null && !eligible.isEmpty()) {
            Collections.sort(eligible);
            estimate = new JSONObject().put("low", eligible.get(0)).put("recommended", eligible.get(eligible.size() / 2))
                    .put("high", eligible.get(eligible.size() - 1)).put("method", "comparables")
                    .put("confidence", eligible.size() >= 3 ? "высокая" : eligible.size() == 2 ? "средняя" : "низкая");
        }
        Long saleNet = estimate == null ? null : estimate.getLong("recommended") - Math.round(estimate.getLong("recommended") * fee / 100) - fixed;
        Long saleProfit = saleNet == null || basis == null ? null : saleNet - basis;
        long rental = account.optLong("rental_profit");
        for (String key : new String[]{"games", "items", "costs", "comparables", "history", "manual"}) out.remove(key);
        out.put("game_count", games.length()).put("game_priced", gamePriced).put("game_value", gameValue)
                .put("inventory_value", inventoryValue).put("filling_value", gameValue + (inventoryValue == null ? 0 : inventoryValue))
                .put("basis", basis).put("estimate", estimate).put("coverage_complete", complete)
                .put("payback_percent", basis == null || basis <= 0 ? null : Math.round(rental * 1000.0 / basis) / 10.0)
                .put("sale_net", saleNet).put("sale_profit", saleProfit).put("lifetime_profit", saleProfit == null ? null : saleProfit + rental);
        if (config.optBoolean("market_fallback")) out.put("market_inventory_value", marketValue).put("market_reference_value", referenceValue)
                .put("market_feed", new JSONObject().put("source_at", config.opt("market_source_at")));
        if (request == null) return out;
        int gameOffset = Math.max(0, request.optInt("game_offset")), itemOffset = Math.max(0, request.optInt("item_offset"));
        return out.put("games", page(games, gameOffset)).put("items", page(items, itemOffset)).put("inventory_count", count)
                .put("inventory_priced", priced).put("inventory_locked", locked).put("inventory_positions", items.length())
                .put("comparables", comparables).put("history", account.getJSONArray("history")).put("manual", manual).put("cost_entries", account.getJSONArray("costs"));
    }

    /** cents in currency as cents of config.currency; null where the rate is missing. */
    static Long convert(long cents, String currency) {
        JSONObject rates = data.optJSONObject("config").optJSONObject("rates");
        if (rates == null || rates.isNull(currency)) return null;
        return Math.round(cents * rates.optDouble(currency));
    }

    static Long add(Long sum, Long unit, int amount) { return unit == null ? sum : (sum == null ? 0 : sum) + unit * amount; }

    static JSONArray page(JSONArray rows, int offset) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.length(), offset + PAGE); i++) page.put(rows.get(i));
        return page;
    }

    /** The objects of owner's array under key; none when it has no such array. */
    static List<JSONObject> list(JSONObject owner, String key) throws JSONException {
        List<JSONObject> rows = new ArrayList<>(); JSONArray stored = owner.optJSONArray(key);
        for (int i = 0; stored != null && i < stored.length(); i++) rows.add(stored.getJSONObject(i));
        return rows;
    }

    static List<JSONObject> accounts() throws JSONException { return list(data, "accounts"); }

    static JSONObject account(int id) throws JSONException {
        for (JSONObject account : accounts()) if (account.getInt("id") == id) return account;
        throw new Refusal(404, "No such account");
    }

    static int nextId() throws JSONException { int id = data.getInt("next_id"); data.put("next_id", id + 1); return id; }

    /** A non-negative number sent as text or as a number; empty or anything else is a 400. */
    static double positive(JSONObject body, String key) {
        String text = String.valueOf(body.opt(key)).trim().replace(',', '.');
        try {
            double value = Double.parseDouble(text);
            if (value >= 0 && !Double.isInfinite(value)) return value;
        } catch (NumberFormatException ignored) { }
        throw new Refusal(400, "Not a number: " + key);
    }

    static long cents(JSONObject body, String key) { return Math.round(positive(body, key) * 100); }

    static String currency(JSONObject body, String key) {
        String code = body.optString(key);
        if (!CURRENCIES.contains(code)) throw new Refusal(400, "Unknown currency");
        return code;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
