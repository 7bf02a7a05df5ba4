/*
 * Receives Firebase pushes and turns them into local notifications, but only for events meant for
 * the shop and device ID that PushTokenWorker last stored. A token refresh just re-queues that
 * worker. Each message must pass format, session, registration and notification-permission checks.
 * It is then deduplicated against a list of recent event IDs in the "push" preferences. Its title
 * and text are chosen by type, and tapping it opens MainActivity with the event's shop, view and
 * entity.
 */
package ru.zenrevio.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;

public class RentalMessagingService extends FirebaseMessagingService {
    static final String CHANNEL = "rental-events-alerts-v2";

    /**
     * Called before every notification. Re-creating an existing channel ID only updates its name,
     * so sound, importance and the vibration pattern stay as first created (wait 0 ms, on 180, off
     * 100, on 180).
     */
    static void channels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel alerts = new NotificationChannel(
                CHANNEL, "События магазина со звуком",
                NotificationManager.IMPORTANCE_HIGH);
        alerts.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        alerts.enableVibration(true); alerts.setVibrationPattern(new long[]{0,180,100,180});
        manager.createNotificationChannel(alerts);
    }

    /**
     * The new token is not passed on; the worker fetches the current token itself when it runs.
     */
    @Override public void onNewToken(String token) { PushTokenWorker.enqueue(this); }

    @Override public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            String event = data.get("event_id"), shop = data.get("shop_id"), device = data.get("device_id");
            // Drops messages whose event ID is not 64 lowercase hex digits, and all messages while
            // no device session is stored.
            if (event == null || !event.matches("[a-f0-9]{64}") || DeviceStore.read(this) == null) return;
            SharedPreferences store = getSharedPreferences("push", Context.MODE_PRIVATE);
            // Both IDs must equal what the worker saved. After clear both read as empty strings,
            // so every message is dropped until a new registration succeeds.
            if (shop == null || device == null || !shop.equals(store.getString("shop", "")) || !device.equals(store.getString("device_id", ""))) return;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) return;
            // Skip events already shown; remember at most the last 200
            JSONArray seen = new JSONArray(store.getString("seen", "[]"));
            for (int i = 0; i < seen.length(); i++) if (event.equals(seen.getString(i))) return;
            JSONArray next = new JSONArray();
            // Keeps at most 199 old IDs plus the new one: with 200 stored, copying starts at index
            // 1, giving 199 + 1 = 200.
            for (int i = Math.max(0, seen.length() - 199); i < seen.length(); i++) next.put(seen.getString(i));
            next.put(event); channels(this);
            // Unknown or missing types keep the generic title and text.
            String type = data.get("type"); String title = "Lease Desk", text = "Новое событие в магазине";
            if ("order".equals(type)) { title = "Заказ обновлён"; text = "PAID".equals(data.get("status")) ? "Получен оплаченный заказ" : "Изменился статус заказа"; }
            if ("rental".equals(type)) { title = "Аренда обновлена"; text = "active".equals(data.get("status")) ? "Аренда началась" : "Аренда завершена или изменилась"; }
            if ("ticket".equals(type)) { title = "Требует внимания"; text = "Новое обращение в CRM"; }
            if ("lp".equals(type)) { title = "Обнаружен низкий приоритет"; text = "Аккаунту требуется проверка и отыгрыш ЛП"; }
            // The count is shown only when it has 1 to 8 digits; otherwise a text without a number
            // is used.
            if ("unread".equals(type)) { title = "Сообщения FunPay"; String count = data.get("unread"); text = count != null && count.matches("[0-9]{1,8}") ? "Непрочитанных сообщений: " + count : "Есть новые сообщения"; }
            // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive these extras instead
            // of stacking a new copy.
            Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("push_shop", shop).putExtra("push_view", data.get("view")).putExtra("push_entity", data.get("entity_id")).putExtra("push_event", event);
            // The event hash is both the request code and the notification ID, so each event gets
            // its own tap intent and notification. FLAG_UPDATE_CURRENT refreshes the extras if a
            // matching intent already exists.
            PendingIntent open = PendingIntent.getActivity(this, event.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(text)
                    .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_MESSAGE)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build();
            manager.notify(event.hashCode(), notification);
            // The event is saved as seen only after it was shown; an exception before this point
            // leaves it unsaved and is swallowed by the catch below.
            store.edit().putString("seen", next.toString()).apply();
        } catch (Exception ignored) {}
    }
}
