/*
 * Collects SDK error reports, merges duplicates in memory and uploads them as JSON over HTTP.
 * record samples each report, normalizes its code, module and message, and merges it into an
 * insertion-ordered map keyed by module, code and message hash. flushIfDue or flush later takes up
 * to a per-request quota of entries off the map and posts them with signature headers. Entries,
 * windows, send counters and the failure breaker are guarded by one lock, while the network call
 * runs outside it. setEnabled(false) stops recording and flushing and discards pending entries.
 */
package com.elronix.sdk.services;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.elronix.sdk.MetricConfig;
import com.elronix.sdk.MetricSdkInfo;
import com.elronix.sdk.network.RequestSigner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Aggregates SDK diagnostics and uploads them in small, rate-limited batches
 * to the diagnostics endpoint. Upload failures are caught and logged here.
 */
public final class MetricDiagnosticsReporter {

    private static final String TAG = "ElroNix";
    /**
     * Caps distinct keys per window; an existing key keeps counting after the cap is reached.
     */
    private static final int MAX_DISTINCT_PER_WINDOW = 10;
    private static final int MAX_ITEMS_PER_REQUEST = 5;
    private static final int MAX_PAYLOAD_BYTES = 2048;
    private static final int MESSAGE_MAX_CHARS = 200;
    /**
     * These limits count items, not requests, since flush adds items.length() to both counters.
     */
    private static final int MAX_SEND_PER_MINUTE = 5;
    private static final int MAX_SEND_PER_HOUR = 50;
    /**
     * After 3 failures in a row uploads pause for 10 minutes; after 5 or more they pause for an
     * hour.
     */
    private static final int FIRST_BREAKER_FAILURES = 3;
    private static final int SECOND_BREAKER_FAILURES = 5;

    private final String apiEndpoint;
    private final String gameId;
    private final String appKey;
    private final String appVersion;
    private final String deviceId;
    private final String platform;
    private final double sampleRate;
    private final long flushIntervalMs;
    private final Object lock = new Object();
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * volatile so the unlocked early checks in record, flush and flushIfDue see setEnabled
     * changes.
     */
    private volatile boolean enabled;
    private long windowStartMs = System.currentTimeMillis();
    /**
     * Starts at zero, so the first flushIfDue call is always due.
     */
    private long lastFlushMs;
    private int dropped;
    private int sentThisMinute;
    private long minuteStartMs = windowStartMs;
    private int sentThisHour;
    private long hourStartMs = windowStartMs;
    private int consecutiveFailures;
    private long breakerOpenUntilMs;

    public MetricDiagnosticsReporter(Context context, MetricConfig config, String deviceId) {
        this.enabled = config.enableDiagnostics && config.diagnosticsSampleRate > 0;
        this.apiEndpoint = trimEndpoint(config.apiEndpoint);
        this.gameId = config.gameId;
        this.appKey = config.appKey;
        this.appVersion = config.version != null ? config.version : "unknown";
        this.deviceId = deviceId != null ? deviceId : "";
        this.platform = "Android";
        // Clamped to [0, 1]; for example 1.5 becomes 1.
        this.sampleRate = Math.max(0, Math.min(1, config.diagnosticsSampleRate));
        // Converts seconds to milliseconds with a 60-second floor: 30 gives 60000 and 120 gives
        // 120000.
        this.flushIntervalMs = Math.max(60, config.diagnosticsFlushIntervalSec) * 1000L;
    }

    public void record(String rawCode, String rawModule, String rawMessage, Throwable throwable) {
        // With a rate of 0.25 about three of four reports are discarded before any sanitizing or
        // hashing; a rate of 1 skips the random draw.
        if (!enabled || sampleRate <= 0 || (sampleRate < 1 && Math.random() > sampleRate)) return;

        String code = sanitizeToken(rawCode, "sdk_error", 80);
        String module = sanitizeToken(rawModule, moduleFromCode(code), 64);
        String message = sanitizeMessage(rawMessage, throwable);
        String messageHash = sha256Hex(message);
        long now = System.currentTimeMillis();

        synchronized (lock) {
            // Rechecked under the lock because setEnabled may have disabled and cleared the map
            // since the first check.
            if (!enabled) return;
            rotateWindowLocked(now);
            // Reports with the same module, code and message merge into one entry whose count
            // rises; the hash keeps the key short.
            String key = module + "|" + code + "|" + messageHash;
            Entry entry = entries.get(key);
            if (entry == null) {
                // A new key beyond the cap is only counted in dropped, which resets when the
                // window rotates.
                if (entries.size() >= MAX_DISTINCT_PER_WINDOW) {
                    dropped++;
                    return;
                }
                entry = new Entry(module, code, message, messageHash, now);
                entries.put(key, entry);
            }
            entry.count++;
            entry.lastSeenMs = now;
        }
    }

