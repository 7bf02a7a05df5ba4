// The start: Robolectric stands in for the phone that hosts the app. It brings the stand-in shop
// server up, does the host's part (a validated network, a fresh WorkManager), starts MainActivity,
// signs in through its form as a user would, prints what the screen shows and saves a PNG of it.
// Run: mvn -q test -Dtest=Start [-Dshop=main -Dkey=...]. The tests drive the app through the same
// helpers.
package shop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.zenrevio.client.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
public class Start {
    /** The seed's device key for the shop "main". */
    public static final String KEY = "dk-main-7f3a91c24be05d68";

    @Test public void start() throws Exception {
        host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<EditText> fields = views(screen, EditText.class);
        fields.get(0).setText(System.getProperty("shop", "main"));
        fields.get(1).setText(System.getProperty("key", KEY));
        click(screen, "Сохранить");
        await(() -> !text(screen).contains("Подключение…"));
        System.out.println(text(screen));
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        View content = page.getChildAt(0);
        content.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture); page.getBackground().draw(canvas); content.draw(canvas);
        try (FileOutputStream output = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Saved target/start.png");
    }

    /** The host's part before the app runs: the server, a validated network, a fresh WorkManager. */
    public static void host() throws Exception {
        ShopServer.start();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // WorkManager's singletons outlive a test's application in the same sandbox.
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name); field.setAccessible(true); field.set(null, null);
        }
    }

    /** Runs what the app posts to the main thread until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) { shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return; Thread.sleep(25); }
    }

    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The screen's text, one view a line, as a user reads it from the top. */
    public static String text(View root) {
        StringBuilder lines = new StringBuilder();
        for (TextView view : views(root, TextView.class)) if (view.isShown() && view.getText().length() > 0) lines.append(view.getText()).append('\n');
        return lines.toString();
    }

    /** Presses the first shown button whose text is label. */
    public static void click(View root, String label) {
        for (TextView view : views(root, TextView.class))
            if (view.isShown() && view.hasOnClickListeners() && view.getText().toString().equals(label)) { view.performClick(); return; }
        throw new AssertionError("No \"" + label + "\" on screen:\n" + text(root));
    }
}
