/*
 * Robolectric tests drive the Cord singleton the way an app would (init, tracking calls, activity
 * lifecycle, the crash handler) and check what arrives at a local HttpServer. setUp clears the
 * Cord and BatchManager singletons by reflection. It then starts a server with an attributes
 * endpoint that returns a fixed list and a batch-events endpoint that records each posted JSON
 * array, and points the cord.devUrl property at that server. Requests are handled on server
 * threads, so the recorded lists are concurrent and the switches are volatile. Tests wait by
 * idling the main looper and sleeping, then read the recorded posts flattened into events in
 * arrival order.
 */
package ai.obmera.cord;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives Cord as an app does, against a local HTTP server standing in for the Cord server.
 */
@RunWith(RobolectricTestRunner.class)
public class CordTest {
    /**
     * Tracking id that tests expect in the attributes query string and in each event's
     * tracking_id.
     */
    private static final String KEY = "trk_test";
    /**
     * One hour in milliseconds (3,600,000), used to backdate last_activity and stored events; 48 *
     * HOUR is 172,800,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Written by server threads while the test thread reads, hence copy-on-write.
     */
    private final List<String> attributeQueries = new CopyOnWriteArrayList<>();
    /**
     * One entry per successful batch POST, in arrival order; POSTs answered with 500 are never
     * recorded.
     */
    private final List<JSONArray> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Read by the server thread, so a test sets it before init to make the attribute fetch fail.
     */
    private volatile int attributesStatus = 200;
    /** When set, the next POST waits for it to open, then answers 500. */
    private volatile CountDownLatch failingPost;

