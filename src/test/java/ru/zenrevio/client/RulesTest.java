package ru.zenrevio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static shop.Start.text;
import static shop.Start.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: status labels, AssetScreen's formats and paging, and which data
 * messages become notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences push = context.getSharedPreferences("push", Context.MODE_PRIVATE);

    @Test public void statusLabelsAndColours() {
        assertEquals("Возвращён", StatusCatalog.label("REFUNDED"));
        assertEquals("Возвращён", StatusCatalog.label("refunded"));
        assertEquals("Нет подтверждённых данных", StatusCatalog.label("Refunded"));
        assertEquals("blue", StatusCatalog.color("busy"));
        assertEquals("red", StatusCatalog.color("lp"));
        assertEquals("amber", StatusCatalog.color("ignored"));
        assertEquals("gray", StatusCatalog.color("UNPAID"));
        assertThrows(NullPointerException.class, () -> StatusCatalog.label(null));
    }

    @Test public void moneyAndDecimalFormats() throws Exception {
        AssetScreen screen = new AssetScreen(null);
        assertEquals("123,45 ₽", AppTest.plain(screen.money(12345, "RUB")));
        assertEquals("123.45 ZZZ", screen.money(12345, "ZZZ"));
        JSONObject value = new JSONObject().put("amount", 150).put("none", JSONObject.NULL);
        assertEquals("1,50 ₽", AppTest.plain(screen.money(value, "amount")));
        assertEquals("—", screen.money(value, "none"));
        assertEquals("—", screen.money(value, "missing"));
        assertEquals("—", screen.money(null, "amount"));
        assertEquals("1.50", screen.decimal(value, "amount"));
        assertEquals("", screen.decimal(value, "none"));
        assertEquals("", screen.decimal(value, "missing"));
    }

    @Test public void pagingBounds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.content.removeAllViews();
        activity.assets.gameOffset = 30;
        activity.assets.paging(true, 45);
        activity.assets.paging(false, 0);
        assertEquals("Назад\n31–45 / 45\nДалее\nНазад\n0–0 / 0\nДалее\n", text(activity.content));
        List<Button> buttons = views(activity.content, Button.class);
        assertTrue(buttons.get(0).isEnabled());
        assertFalse(buttons.get(1).isEnabled() || buttons.get(2).isEnabled() || buttons.get(3).isEnabled());
    }

    static String event(int number) { return String.format("%064x", number); }

    /** Delivers a data message and returns the notifications posted so far. */
    List<Notification> deliver(String event, String shop, String device, String... more) {
        Map<String, String> data = new HashMap<>(Map.of("event_id", event, "shop_id", shop, "device_id", device));
        for (int i = 0; i < more.length; i += 2) data.put(more[i], more[i + 1]);
        Robolectric.setupService(RentalMessagingService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    void registered() {
        DeviceStore.write(context, "main", "key");
        push.edit().putString("shop", "main").putString("device_id", "device").commit();
    }

    @Test public void messagesPostOnlyForTheRegisteredShopAndDevice() {
        registered();
        assertEquals(0, deliver("ABC", "main", "device").size());
        assertEquals(0, deliver("AB".repeat(32), "main", "device").size());
        assertEquals(0, deliver(event(1), "other", "device").size());
        assertEquals(0, deliver(event(1), "main", "other").size());
        assertEquals(1, deliver(event(1), "main", "device").size());
        assertEquals(1, deliver(event(1), "main", "device").size());
        DeviceStore.clear(context);
        assertEquals(1, deliver(event(2), "main", "device").size());
    }

    @Test public void seenEventsKeepTheLast200() throws Exception {
        registered();
        JSONArray seen = new JSONArray();
        for (int i = 0; i < 200; i++) seen.put(event(i));
        push.edit().putString("seen", seen.toString()).commit();
        assertEquals(0, deliver(event(0), "main", "device").size());
        assertEquals(1, deliver(event(500), "main", "device").size());
        JSONArray kept = new JSONArray(push.getString("seen", ""));
        assertEquals(200, kept.length());
        assertEquals(event(1), kept.getString(0));
        assertEquals(event(500), kept.getString(199));
        assertEquals(2, deliver(event(0), "main", "device").size());
    }

    @Test public void unreadCountIsShownForOneToEightDigits() {
        registered();
        Notification few = deliver(event(1), "main", "device", "type", "unread", "unread", "12").get(0);
        assertEquals("Сообщения FunPay", shadowOf(few).getContentTitle());
        assertEquals("Непрочитанных сообщений: 12", shadowOf(few).getContentText());
        List<Notification> posted = deliver(event(2), "main", "device", "type", "unread", "unread", "123456789");
        assertEquals(Set.of("Непрочитанных сообщений: 12", "Есть новые сообщения"),
                posted.stream().map(shown -> shadowOf(shown).getContentText().toString()).collect(Collectors.toSet()));
    }
}
