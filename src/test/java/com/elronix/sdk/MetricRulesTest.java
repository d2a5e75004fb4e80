/*
 * Robolectric unit tests that pin the rules of the metric SDK's parts, each used directly:
 * MetricConfig checks and adjustments, placeholder credentials, RequestSigner headers,
 * NetworkClient's breaker, LocalStorage routes and limits, EventQueue eviction and
 * EventFilterService rules. Each test builds its own objects, and the storage tests use the
 * Robolectric application as context.
 */
package com.elronix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elronix.sdk.models.GameEvent;
import com.elronix.sdk.network.NetworkClient;
import com.elronix.sdk.network.RequestSigner;
import com.elronix.sdk.services.EventFilterService;
import com.elronix.sdk.services.EventQueue;
import com.elronix.sdk.storage.LocalStorage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the metric SDK's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MetricRulesTest {

    /**
     * Port 1 on loopback, which these config checks never contact; only the IDs vary.
     */
    private static MetricConfig config(String gameId, String appKey) {
        return new MetricConfig("http://127.0.0.1:1", gameId, appKey);
    }

    @Test
    public void validateThrowsOnMissingIdsAndThresholdAndRaisesOtherValues() {
        // A blank game ID, a null app key, a blank endpoint and a flush threshold of 0 each throw
        // IllegalArgumentException, through validate or through Builder.build.
        assertThrows(IllegalArgumentException.class, () -> config(" ", "key").validate());
        assertThrows(IllegalArgumentException.class, () -> config("game", null).validate());
        assertThrows(IllegalArgumentException.class, () -> new MetricConfig.Builder(" ", "game", "key").build());
        assertThrows(IllegalArgumentException.class, () -> new MetricConfig.Builder("http://x", "game", "key").flushThreshold(0).build());
        // Out-of-range values are changed rather than rejected: flush interval 1 becomes 5,
        // session interval 5 becomes 10, maxLocalBytes 1000 becomes 65536, maxRetries -2 becomes
        // 0, sample rate 1.5 becomes 1.0, diagnostics interval 30 becomes 60 and request timeout 1
        // becomes 3.
        MetricConfig config = new MetricConfig.Builder("http://x", "game", "key")
                .flushInterval(1).sessionDurationIntervalSec(5).maxLocalBytes(1000).maxRetries(-2)
                .diagnosticsSampleRate(1.5).diagnosticsFlushIntervalSec(30).requestTimeout(1).build();
        assertEquals(5, config.flushInterval);
        assertEquals(10, config.sessionDurationIntervalSec);
        assertEquals(64 * 1024, config.maxLocalBytes);
        assertEquals(0, config.maxRetries);
        assertEquals(1.0, config.diagnosticsSampleRate, 0);
        assertEquals(60, config.diagnosticsFlushIntervalSec);
        assertEquals(3, config.requestTimeout);
    }

    @Test
    public void placeholderCredentialsAreRecognised() {
        // Matching ignores surrounding spaces and letter case and covers either ID; "yourgame"
        // without a separator is not a placeholder.
        assertTrue(config(" YOUR-Game ", "real").hasDefaultCredentials());
        assertTrue(config("real", "Your_App_Key").hasDefaultCredentials());
        assertTrue(config("real", "test-app-key-1001").hasDefaultCredentials());
        assertTrue(config("your_game_id", "real").hasDefaultCredentials());
        assertFalse(config("yourgame", "key-1").hasDefaultCredentials());
        assertFalse(config("", "").hasDefaultCredentials());
    }

    @Test
    public void signatureHeadersCarryANonceOnlyForUserProperties() throws Exception {
        // x-mc-ts holds epoch seconds within 1 s of now, x-mc-sign is 64 characters, and a
        // batch-events request gets no nonce.
        Map<String, String> batch = RequestSigner.buildSignatureHeaders("POST", "http://h/events/batch?x=1", "g", "k", new byte[]{1});
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(batch.get("x-mc-ts"))) <= 1);
        assertEquals(64, batch.get("x-mc-sign").length());
        assertFalse(batch.containsKey("x-mc-nonce"));
        // The user-properties path gets a nonce of 32 lowercase hex characters, and two calls with
        // identical input get different nonces.
        Map<String, String> first = RequestSigner.buildSignatureHeaders("POST", "http://h/api/v1/users/properties", "g", "k", new byte[0]);
        Map<String, String> second = RequestSigner.buildSignatureHeaders("POST", "http://h/api/v1/users/properties", "g", "k", new byte[0]);
        assertTrue(first.get("x-mc-nonce").matches("[0-9a-f]{32}"));
        assertFalse(first.get("x-mc-nonce").equals(second.get("x-mc-nonce")));
        // A lowercase method is accepted; a GET on the batch path and a POST on the v2 batch path
        // need no signature.
        assertTrue(RequestSigner.requiresSignature("http://h/api/v1/sdk/diagnostics", "post"));
        assertFalse(RequestSigner.requiresSignature("http://h/events/batch", "GET"));
        assertFalse(RequestSigner.requiresSignature("http://h/v2/events/batch", "POST"));
    }

    @Test
    public void breakerOpensAfterTheThresholdOfFailedRequests() throws Exception {
        // Binding port 0 and closing the socket at once yields a free local port with nothing
        // listening, so each request fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        NetworkClient client = new NetworkClient("http://127.0.0.1:" + closedPort + "/", "g", "k", 3, 0, 2, 10);
        assertEquals("http://127.0.0.1:" + closedPort, client.getApiEndpoint());
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        List<GameEvent> events = List.of(new GameEvent());
        // The asserts right after each call expect the request and its callback to be done when
        // sendBatchEvents returns; after one failure the breaker is still closed, after the second
        // it is open.
        client.sendBatchEvents(events, (success, response) -> results.add(success + ""));
        assertFalse(client.isBreakerOpen());
        client.sendBatchEvents(events, (success, response) -> results.add(success + ""));
        assertTrue(client.isBreakerOpen());
        // With the breaker open the callback's response is network breaker open; resetBreaker
        // closes it again.
        client.sendBatchEvents(events, (success, response) -> results.add(response));
        assertEquals(List.of("false", "false", "network breaker open"), results);
        client.resetBreaker();
        assertFalse(client.isBreakerOpen());
    }

    private static GameEvent event(String type, boolean critical) {
        GameEvent event = new GameEvent();
        event.event_type = type;
        event.numeric_value1 = 2.5f;
        event.critical = critical;
        return event;
    }

    @Test
    public void storageKeepsRoutesApartRecoversSendingRowsAndRejectsDuplicates() {
        Application app = RuntimeEnvironment.getApplication();
        // Saving the same event again returns false, and a critical event is kept on its own
        // route.
        LocalStorage storage = new LocalStorage(app, 100, 7);
        GameEvent normal = event("normal", false);
        assertTrue(storage.save(normal));
        assertFalse(storage.save(normal));
        assertTrue(storage.save(event("critical", true)));

        // true takes only critical rows, false only normal ones; taken rows stop counting as
        // pending, so pendingCount is 0 and a further take returns null.
        LocalStorage.Batch critical = storage.takeBatchForSending(10, true);
        assertEquals(1, critical.events.size());
        assertTrue(critical.events.get(0).critical);
        assertEquals("critical", critical.events.get(0).event_type);
        LocalStorage.Batch batch = storage.takeBatchForSending(10, false);
        assertEquals(normal.event_id, batch.events.get(0).event_id);
        assertEquals(2.5f, batch.events.get(0).numeric_value1, 0);
        assertNull(batch.events.get(0).string_value1);
        assertNull(storage.takeBatchForSending(10, false));
        assertEquals(0, storage.pendingCount());

        // markBatchFailure makes the row pending again; it is then taken once more and left in
        // sending, while the critical batch succeeds, before the storage is closed.
        storage.markBatchFailure(batch);
        assertEquals(1, storage.pendingCount());
        storage.takeBatchForSending(10, false);
        storage.markBatchSuccess(critical);
        storage.close();
        // A new process finds the row still marked as sending and offers it again.
        LocalStorage reopened = new LocalStorage(app, 100, 7);
        assertEquals(1, reopened.pendingCount());
        assertEquals(normal.event_id, reopened.loadAll().get(0).event_id);
    }

    @Test
    public void storageDropsTheOldestPendingEventsPastItsLimit() {
        // Of 120 saved events at most 100 stay; the newest is kept and the first is gone, so the
        // oldest pending rows are dropped.
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication(), 10, 7);
        List<GameEvent> saved = new ArrayList<>();
        for (int index = 0; index < 120; index++) {
            GameEvent event = event("e" + index, false);
            saved.add(event);
            storage.save(event);
        }
        List<GameEvent> kept = storage.loadAll();
        assertTrue(kept.size() <= 100);
        assertEquals(saved.get(119).event_id, kept.get(kept.size() - 1).event_id);
        assertFalse(kept.stream().anyMatch(event -> event.event_id.equals(saved.get(0).event_id)));
    }

    @Test
    public void eventQueueEvictsTheOldestWhenFull() {
        // Capacity 2 with three enqueues: a is evicted, dequeueAll returns b then c and leaves the
        // queue empty.
        EventQueue queue = new EventQueue(2);
        queue.enqueue(event("a", false));
        queue.enqueue(event("b", false));
        queue.enqueue(event("c", false));
        List<GameEvent> all = queue.dequeueAll();
        assertEquals("b", all.get(0).event_type);
        assertEquals(2, all.size());
        assertEquals(0, queue.size());
    }

    @Test
    public void eventFilterRulesNamesAndFilterAll() {
        EventFilterService filter = new EventFilterService();
        // Entries are split on commas, trimmed and empty ones skipped, so b matches; an empty name
        // never matches.
        filter.updateRules(Map.of("filtered_events", " a, b,,c "));
        assertTrue(filter.shouldFilter("b"));
        assertFalse(filter.shouldFilter("d"));
        assertFalse(filter.shouldFilter(""));
        // TRUE with a trailing space filters every name; then "1" is not taken as true and the
        // earlier list no longer applies, so each update replaces all rules, and null rules filter
        // nothing.
        filter.updateRules(Map.of("filter_all", "TRUE "));
        assertTrue(filter.shouldFilter("d"));
        filter.updateRules(Map.of("filter_all", "1"));
        assertFalse(filter.shouldFilter("a"));
        filter.updateRules(null);
        assertFalse(filter.shouldFilter("a"));
        // 2 because shouldFilter returned true twice, for b and for d.
        assertEquals(2, filter.getFilteredCount());
    }
}
