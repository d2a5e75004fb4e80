/*
 * Decides whether uploads are allowed and which flush settings apply by asking a server, keeping
 * the last answer in SharedPreferences. refreshIfNeededBlocking reads the cached result, checks
 * reachability and queries a version endpoint. Only when that version is positive and newer than
 * the cached one does it go through fetchBlocking to the resolve endpoint. fetchRemote parses the
 * reply, stores it through remember and returns a Result, and failure paths fall back to the
 * stored values. Every public fetch runs on the calling thread and blocks on HTTP I/O.
 */
package com.elronix.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elronix.sdk.MetricConfig;
import com.elronix.sdk.MetricSdkInfo;
import com.elronix.sdk.models.GeoLocationData;
import com.elronix.sdk.network.NetworkClient;
import com.elronix.sdk.network.NetworkState;
import com.elronix.sdk.utils.MetricLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class SdkBasicControlService {
    /**
     * Invoked synchronously from fetch on the calling thread; resolve turns a null reason into an
     * empty string before calling it.
     */
    public interface Callback {
        void onResolved(boolean uploadEnabled, @NonNull String reason);
    }

    /**
     * Immutable snapshot whose constructor applies the same clamping as remember, so a freshly
     * fetched result and one later rebuilt from prefs hold equal values.
     */
    public static final class Result {
        public final boolean uploadEnabled;
        @NonNull public final String reason;
        public final long version;
        public final int flushThreshold;
        public final int flushIntervalSec;

        Result(boolean uploadEnabled, @NonNull String reason, long version, int flushThreshold, int flushIntervalSec) {
            this.uploadEnabled = uploadEnabled;
            this.reason = reason != null ? reason : "";
            this.version = Math.max(0L, version);
            // For example 250 becomes 100, while 0 or -3 become 0, which means unset.
            this.flushThreshold = SdkBasicControlService.normalizeFlushThreshold(flushThreshold);
            this.flushIntervalSec = SdkBasicControlService.normalizeFlushInterval(flushIntervalSec);
        }
    }

    private static final String PREFS_NAME = "ElroNix_BasicControl";
    private static final String KEY_LAST_UPLOAD_ENABLED = "last_upload_enabled";
    private static final String KEY_LAST_REASON = "last_reason";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_LAST_FLUSH_THRESHOLD = "last_flush_threshold";
    private static final String KEY_LAST_FLUSH_INTERVAL_SEC = "last_flush_interval_sec";

    /**
     * Held as the application context so the service does not keep a shorter-lived context alive.
     */
    private final Context context;
    private final NetworkClient networkClient;
    private final MetricConfig config;

    public SdkBasicControlService(@NonNull Context context, @NonNull NetworkClient networkClient, @NonNull MetricConfig config) {
        this.context = context.getApplicationContext();
        this.networkClient = networkClient;
        this.config = config;
    }

    public void fetch(@Nullable Callback callback) {
        // The 800 ms budget is passed separately to each connect and read timeout of both
        // requests, so the whole call can take longer than 800 ms.
        Result result = refreshIfNeededBlocking(800);
        resolve(callback, result.uploadEnabled, result.reason);
    }

    public boolean getLastUploadEnabled() {
        // Defaults used before anything is stored: uploads allowed, reason "allowed", version 0,
        // so any positive remote version triggers a resolve.
        return prefs().getBoolean(KEY_LAST_UPLOAD_ENABLED, true);
    }

    @NonNull
    public String getLastReason() {
        return prefs().getString(KEY_LAST_REASON, "allowed");
    }

    public long getLastVersion() {
        return prefs().getLong(KEY_LAST_VERSION, 0);
    }

    public int getLastFlushThreshold() {
        // Zero means no threshold was stored or the server sent none.
        return prefs().getInt(KEY_LAST_FLUSH_THRESHOLD, 0);
    }

    public int getLastFlushIntervalSec() {
        return prefs().getInt(KEY_LAST_FLUSH_INTERVAL_SEC, 0);
    }

    @NonNull
    public Result getCachedResult() {
        // Rebuilt from prefs on every call, so it reflects the latest remember even though apply
        // writes to disk asynchronously.
        return new Result(getLastUploadEnabled(), getLastReason(), getLastVersion(), getLastFlushThreshold(), getLastFlushIntervalSec());
    }

    // Re-resolves only when the server reports a version newer than the cached one.
    @NonNull
    public Result refreshIfNeededBlocking(int timeoutMs) {
        Result cachedResult = getCachedResult();
        // When offline the server is not contacted at all and the stored state is returned.
        if (!NetworkState.isReachable(context)) {
            MetricLogger.warn("Basic control refresh skipped: network unavailable");
            return cachedResult;
        }
        long remoteVersion = fetchRemoteVersion(timeoutMs);
        // A remote version of 0 covers both failure and a missing field and never triggers a
        // resolve. With cached 3, remote 3 keeps the cache and remote 4 resolves.
        if (remoteVersion > 0 && remoteVersion > cachedResult.version) {
            return fetchBlocking(timeoutMs);
        }
        return cachedResult;
    }

    @NonNull
    public Result fetchBlocking(int timeoutMs) {
        try {
            // Checked again because this method is public and may be called without going through
            // refreshIfNeededBlocking.
            if (!NetworkState.isReachable(context)) {
                MetricLogger.warn("Basic control fetch skipped: network unavailable");
                return getCachedResult();
            }
            return fetchRemote(timeoutMs);
        } catch (Exception e) {
            MetricLogger.error("Basic control fetch failed", e);
            return getCachedResult();
        }
    }

    private void resolve(@Nullable Callback callback, boolean uploadEnabled, @Nullable String reason) {
        if (callback != null) {
            callback.onResolved(uploadEnabled, reason != null ? reason : "");
        }
    }

    private long fetchRemoteVersion(int timeoutMs) {
        try {
            String url = networkClient.getApiEndpoint() + "/api/v1/cloud-config/basic-control/version";
            // Timeouts below 500 ms are raised to 500; a request of 200 ms uses 500.
            String json = getJson(url, Math.max(500, timeoutMs));
            // getJson yields an empty string for any non-2xx status, which lands here.
            if (json == null || json.isEmpty()) return 0;
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data == null) return 0;
            return data.optLong("version", 0);
        } catch (Exception e) {
            MetricLogger.error("Basic control version fetch failed", e);
            return 0;
        }
    }

    @NonNull
    private Result fetchRemote(int timeoutMs) throws Exception {
        JSONObject body = new JSONObject();
        body.put("sdk_version", MetricSdkInfo.VERSION);
        body.put("app_version", config.version);
        body.put("country", getCountryCode());
        String url = networkClient.getApiEndpoint() + "/api/v1/cloud-config/basic-control/resolve";
        String response = postJson(url, body.toString(), Math.max(500, timeoutMs));
        // An empty reply, including any non-2xx status, returns the stored result without writing
        // anything.
        if (response == null || response.isEmpty()) {
            MetricLogger.warn("Basic control fetch failed, upload allowed");
            return getCachedResult();
        }
        JSONObject json = new JSONObject(response);
        JSONObject data = json.optJSONObject("data");

        // Without a data object everything falls back to permissive values: a body of {} gives
        // enabled true, reason "allowed" and the stored version.
        boolean enabled = data == null || data.optBoolean("upload_enabled", true);
        String reason = data != null ? data.optString("reason", "allowed") : "allowed";
        // Falls back to the stored version so a reply lacking one does not reset it to 0 and cause
        // a resolve on every refresh.
        long version = data == null ? getLastVersion() : data.optLong("version", getLastVersion());
        JSONObject runtimeConfig = data == null ? null : data.optJSONObject("runtime_config");
        // Missing runtime_config or fields become 0, meaning unset; Result and remember then clamp
        // any positive value.
        int flushThreshold = runtimeConfig == null ? 0 : runtimeConfig.optInt("flush_threshold", 0);
        int flushIntervalSec = runtimeConfig == null ? 0 : runtimeConfig.optInt("flush_interval_sec", 0);
        // Stored before returning so the next refreshIfNeededBlocking compares against this
        // version.
        remember(enabled, reason, version, flushThreshold, flushIntervalSec);
        return new Result(enabled, reason, version, flushThreshold, flushIntervalSec);
    }

    private void remember(boolean enabled, @Nullable String reason, long version, int flushThreshold, int flushIntervalSec) {
        prefs().edit()
            .putBoolean(KEY_LAST_UPLOAD_ENABLED, enabled)
            .putString(KEY_LAST_REASON, reason != null ? reason : "")
            .putLong(KEY_LAST_VERSION, Math.max(0L, version))
            .putInt(KEY_LAST_FLUSH_THRESHOLD, normalizeFlushThreshold(flushThreshold))
            .putInt(KEY_LAST_FLUSH_INTERVAL_SEC, normalizeFlushInterval(flushIntervalSec))
            .apply();
    }

    @NonNull
    private String getCountryCode() {
        try {
            // Any exception here results in an empty country code, so the resolve request is still
            // sent.
            GeoLocationData location = new GeoLocationService(context, 0, 0, "").getCachedLocation();
            return normalizeCountryCode(location == null ? "" : location.countryCode);
        } catch (Exception e) {
            return "";
        }
    }

    @NonNull
    private static String normalizeCountryCode(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // For example " us " becomes "US", while "USA", "U1" and "ZZ" all end up as an empty
        // string.
        String code = value.trim().toUpperCase(Locale.US);
        if (code.length() != 2) {
            return "";
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < 'A' || c > 'Z') {
                return "";
            }
        }
        return "ZZ".equals(code) ? "" : code;
    }

    private static int normalizeFlushInterval(int value) {
        if (value <= 0) {
            return 0;
        }
        // Positive values are clamped to 5 through 3600 seconds: 2 becomes 5 and 7200 becomes
        // 3600.
        return Math.max(5, Math.min(3600, value));
    }

    private static int normalizeFlushThreshold(int value) {
        if (value <= 0) {
            return 0;
        }
        // Positive values are capped at 100, so 250 becomes 100.
        return Math.max(1, Math.min(100, value));
    }

    @NonNull
    private String getJson(@NonNull String url, int timeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL endpoint = new URL(url);
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Content-Type", "application/json");
            // Both requests identify the caller with the configured game id and app key headers.
            conn.setRequestProperty("x-game-id", config.gameId);
            conn.setRequestProperty("x-app-key", config.appKey);
            int code = conn.getResponseCode();
            // The error body is not read; callers only see an empty string.
            if (code < 200 || code >= 300) {
                return "";
            }
            return readStream(conn.getInputStream());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @NonNull
    private String postJson(@NonNull String url, @NonNull String body, int timeoutMs) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Encoded before the connection opens, so an encoding failure never leaves a
            // connection to clean up.
            byte[] bytes = body.getBytes("UTF-8");
            URL endpoint = new URL(url);
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("x-game-id", config.gameId);
            conn.setRequestProperty("x-app-key", config.appKey);
            // The output stream is closed before getResponseCode so the request body is fully sent
            // first.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "";
            }
            return readStream(conn.getInputStream());
        } finally {
            // Disconnects on every path, including exceptions thrown while writing or reading.
            if (conn != null) conn.disconnect();
        }
    }

    @NonNull
    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private static String readStream(@Nullable InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        // Collects raw bytes in 1 KB chunks and decodes UTF-8 once at the end, so multi-byte
        // characters split across chunks stay intact.
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
