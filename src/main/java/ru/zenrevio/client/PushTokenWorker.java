/*
 * Registers this device's Firebase push token with the server for the shop saved in the device
 * session. It runs as unique WorkManager work that needs a network and retries with backoff.
 * doWork reads the stored session, then opens a shop session through Api in three calls: platform
 * session, shop select and shop API session. It then either unregisters, when notifications are
 * off, or registers the current token. The result lives in the "push" SharedPreferences (shop,
 * device_id, error), which clear wipes whenever the session is gone and which the messaging
 * service checks before showing alerts.
 */
package ru.zenrevio.client;

import android.app.NotificationManager;
import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PushTokenWorker extends Worker {
    public PushTokenWorker(Context context, WorkerParameters parameters) { super(context, parameters); }

    /**
     * A fixed unique name with APPEND_OR_REPLACE makes a new request run after any pending one
     * instead of in parallel, and replaces the chain if the earlier work failed or was cancelled.
     * Retries wait 30 s at first and then grow exponentially.
     */
    static void enqueue(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PushTokenWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(
                "fun-rental-push-registration", ExistingWorkPolicy.APPEND_OR_REPLACE, work);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            JSONObject stored = DeviceStore.read(context);
            // With no saved device session there is nothing to register, so the work ends as done
            // rather than retrying.
            if (stored == null) return Result.success();
            String shop = stored.getString("shop"), sessionToken = stored.getString("token");
            // A malformed shop ID would never pass on a later run, so this fails permanently
            // instead of retrying.
            if (!validShop(shop)) return Result.failure();
            Api api = new Api(sessionToken);
            JSONObject shopSession = api.open(shop);
            // The server no longer treats the bearer session as logged in, so the local
            // registration state is dropped and the work stops.
            if (!shopSession.optBoolean("authenticated")) { clear(context); return Result.success(); }
            // With notifications blocked, the server-side registration is removed and local state
            // is cleared, so no stale device_id keeps matching incoming messages.
            if (!((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()) {
                api.request("/api/push-unregister", new JSONObject(), shopSession.getString("csrf"));
                clear(context); return Result.success();
            }
            // Blocks this worker thread for up to 20 s; a timeout or a failed task lands in the
            // generic catch and is retried.
            String firebaseToken = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
            JSONObject response = api.request("/api/push-register", new JSONObject().put("token", firebaseToken), shopSession.getString("csrf"));
            // Only store the registration if the device session did not change meanwhile
            JSONObject current = DeviceStore.read(context);
            // Both token and shop are compared because a re-login to another shop or account
            // during the requests would otherwise store a device_id for the wrong session. The
            // empty error marks the last run as successful.
            if (current != null && sessionToken.equals(current.optString("token")) && shop.equals(current.optString("shop"))) {
                context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("shop", shop)
                .putString("device_id", response.getString("device_id")).putString("error", "").apply();
            }
            return Result.success();
        } catch (NoSession ignored) {
            clear(context); return Result.success();
        } catch (Exception e) {
            context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("error", e.getClass().getSimpleName()).apply();
            // getRunAttemptCount starts at 0, so counts 0 through 7 retry and the ninth run (count
            // 8) fails for good. The exception's class name is the only trace kept.
            return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
        }
    }

    /**
     * matches needs the whole string to fit, so only "main" or exactly 32 lowercase hex digits
     * pass; uppercase hex is rejected.
     */
    static boolean validShop(String shop) { return shop.equals("main") || shop.matches("[a-f0-9]{32}"); }

    /**
     * Wipes the whole "push" file, including the seen-event list that the messaging service keeps
     * there.
     */
    static void clear(Context context) { context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().clear().apply(); }
    static final class NoSession extends IOException {}

    /**
     * One instance serves a single worker run and carries the bearer token and a small cookie jar
     * between its requests.
     */
    static final class Api {
        final String bearer; final Map<String, String> cookies = new HashMap<>();
        Api(String token) { bearer = token; }

        /**
         * The select POST needs the CSRF token from the platform session and sets the shop cookie
         * that the final /api/session call relies on. The returned object supplies authenticated
         * and the csrf used for later POSTs.
         */
        JSONObject open(String shop) throws Exception {
            JSONObject platform = request("/platform/session", null, "");
            request("/platform/select", new JSONObject().put("shop", shop), platform.getString("csrf"));
            return request("/api/session", null, "");
        }
        JSONObject request(String path, JSONObject body, String csrf) throws Exception {
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://app.service.example" + path).openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
            connection.setRequestProperty("Origin", "https://app.service.example"); connection.setRequestProperty("Accept", "application/json");
            // The bearer token goes only to /api/ paths; platform paths rely on cookies alone.
            if (path.startsWith("/api/")) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            StringJoiner cookie = new StringJoiner("; ");
            for (Map.Entry<String, String> item : cookies.entrySet()) cookie.add(item.getKey() + "=" + item.getValue());
            if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookie.toString());
            try {
                // A null body leaves the default GET; any body makes a JSON POST that carries the
                // given CSRF header.
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("X-CSRF-Token", csrf);
                    connection.setFixedLengthStreamingMode(data.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(data); }
                }
                int status = connection.getResponseCode();
                // Keep only the shop selection and routing CSRF cookies
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
                        for (String value : header.getValue()) {
                            String pair = value.split(";", 2)[0];
                            String[] parts = pair.split("=", 2);
                            if (parts.length == 2 && (parts[0].equals("rental_shop") || parts[0].equals("rental_route_csrf")))
                                cookies.put(parts[0], parts[1]);
                        }
                }
                // Redirects are not followed, so a 3xx status falls into the generic non-2xx error
                // below.
                if (status == 401 || status == 403) throw new NoSession();
                if (status < 200 || status >= 300) throw new IOException("Push registration unavailable");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before writing: with 254000 bytes buffered, a
                        // 4096-byte read makes 258096 and aborts, so at most 256000 bytes are ever
                        // kept.
                        if (output.size() + read > 256000) throw new IOException("Oversized response");
                        output.write(buffer, 0, read);
                    }
                }
                // A body that is not a JSON object throws here, and doWork retries it like any
                // other error.
                return new JSONObject(output.toString("UTF-8"));
            } finally { connection.disconnect(); }
        }
    }
}
