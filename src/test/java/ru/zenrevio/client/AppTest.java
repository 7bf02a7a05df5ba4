package ru.zenrevio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static shop.Start.*;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job as a user does it: MainActivity against the stand-in shop server, with the real
 * WorkManager and the Firebase stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String EVENT = "ab".repeat(32);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void setUp() throws Exception { host(); }

    void signIn(String key) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get();
        views(activity.content, EditText.class).get(1).setText(key);
        press("Сохранить");
    }

    void press(String label) throws Exception { click(activity.content, label); await(() -> !activity.busy); }

    String screen() { return plain(text(activity.content)); }

    static String plain(CharSequence shown) { return shown.toString().replace('\u00a0', ' ').replace('\u202f', ' '); }

    AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Types value into the dialog's field that follows label. */
    void type(String label, String value) {
        List<TextView> views = views(dialog().getWindow().getDecorView(), TextView.class);
        for (int i = 0; i < views.size(); i++) if (views.get(i).getText().toString().equals(label)) {
            ((EditText) views.get(i + 1)).setText(value); return;
        }
        fail("No field " + label);
    }

    void save() throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); await(() -> !activity.busy);
    }

    void openAccount(String tab) throws Exception {
        signIn(KEY); press("Открыть активы"); if (tab != null) press(tab);
    }

    @Test public void signInShowsTheAssetListWithItsTotals() throws Exception {
        signIn(KEY);
        assertTrue(activity.connected);
        assertEquals("owner", activity.principal.getString("username"));
        assertTrue(screen().contains("Игры · известная часть\n9 130,00 ₽\nИнвентарь · Steam Market\n2 928,50 ₽\n"));
        assertTrue(screen().contains("Себестоимость: 33 500,00 ₽ · не заполнено / нет курса: 2"));
        assertTrue(screen().contains("#1 · storm_rental · 4200 MMR\nАлексей · Свободен\nИгры\n31 · оценено 30\nНаполнение\n11 519,50 ₽"));
        assertTrue(screen().contains("Окупилось 26.9%"));
        // The build: the theme from the manifest and the pinned icons.
        assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(R.drawable.ic_arrowleft, shadowOf(activity.icon("ArrowLeft", 0)).getCreatedFromResId());
        assertEquals(R.drawable.ic_circlehelp, shadowOf(activity.icon("Settings2", 0)).getCreatedFromResId());
    }

    @Test public void wrongKeyShowsTheFormAgain() throws Exception {
        signIn("not-a-device-key");
        assertFalse(activity.connected);
        assertNull(DeviceStore.read(activity));
        assertTrue(screen().startsWith("Вход в магазин\nКлюч не принят"));
    }

    @Test public void overviewTab() throws Exception {
        openAccount(null);
        assertTrue(screen().contains("#1 · storm_rental · 4200 MMR\nАлексей · Основной аккаунт"));
        assertTrue(screen().contains("Прибыль аренды\n9 000,00 ₽\nПосле продажи и аренды\n7 500,00 ₽\nMMR\n4200\nЧасы\n2100"));
        assertTrue(screen().contains("VAC: 0 · игровые: 0 · обмен: none"));
    }

    @Test public void gamesAndInventoryPages() throws Exception {
        openAccount("Игры");
        assertTrue(screen().contains("30 / 31 игр с актуальной ценой"));
        assertTrue(screen().contains("1–30 / 31") && !screen().contains("Indie 28"));
        press("Далее");
        assertTrue(screen().contains("Indie 28\n28.0 ч\n379,00 ₽") && screen().contains("31–31 / 31"));
        press("Инвентарь");
        assertTrue(screen().contains("30 / 33 предметов оценено · 3 непродаваемых") && screen().contains("1–30 / 31"));
        press("Далее");
        assertTrue(screen().contains("Set 29") && screen().contains("31–31 / 31"));
    }

    @Test public void estimateTab() throws Exception {
        openAccount("Оценка");
        assertTrue(screen().contains("Метод: рыночные аналоги · уверенность: низкая"));
        press("Оценка и комиссия");
        type("Быстрая продажа", "30000"); type("Рекомендуемая цена", "35000"); type("Верхняя граница", "40000");
        type("Комиссия продажи, %", "10"); type("Основание оценки", "Три сделки");
        save();
        assertTrue(screen().contains("Рекомендуемая цена\n35 000,00 ₽") && screen().contains("Метод: ручная оценка"));
        assertTrue(screen().contains("После расходов продажи\n31 500,00 ₽\nРезультат продажи\n-2 000,00 ₽"));
        press("Добавить аналог");
        type("HTTPS-ссылка", "https://market.example/lot/9"); type("Цена", "28000");
        save();
        assertTrue(screen().contains("https://market.example/lot/9"));
        press("Отменить аналог");
        save();
        assertTrue(screen().contains("https://market.example/lot/1\n4300 MMR · 2500 ч"));
        assertTrue(screen().contains("Отменён"));
        press("История оценки");
        assertTrue(plain(shadowOf(dialog()).getMessage()).contains("35 000,00 ₽ · Три сделки"));
    }

    @Test public void costsTab() throws Exception {
        openAccount("Затраты");
        press("Закупка");
        type("Сумма закупки", "20000");
        save();
        assertTrue(screen().contains("Закупка\n20000.00 RUB\nПолная себестоимость\n38 500,00 ₽"));
        press("Капитальные затраты");
        save();
        assertTrue(dialog().isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        type("Сумма", "1500");
        save();
        assertFalse(dialog().isShowing());
        assertTrue(screen().contains("Полная себестоимость\n40 000,00 ₽"));
        press("Отменить затраты");
        save();
        assertTrue(screen().contains("Полная себестоимость\n21 500,00 ₽") && screen().contains("Отменено"));
    }

    @Test public void refreshingPricesDatesThemNow() throws Exception {
        openAccount("Игры");
        assertTrue(screen().contains("Steam · —"));
        press("Обновить цены");
        assertFalse(screen().contains("Steam · —"));
        assertTrue(screen().contains("Steam · " + activity.date(System.currentTimeMillis() / 1000.0).substring(0, 10)));
    }

    @Test public void regionCurrencyAndRates() throws Exception {
        signIn(KEY);
        press("Регион, валюта и курсы");
        type("Регион Steam · код страны", "kz");
        views(dialog().getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        type("1 RUB в валюте оценки", "0.011"); type("1 USD в валюте оценки", "1"); type("1 EUR в валюте оценки", "1.08");
        save();
        assertTrue(screen().contains("Себестоимость: 689,00 $ · не заполнено / нет курса: 1"));
    }

    @Test public void picturesLoadIntoTheArtCache() throws Exception {
        openAccount("Игры");
        await(() -> activity.assets.pictures.size() > 0);
        ImageView art = views(activity.content, ImageView.class).get(0);
        assertTrue(art.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
    }

    @Test public void pushRegistersPostsAndOpensTheApp() throws Exception {
        signIn(KEY);
        Context context = RuntimeEnvironment.getApplication();
        await(() -> !context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("device_id", "").isEmpty());
        String device = context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("device_id", "");
        assertEquals("main", context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("shop", ""));

        RentalMessagingService service = Robolectric.setupService(RentalMessagingService.class);
        Map<String, String> data = Map.of("event_id", EVENT, "shop_id", "main", "device_id", device, "type", "order", "status", "PAID");
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(RentalMessagingService.CHANNEL, posted.get(0).getChannelId());
        assertEquals("Заказ обновлён", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Получен оплаченный заказ", shadowOf(posted.get(0)).getContentText());

        PendingIntent tap = posted.get(0).contentIntent;
        tap.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(EVENT, opened.getStringExtra("push_event"));
        controller.newIntent(opened);
        assertTrue(activity.busy);
        await(() -> !activity.busy);
        assertEquals(EVENT, activity.getIntent().getStringExtra("push_event"));
        assertTrue(screen().contains("#1 · storm_rental"));
    }
}
