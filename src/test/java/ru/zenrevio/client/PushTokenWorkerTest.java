package ru.zenrevio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static shop.Start.KEY;
import static shop.Start.await;
import static shop.Start.host;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

/**
 * PushTokenWorker's paths, run by the real WorkManager against the stand-in shop server, with a
 * registration already stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenWorkerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences push = context.getSharedPreferences("push", Context.MODE_PRIVATE);

    @Before public void setUp() throws Exception {
        host();
        push.edit().putString("shop", "main").putString("device_id", "old").commit();
    }

    WorkInfo run(String shop, String key) throws Exception {
        DeviceStore.write(context, shop, key);
        PushTokenWorker.enqueue(context);
        WorkInfo[] info = new WorkInfo[1];
        await(() -> {
            try {
                List<WorkInfo> all = WorkManager.getInstance(context).getWorkInfosForUniqueWork("fun-rental-push-registration").get();
                info[0] = all.isEmpty() ? null : all.get(0);
            } catch (Exception error) { throw new AssertionError(error); }
            return info[0] != null && (info[0].getState().isFinished()
                    || (info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0));
        });
        return info[0];
    }

    @Test public void badShopFormatFails() throws Exception {
        assertEquals(WorkInfo.State.FAILED, run("MAIN", KEY).getState());
        assertEquals("old", push.getString("device_id", ""));
    }

    @Test public void notificationsOffUnregisters() throws Exception {
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        device().put("push_token", "registered");
        assertEquals(WorkInfo.State.SUCCEEDED, run("main", KEY).getState());
        assertFalse(device().has("push_token"));
        assertTrue(push.getAll().isEmpty());
    }

    static JSONObject device() throws Exception { return ShopServer.data.getJSONObject("devices").getJSONObject(KEY); }

    @Test public void rejectedSessionClears() throws Exception {
        // The key is for "main": the server answers 403 for another shop.
        assertEquals(WorkInfo.State.SUCCEEDED, run("0123456789abcdef0123456789abcdef", KEY).getState());
        assertTrue(push.getAll().isEmpty());
    }

    @Test public void unknownKeyClears() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run("main", "unknown").getState());
        assertTrue(push.getAll().isEmpty());
    }

    @Test public void serverErrorRetries() throws Exception {
        WorkInfo info = run("f".repeat(32), KEY);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals("IOException", push.getString("error", ""));
        assertEquals("old", push.getString("device_id", ""));
    }
}
