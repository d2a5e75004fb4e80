/*
 * Holds the settings the SDK runs with: three required connection values fixed at construction,
 * plus public tunables with defaults for batching, local storage, networking, diagnostics and
 * geolocation. The nested Builder writes into a single instance and ends with validate().
 * validate() throws on missing required values or an out-of-range flushThreshold, and raises most
 * other numeric tunables to a floor when they are below it. hasDefaultCredentials() reports
 * whether gameId or appKey still looks like a placeholder, and getDefaultCredentialError()
 * supplies the message for that case. Fields stay public and mutable, so callers may also set them
 * directly without the Builder.
 */
package com.elronix.sdk;

/**
 * SDK配置类
 */
public class MetricConfig {

    /**
     * Placeholder values that hasDefaultCredentials() treats as not real; each is compared
     * case-insensitively after trimming.
     */
    private static final String LEGACY_TEST_APP_KEY = "test-app-key-1001";
    private static final String DEFAULT_APP_KEY = "your-app-key";
    private static final String DEFAULT_APP_KEY_UNDERSCORE = "your_app_key";
    private static final String DEFAULT_GAME_ID = "your_game_id";

    // 必需配置
    public final String apiEndpoint;
    /**
     * gameId and appKey are final and set only by the constructor, so neither the Builder nor
     * later code can change the credentials of an existing config.
     */
    public final String gameId;
    public final String appKey;

    // SDK行为配置
    public boolean enableDebugLog = false;           // 是否开启SDK调试日志，供开发者在Logcat观察生命周期。默认false。
    public boolean enableGeoLocation = true;         // 是否增强地理定位信息。默认true。
    public String serverId = "default";              // 游戏内部子区/大区标识。默认"default"，可传入服/大区ID。
    public String channelId = "default";             // 渠道标识，用于区分推广/下载来源。默认"default"，可传入渠道号。
    /**
     * Set to the host app's version name when the SDK initializes; "unknown" when it has none.
     */
    public String version = "unknown";              // 保留字段，Builder.version() 不会修改它。
    /**
     * The ranges in these trailing comments hold only after validate() runs: flushThreshold
     * outside 1-100 throws, the others are raised to a floor, and only diagnosticsSampleRate is
     * also capped from above.
     */
    public int flushThreshold = 20;                  // 事件发送阈值。取值1-100，默认20。
    public int flushInterval = 60;                   // flush周期，单位秒，最小5，默认60。
    public int sessionDurationIntervalSec = 60;      // 会话时长自动上报周期，单位秒。默认60。
    public int sessionDurationMinSec = 5;            // 会话时长最小值，单位秒。默认5。
    public int maxLocalEvents = 20000;               // 本地持久化队列最大事件数。默认20000。
    /**
     * 16 * 1024 * 1024 is computed in int arithmetic as 16777216 and then widened to long; the
     * same holds for 64 * 1024 = 65536 below.
     */
    public long maxLocalBytes = 16 * 1024 * 1024;    // 本地持久化队列最大字节数。默认16MB。
    public int segmentMaxEvents = 100;               // 单个segment文件事件数上限。默认100。
    public long segmentMaxBytes = 64 * 1024;         // 单个segment文件字节上限。默认64KB。
    public int segmentMaxAgeSec = 30;                // 单个segment最长存活时间。默认30秒。
    public int maxBatchEvents = 200;                 // 单次上传批次事件数上限，默认200。
    public int localStorageRetentionDays = 7;        // 本地事件最大保留天数。默认7天。
    public int maxPendingUserProperties = 2000;      // 本地待同步用户属性上限。默认2000。
    public int requestTimeout = 15;                  // 单次HTTP请求超时时间，秒。默认15。
    public int maxRetries = 3;                       // 失败重试次数。默认3。
    public int networkBreakerThreshold = 5;          // 连续失败触发熔断的次数阈值。默认5。
    public int networkBreakerPauseSec = 300;         // 触发熔断后暂停网络同步的时长（秒）。默认300。
    public int shutdownFlushTimeoutSec = 2;          // 退出时发送事件的最长等待时间。默认2秒。
    public boolean enableDiagnostics = true;         // 是否开启诊断信息采集。默认true。
    public double diagnosticsSampleRate = 1.0;       // 诊断采样率，0-1之间。默认1.0。
    public int diagnosticsFlushIntervalSec = 60;     // 诊断信息flush的最小间隔。默认60秒。

    // 地理定位配置
    public String geoLocationApiUrl = "https://ipapi.co/json/";
    public int geoLocationTimeout = 5;
    public int geoLocationCacheExpiry = 24;

