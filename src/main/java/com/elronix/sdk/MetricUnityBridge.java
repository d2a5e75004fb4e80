/*
 * Exposes static entry points that let a Unity host drive MetricSDK on Android, converting
 * Unity-friendly arguments into the SDK's types. initialize() reads a JSON config object into a
 * MetricConfig, turns debug logging on or off and hands the application context to
 * MetricSDK.initialize. Most other methods forward directly; the event and user-property calls
 * first turn JSON payloads into flat maps with mapFromJson() and presence flags into nullable
 * Floats. Failures while initializing or parsing payloads are caught and logged rather than thrown
 * back to Unity.
 */
package com.elronix.sdk;

import android.app.Activity;

import com.elronix.sdk.utils.MetricLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MetricUnityBridge {
    private MetricUnityBridge() {
    }

    /**
     * The JSON keys match MetricConfig field names, and any absent key keeps that field's default
     * value.
     */
    public static void initialize(Activity activity, String configJson) {
        // Without an Activity there is no context to pass on, so the call only logs and returns
        // without touching MetricSDK.
        if (activity == null) {
            MetricLogger.configError("MetricUnityBridge initialize skipped: activity is null");
            return;
        }

        try {
            // Null or blank configJson yields an empty object, so all three credentials become
            // empty strings; malformed JSON throws and is handled by the catch below.
            JSONObject config = parseObject(configJson);
            String apiEndpoint = config.optString("apiEndpoint", "");
            String gameId = config.optString("gameId", "");
            String appKey = config.optString("appKey", "");
            // Fields are assigned directly instead of through MetricConfig.Builder, so build()'s
            // validate() does not run here and values pass on exactly as read.
            MetricConfig metricConfig = new MetricConfig(apiEndpoint, gameId, appKey);
            metricConfig.enableDebugLog = config.optBoolean("enableDebugLog", metricConfig.enableDebugLog);
            metricConfig.enableGeoLocation = config.optBoolean("enableGeoLocation", metricConfig.enableGeoLocation);
            metricConfig.serverId = config.optString("serverId", metricConfig.serverId);
            metricConfig.channelId = config.optString("channelId", metricConfig.channelId);
            // The opt getters return the given fallback when a key is missing or its value cannot
            // be converted, so a bad entry quietly keeps the default.
            metricConfig.flushThreshold = config.optInt("flushThreshold", metricConfig.flushThreshold);
            metricConfig.flushInterval = config.optInt("flushInterval", metricConfig.flushInterval);
            metricConfig.sessionDurationIntervalSec = config.optInt(
                    "sessionDurationIntervalSec",
                    metricConfig.sessionDurationIntervalSec);
            metricConfig.sessionDurationMinSec = config.optInt("sessionDurationMinSec", metricConfig.sessionDurationMinSec);
            metricConfig.maxLocalEvents = config.optInt("maxLocalEvents", metricConfig.maxLocalEvents);
            metricConfig.maxLocalBytes = config.optLong("maxLocalBytes", metricConfig.maxLocalBytes);
            metricConfig.segmentMaxEvents = config.optInt("segmentMaxEvents", metricConfig.segmentMaxEvents);
            metricConfig.segmentMaxBytes = config.optLong("segmentMaxBytes", metricConfig.segmentMaxBytes);
            metricConfig.segmentMaxAgeSec = config.optInt("segmentMaxAgeSec", metricConfig.segmentMaxAgeSec);
            metricConfig.maxBatchEvents = config.optInt("maxBatchEvents", metricConfig.maxBatchEvents);
            metricConfig.localStorageRetentionDays = config.optInt("localStorageRetentionDays", metricConfig.localStorageRetentionDays);
            metricConfig.maxPendingUserProperties = config.optInt("maxPendingUserProperties", metricConfig.maxPendingUserProperties);
            metricConfig.requestTimeout = config.optInt("requestTimeout", metricConfig.requestTimeout);
            metricConfig.maxRetries = config.optInt("maxRetries", metricConfig.maxRetries);
            metricConfig.networkBreakerThreshold = config.optInt("networkBreakerThreshold", metricConfig.networkBreakerThreshold);
            metricConfig.networkBreakerPauseSec = config.optInt("networkBreakerPauseSec", metricConfig.networkBreakerPauseSec);
            metricConfig.shutdownFlushTimeoutSec = config.optInt("shutdownFlushTimeoutSec", metricConfig.shutdownFlushTimeoutSec);
            metricConfig.enableDiagnostics = config.optBoolean("enableDiagnostics", metricConfig.enableDiagnostics);
            metricConfig.diagnosticsSampleRate = config.optDouble("diagnosticsSampleRate", metricConfig.diagnosticsSampleRate);
            metricConfig.diagnosticsFlushIntervalSec = config.optInt(
                    "diagnosticsFlushIntervalSec",
                    metricConfig.diagnosticsFlushIntervalSec);
            metricConfig.geoLocationApiUrl = config.optString("geoLocationApiUrl", metricConfig.geoLocationApiUrl);
            metricConfig.geoLocationTimeout = config.optInt("geoLocationTimeout", metricConfig.geoLocationTimeout);
            metricConfig.geoLocationCacheExpiry = config.optInt(
                    "geoLocationCacheExpiry",
                    metricConfig.geoLocationCacheExpiry);

            // Logging is switched on or off before the first log call, so the two messages below
            // follow the configured debug flag; hasAppKey reports only whether a key is present,
            // never the key itself.
            MetricLogger.setEnabled(metricConfig.enableDebugLog);
            MetricLogger.log("MetricUnityBridge initialize received: endpoint=" + apiEndpoint
                    + ", gameId=" + gameId
                    + ", debug=" + metricConfig.enableDebugLog
                    + ", hasAppKey=" + (appKey != null && !appKey.trim().isEmpty()));
            // The application context is passed rather than the Activity itself.
            MetricSDK.initialize(activity.getApplicationContext(), metricConfig);
            MetricLogger.log("MetricUnityBridge initialize forwarded to Android SDK: initialized="
                    + MetricSDK.isInitialized());
        } catch (Exception e) {
            MetricLogger.error("UNITY_BRIDGE_INIT_FAILED", "MetricUnityBridge initialize failed", e);
        }
    }

    public static boolean isInitialized() {
        return MetricSDK.isInitialized();
    }

    public static void setAdId(String adId) {
        MetricSDK.setAdId(adId);
    }

    public static void setShushuId(String shushuId) {
        MetricSDK.setShushuId(shushuId);
    }

    /**
     * A malformed payload becomes an empty map, so the SDK call still happens, just with no
     * properties; userSetOnce below behaves the same.
     */
    public static void setUserProperties(String userPropertiesJson) {
        MetricSDK.setUserProperties(mapFromJson(userPropertiesJson));
    }

    public static void userSetOnce(String userPropertiesJson) {
        MetricSDK.UserSetOnce(mapFromJson(userPropertiesJson));
    }

    /**
     * The has-flags decide what reaches the SDK: hasNumber1=false with number1=0 forwards null,
     * while hasNumber1=true forwards Float 0.0. The hasEventData log value is only a length test,
     * so "{}" (length 2) counts as no data.
     */
    public static void trackEvent(String event, String eventSubType, boolean hasNumber1, float number1, boolean hasNumber2, float number2, String string1, String string2, String dataJson) {
        MetricLogger.log("MetricUnityBridge trackEvent received from Unity: event=" + event
                + ", subType=" + (eventSubType == null ? "" : eventSubType)
                + ", hasNumericValue1=" + hasNumber1
                + ", hasNumericValue2=" + hasNumber2
                + ", hasEventData=" + (dataJson != null && dataJson.length() > 2));
        Map<String, Object> data = mapFromJson(dataJson);
        MetricSDK.trackEvent(
                event,
                eventSubType,
                hasNumber1 ? Float.valueOf(number1) : null,
                hasNumber2 ? Float.valueOf(number2) : null,
                string1,
                string2,
                data);
    }

    /**
     * Same conversion and logging as trackEvent, but forwarded to MetricSDK.trackCriticalEvent.
     */
    public static void trackCriticalEvent(String event, String eventSubType, boolean hasNumber1, float number1, boolean hasNumber2, float number2, String string1, String string2, String dataJson) {
        MetricLogger.log("MetricUnityBridge trackCriticalEvent received from Unity: event=" + event
                + ", subType=" + (eventSubType == null ? "" : eventSubType)
                + ", hasNumericValue1=" + hasNumber1
                + ", hasNumericValue2=" + hasNumber2
                + ", hasEventData=" + (dataJson != null && dataJson.length() > 2));
        Map<String, Object> data = mapFromJson(dataJson);
        MetricSDK.trackCriticalEvent(
                event,
                eventSubType,
                hasNumber1 ? Float.valueOf(number1) : null,
                hasNumber2 ? Float.valueOf(number2) : null,
                string1,
                string2,
                data);
    }

    /**
     * jsonData passes through as a raw string, unlike the event methods, which parse their payload
     * into a map first.
     */
    public static void reportSdkError(String code, String message, String jsonData) {
        MetricSDK.reportSdkError(code, message, jsonData);
    }

    public static void flush() {
        MetricLogger.log("MetricUnityBridge flush received from Unity");
        MetricSDK.flush();
    }

    public static void setABTest(String experiment, String variant) {
        MetricSDK.setABTest(experiment, variant);
    }

    public static String getDeviceId() {
        return MetricSDK.getDeviceId();
    }

    public static String getUserId() {
        return MetricSDK.getUserId();
    }

    public static void setLocalUserProperty(String key, String value) {
        MetricSDK.setLocalUserProperty(key, value);
    }

    public static String getLocalUserProperty(String key, String fallback) {
        return MetricSDK.getLocalUserProperty(key, fallback);
    }

    /**
     * Returns a non-null map of top-level entries, and an empty map when the text is malformed,
     * after logging UNITY_BRIDGE_JSON_PARSE_FAILED. For example, {"a":1,"b":{"c":2},"d":null}
     * gives a=1, b as the text {"c":2}, and d=null.
     */
    private static Map<String, Object> mapFromJson(String json) {
        Map<String, Object> properties = new HashMap<>();
        try {
            JSONObject object = parseObject(json);
            for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Keys that are empty or whitespace-only are dropped, so a key of " " never
                // reaches the SDK.
                if (key == null || key.trim().isEmpty()) {
                    continue;
                }
                properties.put(key, normalizeJsonValue(object.opt(key)));
            }
        } catch (Exception e) {
            MetricLogger.error("UNITY_BRIDGE_JSON_PARSE_FAILED", "Failed to parse Unity JSON payload", e);
        }
        return properties;
    }

    // Nested objects and arrays are passed on as their JSON text
    private static Object normalizeJsonValue(Object value) {
        // JSON null arrives as the JSONObject.NULL sentinel rather than Java null; both map to
        // Java null, so the key is kept with a null value.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return value;
    }

    /**
     * Shared by initialize() and mapFromJson(): blank input gives an empty object instead of a
     * parse error, while text that is not an object, such as an array, throws.
     */
    private static JSONObject parseObject(String json) throws Exception {
        if (json == null || json.trim().isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(json);
    }
}
