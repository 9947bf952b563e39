package ai.obmera.cord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * An app using Cord, run by Robolectric against the server that cord.devUrl names (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CordExample.ExampleApp.class)
public class CordExample {

    /** The host's part: init Cord once, when the app starts. */
    public static class ExampleApp extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Cord.getInstance().init(this, Cord.createConfig("trk_example")
                    .environment(CordConfig.Environment.DEVELOPMENT)
                    .batchInterval(1000)
                    .build());
        }
    }

    @Test
    public void run() throws InterruptedException {
        // app_start is queued once the attributes have been fetched.
        waitUntil(() -> BatchManager.getInstance().getQueueSize() > 0);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        Cord cord = Cord.getInstance();
        cord.identify("user_42");
        cord.setUserProperties(Cord.createUser().setFirstName("Ada").setEmail("ada@example.com"));
        cord.track("purchase", Cord.createEventProperties().putString("item", "book").putDouble("price", 12.5));
        Map<String, Object> search = new HashMap<>();
        search.put("query", "shoes");
        cord.track("search", search);
        cord.screen("Checkout");
        Map<String, String> utm = new HashMap<>();
        utm.put("utm_source", "newsletter");
        utm.put("utm_campaign", "winter");
        cord.setUTMParameters(utm);
        activity.pause().stop();
        cord.flush();

        // A batch leaves the stored queue only once the server has taken it.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("cord_batch_manager", Context.MODE_PRIVATE);
        waitUntil(() -> "[]".equals(stored.getString("cord_event_queue", null)));
        assertEquals("[]", stored.getString("cord_event_queue", null));
    }

    /** Idles the paused main looper, where the batch timer runs, for up to 30 seconds. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