    @Before
    public void setUp() throws Exception {
        // Drops both singletons so no queue or config from an earlier test carries over.
        reset(Cord.class, BatchManager.class);
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool, so a POST held on the failingPost gate does not block later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/trackgrowth/attributes", exchange -> {
            // Kept so a test can check that the fetch carried tracking_id.
            attributeQueries.add(exchange.getRequestURI().getQuery());
            // loyalty_tier has no value on the client side, so tests expect it sent as null;
            // session_id is listed, yet tests expect it outside system_attributes.
            respond(exchange, attributesStatus, "{\"data\":[{\"attribute_name\":\"visitor_id\"},"
                    + "{\"attribute_name\":\"platform\"},{\"attribute_name\":\"session_id\"},"
                    + "{\"attribute_name\":\"add_first_name\"},{\"attribute_name\":\"utm_source\"},"
                    + "{\"attribute_name\":\"loyalty_tier\"}]}");
        });
        server.createContext("/trackgrowth/batch-events", exchange -> {
            // The body is read in full before any response is sent.
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // The volatile field is read once so the check and the await use the same latch.
            // Clearing it makes only this one POST fail, and tells the waiting test the POST has
            // arrived.
            CountDownLatch gate = failingPost;
            if (gate != null) {
                failingPost = null;
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Answering 500 only after the gate opens keeps this batch in flight while the
                // test queues more events.
                respond(exchange, 500, "{}");
                return;
            }
            try {
                // Records the parsed array; a body that is not a JSON array becomes an
                // IOException, the only checked exception the handler may throw.
                posts.add(new JSONArray(body));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            respond(exchange, 200, "{}");
        });
        server.start();
        System.setProperty("cord.devUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Cord's init and the crash test replace the process-wide handler, so the original is put
        // back.
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        System.clearProperty("cord.devUrl");
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    @Test
    public void initFetchesAttributesThenSendsAppStartAndKeepsVisitorAndSession() throws Exception {
        init(config());
        JSONObject start = awaitEvents("app_start", 1).get(0);
        // Only the first fetch is checked; later inits add more queries.
        assertTrue(attributeQueries.get(0).contains("tracking_id=" + KEY));
        assertEquals(KEY, start.getString("tracking_id"));
        JSONObject system = start.getJSONObject("system_attributes");
        assertEquals("android", system.getString("platform"));
        String visitor = system.getString("visitor_id");
        // Visitor ids are "vis_" followed by 32 lowercase hex digits.
        assertTrue(visitor, visitor.matches("vis_[0-9a-f]{32}"));
        // session_id travels beside the attributes, and an unknown attribute is sent as null.
        assertFalse(system.has("session_id"));
        assertTrue(system.has("loyalty_tier") && system.isNull("loyalty_tier"));

        // Resetting only Cord keeps the stored prefs, like a restart of the process, so the same
        // visitor and session are expected.
        reset(Cord.class);
        init(config());
        JSONObject again = awaitEvents("app_start", 2).get(1);
        assertEquals(visitor, again.getJSONObject("system_attributes").getString("visitor_id"));
        assertEquals(start.getString("session_id"), again.getString("session_id"));

        // commit writes synchronously, so the next init sees a last activity one hour old and must
        // start a new session.
        prefs("cord_analytics").edit().putLong("last_activity", System.currentTimeMillis() - HOUR).commit();
        reset(Cord.class);
        init(config());
        JSONObject later = awaitEvents("app_start", 3).get(2);
        assertNotEquals(start.getString("session_id"), later.getString("session_id"));
    }

    @Test
    public void failedAttributeFetchStillSendsEventsWithEmptySystemAttributes() throws Exception {
        attributesStatus = 500;
        init(config());
        // With the fetch answering 500, events still go out, but with an empty system_attributes.
        assertEquals(0, awaitEvents("app_start", 1).get(0).getJSONObject("system_attributes").length());
    }

    @Test
    public void trackSendsPropertiesOnlyWhenGiven() throws Exception {
        // Lifecycle tracking is off so that only the tracked events reach the server.
        init(config().trackLifecycleEvents(false));
        Map<String, Object> map = new HashMap<>();
        map.put("query", "shoes");
        Cord.getInstance().track("purchase", Cord.createEventProperties().putInt("count", 2));
        Cord.getInstance().track("search", map);
        Cord.getInstance().track("tap");
        assertEquals(2, awaitEvents("purchase", 1).get(0).getJSONObject("properties").getInt("count"));
        assertEquals("shoes", awaitEvents("search", 1).get(0).getJSONObject("properties").getString("query"));
        // track with no properties sends no properties key at all.
        assertFalse(awaitEvents("tap", 1).get(0).has("properties"));
    }

    @Test
    public void screenNameWinsOverCallersOwn() throws Exception {
        init(config().trackLifecycleEvents(false));
        // The caller's own screen_name "x" is expected to be replaced by the screen name, while
        // other keys such as tab are kept.
        Cord.getInstance().screen("Home", new EventProperties().putString("screen_name", "x").putString("tab", "top"));
        JSONObject properties = awaitEvents("screen_view", 1).get(0).getJSONObject("properties");
        assertEquals("Home", properties.getString("screen_name"));
        assertEquals("top", properties.getString("tab"));
    }

    @Test
    public void identifyStoresOnlyNonEmptyIds() {
        init(config().trackLifecycleEvents(false));
        Cord.getInstance().identify(null);
        Cord.getInstance().identify("");
        // Neither null nor the empty string writes cord_user_id.
        assertFalse(prefs("cord_analytics").contains("cord_user_id"));
        Cord.getInstance().identify("user_42");
        assertEquals("user_42", prefs("cord_analytics").getString("cord_user_id", null));
    }

    @Test
    public void userPropertiesAreSentAndFillLaterEvents() throws Exception {
        init(config().trackLifecycleEvents(false));
        Cord.getInstance().setUserProperties(null);
        Cord.getInstance().setUserProperties(Cord.createUser().setFirstName("Ada"));
        awaitEvents("profile_update", 1);
        Cord.getInstance().track("tap");
        awaitEvents("tap", 1);
        assertEquals(Arrays.asList("profile_update", "tap"), names());
        // The first name goes out in profile_update as add_first_name, then fills that attribute
        // on later events.
        assertEquals("Ada", events().get(0).getJSONObject("properties").getString("add_first_name"));
        assertEquals("Ada", events().get(1).getJSONObject("system_attributes").getString("add_first_name"));
    }

    @Test
    public void utmParametersAreSentStoredAndRemovedByNull() throws Exception {
        init(config().trackLifecycleEvents(false));
        Map<String, String> utm = new HashMap<>();
        utm.put("utm_source", "newsletter");
        Cord.getInstance().setUTMParameters(utm);
        Cord.getInstance().track("tap");
        assertEquals("newsletter", awaitEvents("utm_updated", 1).get(0).getJSONObject("properties").getString("utm_source"));
        assertEquals("newsletter", awaitEvents("tap", 1).get(0).getJSONObject("system_attributes").getString("utm_source"));
        // Putting null for a key and setting the map again is expected to clear the stored value,
        // so the next event sends it as null.
        utm.put("utm_source", null);
        Cord.getInstance().setUTMParameters(utm);
        Cord.getInstance().track("tap");
        assertTrue(awaitEvents("tap", 2).get(1).getJSONObject("system_attributes").isNull("utm_source"));
    }

    @Test
    public void lifecycleTracksForegroundOnceScreensAndBackgroundAtLastStop() throws Exception {
        init(config());
        awaitEvents("app_start", 1);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Two activities: one app_foreground and a screen_view for each, but app_background only
        // after the second stop.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        second.pause().stop();
        Cord.getInstance().track("done");
        awaitEvents("done", 1);
        assertEquals(Arrays.asList("app_start", "app_foreground", "screen_view", "screen_view",
                "app_background", "done"), names());
        // Index 2 is the first screen_view; it carries the activity's simple class name.
        assertEquals("Activity", events().get(2).getJSONObject("properties").getString("screen_name"));
    }

    @Test
    public void noScreenViewWhenScreenTrackingIsOff() throws Exception {
        // Lifecycle events stay on, but no screen_view is expected.
        init(config().trackScreens(false));
        awaitEvents("app_start", 1);
        Robolectric.buildActivity(Activity.class).setup();
        Cord.getInstance().track("done");
        awaitEvents("done", 1);
        assertEquals(Arrays.asList("app_start", "app_foreground", "done"), names());
    }

    @Test
    public void crashIsTrackedAndForwardedOnlyWhenCrashReportingIsOn() throws Exception {
        List<Throwable> forwarded = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> forwarded.add(throwable);
        // Installed before init so the test can see whether Cord wraps it or leaves it in place.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        init(config().enableCrashReporting(false));
        // With crash reporting off, init leaves the default handler untouched.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

        // The same instance is initialised again without a reset, so this is the second app_start.
        init(config());
        awaitEvents("app_start", 2);
        IllegalStateException boom = new IllegalStateException("boom");
        // The handler is called directly on the test thread instead of throwing, so the test keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        // The crash is passed on to the handler that was installed before.
        assertEquals(Arrays.asList(boom), forwarded);
        JSONObject crash = awaitEvents("app_crash", 1).get(0).getJSONObject("properties");
        assertEquals("java.lang.IllegalStateException", crash.getString("exception_type"));
        assertEquals("boom", crash.getString("exception_message"));
        assertEquals(Thread.currentThread().getName(), crash.getString("thread_name"));
        // The exception was made in this method, so its stack trace names it.
        assertTrue(crash.getString("stack_trace").contains("crashIsTrackedAndForwarded"));
    }

    @Test
    public void fullBatchGoesInOnePostAndSmallerOneWaitsForTheInterval() throws Exception {
        // Three events fill a batch of 3 and go out in one POST; the fourth is expected to wait
        // for the 1500 ms interval.
        init(config().trackLifecycleEvents(false).batchSize(3).batchInterval(1500));
        for (String name : new String[] {"a", "b", "c"}) {
            Cord.getInstance().track(name);
        }
        awaitEvents("c", 1);
        assertEquals(Arrays.asList(3), postSizes());
        Cord.getInstance().track("d");
        await(() -> BatchManager.getInstance().getQueueSize() == 1);
        idle();
        // One looper idle is not enough to send a batch smaller than batchSize.
        assertEquals(1, BatchManager.getInstance().getQueueSize());
        // A real sleep lets the interval pass before awaitEvents idles the looper again.
        Thread.sleep(1500);
        awaitEvents("d", 1);
        assertEquals(Arrays.asList(3, 1), postSizes());
    }

    @Test
    public void failedPostPutsTheBatchBackAtTheFrontInOrder() throws Exception {
        // a stays queued; b fills the batch of 2, whose POST then blocks on the gate.
        init(config().trackLifecycleEvents(false).batchSize(2));
        CountDownLatch gate = new CountDownLatch(1);
        failingPost = gate;
        Cord.getInstance().track("a");
        await(() -> BatchManager.getInstance().getQueueSize() == 1);
        Cord.getInstance().track("b");
        // Waits until the blocked POST has reached the server.
        await(() -> failingPost == null);
        Cord.getInstance().track("c");
        // c is queued alone while a and b are in flight.
        await(() -> BatchManager.getInstance().getQueueSize() == 1);
        gate.countDown();
        // After the 500, flushing on each poll resends until c arrives; a and b are expected to
        // come back in front of c, giving POST sizes 2 then 1.
        await(() -> {
            Cord.getInstance().flush();
            return names().contains("c");
        });
        assertEquals(Arrays.asList("a", "b", "c"), names());
        assertEquals(Arrays.asList(2, 1), postSizes());
    }

    @Test
    public void storedQueueIsReloadedUnderStorageKeyWithoutExpiredEvents() throws Exception {
        long now = System.currentTimeMillis();
        // Two events stored under a custom key with _storedAt timestamps 48 hours and 1 hour old;
        // the 24-hour maxStorageAge drops the older one.
        prefs("cord_batch_manager").edit().putString("shop_queue", "[{\"event\":\"old\",\"_storedAt\":"
                + (now - 48 * HOUR) + "},{\"event\":\"recent\",\"_storedAt\":" + (now - HOUR) + "}]").commit();
        init(config().trackLifecycleEvents(false).batchSize(10).storageKey("shop_queue").maxStorageAge(24 * HOUR));
        // Read right after init, so pruning is expected during init itself.
        JSONArray stored = new JSONArray(prefs("cord_batch_manager").getString("shop_queue", null));
        assertEquals(1, stored.length());
        assertEquals("recent", stored.getJSONObject(0).getString("event"));
        Cord.getInstance().flush();
        awaitEvents("recent", 1);
        assertEquals(Arrays.asList("recent"), names());
    }

    @Test
    public void offlineHoldsNewestEventsUntilNetworkStatusIsOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes Cord treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        init(config().trackLifecycleEvents(false).batchSize(10).maxQueueSize(3).storageKey("shop_queue"));
        // e1 is queued before the other three, so with maxQueueSize 3 it is the one expected to be
        // dropped.
        Cord.getInstance().track("e1");
        await(() -> BatchManager.getInstance().getQueueSize() == 1);
        for (String name : new String[] {"e2", "e3", "e4"}) {
            Cord.getInstance().track(name);
        }
        Cord.getInstance().flush();
        idle();
        // A flush while offline posts nothing.
        assertTrue(posts.isEmpty());
        assertEquals(3, new JSONArray(prefs("cord_batch_manager").getString("shop_queue", null)).length());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Cord is told to recheck the network, after which the three kept events are sent.
        Cord.getInstance().updateNetworkStatus();
        awaitEvents("e4", 1);
        assertEquals(Arrays.asList("e2", "e3", "e4"), names());
    }

    @Test
    public void flushSendsWhatIsQueuedAtOnce() throws Exception {
        // batchSize 10 and the 60 s interval leave flush as the only trigger for sending.
        init(config().trackLifecycleEvents(false).batchSize(10));
        Cord.getInstance().track("tap");
        await(() -> BatchManager.getInstance().getQueueSize() == 1);
        Cord.getInstance().flush();
        awaitEvents("tap", 1);
    }

    /** Drops a singleton as a new process would, so the next getInstance builds it anew. */
    private static void reset(Class<?>... singletons) throws ReflectiveOperationException {
        // Each class must declare a static field named instance; setting it to null needs
        // setAccessible when the field is private.
        for (Class<?> singleton : singletons) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private CordConfig.Builder config() {
        // With batchSize 1 each event is posted at once; 60 s is far beyond the 10 s await
        // deadline.
        return Cord.createConfig(KEY).environment(CordConfig.Environment.DEVELOPMENT).batchSize(1).batchInterval(60_000);
    }

    private void init(CordConfig.Builder config) {
        Cord.getInstance().init(app, config.build());
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private void idle() {
        // Advances the paused main looper's clock by one second, running tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Idles the main looper, where the batch timer runs, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit; assertTrue fails the test with "timed out" once it passes.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            // Gives the server threads time to handle requests between polls.
            Thread.sleep(20);
        }
    }

    private List<JSONObject> awaitEvents(String name, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        await(() -> {
            // Cleared on each poll because events() rebuilds the list from all posts.
            found.clear();
            for (JSONObject event : events()) {
                if (name.equals(event.optString("event"))) {
                    found.add(event);
                }
            }
            // At least count matches; all matches are returned, so index count-1 is the latest one
            // the test waits for.
            return found.size() >= count;
        });
        return found;
    }

    private List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONArray post : posts) {
            for (int i = 0; i < post.length(); i++) {
                // optJSONObject returns null for an element that is not an object, so such an
                // element becomes a null entry.
                events.add(post.optJSONObject(i));
            }
        }
        return events;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events()) {
            names.add(event.optString("event"));
        }
        return names;
    }

    private List<Integer> postSizes() {
        List<Integer> sizes = new ArrayList<>();
        for (JSONArray post : posts) {
            sizes.add(post.length());
        }
        return sizes;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        // The length is known, so the response is sent fixed-length; headers must go before the
        // body.
        exchange.sendResponseHeaders(status, bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
