package ru.zenrevio.client;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The stored device session: the shop and the device key that its server issued.
 */
final class DeviceStore {
    private DeviceStore() {}

    static SharedPreferences preferences(Context context) { return context.getSharedPreferences("device", Context.MODE_PRIVATE); }

    /**
     * Returns {"shop", "token"}, or null when no session is stored.
     */
    static JSONObject read(Context context) {
        SharedPreferences store = preferences(context);
        String shop = store.getString("shop", null), token = store.getString("token", null);
        if (shop == null || token == null) return null;
        try { return new JSONObject().put("shop", shop).put("token", token); } catch (Exception error) { return null; }
    }

    static void write(Context context, String shop, String token) {
        preferences(context).edit().putString("shop", shop).putString("token", token).apply();
    }

    static void clear(Context context) { preferences(context).edit().clear().apply(); }
}
