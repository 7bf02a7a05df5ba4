/*
 * Builds the asset screen, which has two modes. When accountId is 0 it shows totals and one card
 * per account. Otherwise it shows a tabbed detail view of one account. render reads the server
 * JSON, adds up or formats money held in cents, and hands off on tab to overview, games,
 * inventory, estimate or costs, each of which writes into activity.content. The edit buttons open
 * form, which builds a dialog from field descriptors, lays the input values over a copy of the
 * seed JSON and sends it to a path. On success it asks the activity to refresh. Images load on a
 * two-thread pool; requests are deduplicated through pending and waiting, and results go into an
 * LRU cache that render clears whenever the session identity changes.
 */
package ru.zenrevio.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.Base64;
import android.util.LruCache;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the navigation state (account, tab, page offsets) across renders, so a refresh keeps the
 * user on the same tab and page.
 */
final class AssetScreen {
    final MainActivity activity;
    /**
     * accountId 0 means list mode and any positive id means detail mode. The offsets are page
     * starts that move in steps of 30.
     */
    int accountId = 0, gameOffset = 0, itemOffset = 0;
    int renderVersion = 0;
    /**
     * tab must match one of the labels switched on in render; anything else falls back to the
     * overview. imageIdentity records the session identity the picture cache was filled under.
     */
    String tab = "Обзор", currency = "RUB", imageIdentity = "";
    /**
     * detail is the single account row used by every detail tab. config starts empty so that optX
     * reads return defaults before the first render.
     */
    JSONObject detail, config = new JSONObject();

    final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Holds "identity:key" strings for fetches in flight. It is a concurrent set because it is
     * filled in art and emptied on pool threads.
     */
    final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * The cache is bounded by total bitmap bytes, not entry count, because sizeOf returns
     * getByteCount. For example, a 256×256 ARGB_8888 bitmap counts as 262144 bytes, so about 32 of
     * them fit in 8 MiB.
     */
    final LruCache<String, Bitmap> pictures = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * Maps a request string to every ImageView waiting for it. It is touched in art and in the
     * handler-posted callback, never directly on the pool threads.
     */
    final Map<String, List<ImageView>> waiting = new HashMap<>();

    AssetScreen(MainActivity activity) { this.activity = activity; }

    /**
     * Returns an empty object in list mode. In detail mode it returns the account id and both page
     * offsets.
     */
    JSONObject payload() throws Exception {
        return accountId == 0 ? new JSONObject() : activity.json("account_id", accountId, "game_offset", gameOffset,
                "item_offset", itemOffset);
    }

    /**
     * Joins shop, username and principal version, so a change to any of them counts as a new
     * session for image caching.
     */
    String identity() {
        return activity.shop + ":" + activity.principal.optString("username") + ":" +
                activity.principal.optLong("version");
    }

    /**
     * Shows "—" when the object is null or the key is missing or JSON null. Otherwise it reads the
     * value as cents in the screen's currency.
     */
    String money(JSONObject value, String key) {
        if (value == null || value.isNull(key) || !value.has(key)) return "—";
        return money(value.optLong(key), currency);
    }