    /**
     * Returns a fixed message that does not depend on the current field values; it is meant to
     * accompany a true result from hasDefaultCredentials().
     */
    public String getDefaultCredentialError() {
        return "ElroNix SDK config is using placeholder gameId/appKey. "
                + "Please replace gameId and appKey with values from ElroNix project settings. "
                + "Upload is disabled locally to protect the server.";
    }

    /**
     * Null becomes an empty string, which matches none of the tests, so null credentials report
     * false here and are left for validate() to reject.
     */
    public boolean hasDefaultCredentials() {
        String normalizedGameId = gameId == null ? "" : gameId.trim();
        String normalizedAppKey = appKey == null ? "" : appKey.trim();
        String loweredGameId = normalizedGameId.toLowerCase();
        String loweredAppKey = normalizedAppKey.toLowerCase();

        // True when either credential matches a placeholder. For example, gameId " Your_Game "
        // trims to "Your_Game", lowers to "your_game" and starts with "your_", so the result is
        // true even with a real appKey. The prefix tests catch any value beginning with your_ or
        // your-, not only the exact constants.
        return DEFAULT_GAME_ID.equalsIgnoreCase(normalizedGameId)
                || loweredGameId.startsWith("your_")
                || loweredGameId.startsWith("your-")
                || DEFAULT_APP_KEY.equalsIgnoreCase(normalizedAppKey)
                || DEFAULT_APP_KEY_UNDERSCORE.equalsIgnoreCase(normalizedAppKey)
                || LEGACY_TEST_APP_KEY.equalsIgnoreCase(normalizedAppKey)
                || loweredAppKey.startsWith("your_")
                || loweredAppKey.startsWith("your-");
    }

    /**
     * Stores the credentials unchecked; call validate() or go through Builder.build() to enforce
     * the rules.
     */
    public MetricConfig(String apiEndpoint, String gameId, String appKey) {
        this.apiEndpoint = apiEndpoint;
        this.gameId = gameId;
        this.appKey = appKey;
    }
    
    /**
     * 配置验证
     */
    public void validate() {
        // Blank means empty after trim(), so a value of only spaces throws just as null does.
        if (apiEndpoint == null || apiEndpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("apiEndpoint cannot be empty");
        }
        if (gameId == null || gameId.trim().isEmpty()) {
            throw new IllegalArgumentException("gameId cannot be empty");
        }
        if (appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("appKey cannot be empty");
        }
        // flushThreshold is the only tunable that throws instead of being clamped, so 0 or 101
        // fails the whole build.
        if (flushThreshold < 1 || flushThreshold > 100) {
            throw new IllegalArgumentException("flushThreshold must be in 1-100");
        }
        // From here on, each check clamps in place and mutates this config. For example,
        // flushInterval 2 becomes 5 and requestTimeout 1 becomes 3, while values already above a
        // floor are left untouched however large they are.
        if (flushInterval < 5) {
            flushInterval = 5;
        }
        // This floor is 10 rather than the default of 60, so a configured 5 becomes 10 while 30 is
        // kept.
        if (sessionDurationIntervalSec < 10) {
            sessionDurationIntervalSec = 10;
        }
        if (sessionDurationMinSec < 1) {
            sessionDurationMinSec = 1;
        }
        if (maxLocalEvents < 100) {
            maxLocalEvents = 100;
        }
        if (maxLocalBytes < 64 * 1024) {
            maxLocalBytes = 64 * 1024;
        }
        if (segmentMaxEvents < 1) {
            segmentMaxEvents = 1;
        }
        if (segmentMaxBytes < 1024) {
            segmentMaxBytes = 1024;
        }
        if (segmentMaxAgeSec < 1) {
            segmentMaxAgeSec = 1;
        }
        if (maxBatchEvents < 1) {
            maxBatchEvents = 1;
        }
        if (localStorageRetentionDays < 1) {
            localStorageRetentionDays = 1;
        }
        if (maxPendingUserProperties < 100) {
            maxPendingUserProperties = 100;
        }
        if (requestTimeout < 3) {
            requestTimeout = 3;
        }
        // maxRetries and shutdownFlushTimeoutSec may end up as 0, so zero retries and no shutdown
        // wait both remain valid settings.
        if (maxRetries < 0) {
            maxRetries = 0;
        }
        if (networkBreakerThreshold < 1) {
            networkBreakerThreshold = 1;
        }
        if (networkBreakerPauseSec < 10) {
            networkBreakerPauseSec = 10;
        }
        if (shutdownFlushTimeoutSec < 0) {
            shutdownFlushTimeoutSec = 0;
        }
        // The sample rate is clamped on both sides to 0..1: -0.2 becomes 0 and 1.5 becomes 1.
        if (diagnosticsSampleRate < 0) {
            diagnosticsSampleRate = 0;
        }
        if (diagnosticsSampleRate > 1) {
            diagnosticsSampleRate = 1;
        }
        // The floor equals the default, so the diagnostics interval can be lengthened but never
        // shortened below 60 seconds.
        if (diagnosticsFlushIntervalSec < 60) {
            diagnosticsFlushIntervalSec = 60;
        }
    }
    