    public void flushIfDue() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        // lastFlushMs advances only when a flush takes entries off the map, so an empty or
        // rate-limited attempt lets the next call try again at once.
        if (now - lastFlushMs < flushIntervalMs) return;
        flush();
    }

    public void setEnabled(boolean value) {
        synchronized (lock) {
            enabled = value;
            if (!value) entries.clear();
        }
    }

    public void flush() {
        if (!enabled) return;
        JSONArray items = new JSONArray();
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // Rotating first lets counters from an expired minute or hour stop blocking this
            // flush.
            rotateWindowLocked(now);
            rotateSendCountersLocked(now);
            if (!enabled || entries.isEmpty() || now < breakerOpenUntilMs) return;
            // For example, with sentThisMinute 3 and sentThisHour 10 the quota is min(5, min(2,
            // 40)) = 2 items.
            int quota = Math.min(MAX_ITEMS_PER_REQUEST, Math.min(MAX_SEND_PER_MINUTE - sentThisMinute, MAX_SEND_PER_HOUR - sentThisHour));
            if (quota <= 0) return;
            Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
            while (it.hasNext() && items.length() < quota) {
                items.put(it.next().getValue().toJson(gameId, deviceId, platform, appVersion));
                // Entries leave the map as they are serialized, oldest key first, so items taken
                // here are gone whatever happens to the upload.
                it.remove();
            }
            sentThisMinute += items.length();
            sentThisHour += items.length();
            lastFlushMs = now;
        }

        if (items.length() == 0) return;
        try {
            JSONObject payload = new JSONObject();
            payload.put("items", items);
            String body = payload.toString();
            // An oversized body returns without posting or counting a failure; its items were
            // already removed and charged against the rate limits.
            if (body.getBytes("UTF-8").length > MAX_PAYLOAD_BYTES) return;
            post(body);
            synchronized (lock) {
                // Any success closes the breaker and resets the failure streak.
                consecutiveFailures = 0;
                breakerOpenUntilMs = 0;
            }
        } catch (Exception e) {
            synchronized (lock) {
                consecutiveFailures++;
                // The streak only resets on success, so after a pause ends the next failure
                // reopens the breaker; failures 3 and 4 each set 10 minutes from now, and 5 onward
                // set an hour.
                if (consecutiveFailures >= SECOND_BREAKER_FAILURES) {
                    breakerOpenUntilMs = System.currentTimeMillis() + 60 * 60 * 1000L;
                } else if (consecutiveFailures >= FIRST_BREAKER_FAILURES) {
                    breakerOpenUntilMs = System.currentTimeMillis() + 10 * 60 * 1000L;
                }
            }
            Log.w(TAG, "SDK diagnostics upload failed: " + e.getMessage());
        }
    }

    /**
     * Uses 2-second timeouts; a non-2xx status throws so flush records a failure.
     */
    private void post(String body) throws Exception {
        byte[] bodyBytes = body.getBytes("UTF-8");
        String url = apiEndpoint + "/api/v1/sdk/diagnostics";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(2000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("x-game-id", gameId);
        conn.setRequestProperty("x-app-key", appKey);
        // The signature is computed over the same bytes written below, so the body must not change
        // after this point.
        Map<String, String> signatureHeaders = RequestSigner.buildSignatureHeaders("POST", url, gameId, appKey, bodyBytes);
        for (Map.Entry<String, String> header : signatureHeaders.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        int statusCode;
        // Disconnects on every path, so a failed upload releases its connection too.
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bodyBytes);
            }
            statusCode = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        if (statusCode < 200 || statusCode >= 300) {
            throw new IllegalStateException("HTTP " + statusCode);
        }
    }

    private void rotateWindowLocked(long now) {
        // The window length equals the flush interval; rotation only resets the dropped count.
        if (now - windowStartMs >= flushIntervalMs) {
            windowStartMs = now;
            dropped = 0;
        }
    }

    private void rotateSendCountersLocked(long now) {
        // These are fixed windows that restart at the first call after expiry, not sliding
        // windows.
        if (now - minuteStartMs >= 60_000L) {
            minuteStartMs = now;
            sentThisMinute = 0;
        }
        if (now - hourStartMs >= 60 * 60_000L) {
            hourStartMs = now;
            sentThisHour = 0;
        }
    }

    private static String sanitizeMessage(String message, Throwable throwable) {
        // For example a null message with IOException("timeout") gives "IOException: timeout";
        // "save failed" with the same throwable gives "save failed | IOException: timeout", and
        // the contains check prevents a repeat.
        String value = message == null || message.trim().isEmpty()
                ? throwable == null ? "" : throwable.getClass().getSimpleName() + ": " + throwable.getMessage()
                : message;
        if (throwable != null) {
            String suffix = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            if (suffix.trim().length() > 0 && !value.contains(suffix)) value += " | " + suffix;
        }
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        // record hashes this truncated text, so messages that differ only after 200 characters
        // merge into one entry.
        return value.length() > MESSAGE_MAX_CHARS ? value.substring(0, MESSAGE_MAX_CHARS) : value;
    }

    private static String sanitizeToken(String value, String fallback, int max) {
        String result = value == null || value.trim().isEmpty() ? fallback : value.trim();
        // Replaces and then lowercases, so "Net Error!" becomes "net_error_"; the fallback goes
        // through the same steps.
        result = result.replaceAll("[^a-zA-Z0-9_.-]", "_").toLowerCase(Locale.US);
        return result.length() > max ? result.substring(0, max) : result;
    }

    /**
     * The first match wins: "cloud_request" maps to android_network because network and request
     * are tested before cloud, and the default code "sdk_error" maps to android_core.
     */
    private static String moduleFromCode(String code) {
        if (code == null) return "android_core";
        if (code.startsWith("unity")) return "unity_bridge";
        if (code.contains("storage") || code.contains("sqlite")) return "android_storage";
        if (code.contains("network") || code.contains("request")) return "android_network";
        if (code.contains("cloud")) return "cloud_config";
        if (code.contains("user_property")) return "user_property";
        return "android_core";
    }

    private static String sha256Hex(String text) {
        try {
            // Produces 64 lowercase hex characters; the padding keeps each byte two digits, so
            // 0x0a becomes "0a".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                int value = b & 0xff;
                if (value < 16) sb.append('0');
                sb.append(Integer.toHexString(value));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, messages with the same module and code share one key.
            return "unknown";
        }
    }

    private static String trimEndpoint(String value) {
        if (value == null) return "";
        // Removes only one trailing slash; a value ending in two keeps one.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    /**
     * One aggregated report; count and lastSeenMs are updated by record under the reporter's lock.
     */
    private static final class Entry {
        final String module;
        final String code;
        final String message;
        final String messageHash;
        final long firstSeenMs;
        long lastSeenMs;
        int count;

        Entry(String module, String code, String message, String messageHash, long seenMs) {
            this.module = module;
            this.code = code;
            this.message = message;
            this.messageHash = messageHash;
            this.firstSeenMs = seenMs;
            this.lastSeenMs = seenMs;
        }

        JSONObject toJson(String gameId, String deviceId, String platform, String appVersion) {
            JSONObject item = new JSONObject();
            // A JSONException from put is swallowed, and whatever fields were set are still
            // returned.
            try {
                item.put("sdk", "android");
                item.put("sdk_version", MetricSdkInfo.VERSION);
                item.put("platform", platform);
                item.put("module", module);
                item.put("code", code);
                item.put("level", "error");
                item.put("message", message);
                item.put("message_hash", messageHash);
                item.put("count", count);
                item.put("first_seen_ms", firstSeenMs);
                item.put("last_seen_ms", lastSeenMs);
                item.put("game_id", gameId);
                item.put("device_id", deviceId);
                item.put("app_version", appVersion);
                item.put("device_model", Build.MODEL != null ? Build.MODEL : "");
                item.put("os_version", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            } catch (Exception ignored) {
            }
            return item;
        }
    }
}
