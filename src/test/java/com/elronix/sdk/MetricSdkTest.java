/*
 * Tests the metric SDK end to end under Robolectric: each test starts a local CollectorServer on a
 * free port, points MetricSDK or MetricUnityBridge at it, makes tracking calls, then polls the
 * collector's recorded events, requests, user-property uploads and diagnostics until the expected
 * ones arrive. MetricSDK keeps static state, so resetSdk runs before and after every test,
 * draining the SDK's executors through reflection and clearing its instance and initialized flag
 * so the next initialize starts fresh. Some tests change settings after the collector is built and
 * expect its later answers to change, as with a rotated app key or basic-control values. The
 * helpers types, event, data and count read the collector's lists, and flushUntil keeps calling
 * flush while it polls.
 */
package com.elronix.sdk;

import static com.elronix.game.ExampleHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import collector.CollectorServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The metric SDK's jobs, run through its own classes against the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MetricSdkTest {
    /**
     * Loaded from the collector's own settings; game_id and app_key from it also feed the SDK
     * config, so both sides agree on credentials.
     */
    private Properties settings;
    private CollectorServer collector;
    /**
     * The port the collector actually bound; builder and bridgeConfig build the SDK endpoint from
     * it.
     */
    private int port;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startCollector() throws Exception {
        // Resetting here as well as in stopAll covers any earlier test or test class that left the
        // singleton running.
        resetSdk();
        settings = CollectorServer.loadSettings();
        // Port 0 lets the server pick any free port, and start returns the one it chose.
        settings.setProperty("port", "0");
        collector = new CollectorServer(settings);
        port = collector.start();
    }

    @After
    public void stopAll() throws Exception {
        resetSdk();
        // The error listener is static, so a test's listener would otherwise keep collecting
        // errors during the next test.
        MetricSDK.setErrorListener(null);
        // The collector stops only after resetSdk has drained the executors, so sends still in
        // flight during the drain reach a live server.
        collector.stop();
    }

    /** MetricSDK is a process-wide singleton; each test starts it afresh. */
    static void resetSdk() throws Exception {
        // Reads private static fields by name; renaming instance, isInitialized or any executor
        // field in MetricSDK makes every test fail with NoSuchFieldException.
        Field instance = MetricSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object sdk = instance.get(null);
        if (sdk != null) {
            // Sends in flight finish and record their outcome first.
            for (String name : new String[]{"scheduler", "networkExecutor", "realtimeNetworkExecutor", "auxNetworkExecutor", "executor"}) {
                Field field = MetricSDK.class.getDeclaredField(name);
                field.setAccessible(true);
                ExecutorService executor = (ExecutorService) field.get(sdk);
                // The scheduler's queued delayed tasks are discarded instead of waited on; the
                // network executors only get shutdown, so their queued sends still run.
                if (name.equals("scheduler")) {
                    executor.shutdownNow();
                }
                executor.shutdown();
                // Waits at most 10 seconds per executor, and the result is not checked, so a stuck
                // executor only slows the test.
                executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        instance.set(null, null);
        Field initialized = MetricSDK.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        // Cleared explicitly so dynamic super properties from one test never reach the event data
        // of the next.
        MetricSDK.clearSuperProperties();
    }

    private MetricConfig.Builder builder() {
        // Base URL, game id and app key; tests chain options such as flushThreshold before build.
        return new MetricConfig.Builder("http://127.0.0.1:" + port, settings.getProperty("game_id"), settings.getProperty("app_key"));
    }

    private void start(MetricConfig config) throws Exception {
        MetricSDK.initialize(app, config);
        assertTrue(MetricSDK.isInitialized());
        // Waiting for app_start means later counts taken by a test start after the SDK's automatic
        // startup traffic.
        await(() -> types().contains("app_start"));
    }

    /** A flush asked for while a batch is in flight waits for the timer, so ask again until done. */
    private static void flushUntil(java.util.function.BooleanSupplier condition) throws Exception {
        await(() -> {
            MetricSDK.flush();
            return condition.getAsBoolean();
        });
    }

    private List<String> types() {
        // Event types in arrival order; optString yields "" for an event without one.
        return collector.events.stream().map(event -> event.optString("event_type")).collect(Collectors.toList());
    }

    private JSONObject event(String type) {
        // get throws NoSuchElementException when no such event exists, so callers await the type
        // first.
        return collector.events.stream().filter(event -> type.equals(event.optString("event_type"))).findFirst().get();
    }

    private JSONObject data(String type) throws Exception {
        // event_data arrives as a JSON string inside the event and is parsed again here.
        return new JSONObject(event(type).getString("event_data"));
    }

    private long count(String request) {
        // Requests are recorded as "METHOD path status" strings, e.g. "POST /events/batch 200",
        // and only exact matches count.
        return collector.requests.stream().filter(request::equals).count();
    }

    private String bridgeConfig() throws Exception {
        // The keys the Unity bridge reads from its JSON config: apiEndpoint, gameId and appKey.
        return new JSONObject().put("apiEndpoint", "http://127.0.0.1:" + port)
                .put("gameId", settings.getProperty("game_id")).put("appKey", settings.getProperty("app_key")).toString();
    }

    @Test
    public void unityBridgeInitialiseKeepsIdsAndTracksInstallOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MetricUnityBridge.initialize(activity, bridgeConfig());
        assertTrue(MetricUnityBridge.isInitialized());
        await(() -> types().containsAll(List.of("app_install", "app_start")));
        String deviceId = MetricUnityBridge.getDeviceId();
        assertEquals(deviceId, app.getSharedPreferences("ElroNix_SDK", Context.MODE_PRIVATE).getString("device_id", null));
        assertEquals("device_" + deviceId, MetricUnityBridge.getUserId());
        JSONObject install = event("app_install");
        assertEquals(MetricUnityBridge.getUserId(), install.getString("user_id"));
        assertEquals(settings.getProperty("game_id"), install.getString("game_id"));
        assertEquals("Android", install.getString("platform"));
        assertTrue(count("POST /events/batch 200") >= 1);

        // resetSdk clears the singleton but leaves shared preferences alone, which is what makes
        // this a second launch with the same device.
        resetSdk();
        collector.events.clear();
        MetricUnityBridge.initialize(activity, bridgeConfig());
        await(() -> types().contains("app_start"));
        assertFalse(types().contains("app_install"));
        assertEquals(deviceId, MetricUnityBridge.getDeviceId());
    }

    @Test
    public void initialiseRefusesBadConfigAndPlaceholderCredentials() throws Exception {
        // A flush threshold of 101 is refused when the config is built, before initialize is
        // reached.
        assertThrows(IllegalArgumentException.class, () -> builder().flushThreshold(101).build());
        MetricSDK.initialize(app, new MetricConfig.Builder("http://127.0.0.1:" + port, "your_game_id", "real-key").build());
        assertFalse(MetricSDK.isInitialized());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Config without apiEndpoint, then a null activity: both initialize calls are expected to
        // leave the SDK uninitialized.
        MetricUnityBridge.initialize(activity, "{\"gameId\":\"g\",\"appKey\":\"k\"}");
        MetricUnityBridge.initialize(null, bridgeConfig());
        assertFalse(MetricSDK.isInitialized());
        MetricSDK.trackEvent("ignored");
        // Before initialization getDeviceId returns an empty string and trackEvent sends nothing.
        assertEquals("", MetricSDK.getDeviceId());
        // Gives any stray send 300 ms to show up before asserting the collector saw no request at
        // all.
        Thread.sleep(300);
        assertTrue(collector.requests.isEmpty());
    }

    @Test
    public void initialiseFromAssetsConfig() throws Exception {
        // Built from unchanged settings, so it listens on the port named in the settings file;
        // initialize without a config is expected to reach it there.
        CollectorServer assetsCollector = new CollectorServer(CollectorServer.loadSettings());
        assetsCollector.start();
        try {
            MetricSDK.initialize(app);
            assertTrue(MetricSDK.isInitialized());
            await(() -> assetsCollector.events.stream().anyMatch(event -> "app_start".equals(event.optString("event_type"))));
        } finally {
            // Stopped in finally so a failing assertion does not leave the port bound for later
            // tests.
            assetsCollector.stop();
        }
    }

    @Test
    public void normalEventsAreSentInOneBatchAtTheThreshold() throws Exception {
        // With a threshold of 3 the first two events stay queued and the third sends one batch
        // carrying all three.
        start(builder().flushThreshold(3).build());
        // Baseline taken after start, so startup batches are not counted.
        long batches = count("POST /events/batch 200");
        MetricSDK.trackEvent("first");
        GameEventTracker.trackStageStart(4, 120);
        // A 500 ms window in which the two queued events must not cause a batch.
        Thread.sleep(500);
        assertEquals(batches, count("POST /events/batch 200"));
        GameEventTracker.trackCustomEvent("third", Map.of("reward", "chest"));
        await(() -> types().contains("third"));
        assertTrue(types().containsAll(List.of("first", "stage_start")));
        // Exactly one more batch, so all three events travelled in the same request.
        assertEquals(batches + 1, count("POST /events/batch 200"));
        assertEquals(4, data("stage_start").getInt("stage_id"));
        assertEquals("chest", data("third").getString("reward"));
    }

    @Test
    public void normalEventsAreSentOnTheTimer() throws Exception {
        // No flush call and the default threshold, so only the 5-second timer can deliver this
        // event.
        start(builder().flushInterval(5).build());
        MetricSDK.trackEvent("timed", Map.of("n", 1));
        await(() -> types().contains("timed"));
    }

    @Test
    public void rejectedBatchesAreDroppedAndFailedOnesKept() throws Exception {
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        MetricSDK.setErrorListener((type, message, exception) -> errors.add(type));
        // With no retries each failed send gives up at once; the breaker threshold of 10 stays
        // above the few failures this test causes.
        start(builder().maxRetries(0).networkBreakerThreshold(10).build());
        String appKey = settings.getProperty("app_key");
        // The collector now expects a different key and answers the SDK's batch with 401; that
        // batch must be dropped, as checked at the end.
        settings.setProperty("app_key", "rotated-key");
        MetricSDK.trackEvent("rejected");
        flushUntil(() -> count("POST /events/batch 401") == 1);

        // With the server down the send fails with SDK_NETWORK_REQUEST_EXCEPTION, and the event is
        // expected to stay queued.
        collector.stop();
        MetricSDK.trackEvent("kept");
        flushUntil(() -> errors.contains("SDK_NETWORK_REQUEST_EXCEPTION"));

        settings.setProperty("app_key", appKey);
        // Restarts on the old port and key so the SDK's configured endpoint works again and the
        // kept event goes out.
        settings.setProperty("port", String.valueOf(port));
        collector = new CollectorServer(settings);
        collector.start();
        flushUntil(() -> types().contains("kept"));
        assertFalse(types().contains("rejected"));
    }

    @Test
    public void criticalEventsGoStraightToRealtime() throws Exception {
        start(builder().build());
        // Ad impressions skip batching and go to the realtime endpoint exactly once; the ad format
        // lands in string_value1, the first argument in string_value2, the value keeps full double
        // precision and currency reads USD.
        GameEventTracker.trackAdImpression("reward", "admob", "order-1", "rewarded_video", 0.0123456789, null);
        await(() -> types().contains(MetricSDK.EVENT_SDK_AD_IMPRESSION));
        assertEquals(1, count("POST /events/realtime 200"));
        JSONObject impression = event(MetricSDK.EVENT_SDK_AD_IMPRESSION);
        assertEquals("rewarded_video", impression.getString("string_value1"));
        assertEquals("reward", impression.getString("string_value2"));
        assertEquals(0.0123456789, data(MetricSDK.EVENT_SDK_AD_IMPRESSION).getDouble("value"), 1e-12);
        assertEquals("USD", data(MetricSDK.EVENT_SDK_AD_IMPRESSION).getString("currency"));

        GameEventTracker.trackPurchase("gems", "Gems", 1.99f, "EUR", 2);
        // An ad view passed false for completion is recorded as ad_skipped.
        GameEventTracker.trackAdView("banner", "admob", "home", false, 3f);
        MetricSDK.trackCriticalEvent("level_failed", Map.of("level", 9));
        // Awaited without any flush call, so these events must not wait for the batch threshold.
        await(() -> types().containsAll(List.of("purchase", "ad_skipped", "level_failed")));
        assertEquals(2, data("purchase").getInt("quantity"));
        assertFalse(data("ad_skipped").getBoolean("is_completed"));
    }

    @Test
    public void identityAndTagsAreStampedOnLaterEvents() throws Exception {
        start(builder().build());
        String userId = MetricSDK.getUserId();
        // A user id set after start is expected to be ignored: the tagged event still carries the
        // original one.
        MetricSDK.setUserId("ignored");
        MetricSDK.setAdId("ad-1");
        MetricSDK.setShushuId("ss-1");
        MetricSDK.setABTest("exp-7", "B");
        MetricSDK.trackEvent("tagged");
        flushUntil(() -> types().contains("tagged"));
        JSONObject tagged = event("tagged");
        assertEquals(userId, tagged.getString("user_id"));
        assertEquals("ad-1", tagged.getString("ad_id"));
        assertEquals("ss-1", tagged.getString("shushu_id"));
        assertEquals("exp-7", tagged.getString("ab_test_id"));
        assertEquals("B", tagged.getString("ab_test_group"));
        // app_start went out before setAdId, so its ad_id is empty.
        assertEquals("", event("app_start").getString("ad_id"));
    }

    private JSONObject uploadedValues(String field, String key, Object value) {
        // Matches with value.equals, so the Java type must match the parsed JSON, e.g. Integer 2
        // for vip, not Long or "2".
        return collector.userProperties.stream().map(upload -> upload.optJSONObject(field))
                .filter(values -> values != null && values.has(key) && value.equals(values.opt(key))).findFirst().orElse(null);
    }

    private boolean uploaded(String field, String key, Object value) {
        return uploadedValues(field, key, value) != null;
    }

    @Test
    public void userPropertiesUploadAndSetOnceGoesOutOnce() throws Exception {
        start(builder().build());
        // The JSON null for nickname is uploaded as JSONObject.NULL; vip from this call wins in
        // properties while the later set-once vip of 1 is never sent there.
        MetricUnityBridge.setUserProperties("{\"vip\":2,\"nickname\":null}");
        MetricSDK.UserSetOnce("first_server", "s1");
        MetricSDK.UserSetOnce("vip", 1);
        MetricSDK.setLocalUserProperty("local_only", "x");
        flushUntil(() -> uploaded("properties", "vip", 2) && uploaded("set_once_properties", "first_server", "s1"));
        assertTrue(uploaded("properties", "nickname", JSONObject.NULL));
        assertFalse(uploaded("properties", "vip", 1));
        assertFalse(uploaded("properties", "first_server", "s1"));
        // Gives the first upload time to finish so the second set-once of first_server comes after
        // the first value was sent; s2 must never be uploaded.
        Thread.sleep(300);
        MetricUnityBridge.userSetOnce("{\"first_server\":\"s2\"}");
        MetricSDK.setUserProperties(Map.of("vip", 3, "badges", List.of("gold")));
        flushUntil(() -> uploaded("properties", "vip", 3));
        assertEquals("gold", uploadedValues("properties", "vip", 3).getJSONArray("badges").getString(0));
        assertFalse(uploaded("set_once_properties", "first_server", "s2"));
        // Local user properties stay on the device but remain readable through
        // getLocalUserProperty.
        assertFalse(collector.userProperties.stream().anyMatch(upload -> upload.toString().contains("local_only")));
        assertEquals("x", MetricSDK.getLocalUserProperty("local_only", "none"));
        // Every upload carries the user id and the game id.
        JSONObject upload = collector.userProperties.get(0);
        assertEquals(MetricSDK.getUserId(), upload.getString("user_id"));
        assertEquals(settings.getProperty("game_id"), upload.getString("game_id"));
    }

    @Test
    public void superPropertiesAndLanguageAreMergedIntoEventData() throws Exception {
        start(builder().build());
        // Provider values are merged into each event's data; explicit event properties win on
        // clashes (mode is coop, not pvp), and nested lists and maps survive.
        MetricSDK.setDynamicSuperProperties(() -> Map.of("level", 5, "mode", "pvp", "tags", List.of("new", "vip")));
        MetricSDK.trackEvent("with_super", Map.of("mode", "coop", "loot", Map.of("gold", 10)));
        flushUntil(() -> types().contains("with_super"));
        MetricSDK.clearSuperProperties();
        MetricSDK.trackEvent("without_super");
        flushUntil(() -> types().contains("without_super"));
        JSONObject with = data("with_super");
        assertEquals(5, with.getInt("level"));
        assertEquals("coop", with.getString("mode"));
        assertEquals("vip", with.getJSONArray("tags").getString(1));
        assertEquals(10, with.getJSONObject("loot").getInt("gold"));
        // Language fields come from the device locale, English under Robolectric's default.
        assertEquals("en", with.getString("language"));
        assertEquals("English", with.getString("language_name"));
        // After clearSuperProperties, provider keys no longer appear in event data.
        assertFalse(data("without_super").has("level"));
    }

    @Test
    public void errorsReachTheListenerAndTheDiagnosticsEndpoint() throws Exception {
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        MetricSDK.setErrorListener((type, message, exception) -> errors.add(type));
        start(builder().build());
        // Malformed bridge JSON reaches the listener as UNITY_BRIDGE_JSON_PARSE_FAILED and the
        // diagnostics endpoint with lower-case code and module unity_bridge.
        MetricUnityBridge.setUserProperties("{not json");
        MetricSDK.reportSdkError("shop_error", "shop", "checkout failed");
        MetricUnityBridge.reportSdkError("shop_error", "shop", "checkout failed");
        flushUntil(() -> collector.diagnostics.size() >= 2);
        assertTrue(errors.contains("UNITY_BRIDGE_JSON_PARSE_FAILED"));
        Map<String, JSONObject> byCode = new HashMap<>();
        for (JSONObject item : collector.diagnostics) {
            // A later item with the same code replaces an earlier one; the two identical shop
            // errors are expected to arrive folded into one item with count 2.
            byCode.put(item.getString("code"), item);
        }
        assertEquals(2, byCode.get("shop_error").getInt("count"));
        assertEquals("shop", byCode.get("shop_error").getString("module"));
        assertEquals("unity_bridge", byCode.get("unity_bridge_json_parse_failed").getString("module"));
    }

    @Test
    public void basicControlAppliesRuntimeConfigAndDisablesUpload() throws Exception {
        // The collector answers with a threshold of 250 and an interval of 7200 seconds; the SDK
        // is expected to clamp these into the config object in place, to 100 and 3600.
        settings.setProperty("basic_control.version", "7");
        settings.setProperty("basic_control.flush_threshold", "250");
        settings.setProperty("basic_control.flush_interval_sec", "7200");
        MetricConfig config = builder().build();
        start(config);
        await(() -> config.flushThreshold == 100 && config.flushInterval == 3600);

        settings.setProperty("basic_control.version", "8");
        // Version 8 turns uploading off for the next initialize.
        settings.setProperty("basic_control.upload_enabled", "false");
        settings.setProperty("basic_control.reason", "maintenance");
        resetSdk();
        collector.requests.clear();
        MetricSDK.initialize(app, builder().build());
        // The main looper holds the auto events until the answer is in.
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls up to 10 seconds for the basic-control resolve request; the loop ends quietly at
        // the deadline.
        while (count("POST /api/v1/cloud-config/basic-control/resolve 200") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        // Runs one second of main-looper time so the held auto events are processed after the
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MetricSDK.trackEvent("dropped");
        MetricSDK.flush();
        Thread.sleep(1000);
        // No request to any events path may appear; the message lists every request to make a
        // failure readable.
        assertFalse(collector.requests.toString(), collector.requests.stream().anyMatch(request -> request.contains("/events/")));
        // The disabled state is persisted; the default true makes a missing key fail the
        // assertion.
        assertFalse(app.getSharedPreferences("ElroNix_BasicControl", Context.MODE_PRIVATE).getBoolean("last_upload_enabled", true));
    }

    @Test
    public void sessionDurationIsReportedWhenTheAppGoesToBackground() throws Exception {
        start(builder().build());
        // The activity is created after start so the SDK's lifecycle tracking sees it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(200);
        // Advances the main-looper clock by 12 seconds, which is the session length expected in
        // duration_sec.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        MetricSDK.trackEvent("before_pause");
        Thread.sleep(200);
        // Pausing and stopping the only activity sends the app to the background, which triggers
        // the session_duration event with reason pause.
        controller.pause().stop();
        flushUntil(() -> types().containsAll(List.of("before_pause", "session_duration")));
        JSONObject session = data("session_duration");
        assertEquals(12, session.getInt("duration_sec"));
        assertEquals("pause", session.getString("duration_reason"));
        assertTrue(session.getBoolean("is_background_flush"));
    }
}