    /**
     * 构建器模式
     */
    public static class Builder {
        /**
         * There is one instance per Builder: every setter writes into it and build() returns that
         * same object. Setter calls made after build() therefore change the config already handed
         * out.
         */
        private final MetricConfig config;
        
        public Builder(String apiEndpoint, String gameId, String appKey) {
            this.config = new MetricConfig(apiEndpoint, gameId, appKey);
        }

        public Builder enableDebugLog(boolean enableDebugLog) {
            config.enableDebugLog = enableDebugLog;
            return this;
        }

        public Builder enableGeoLocation(boolean enableGeoLocation) {
            config.enableGeoLocation = enableGeoLocation;
            return this;
        }

        public Builder serverId(String serverId) {
            config.serverId = serverId;
            return this;
        }
        
        public Builder channelId(String channelId) {
            config.channelId = channelId;
            return this;
        }

        /**
         * Deprecated: has no effect.
         */
        @Deprecated
        public Builder version(String version) {
            return this;
        }

        /**
         * Setters store values as given; out-of-range numbers are only rejected or clamped once
         * build() runs validate().
         */
        public Builder flushThreshold(int flushThreshold) {
            config.flushThreshold = flushThreshold;
            return this;
        }
        
        public Builder flushInterval(int flushInterval) {
            config.flushInterval = flushInterval;
            return this;
        }

        public Builder sessionDurationIntervalSec(int sessionDurationIntervalSec) {
            config.sessionDurationIntervalSec = sessionDurationIntervalSec;
            return this;
        }

        public Builder sessionDurationMinSec(int sessionDurationMinSec) {
            config.sessionDurationMinSec = sessionDurationMinSec;
            return this;
        }

        public Builder maxLocalEvents(int maxLocalEvents) {
            config.maxLocalEvents = maxLocalEvents;
            return this;
        }

        public Builder maxLocalBytes(long maxLocalBytes) {
            config.maxLocalBytes = maxLocalBytes;
            return this;
        }

        public Builder segmentMaxEvents(int segmentMaxEvents) {
            config.segmentMaxEvents = segmentMaxEvents;
            return this;
        }

        public Builder segmentMaxBytes(long segmentMaxBytes) {
            config.segmentMaxBytes = segmentMaxBytes;
            return this;
        }

        public Builder segmentMaxAgeSec(int segmentMaxAgeSec) {
            config.segmentMaxAgeSec = segmentMaxAgeSec;
            return this;
        }

        public Builder maxBatchEvents(int maxBatchEvents) {
            config.maxBatchEvents = maxBatchEvents;
            return this;
        }

        public Builder localStorageRetentionDays(int localStorageRetentionDays) {
            config.localStorageRetentionDays = localStorageRetentionDays;
            return this;
        }

        public Builder maxPendingUserProperties(int maxPendingUserProperties) {
            config.maxPendingUserProperties = maxPendingUserProperties;
            return this;
        }

        public Builder requestTimeout(int requestTimeout) {
            config.requestTimeout = requestTimeout;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            config.maxRetries = maxRetries;
            return this;
        }

        public Builder networkBreakerThreshold(int networkBreakerThreshold) {
            config.networkBreakerThreshold = networkBreakerThreshold;
            return this;
        }

        public Builder networkBreakerPauseSec(int networkBreakerPauseSec) {
            config.networkBreakerPauseSec = networkBreakerPauseSec;
            return this;
        }

        public Builder shutdownFlushTimeoutSec(int shutdownFlushTimeoutSec) {
            config.shutdownFlushTimeoutSec = shutdownFlushTimeoutSec;
            return this;
        }

        public Builder enableDiagnostics(boolean enableDiagnostics) {
            config.enableDiagnostics = enableDiagnostics;
            return this;
        }

        public Builder diagnosticsSampleRate(double diagnosticsSampleRate) {
            config.diagnosticsSampleRate = diagnosticsSampleRate;
            return this;
        }

        public Builder diagnosticsFlushIntervalSec(int diagnosticsFlushIntervalSec) {
            config.diagnosticsFlushIntervalSec = diagnosticsFlushIntervalSec;
            return this;
        }
        
        /**
         * validate() runs on every call; an IllegalArgumentException from it propagates to the
         * caller and no config is returned.
         */
        public MetricConfig build() {
            config.validate();
            return config;
        }
    }
}