    /**
     * Formats cents as a Russian-locale currency amount. If Currency.getInstance rejects the code,
     * it falls back to plain text, so 12345 with code "XYZ" gives "123.45 XYZ".
     */
    String money(long cents, String code) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("ru", "RU"));
            format.setCurrency(Currency.getInstance(code));
            return format.format(cents / 100.0);
        } catch (Exception error) { return String.format(Locale.ROOT, "%.2f %s", cents / 100.0, code); }
    }

    /**
     * For id 7, login "abc" and mmr 3000 this gives "#7 · abc · 3000 MMR".
     */
    String name(JSONObject account) {
        return "#" + account.optInt("id") + " · " + account.optString("login") + " · " + account.optInt("mmr") + " MMR";
    }

    /**
     * Turns stored cents into a plain editable decimal string for form inputs, for example 150000
     * → "1500.00". A missing or null key gives "".
     */
    String decimal(JSONObject value, String key) {
        if (value.isNull(key) || !value.has(key)) return "";
        return String.format(Locale.ROOT, "%.2f", value.optLong(key) / 100.0);
    }

    void note(String text) { activity.text(activity.content, text, 12, false).setTextColor(MainActivity.MUTED); }

    /**
     * Draws a small muted label above a large bold value in the given colour.
     */
    void number(LinearLayout parent, String label, String value, int color) {
        activity.text(parent, label, 12, false).setTextColor(MainActivity.MUTED);
        activity.text(parent, value, 25, true).setTextColor(color);
    }

    /**
     * Does nothing while the activity is busy. It resets the tab and both offsets so that every
     * account opens on the overview at page one; passing 0 returns to the list.
     */
    void open(int id) {
        if (activity.busy) return;
        accountId = id; tab = "Обзор"; itemOffset = 0; gameOffset = 0; activity.lastView = null;
        activity.refresh();
    }

    void render(JSONObject data) throws Exception {
        renderVersion += 1;
        // A response without config keeps an empty object so that currency and flag reads fall
        // back to their defaults.
        config = data.optJSONObject("config"); if (config == null) config = new JSONObject();
        currency = config.optString("currency", "RUB");
        // Clears cached bitmaps and waiting views when the session identity changes, so images
        // fetched under one session are never shown under another. Late results from old requests
        // then find no views to fill.
        if (!identity().equals(imageIdentity)) { imageIdentity = identity(); pictures.evictAll(); waiting.clear(); }
        LinearLayout controls = activity.actions(activity.content);
        // The back button appears only in detail mode.
        if (accountId > 0) {
            activity.tool(controls, "ArrowLeft", "Все аккаунты", MainActivity.INK, view -> open(0));
        }
        activity.tool(controls, "RefreshCw", "Обновить цены", MainActivity.GREEN, view ->
                activity.mutation("/api/assets-refresh", new JSONObject()));
        activity.tool(controls, "Settings2", "Регион, валюта и курсы", MainActivity.MUTED, view -> settings());
        JSONArray rows = activity.array(data, "accounts");
        if (accountId == 0) {
            // Sums are in cents. optLong gives 0 for null, so null values add nothing. missingCost
            // counts accounts with a null basis, and pricedInventory decides between a total and
            // "Нет оценки". For example, inventories of 50000 and null give 50000 with
            // pricedInventory 1, so the total is shown.
            long games = 0, inventory = 0, basis = 0; int missingCost = 0, pricedInventory = 0;
            for (int i = 0; i < rows.length(); i++) { JSONObject account = rows.getJSONObject(i);
                games += account.optLong("game_value"); inventory += account.optLong("inventory_value");
                basis += account.optLong("basis"); if (account.isNull("basis")) missingCost += 1;
                if (!account.isNull("inventory_value")) pricedInventory += 1; }
            number(activity.content, "Игры · известная часть", money(games, currency), MainActivity.BLUE);
            number(activity.content, "Инвентарь · Steam Market", pricedInventory > 0
                    ? money(inventory, currency) : "Нет оценки", MainActivity.GREEN);
            note("Себестоимость: " + money(basis, currency) + (missingCost > 0
                    ? " · не заполнено / нет курса: " + missingCost : ""));
            // The marketplace totals appear only with market_fallback on. Each total is shown only
            // when at least one account has a non-null value for it.
            if (config.optBoolean("market_fallback")) {
                long sale = 0, reference = 0; int saleMatches = 0, referenceMatches = 0;
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject account = rows.getJSONObject(i);
                    if (!account.isNull("market_inventory_value")) {
                        sale += account.optLong("market_inventory_value"); saleMatches += 1;
                    }
                    if (!account.isNull("market_reference_value")) {
                        reference += account.optLong("market_reference_value"); referenceMatches += 1;
                    }
                }
                number(activity.content, "Market.Dota2 · продаваемые", saleMatches > 0
                        ? money(sale, currency) : "Нет оценки", MainActivity.GREEN);
                number(activity.content, "Market.Dota2 · по аналогам", referenceMatches > 0
                        ? money(reference, currency) : "Нет оценки", MainActivity.BLUE);
                note("Цены предложений другой площадки, не Steam. По аналогам — не сумма вывода.");
            }
            activity.empty(rows);
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject account = rows.getJSONObject(i);
                LinearLayout panel = activity.card(name(account), account.optString("owner") + " · " +
                        activity.label(account.optString("status")));
                activity.fact(panel, "Игры", account.optInt("game_count") + " · оценено " +
                        account.optInt("game_priced"), MainActivity.INK);
                activity.fact(panel, "Наполнение", money(account, "filling_value"), MainActivity.BLUE);
                activity.fact(panel, "Себестоимость", money(account, "basis"), MainActivity.INK);
                activity.fact(panel, "Рыночная оценка", money(account.optJSONObject("estimate"), "recommended"),
                        MainActivity.GREEN);
                if (config.optBoolean("market_fallback")) {
                    activity.fact(panel, "Market.Dota2 · продаваемые", money(account,
                            "market_inventory_value"), MainActivity.GREEN);
                    activity.fact(panel, "Market.Dota2 · по аналогам", money(account,
                            "market_reference_value"), MainActivity.BLUE);
                }
                // The bar clamps payback at 100 and treats a missing value as 0. The int cast
                // truncates, so 137.6 shows as 100 and 42.9 as 42, while the text below shows the
                // exact figure.
                ProgressBar value = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                value.setMax(100); value.setProgress((int) Math.min(100, account.optDouble("payback_percent", 0)));
                panel.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(8)));
                activity.text(panel, account.isNull("payback_percent") ? "Нет расчёта окупаемости"
                        : "Окупилось " + account.optDouble("payback_percent") + "%", 12, false).setTextColor(MainActivity.MUTED);
                activity.text(panel, account.optBoolean("coverage_complete") ? "Цены получены"
                        : "Оценка неполная", 12, false).setTextColor(MainActivity.AMBER);
                // The lambda captures this iteration's final account, so each card opens its own
                // id.
                activity.tool(activity.actions(panel), "ArrowUpRight", "Открыть активы", MainActivity.GREEN,
                        view -> open(account.optInt("id")));
            }
            // List mode ends here; everything below is detail mode.
            return;
        }
        // Detail mode expects the account as the first row of accounts. An empty array is shown as
        // an unavailable account.
        if (rows.length() == 0) { activity.emptyState("Аккаунт недоступен"); return; }
        detail = rows.getJSONObject(0);
        activity.text(activity.content, name(detail), 19, true);
        note(detail.optString("owner") + " · " + detail.optString("title"));
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(activity);
        scroller.addView(tabs); activity.content.addView(scroller);
        // Tab buttons re-render from the same data without a new request. They clear content and
        // call render again, which rebuilds the controls and tabs and colours the chosen tab
        // green.
        for (String item : new String[]{"Обзор", "Игры", "Инвентарь", "Оценка", "Затраты"}) {
            // A failure while drawing the new tab, such as a missing profile, is caught here and
            // shown as a message rather than thrown out of the click.
            activity.button(tabs, item, view -> { tab = item; activity.content.removeAllViews();
                try { render(data); } catch (Exception error) { activity.message("Не удалось открыть вкладку"); } })
                    .setTextColor(tab.equals(item) ? MainActivity.GREEN : MainActivity.MUTED);
        }
        // Any tab value not listed falls through to the overview.
        switch (tab) {
            case "Игры": games(); break;
            case "Инвентарь": inventory(); break;
            case "Оценка": estimate(); break;
            case "Затраты": costs(); break;
            default: overview(); break;
        }
    }

    void overview() throws Exception {
        marketTotals();
        number(activity.content, "Наполнение · известная часть", money(detail, "filling_value"), MainActivity.BLUE);
        activity.fact(activity.content, "Себестоимость", money(detail, "basis"), MainActivity.INK);
        activity.fact(activity.content, "Рыночная оценка", money(detail.optJSONObject("estimate"),
                "recommended"), MainActivity.GREEN);
        activity.fact(activity.content, "Прибыль аренды", money(detail, "rental_profit"), MainActivity.GREEN);
        activity.fact(activity.content, "После продажи и аренды", money(detail, "lifetime_profit"), MainActivity.INK);
        // getJSONObject throws when profile is missing, which aborts the rest of the overview.
        JSONObject profile = detail.getJSONObject("profile");
        activity.fact(activity.content, "MMR", detail.optInt("mmr") + "", MainActivity.BLUE);
        activity.fact(activity.content, "Часы", profile.isNull("play_hours") ? "Нет данных" :
                profile.optString("play_hours"), MainActivity.INK);
        activity.fact(activity.content, "Порядочность / вежливость", profile.isNull("behavior_score") ?
                "Нет данных" : profile.optString("behavior_score"), MainActivity.INK);
        activity.fact(activity.content, "Матчи", profile.isNull("matches") ? "Нет данных" :
                profile.optString("matches"), MainActivity.INK);
        note("Библиотека: " + activity.date(detail.optDouble("library_at")) + " · " + config.optString("country") + " / " + currency);
        note("Стоимость наполнения не равна цене аккаунта. Steam Market — средства кошелька Steam, не наличные деньги.");
        JSONObject bans = detail.optJSONObject("bans");
        note(bans == null ? "Ограничения: нет данных" : "VAC: " + bans.optInt("vac_count") +
                " · игровые: " + bans.optInt("game_ban_count") + " · обмен: " + bans.optString("economy"));
    }

    void games() throws Exception {
        // Shows priced games against all games, for example "12 / 40".
        note(detail.optInt("game_priced") + " / " + detail.optInt("game_count") + " игр с актуальной ценой");
        JSONArray rows = activity.array(detail, "games");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject game = rows.getJSONObject(i);
            JSONObject price = game.optJSONObject("price");
            // Converts minutes to hours with one decimal, for example 95 → "1.6 ч".
            LinearLayout panel = activity.card(game.optString("name"), String.format(Locale.ROOT, "%.1f ч", game.optInt("minutes") / 60.0));
            art(panel, game.optString("image_key"), 145);
            // A game marked priced shows "Бесплатно" when its price carries the free flag, and its
            // amount in cents otherwise.
            activity.text(panel, game.optBoolean("priced") ? (price.optBoolean("free") ? "Бесплатно" :
                    money(price, "amount_cents")) : "Нет актуальной цены", 16, true).setTextColor(MainActivity.BLUE);
            if (price != null) activity.text(panel, price.optString("source") + " · " + activity.date(price.optDouble("at")), 11, false).setTextColor(MainActivity.MUTED);
        }
        // Pages over game_count with the game offset.
        paging(true, detail.optInt("game_count"));
    }

    void inventory() throws Exception {
        marketTotals();
        note(detail.optInt("inventory_priced") + " / " + detail.optInt("inventory_count") +
                " предметов оценено · " + detail.optInt("inventory_locked") + " непродаваемых");
        if (detail.has("inventory_message")) note(detail.optString("inventory_message") +
                (detail.isNull("inventory_retry_at") ? "" : " · Повтор не ранее " +
                        activity.date(detail.optDouble("inventory_retry_at"))));
        // Adds one note per app status entry, giving its app id, time and error text.
        JSONArray statuses = activity.array(detail, "inventory_status");
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            note("AppID " + status.optInt("appid") + " · " + activity.date(status.optDouble("at")) + " · " +
                    status.optString("error"));
        }
        JSONArray items = activity.array(detail, "items");
        LinearLayout row = null;
        // Lays items out two per row. Each even index starts a new horizontal row, and each card
        // has weight 1 so the two share the width equally.
        for (int i = 0; i < items.length(); i++) {
            if (i % 2 == 0) { row = new LinearLayout(activity); activity.content.addView(row); }
            JSONObject item = items.getJSONObject(i);
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
            card.setBackground(activity.surface(MainActivity.SURFACE, MainActivity.LINE, 6));
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            place.setMargins(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5));
            row.addView(card, place);
            art(card, item.optString("image_key"), 105);
            activity.text(card, item.optString("rarity").toUpperCase(Locale.ROOT) + " · ×" + item.optInt("amount"), 10, true).setTextColor(MainActivity.AMBER);
            activity.text(card, item.optString("name"), 12, true).setMinHeight(activity.dp(45));
            // Shows the unit price when priced. Otherwise it shows "Не продаётся" only when
            // marketable is present, not null and false; a missing or null marketable reads as
            // "Нет цены".
            activity.text(card, item.optBoolean("priced") ? money(item.optJSONObject("price"), "amount_cents") + " / шт." :
                    (item.has("marketable") && !item.isNull("marketable") && !item.optBoolean("marketable") ?
                            "Не продаётся" : "Нет цены"), 12, true).setTextColor(MainActivity.GREEN);
            // tradable has three states: null means unchecked, true means available and false
            // means restricted.
            activity.text(card, item.isNull("tradable") ? "Обмен не проверен" :
                    (item.optBoolean("tradable") ? "Обмен доступен" : "Обмен ограничен"),
                    10, false).setTextColor(MainActivity.MUTED);
            if (config.optBoolean("market_fallback") && item.optBoolean("market_reference")) {
                activity.text(card, "Market.Dota2: " + money(item.optJSONObject("market_price"), "amount_cents")
                        + " / шт. · " + (item.optBoolean("market_priced") ? "предложение" : "только аналог"),
                        11, true).setTextColor(MainActivity.BLUE);
            }
        }
        // With an odd count, an empty weight-1 spacer fills the last row so the lone card keeps
        // half the width. For example, 5 items leave the third row with one card and one spacer.
        if (items.length() % 2 == 1) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Pages over inventory_positions rather than inventory_count.
        paging(false, detail.optInt("inventory_positions"));
    }

    /**
     * Shared by the overview and inventory tabs. It does nothing unless market_fallback is on.
     */
    void marketTotals() {
        if (!config.optBoolean("market_fallback")) return;
        number(activity.content, "Market.Dota2 · продаваемые", money(detail, "market_inventory_value"),
                MainActivity.GREEN);
        number(activity.content, "Market.Dota2 · по аналогам", money(detail, "market_reference_value"),
                MainActivity.BLUE);
        JSONObject feed = detail.optJSONObject("market_feed");
        note("Цена предложений, не Steam и не гарантия продажи. По аналогам включает непродаваемые предметы; это не сумма вывода. Прайс: " +
                (feed == null ? "ожидается" : activity.date(feed.optDouble("source_at"))));
    }

    /**
     * Pages hold 30 rows, and games picks which offset to show and change. For example, total 65
     * at offset 60 shows "61–65 / 65" with Next disabled, and total 0 shows "0–0 / 0".
     */
    void paging(boolean games, int total) {
        int offset = games ? gameOffset : itemOffset;
        LinearLayout controls = activity.actions(activity.content);
        // Back clamps the offset at 0 before asking the activity to refresh.
        activity.button(controls, "Назад", view -> { if (games) gameOffset = Math.max(0, gameOffset - 30);
            else itemOffset = Math.max(0, itemOffset - 30); activity.refresh(); }).setEnabled(offset > 0);
        activity.text(controls, (total == 0 ? 0 : offset + 1) + "–" + Math.min(total, offset + 30) +
                " / " + total, 12, false);
        activity.button(controls, "Далее", view -> { if (games) gameOffset += 30; else itemOffset += 30;
            activity.refresh(); }).setEnabled(offset + 30 < total);
    }

    /**
     * Draws the three tiers low, recommended and high, with recommended in green. A missing
     * estimate shows a dash for each tier.
     */
    void estimate() throws Exception {
        JSONObject estimate = detail.optJSONObject("estimate");
        for (String[] item : new String[][]{{"low", "Быстрая продажа"}, {"recommended", "Рекомендуемая цена"},
                {"high", "Верхняя граница"}}) {
            number(activity.content, item[1], money(estimate, item[0]), item[0].equals("recommended") ?
                    MainActivity.GREEN : MainActivity.INK);
        }
        // Only the method value "manual" reads as a manual estimate; any other value is labelled
        // as market comparables.
        note(estimate == null ? "Недостаточно сопоставимых данных" : "Метод: " +
                (estimate.optString("method").equals("manual") ? "ручная оценка" : "рыночные аналоги") +
                " · уверенность: " + estimate.optString("confidence"));
        activity.fact(activity.content, "После расходов продажи", money(detail, "sale_net"), MainActivity.GREEN);
        activity.fact(activity.content, "Результат продажи", money(detail, "sale_profit"), MainActivity.INK);
        LinearLayout controls = activity.actions(activity.content);
        activity.tool(controls, "Pencil", "Оценка и комиссия", MainActivity.GREEN, view -> editEstimate());
        activity.tool(controls, "Plus", "Добавить аналог", MainActivity.BLUE, view -> comparable());
        JSONArray comparables = activity.array(detail, "comparables");
        for (int i = 0; i < comparables.length(); i++) {
            JSONObject item = comparables.getJSONObject(i);
            // Each comparable is formatted in its own currency, not the screen currency.
            LinearLayout panel = activity.card(money(item.optLong("price_cents"), item.optString("currency")),
                    item.optString("note"));
            activity.text(panel, item.optString("url"), 12, false);
            activity.text(panel, item.optInt("mmr") + " MMR · " + item.optInt("hours") + " ч · " +
                    activity.date(item.optDouble("observed_at")), 12, false);
            activity.badge(panel, item.optBoolean("eligible") ? "Учтён" : item.optString("reason"),
                    item.optBoolean("eligible") ? MainActivity.GREEN : MainActivity.AMBER);
            // The cancel button appears only while the comparable is not voided.
            if (item.isNull("voided_at")) activity.tool(activity.actions(panel), "X", "Отменить аналог",
                    MainActivity.RED, view -> cancel(item.optInt("id"), "comparable"));
        }
        // The history is read from detail when the button is clicked, not when it is drawn. An
        // empty history shows "Пока нет записей".
        activity.button(activity.content, "История оценки", view -> {
            JSONArray history = activity.array(detail, "history");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < history.length(); i++) { JSONObject item = history.optJSONObject(i);
                builder.append(activity.date(item.optDouble("at"))).append(" · ")
                        .append(money(item.optLong("recommended"), item.optString("currency"))).append(" · ")
                        .append(item.optString("note")).append("\n\n"); }
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("История оценки")
                    .setMessage(builder.length() > 0 ? builder.toString() : "Пока нет записей")
                    .setPositiveButton("Закрыть", null).create();
            activity.track(dialog); });
    }

    void costs() throws Exception {
        JSONObject profile = detail.getJSONObject("profile");
        // The purchase cost is shown as the raw stored string with its currency, not through
        // money. A null or empty value shows "Не указана".
        activity.fact(activity.content, "Закупка", profile.isNull("purchase_cost") || profile.optString("purchase_cost").isEmpty() ? "Не указана" :
                profile.optString("purchase_cost") + " " + profile.optString("purchase_currency"), MainActivity.INK);
        number(activity.content, "Полная себестоимость", money(detail, "basis"), MainActivity.GREEN);
        LinearLayout controls = activity.actions(activity.content);
        activity.tool(controls, "Pencil", "Закупка", MainActivity.GREEN, view -> purchase());
        activity.tool(controls, "Plus", "Капитальные затраты", MainActivity.BLUE, view -> cost());
        note("Операционные расходы аренды учитываются в Финансах и не входят повторно в капитал.");
        JSONArray rows = activity.array(detail, "cost_entries");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = rows.getJSONObject(i);
            LinearLayout panel = activity.card(money(item.optLong("amount_cents"), item.optString("currency")),
                    item.optString("note"));
            activity.text(panel, activity.date(item.optDouble("created_at")) + " · " + item.optString("actor"), 12, false);
            // Entries with voided_at set get a muted badge instead of a cancel button.
            if (item.isNull("voided_at")) activity.tool(activity.actions(panel), "X", "Отменить затраты", MainActivity.RED,
                    view -> cancel(item.optInt("id"), "cost"));
            else activity.badge(panel, "Отменено", MainActivity.MUTED);
        }
    }

    /**
     * After confirmation it sends the record id, its kind ("comparable" or "cost"), the current
     * account and confirmed=true.
     */
    void cancel(int id, String type) {
        activity.confirm("Отменить запись? История сохраняется.", () -> activity.mutation("/api/assets-void",
                activity.json("id", id, "kind", type, "account_id", accountId, "confirmed", true)));
    }

    /**
     * Shows a placeholder icon at once, then a cached bitmap if there is one. Only keys of exactly
     * 64 lowercase hex characters are fetched; any other key keeps the placeholder.
     */
    void art(LinearLayout parent, String key, int height) {
        ImageView view = new ImageView(activity);
        view.setImageDrawable(activity.icon("Gamepad2", MainActivity.MUTED));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setBackgroundColor(MainActivity.SOFT);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(height)));
        Bitmap cached = pictures.get(key);
        if (cached != null) { view.setImageBitmap(cached); return; }
        if (!key.matches("[a-f0-9]{64}")) return;
        // The request string includes the session identity, so the same image key under two
        // sessions is tracked separately.
        String session = identity(), request = session + ":" + key;
        // The view is queued before the pending check, so a second view for a request already in
        // flight still receives the result.
        waiting.computeIfAbsent(request, ignored -> new ArrayList<>()).add(view);
        // Set.add returns false when the request is already running, so only the first caller
        // submits a task.
        if (!pending.add(request)) return;
        images.execute(() -> { Bitmap loaded = null;
            try {
                // Re-checks the connection, lock and session on the worker before the network
                // call, because they may have changed while the task was queued.
                if (!activity.connected || activity.locked || !session.equals(identity())) return;
                JSONObject response = activity.request("/api/asset-image", activity.json("key", key));
                String encoded = response.optString("base64", "");
                // An absent, null or empty base64 field leaves loaded null, which the callback
                // below treats as a failure.
                if (!response.isNull("base64") && !encoded.isEmpty()) {
                    // Oversized payloads are not decoded.
                    byte[] raw = Base64.decode(encoded, Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode, which again leaves
                    // loaded null.
                    if (raw.length < 1_500_000) loaded = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on every exit path, including the early return and exceptions, so a later
                // art call for the same request can try again.
                pending.remove(request);
                Bitmap decoded = loaded;
                // Removes the waiting entry even when loading failed, so those views keep the
                // placeholder. The session and connection checks are repeated here because they
                // may have changed during the fetch.
                activity.handler.post(() -> { List<ImageView> destinations = waiting.remove(request);
                    if (decoded == null || !session.equals(identity()) || !activity.connected || activity.locked) return;
                    // The cache is keyed by image key alone; session separation comes from the
                    // evictAll in render.
                    pictures.put(key, decoded);
                    if (destinations != null) for (ImageView destination : destinations) {
                        // Views no longer attached, for example ones dropped by a later re-render,
                        // are skipped.
                        if (destination.isAttachedToWindow()) destination.setImageBitmap(decoded);
                    }
                }); }
        });
    }

    /**
     * Seeds the form with the account id and the stored purchase cost. The purchase currency
     * defaults to the screen currency.
     */
    void purchase() { try {
        form("Закупочная стоимость", "/api/account", activity.json("id", accountId, "purchase_cost",
                detail.getJSONObject("profile").opt("purchase_cost"), "purchase_currency",
                detail.getJSONObject("profile").optString("purchase_currency", currency)),
                new String[][]{{"purchase_cost", "Сумма закупки", "number"}, {"purchase_currency", "Валюта", "currency"}});
    } catch (Exception error) { activity.message("Не удалось открыть форму"); } }

    /**
     * A fresh request_id is generated each time the form opens. The seed sets the kind to
     * "preparation", so the spinner starts there.
     */
    void cost() { try {
        form("Капитальные затраты", "/api/assets-cost", activity.json("account_id",
                accountId, "currency", currency, "kind", "preparation", "request_id", UUID.randomUUID().toString()),
                new String[][]{{"kind", "Вид затрат", "cost"}, {"amount", "Сумма", "number"}, {"currency", "Валюта", "currency"}, {"note", "Описание", "text"}});
    } catch (Exception error) { activity.message("Не удалось открыть форму"); } }

    /**
     * Converts the manual estimate's cent fields into decimal strings for editing. The fee percent
     * defaults to "0", and the fixed cost comes from sale_fixed_cents or "0".
     */
    void editEstimate() { try {
        JSONObject manual = detail.optJSONObject("manual"); if (manual == null) manual = new JSONObject();
        form("Оценка и расходы продажи", "/api/assets-estimate", activity.json("account_id", accountId,
                "currency", manual.optString("currency", currency), "low", decimal(manual, "low"),
                "recommended", decimal(manual, "recommended"), "high", decimal(manual, "high"),
                "sale_fee_percent", manual.optString("sale_fee_percent", "0"),
                "sale_fixed_cost", manual.has("sale_fixed_cents") ? decimal(manual, "sale_fixed_cents") : "0",
                "note", manual.optString("note")), new String[][]{{"currency", "Валюта", "currency"},
                {"low", "Быстрая продажа", "number"}, {"recommended", "Рекомендуемая цена", "number"},
                {"high", "Верхняя граница", "number"}, {"sale_fee_percent", "Комиссия продажи, %", "number"},
                {"sale_fixed_cost", "Дополнительные расходы продажи", "number"}, {"note", "Основание оценки", "text"}});
    } catch (Exception error) { activity.message("Не удалось открыть форму"); } }

    /**
     * Prefills the comparable with this account's own stats as starting values. The app id
     * defaults to 570, and observed_at is the current time in seconds.
     */
    void comparable() { try {
        JSONObject profile = detail.getJSONObject("profile");
        form("Рыночный аналог", "/api/assets-comparable", activity.json("account_id", accountId, "request_id",
                UUID.randomUUID().toString(), "currency", currency, "kind", "asking", "appid",
                detail.optInt("primary_appid", 570), "mmr", detail.optInt("mmr"), "hours",
                profile.optInt("play_hours"), "behavior", profile.optInt("behavior_score"), "games",
                detail.optInt("game_count"), "observed_at", System.currentTimeMillis() / 1000.0,
                "includes_inventory", true, "restricted", false), new String[][]{
                        {"url", "HTTPS-ссылка", "text"}, {"amount", "Цена", "number"}, {"currency", "Валюта", "currency"},
                        {"kind", "Тип цены", "quote"}, {"appid", "Основная игра · AppID", "number"},
                        {"mmr", "MMR аналога", "number"}, {"hours", "Часы аналога", "number"},
                        {"behavior", "Порядочность аналога", "number"}, {"games", "Игр в библиотеке аналога", "number"},
                        {"observed_at", "Дата наблюдения", "date"}, {"note", "Состав и особенности", "text"},
                        {"includes_inventory", "Цена включает инвентарь", "bool"},
                        {"restricted", "Есть ограничения / баны", "bool"}});
    } catch (Exception error) { activity.message("Не удалось открыть форму"); } }

    void settings() { try {
        // Copies config through a string round trip so that form edits never change config itself.
        JSONObject copy = new JSONObject(config.toString());
        JSONObject rates = config.optJSONObject("rates");
        // Flattens the rates object into rate_RUB, rate_USD and rate_EUR keys, each "" when rates
        // is absent.
        for (String code : new String[]{"RUB", "USD", "EUR"}) copy.put("rate_" + code, rates == null ? "" : rates.optString(code));
        form("Регион, валюта и курсы", "/api/assets-config", copy, new String[][]{
                {"country", "Регион Steam · код страны", "text"}, {"currency", "Валюта оценки", "currency"},
                {"rate_RUB", "1 RUB в валюте оценки", "number"}, {"rate_USD", "1 USD в валюте оценки", "number"},
                {"rate_EUR", "1 EUR в валюте оценки", "number"}});
    } catch (Exception error) { activity.message("Не удалось открыть форму"); } }

    /**
     * Each field is {key, label, kind}. The kind decides the control: bool gives a checkbox;
     * currency, cost or quote give a spinner; date gives a picker; number gives a decimal input;
     * anything else gives multiline text.
     */
    void form(String title, String path, JSONObject values, String[][] fields) {
        LinearLayout form = new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(activity.dp(20), activity.dp(10), activity.dp(20), activity.dp(10));
        // inputs keeps field order. options maps each spinner key to the codes its positions stand
        // for.
        Map<String, View> inputs = new LinkedHashMap<>(); Map<String, String[]> options = new HashMap<>();
        for (String[] field : fields) {
            String key = field[0], kind = field[2];
            if (kind.equals("bool")) { CheckBox check = new CheckBox(activity); check.setText(field[1]);
                check.setChecked(values.optBoolean(key)); form.addView(check); inputs.put(key, check); continue; }
            if (kind.equals("currency") || kind.equals("cost") || kind.equals("quote")) {
                activity.text(form, field[1], 12, true);
                String[] codes = kind.equals("currency") ? new String[]{"RUB", "USD", "EUR"} :
                        kind.equals("cost") ? new String[]{"game", "inventory", "preparation", "purchase_fee"} :
                                new String[]{"asking", "deal"};
                String[] labels = kind.equals("cost") ? new String[]{"Покупка игры", "Покупка предметов",
                        "Подготовка / буст / ЛП", "Комиссия приобретения"} : kind.equals("quote") ?
                        new String[]{"Цена объявления", "Сделка по данным администратора"} : codes;
                // For the currency kind, the labels are the codes themselves.
                Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, labels));
                // An unknown current value falls back to the first option. The labels run parallel
                // to codes, and the code, not the label, is submitted.
                spinner.setSelection(Math.max(0, Arrays.asList(codes).indexOf(values.optString(key))));
                form.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(48)));
                inputs.put(key, spinner); options.put(key, codes); continue;
            }
            // Date fields are not put in inputs. The picker writes seconds straight into values,
            // and the submit copy of values carries them along.
            if (kind.equals("date")) { Button picker = activity.button(form, field[1] + ": " + activity.date(values.optDouble(key)), null);
                picker.setOnClickListener(view -> { Calendar calendar = Calendar.getInstance();
                    // Converts seconds to milliseconds. A missing value is NaN from optDouble,
                    // which the long cast turns into 0.
                    calendar.setTimeInMillis((long) (values.optDouble(key) * 1000));
                    new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                        // Stores the chosen day at local midnight with seconds and milliseconds
                        // zeroed.
                        calendar.set(year, month, day, 0, 0, 0); calendar.set(Calendar.MILLISECOND, 0);
                        try { values.put(key, calendar.getTimeInMillis() / 1000.0); } catch (Exception ignored) { }
                        picker.setText(field[1] + ": " + activity.date(values.optDouble(key)));
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show(); });
            } else inputs.put(key, activity.field(form, field[1], values.isNull(key) ? "" : values.optString(key),
                    kind.equals("number") ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) :
                            (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)));
        }
        TextView message = activity.text(form, "", 12, false); message.setTextColor(MainActivity.RED);
        ScrollView scroller = new ScrollView(activity); scroller.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroller)
                .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
        // The positive button's listener is replaced once the dialog is shown so a click does not
        // auto-dismiss it. The dialog closes only in the success callback.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (activity.busy) return;
            // Copies the seed values so hidden keys such as request_id and account_id are sent,
            // with input values written over them. Text inputs are sent as strings, and any
            // failure while building the body shows an inline message.
            try { JSONObject body = new JSONObject(values.toString());
                for (Map.Entry<String, View> entry : inputs.entrySet()) {
                    View view = entry.getValue();
                    body.put(entry.getKey(), view instanceof CheckBox ? ((CheckBox) view).isChecked()
                            : view instanceof Spinner ? options.get(entry.getKey())[((Spinner) view).getSelectedItemPosition()]
                            : ((EditText) view).getText().toString());
                }
                // On success the dialog closes and the activity is asked to refresh.
                activity.submit(() -> activity.request(path, body), ignored -> { dialog.dismiss(); activity.refresh(); });
            } catch (Exception error) { message.setText("Проверьте значения полей"); }
        }));
        activity.track(dialog);
    }
}
