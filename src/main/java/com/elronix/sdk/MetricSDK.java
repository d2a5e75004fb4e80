package com.elronix.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.elronix.sdk.models.GameEvent;
import com.elronix.sdk.models.GeoLocationData;
import com.elronix.sdk.network.NetworkClient;
import com.elronix.sdk.network.NetworkState;
import com.elronix.sdk.services.EventFilterService;
import com.elronix.sdk.services.EventQueue;
import com.elronix.sdk.services.GeoLocationService;
import com.elronix.sdk.services.MetricDiagnosticsReporter;
import com.elronix.sdk.services.SdkBasicControlService;
import com.elronix.sdk.services.UserPropertyWorker;
import com.elronix.sdk.storage.LocalStorage;
import com.elronix.sdk.utils.MetricLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * ElroNix SDK 主类
 *
 * <p>MetricSDK 是 ElroNix 上报 SDK 的入口类，负责初始化配置、事件上报、 用户属性管理、广告标识管理、网络刷写、本地存储以及自动采集等核心能力。</p>
 *
 * <p>使用流程：</p>
 * <ol>
 *   <li>调用 {@link MetricSDK#initialize(Context, MetricConfig)} 初始化 SDK。</li>
 *   <li>初始化后再调用事件上报、属性设置、平台标识设置等公开 API。</li>
 *   <li>业务结束或应用退出前可主动调用 {@link MetricSDK#flush()} 刷写剩余事件。</li>
 * </ol>
 *
 * <p>本类对公开 API 做了线程切换：</p>
 * <ul>
 *   <li>公开 API 调入后通常先转交到 {@code executor} 串行线程处理。</li>
 *   <li>事件持久化、队列读写、上报决策均在 {@code executor} 中执行。</li>
 *   <li>真实网络发送由独立的网络线程执行，网络回调再转回 {@code executor}。</li>
 * </ul>
 *
 * <p>默认会自动采集安装与启动相关基础事件，包括 {@code app_install}、 {@code app_start} 与 {@code session_duration}，
 * 也可根据业务需要手动调用 {@link #trackEvent(String)} 或 {@link #trackEvent(String, Map)} 上报 自定义游戏事件。</p>
 *
 */
public class MetricSDK {

    // region ========== 常量 ==========
    private static final String KEY_INSTALL_TRACKED = "metric_install_tracked";
    /**
     * Cap on events held before storage is ready; when full, `bufferStartupEvent` removes the
     * oldest entry first, so with 1000 buffered the 1001st call evicts index 0 and the size stays
     * at 1000.
     */
    private static final int MAX_STARTUP_BUFFERED_EVENTS = 1000;
    /**
     * Same oldest-first eviction rule as the event buffer, applied to pending user property maps;
     * each set or set-once call counts as one entry no matter how many keys it holds.
     */
    private static final int MAX_STARTUP_BUFFERED_USER_PROPERTIES = 200;
    // endregion

    // region ========== 必要字段（用户与设备标识） ==========
    private String userId;       // 玩家唯一ID
    /**
     * Taken from shared preferences, else from the platform ANDROID_ID, else a random UUID, and
     * then stored, so it stays stable across launches once written.
     */
    private String deviceId;     // 设备唯一ID
    /**
     * Starts empty and `setAdId` turns null into empty, so events copy a non-null value into
     * `ad_id`.
     */
    private String adId = "";    // 广告追踪ID
    private String shushuId = ""; // 数数科技分析ID（可选）
    // endregion

    // region ========== 游戏运营字段 ==========
    private String sessionId;
    /**
     * Counts `session_duration` reports in this process; it goes up once per reported duration and
     * is reset only in `initInternal`.
     */
    private int sessionSeq = 0;
    /**
     * Shared and changed at runtime: `initInternal` overwrites `version`, and `applyRuntimeConfig`
     * can replace `flushThreshold` and `flushInterval`, which later flush decisions and timer
     * scheduling read.
     */
    private MetricConfig config;
    private String abTestId = "";    // AB测试ID
    private String abTestGroup = ""; // AB测试分组
    // endregion

    // region ========== 实例与状态 ==========
    private static MetricSDK instance;
    /**
     * Set to true only after `initInternal` returns without throwing; every public entry point
     * checks it and does nothing (or returns a default) while it is false.
     */
    private static volatile boolean isInitialized;

    /**
     * Holds the application context, because `initialize` passes `getApplicationContext()` and not
     * the caller's context.
     */
    private Context appContext;
    // endregion

    // region ========== 事件与上报组件 ==========
    // 单线程执行器：保证事件入队、刷写决策等逻辑串行化
    private ExecutorService executor;
    // 网络线程：负责普通批量发送，避免阻塞串行队列线程
    private ExecutorService networkExecutor;
    // 关键/实时事件发送线程（避免被批量发送长期阻塞）
    private ExecutorService realtimeNetworkExecutor;
    // 辅助网络任务：用户属性、诊断上报等不阻塞普通批量发送
    private ExecutorService auxNetworkExecutor;
    // 定时任务调度器：周期性定时刷写（flushInterval 到期触发）
    private ScheduledExecutorService scheduler;
    /**
     * Used only to delay the first install and start tracking by 500 ms off the main looper.
     */
    private Handler mainHandler;
    /**
     * Null until `initializeStorageAndServices` runs; all event persistence, batch taking and
     * batch marking go through it.
     */
    private LocalStorage localStorage;
    /**
     * Holds copies of normal events only so their count can be compared with the flush threshold;
     * batches are always read from `localStorage`, and this queue is cleared whenever a normal
     * batch is taken or uploads are disabled.
     */
    private EventQueue eventQueue;
    private NetworkClient networkClient;
    /**
     * Consulted only when `bypassFilter` is false, so the automatic `app_install`, `app_start` and
     * `session_duration` events are never filtered.
     */
    private EventFilterService eventFilterService;
    /**
     * Null until storage is ready; property calls made before then are buffered, except
     * `setLocalUserProperty`, which is skipped.
     */
    private UserPropertyWorker userPropertyWorker;
    private SdkBasicControlService basicControlService;
    /**
     * Receives every diagnostic that `MetricLogger` forwards through the listener set up in
     * `initInternal`, and is flushed on the aux network thread.
     */
    private MetricDiagnosticsReporter diagnosticsReporter;
    private GeoLocationService geoLocationService;
    /**
     * Written by the geo lookup callback and read by `createEvent`; until that callback runs it is
     * null, so earlier events carry no `country` fields.
     */
    private GeoLocationData currentGeoLocation;
    // endregion

    // region ========== 内部状态 ==========
    private volatile boolean isNormalFlushing = false;
    /**
     * Same single-flight rule as the normal lane, but set only after a non-empty critical batch
     * was taken.
     */
    private volatile boolean isCriticalFlushing = false;
    /**
     * True only after `initializeStorageAndServices` finished; set back to false whenever basic
     * control disables uploads, which sends new events into the startup buffer path.
     */
    private volatile boolean storageReady = false;
    private volatile boolean basicControlReady = false;
    /**
     * Master switch read by every track, flush and property path; while true, events and
     * properties are dropped and not buffered.
     */
    private volatile boolean uploadDisabledByBasicControl = false;
    private volatile String basicControlReason = "";
    /**
     * Threshold and interval from the initial config, kept so that a remote value of zero or less
     * falls back to them and not to whatever remote value was applied last.
     */
    private int defaultFlushThreshold;
    private int defaultFlushInterval;
    /**
     * Gates `trackSessionDuration`; cleared on pause or when uploads are disabled, and set on
     * resume or re-enable.
     */
    private volatile boolean isSessionActive = false;
    /**
     * Number of started but not yet stopped activities, changed by the lifecycle callbacks; its
     * moves to 1 and to 0 drive resume and pause.
     */
    private int foregroundActivityCount = 0;
    /**
     * Start of the time not yet reported, on the monotonic `elapsedRealtime` clock so that
     * wall-clock changes do not skew durations.
     */
    private long lastDurationReportElapsedMs;
    /**
     * Events built while storage is not ready, in arrival order, replayed by `drainStartupBuffers`
     * and cleared when uploads are disabled.
     */
    private final List<GameEvent> startupEventBuffer = new ArrayList<>();
    /**
     * Pending user property maps with their set-once flag, replayed in arrival order once the user
     * property worker exists.
     */
    private final List<PendingUserProperties> startupUserPropertyBuffer = new ArrayList<>();
    /**
     * One instance created with the SDK, so the same object is registered with the `Application`.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new SdkLifecycleCallbacks(this);
    // endregion
    
    // region ========== 回调与定时任务句柄 ==========
    private static volatile DynamicSuperPropertiesProvider dynamicSuperPropertiesProvider;
    /**
     * Handle for the single pending timed flush; `scheduleTimedFlush` and the async flush helpers
     * cancel it before a new one replaces it.
     */
    private ScheduledFuture<?> timedFlushTask;
    /**
     * Handle for the fixed-rate heartbeat started in `initInternal`.
     */
    private ScheduledFuture<?> sessionDurationTask;
    // endregion
    
    // region ========== 推荐事件名（建议业务统一使用） ==========
    public static final String EVENT_SDK_AD_IMPRESSION = "sdk_ad_impression";
    // endregion
    
    // region ========== 核心控制接口 ==========
    /**
     * 初始化 SDK。
     *
     * <p>重复初始化会被忽略。初始化后会创建本地存储、事件队列、网络客户端、 用户属性任务与采集服务，并注册 Activity 生命周期监听以开启或暂停会话。</p>
     *
     * @param context Android 上下文，内部会缓存 ApplicationContext
     * @param config  SDK 配置，必须在校验阶段通过所有必填与合法性检查
     */
    public static void initialize(Context context, MetricConfig config) {
        // A second call logs a warning and returns, so its config is ignored.
        if (isInitialized) {
            MetricLogger.warn("SDK already initialized");
            return;
        }

        // Failures in validation or internal setup are caught below and leave the SDK
        // uninitialized; the default-credentials check returns early the same way, only with a
        // config error log.
        try {
            // 校验配置（必要参数等条件）
            config.validate();
            if (config.hasDefaultCredentials()) {
                MetricLogger.configError(config.getDefaultCredentialError());
                return;
            }
            
            // Creates the singleton on first use; `initInternal` receives the application context
            // so the long-lived instance does not keep an activity.
            MetricSDK sdk = getInstance();
            sdk.initInternal(context.getApplicationContext(), config);

            // Set only after the executors exist, so public calls that pass the check always have
            // an `executor` to post to.
            isInitialized = true;
            MetricLogger.log("SDK initialized successfully");
            
        } catch (Exception e) {
            // An exception here leaves `isInitialized` false, so every public API keeps refusing
            // work even if `initInternal` got partway.
            MetricLogger.error("SDK_INIT_FAILED", "Failed to initialize SDK", e);
        }
    }

    /**
     * 使用 {@code assets/metric_config.json} 配置自动初始化 SDK。
     *
     * <p>该方法用于接入方未显式构建 {@link MetricConfig} 时的快速初始化场景， SDK 会读取资源文件中的 endpoint、游戏标识、appKey 等配置项。</p>
     *
     * @param context Android 上下文
     */
    public static void initialize(Context context) {
        // Returns silently when already initialized, unlike the config overload, which logs a
        // warning.
        if (isInitialized) {
            return;
        }
        try {
            // Reads the whole asset into memory; a missing file throws and ends in the auto-init
            // error log below.
            InputStream is = context.getAssets().open("metric_config.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
            JSONObject obj = new JSONObject(json);
            // `apiEndpoint`, `gameId` and `appKey` are required: `getString` throws if any is
            // missing, which aborts auto-init.
            MetricConfig.Builder builder = new MetricConfig.Builder(
                    obj.getString("apiEndpoint"),
                    obj.getString("gameId"),
                    obj.getString("appKey")
            );
            // Each optional key is applied only when present, so absent keys keep the builder
            // defaults; a present key with the wrong type throws and aborts auto-init.
            if (obj.has("enableDebugLog")) builder.enableDebugLog(obj.getBoolean("enableDebugLog"));
            if (obj.has("serverId")) builder.serverId(obj.getString("serverId"));
            if (obj.has("channelId")) builder.channelId(obj.getString("channelId"));
            if (obj.has("flushThreshold")) builder.flushThreshold(obj.getInt("flushThreshold"));
            if (obj.has("maxLocalEvents")) builder.maxLocalEvents(obj.getInt("maxLocalEvents"));
            if (obj.has("maxPendingUserProperties")) builder.maxPendingUserProperties(obj.getInt("maxPendingUserProperties"));
            if (obj.has("requestTimeout")) builder.requestTimeout(obj.getInt("requestTimeout"));
            if (obj.has("maxRetries")) builder.maxRetries(obj.getInt("maxRetries"));
            if (obj.has("enableDiagnostics")) builder.enableDiagnostics(obj.getBoolean("enableDiagnostics"));
            if (obj.has("diagnosticsSampleRate")) builder.diagnosticsSampleRate(obj.getDouble("diagnosticsSampleRate"));
            if (obj.has("diagnosticsFlushIntervalSec")) builder.diagnosticsFlushIntervalSec(obj.getInt("diagnosticsFlushIntervalSec"));
            MetricConfig config = builder.build();
            // Goes through the normal path, so the built config still gets validated and checked
            // for default credentials.
            initialize(context, config);
        } catch (Exception e) {
            MetricLogger.error("SDK_AUTO_INIT_FAILED", "Auto-init failed: assets/metric_config.json not found or invalid", e);
        }
    }
    
    /**
     * 初始化内部状态与依赖对象。
     */
    @SuppressLint("HardwareIds")
    private void initInternal(Context context, MetricConfig config) {
        this.appContext = context;
        this.config = config;
        // Events report the host app's `versionName`, or `unknown` when it cannot be read,
        // whatever version the config held.
        this.config.version = getHostAppVersion(context);

        // Captured before any basic-control result can change the config, so `applyRuntimeConfig`
        // can fall back to them.
        this.defaultFlushThreshold = config.flushThreshold;
        this.defaultFlushInterval = config.flushInterval;
        
        // Four separate single-thread executors: `executor` serializes all SDK state, normal
        // batches and the blocking basic-control fetch share `networkExecutor`, critical batches
        // get their own thread, and property and diagnostics uploads use the aux thread, so a slow
        // send on one lane does not hold up the others.
        executor = Executors.newSingleThreadExecutor();
        networkExecutor = Executors.newSingleThreadExecutor();
        realtimeNetworkExecutor = Executors.newSingleThreadExecutor();
        auxNetworkExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        
        MetricLogger.setEnabled(config.enableDebugLog);
        
        // The same preferences file also keeps the install-tracked marker read by
        // `trackInstallIfNeeded`.
        SharedPreferences prefs = context.getSharedPreferences("ElroNix_SDK", Context.MODE_PRIVATE);
        
        // 生成或获取设备ID
        this.deviceId = prefs.getString("device_id", null);
        // The random UUID is used only when the platform returns null or empty, and the result is
        // stored right away so the fallback is not generated again next launch.
        if (this.deviceId == null) {
            this.deviceId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (this.deviceId == null || this.deviceId.isEmpty()) {
                this.deviceId = UUID.randomUUID().toString();
            }
            prefs.edit().putString("device_id", this.deviceId).apply();
        }
        
        // 加载或生成用户ID
        this.userId = prefs.getString("user_id", null);
        // Derived from the device id, for example a device id `abc` gives `device_abc`; it is
        // saved once and later launches read it back.
        if (this.userId == null) {
            this.userId = "device_" + this.deviceId;
            prefs.edit().putString("user_id", this.userId).apply();
            MetricLogger.log("Generated new user ID: " + this.userId);
        }
        
        eventQueue = new EventQueue(10000);
        // The network client is built before basic control because `SdkBasicControlService` uses
        // it to fetch remote settings.
        networkClient = new NetworkClient(config.apiEndpoint, config.gameId, config.appKey, 
            config.requestTimeout, config.maxRetries, 
            config.networkBreakerThreshold, config.networkBreakerPauseSec);
        basicControlService = new SdkBasicControlService(context, networkClient, config);
        // Applies the cached result on the calling thread with the restart flag false, so a cached
        // disable is in force before the first `executor` task runs; storage is not initialized
        // here either way.
        applyBasicControlResult(basicControlService.getCachedResult(), false);
        diagnosticsReporter = new MetricDiagnosticsReporter(context, config, deviceId);
        // From here on, diagnostics that `MetricLogger` reports are recorded by the reporter with
        // a null subtype.
        MetricLogger.setDiagnosticsListener((category, message, throwable) -> 
            diagnosticsReporter.record(category, null, message, throwable)
        );
        eventFilterService = new EventFilterService();

        // Each initialization starts a new session id with the sequence at zero; pause and resume
        // reuse this id.
        sessionId = UUID.randomUUID().toString();
        sessionSeq = 0;
        // Duration counting starts at init time, because the SDK treats itself as being in the
        // foreground from the start.
        lastDurationReportElapsedMs = SystemClock.elapsedRealtime();
        isSessionActive = true;

        // Lifecycle tracking needs an `Application`; if the context is not one, sessions are never
        // paused or resumed and only heartbeats report durations.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // The scheduler must exist before the two schedule calls below, since both return early
        // when it is null.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first timed flush fires after `flushInterval` seconds; if storage is still not ready
        // then, the flush path reschedules it.
        scheduleTimedFlush();
        scheduleSessionDuration();

        // The first `executor` task, since public calls are still blocked by `isInitialized`;
        // every later event task runs after storage has been set up or skipped.
        executor.execute(this::bootstrapStorageAndServices);

        // The 500 ms delay plus posting to `executor` puts the install and start events behind the
        // bootstrap task, so they are persisted directly unless bootstrap failed or uploads are
        // disabled.
        mainHandler.postDelayed(() -> executor.execute(() -> {
            trackInstallIfNeeded();
            trackAppStart();
        }), 500);
    }

    /**
     * Runs on `executor`: starts a remote basic-control refresh whose result is applied later on
     * the same executor, then either wipes everything because the cached result disabled uploads,
     * or builds storage and services.
     */
    private void bootstrapStorageAndServices() {
        try {
            basicControlReady = true;
            // The refresh only starts here; if it later re-enables uploads that the cache had
            // disabled, `applyBasicControlResult` calls `initializeStorageAndServices` itself.
            refreshBasicControlAsync();
            if (uploadDisabledByBasicControl) {
                storageReady = false;
                clearPersistedEventsForBasicControl();
                startupEventBuffer.clear();
                startupUserPropertyBuffer.clear();
                isSessionActive = false;
                MetricLogger.warn("ElroNix upload disabled by basic control: " + basicControlReason);
                return;
            }
            initializeStorageAndServices();
        } catch (Exception e) {
            MetricLogger.error("SDK_STORAGE_BOOTSTRAP_FAILED", "Failed to bootstrap SDK storage", e);
        }
    }

    /**
     * Does nothing when storage is already ready, so both the bootstrap and a re-enable from basic
     * control can call it; a failure leaves `storageReady` false, so events keep buffering.
     */
    private void initializeStorageAndServices() {
        try {
            if (storageReady && localStorage != null) {
                return;
            }
            localStorage = new LocalStorage(
                appContext,
                config.maxLocalEvents,
                config.maxLocalBytes,
                config.localStorageRetentionDays,
                config.segmentMaxEvents,
                config.segmentMaxBytes,
                config.segmentMaxAgeSec
            );
            // The supplier reads `userId` each time it is called and does not capture its current
            // value.
            userPropertyWorker = new UserPropertyWorker(
                appContext,
                config,
                networkClient,
                () -> userId
            );
            userPropertyWorker.setLocal("sdk_version", MetricSdkInfo.VERSION);
            // Sends the language properties at once with a null geo argument; the country fields
            // follow when the geo lookup calls back.
            syncLocaleUserProperties(null);
            geoLocationService = new GeoLocationService(
                appContext,
                config.geoLocationTimeout,
                config.geoLocationCacheExpiry,
                config.geoLocationApiUrl
            );
            // The callback stores the location for later `createEvent` calls and sends the locale
            // properties again, this time with `country` and `country_name` when the code is
            // valid.
            geoLocationService.fetch(geoData -> {
                currentGeoLocation = geoData;
                syncLocaleUserProperties(geoData);
            });
            // Set before draining because the flushes that `drainStartupBuffers` may start return
            // early while `storageReady` is false.
            storageReady = true;
            drainStartupBuffers();
        } catch (Exception e) {
            MetricLogger.error("SDK_STORAGE_BOOTSTRAP_FAILED", "Failed to bootstrap SDK storage", e);
        }
    }

    private void loadPersistedEvents() {
        try {
            List<?> pending = localStorage.loadAll();
            if (!pending.isEmpty()) {
                MetricLogger.log("Recovered " + pending.size() + " persisted events");
            }
        } catch (Exception e) {
            MetricLogger.error("SDK_LOAD_PERSISTED_EVENTS_FAILED", "Failed to load persisted events", e);
        }
    }

    
    /**
     * Replays buffered work in arrival order on `executor`: each event is persisted, normal ones
     * are also counted in `eventQueue`, and one critical flush is started at the end if any
     * buffered event was critical. Events that fail to save are skipped with a report, not
     * retried.
     */
    private void drainStartupBuffers() {
        boolean shouldFlushCritical = false;
        boolean hasQueuedNormalEvents = false;
        if (!startupEventBuffer.isEmpty()) {
            for (GameEvent event : startupEventBuffer) {
                if (!localStorage.save(event)) {
                    MetricLogger.warn("Buffered event not persisted, skipped enqueue: " + event.event_type);
                    MetricLogger.report("SDK_LOCAL_STORAGE_SAVE_FAILED", "Buffered event not persisted");
                    continue;
                }
                if (!event.critical && eventQueue != null) {
                    eventQueue.enqueue(event);
                    hasQueuedNormalEvents = true;
                }
                if (event.critical) {
                    shouldFlushCritical = true;
                }
            }
            MetricLogger.log("Drained startup event buffer: " + startupEventBuffer.size());
            startupEventBuffer.clear();
        }
        if (!startupUserPropertyBuffer.isEmpty()) {
            // The buffer is copied and cleared before replay, so an entry that gets buffered again
            // during replay goes into the empty list rather than the one being iterated.
            List<PendingUserProperties> pending = new ArrayList<>(startupUserPropertyBuffer);
            startupUserPropertyBuffer.clear();
            for (PendingUserProperties pendingProperties : pending) {
                if (pendingProperties.setOnce) {
                    handleUserSetOnce(pendingProperties.properties);
                } else {
                    handleSetUserProperties(pendingProperties.properties);
                }
            }
            MetricLogger.log("Drained startup user property buffer: " + pending.size());
        }
        // Runs after every buffered event is saved, so one critical flush picks up all of them.
        if (shouldFlushCritical) {
            flushCriticalEvents();
        }
        // Normal events are sent now only if the queue already reaches the threshold; for example
        // 5 queued against a threshold of 20 wait for the timed flush.
        if (hasQueuedNormalEvents && eventQueue != null && eventQueue.size() >= config.flushThreshold) {
            flushEvents();
        }
    }
    // endregion
    
    // region ========== 事件上报入口 ==========

    /**
     * 上报一条无自定义扩展数据的事件。
     */
    public static void trackEvent(String eventType) {
        // Uses an empty subtype and null numeric and string fields, and the call is never marked
        // critical.
        trackEvent(eventType, "", null, null, null, null, null);
    }

    /**
     * 上报一条带自定义 {@code event_data} 的事件。
     */
    public static void trackEvent(String eventType, Map<String, Object> eventData) {
        trackEvent(eventType, "", null, null, null, null, eventData);
    }
    /**
     * 上报一条标准结构事件。
     *
     * @param eventType    事件类型，例如 {@code app_install}、{@code sdk_ad_impression}
     * @param eventSubType 事件子类型
     * @param numericValue1 数值字段1，常用于等级、分数、广告收益数值等
     * @param numericValue2 数值字段2，常用于关卡、耗时、计数等补充指标
     * @param stringValue1 字符串字段1，建议作为主维度标识
     * @param stringValue2 字符串字段2，建议作为次维度标识
     * @param eventData    扩展键值对，最终会序列化进 {@code event_data}
     */
    public static void trackEvent(String eventType, String eventSubType, Float numericValue1, Float numericValue2,
                                  String stringValue1, String stringValue2, Map<String, Object> eventData) {
        MetricLogger.log("Android SDK public trackEvent received: event=" + eventType
            + ", subType=" + (eventSubType == null ? "" : eventSubType)
            + ", hasEventData=" + (eventData != null && !eventData.isEmpty()));
        // Events tracked before initialization are dropped, not buffered; buffering starts only
        // once the SDK is initialized but storage is not ready.
        if (!isInitialized) {
            MetricLogger.warn("Android SDK public trackEvent blocked: SDK not initialized, event=" + eventType);
            return;
        }
        // Shallow-copies the map at call time, so caller changes to the top-level map after this
        // returns do not reach the event, while nested maps are still shared.
        final Map<String, Object> eventDataCopy = eventData == null ? null : new HashMap<>(eventData);
        MetricLogger.log("Android SDK public trackEvent enqueued to executor: event=" + eventType);
        // Posted to the serial executor, so events are built and persisted in call order.
        getInstance().executor.execute(() -> getInstance().trackEventInternal(
            eventType, eventSubType, numericValue1, numericValue2, stringValue1, stringValue2, eventDataCopy, false
        ));
    }

    /**
     * 上报一条关键事件。
     *
     * <p>关键事件在入队持久化后会触发更高优先级的立即发送流程，适合支付、关键失败、 关键广告结果等需要尽快送达的业务事件。</p>
     *
     * @param eventType 事件类型
     * @param eventData 事件扩展数据
     */
    public static void trackCriticalEvent(String eventType, Map<String, Object> eventData) {
        // Delegates with empty subtype and null structured fields, so the event goes through the
        // critical path without a threshold check.
        trackCriticalEvent(eventType, "", null, null, null, null, eventData);
    }
    /**
     * 上报一条关键标准结构事件。
     *
     * <p>与普通事件的区别在于：关键事件会在事件持久化成功后立即发起关键队列发送， 不必等待普通批量定时或达到阈值后再随批次发送。</p>
     */
    public static void trackCriticalEvent(String eventType, String eventSubType, Float numericValue1, Float numericValue2,
                                          String stringValue1, String stringValue2, Map<String, Object> eventData) {
        MetricLogger.log("Android SDK public trackCriticalEvent received: event=" + eventType
            + ", subType=" + (eventSubType == null ? "" : eventSubType)
            + ", hasEventData=" + (eventData != null && !eventData.isEmpty()));
        if (!isInitialized) {
            MetricLogger.warn("Android SDK public trackCriticalEvent blocked: SDK not initialized, event=" + eventType);
            return;
        }
        // Shallow-copied for the same reason as in `trackEvent`, before the task is posted.
        final Map<String, Object> eventDataCopy = eventData == null ? null : new HashMap<>(eventData);
        MetricLogger.log("Android SDK public trackCriticalEvent enqueued to executor: event=" + eventType);
        getInstance().executor.execute(() -> getInstance().trackEventInternal(
            eventType, eventSubType, numericValue1, numericValue2, stringValue1, stringValue2, eventDataCopy, true
        ));
    }

    /**
     * 上报一条广告展示事件 {@code sdk_ad_impression}。
     *
     * <p>该方法会把关键广告字段同时写入 {@code event_data} 与事件结构字段， 便于后台在不同解析维度下都能直接消费。</p>
     */
    public static void trackAdImpression(
        String adFormat,
        String adNetwork,
        String adSource,
        String adUnitName,
        double value,
        String currency,
        Map<String, Object> eventData
    ) {
        // The ad fields are put after the caller's data, so they overwrite caller keys with the
        // same name; null strings become empty and a null currency becomes `USD`.
        Map<String, Object> merged = new HashMap<>();
        if (eventData != null) {
            merged.putAll(eventData);
        }
        merged.put("ad_format", adFormat != null ? adFormat : "");
        merged.put("ad_network", adNetwork != null ? adNetwork : "");
        merged.put("ad_source", adSource != null ? adSource : "");
        merged.put("ad_unit_name", adUnitName != null ? adUnitName : "");
        merged.put("value", value);
        merged.put("currency", currency != null ? currency : "USD");

        // Ad impressions are tracked as critical events; the value is also cast to float for
        // `numeric_value1`, which drops precision, so 0.123456789 becomes about 0.12345679, while
        // `event_data` keeps the double.
        trackCriticalEvent(
            EVENT_SDK_AD_IMPRESSION,
            "",
            (float) value,
            null,
            adUnitName,
            adFormat,
            merged
        );
    }

    /**
     * 上报一条广告展示事件 {@code sdk_ad_impression}，不带额外扩展数据。
     */
    public static void trackAdImpression(
        String adFormat,
        String adNetwork,
        String adSource,
        String adUnitName,
        double value,
        String currency
    ) {
        trackAdImpression(
            adFormat,
            adNetwork,
            adSource,
            adUnitName,
            value,
            currency,
            null
        );
    }
    /**
     * 仅供实例内部完成组装、过滤和持久化，不负责线程投递。
     */
    private boolean trackEventInternal(String eventType, String eventSubType, Float numericValue1, Float numericValue2,
                                       String stringValue1, String stringValue2, Map<String, Object> eventData, boolean critical) {
        // Public paths always run the event filter; only the automatic events call the overload
        // with `bypassFilter` set.
        return trackEventInternal(eventType, eventSubType, numericValue1, numericValue2,
            stringValue1, stringValue2, eventData, critical, false);
    }

    /**
     * Returns true only when the event was saved to local storage; dropping, filtering, buffering,
     * a failed save and any exception all return false, and the install marker and follow-up
     * flushes depend on this.
     */
    private boolean trackEventInternal(String eventType, String eventSubType, Float numericValue1, Float numericValue2,
                                       String stringValue1, String stringValue2, Map<String, Object> eventData, boolean critical,
                                       boolean bypassFilter) {
        try {
            MetricLogger.log("Android SDK trackEventInternal start: event=" + eventType
                + ", critical=" + critical
                + ", bypassFilter=" + bypassFilter
                + ", storageReady=" + storageReady
                + ", hasEventData=" + (eventData != null && !eventData.isEmpty()));
            // Checked first, so no event object is built while uploads are off.
            if (uploadDisabledByBasicControl) {
                MetricLogger.warn("Android SDK event dropped because upload is disabled by basic control: " + eventType);
                return false;
            }
            if (!bypassFilter && eventFilterService != null && eventFilterService.shouldFilter(eventType)) {
                MetricLogger.log("Android SDK event filtered before persistence: " + eventType);
                return false;
            }
            GameEvent gameEvent = createEvent(eventType, eventSubType, numericValue1, numericValue2, stringValue1, stringValue2, eventData);
            gameEvent.critical = critical;
            // Buffered events return false even though `drainStartupBuffers` may persist and send
            // them later.
            if (!storageReady || localStorage == null) {
                MetricLogger.log("Android SDK storage not ready, buffered startup event: " + eventType);
                bufferStartupEvent(gameEvent);
                return false;
            }
            // Events are enqueued only after a successful save, so the queue count never covers
            // events that storage does not hold.
            if (!localStorage.save(gameEvent)) {
                MetricLogger.warn("Android SDK event not persisted, skipped enqueue: " + eventType);
                MetricLogger.report("SDK_LOCAL_STORAGE_SAVE_FAILED", "Event not persisted");
                return false;
            }
            MetricLogger.log("Android SDK event persisted: event=" + eventType
                + ", id=" + gameEvent.event_id
                + ", critical=" + critical);
            // Only normal events count toward the threshold; critical events are found through
            // storage by the critical flush.
            if (!critical && eventQueue != null) {
                eventQueue.enqueue(gameEvent);
                MetricLogger.log("Android SDK normal event enqueued for flush: event=" + eventType
                    + ", queueSize=" + eventQueue.size());
            }
            MetricLogger.logEvent(gameEvent, critical ? "Tracked Critical Event" : "Tracked Event");
            // A critical event starts its own flush whatever the queue size; a normal event
            // flushes only when the queue reaches the threshold, for example the 20th event with a
            // threshold of 20.
            if (critical) {
                MetricLogger.log("Critical event detected (" + eventType + "), triggering realtime flush");
                flushCriticalAsync(); // 关键事件走实时队列，不阻塞普通/后台批量发送
            } else if (eventQueue != null && eventQueue.size() >= config.flushThreshold) {
                MetricLogger.log("Flush threshold reached (" + eventQueue.size() + "/" + config.flushThreshold + "), flushing");
                flushNormalAsync(); // 达到阈值后异步刷写，不阻塞调用线程
            }
            return true;
        } catch (Exception e) {
            MetricLogger.error("SDK_TRACK_EVENT_FAILED", "Failed to track event", e);
        }
        return false;
    }

    /**
     * Drops the oldest event to make room, so the newest events up to the cap survive.
     */
    private void bufferStartupEvent(GameEvent event) {
        if (event == null) {
            return;
        }
        if (startupEventBuffer.size() >= MAX_STARTUP_BUFFERED_EVENTS) {
            startupEventBuffer.remove(0);
            MetricLogger.warn("Startup event buffer full, dropped oldest buffered event");
            MetricLogger.report("SDK_STARTUP_EVENT_BUFFER_DROPPED", "Startup event buffer full");
        }
        startupEventBuffer.add(event);
        MetricLogger.log("Buffered event until SDK storage is ready: " + event.event_type);
    }

    /**
     * Empty or null maps are ignored; the stored map is a copy, so later changes to the argument
     * do not change what is replayed.
     */
    private void bufferStartupUserProperties(Map<String, Object> properties, boolean setOnce) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        if (startupUserPropertyBuffer.size() >= MAX_STARTUP_BUFFERED_USER_PROPERTIES) {
            startupUserPropertyBuffer.remove(0);
            MetricLogger.warn("Startup user property buffer full, dropped oldest buffered properties");
            MetricLogger.report("SDK_STARTUP_USER_PROPERTY_BUFFER_DROPPED", "Startup user property buffer full");
        }
        startupUserPropertyBuffer.add(new PendingUserProperties(new HashMap<>(properties), setOnce));
    }

    /**
     * 根据当前标识、配置与扩展数据组装一条事件对象。
     */
    private GameEvent createEvent(String eventType, String eventSubType, Float numericValue1, Float numericValue2,
                                  String stringValue1, String stringValue2, Map<String, Object> eventData) {
        // Reads the identifier and A/B fields as they stand when the executor task runs, which may
        // be later than the public call that queued it.
        GameEvent event = new GameEvent();
        
        // 必要字段
        event.user_id = userId;
        event.device_id = deviceId;
        event.ad_id = adId;
        event.shushu_id = shushuId;
        
        // 游戏运营字段
        event.game_id = config.gameId;
        event.server_id = config.serverId;
        event.channel_id = config.channelId;
        event.version = config.version;
        event.sdk_version = MetricSdkInfo.VERSION;
        event.event_type = eventType;
        event.event_sub_type = (eventSubType != null) ? eventSubType : "";
        event.ab_test_id = abTestId;
        event.ab_test_group = abTestGroup;
        
        // 扩展字段
        event.numeric_value1 = numericValue1;
        event.numeric_value2 = numericValue2;
        event.string_value1 = stringValue1;
        event.string_value2 = stringValue2;
        
        // 合并超级属性与事件数据（事件数据覆盖同名超级属性）
        event.event_data = mergeEventData(eventData, currentGeoLocation);
        
        return event;
    }

    /**
     * Builds the JSON in layers where later keys win: dynamic super properties, then the caller's
     * data, then `country` and `country_name` from a valid geo code, then language. For example
     * super `{level:1}` with data `{level:2}` gives `level` 2.
     */
    private String mergeEventData(Map<String, Object> eventData, GeoLocationData geoData) {
        try {
            JSONObject merged = new JSONObject();
            // An exception from the provider is reported, and the event keeps the other layers
            // without super properties.
            if (dynamicSuperPropertiesProvider != null) {
                try {
                    Map<String, Object> superProperties = dynamicSuperPropertiesProvider.getProperties();
                    if (superProperties != null) {
                        for (Map.Entry<String, Object> entry : superProperties.entrySet()) {
                            merged.put(entry.getKey(), toJsonValue(entry.getValue()));
                        }
                    }
                } catch (Exception e) {
                    MetricLogger.warn("Dynamic super properties provider error: " + e.getMessage());
                    MetricLogger.report("SDK_DYNAMIC_SUPER_PROPERTIES_FAILED",
                        "Dynamic super properties provider error", e);
                }
            }
            if (eventData != null) {
                for (Map.Entry<String, Object> entry : eventData.entrySet()) {
                    merged.put(entry.getKey(), toJsonValue(entry.getValue()));
                }
            }
            if (geoData != null && isValidCountryCode(geoData.countryCode)) {
                merged.put("country", geoData.countryCode);
                merged.put("country_name", geoData.countryName);
            }
            addLanguageEventProperties(merged);
            // On any failure the event still gets `{}` instead of failing the whole track call.
            return merged.toString();
        } catch (Exception e) {
            MetricLogger.report("SDK_MERGE_EVENT_DATA_FAILED", "Failed to merge event data", e);
            return "{}";
        }
    }

    /**
     * Maps and collections go in as JSON objects and arrays, so nested values keep their structure
     * instead of becoming their toString text.
     */
    private static Object toJsonValue(Object value) {
        return value instanceof Map || value instanceof Collection ? JSONObject.wrap(value) : value;
    }
    // endregion
    
    // region ========== 刷写控制与定时任务 ==========

    /**
     * 对外的刷写入口，可在关键业务切换点或应用即将退出前主动调用。
     */
    public static void flush() {
        // Ignored before initialization; afterwards it returns right away and the work runs on
        // other threads.
        MetricLogger.log("Android SDK public flush received");
        if (!isInitialized) {
            MetricLogger.warn("Android SDK public flush blocked: SDK not initialized");
            return;
        }
        getInstance().flushAsync();
    }
    // endregion
    
    // region ========== 对外事件刷写（异步） ==========

    /**
     * 立即发起一次异步刷写：取消原有定时任务，同时刷写用户属性、诊断数据与事件。
     */
    private void flushAsync() {
        // May run on the caller's thread, including the main thread through `onActivityPaused`; it
        // cancels the pending timer, posts property and diagnostics flushes to the aux thread, and
        // posts a critical-then-normal event flush to `executor`, whose paths schedule the timer
        // again.
        MetricLogger.log("Android SDK flushAsync start");
        if (uploadDisabledByBasicControl) {
            MetricLogger.warn("Android SDK flushAsync blocked: upload is disabled by basic control");
            return;
        }
        // 取消原有定时任务
        if (timedFlushTask != null) {
            // `cancel(false)` lets a timed flush that has already started finish; only a pending
            // one is stopped.
            timedFlushTask.cancel(false);
        }
        if (userPropertyWorker != null) {
            MetricLogger.log("Android SDK flushAsync scheduling user properties flush");
            auxNetworkExecutor.execute(() -> userPropertyWorker.flushNow());
        }
        if (diagnosticsReporter != null) {
            MetricLogger.log("Android SDK flushAsync scheduling diagnostics flush");
            auxNetworkExecutor.execute(() -> diagnosticsReporter.flush());
        }

        // Critical events are taken first, so they are not held up behind a normal batch in the
        // same pass.
        executor.execute(() -> {
            MetricLogger.log("Android SDK flushAsync executing event flush");
            flushCriticalEvents();
            flushEvents();
        });
    }
    
    /**
     * Cancels the pending timer because `flushCriticalEvents` schedules it again on most exit
     * paths, which gives a full interval after this flush.
     */
    private void flushCriticalAsync() {
        if (timedFlushTask != null) {
            timedFlushTask.cancel(false);
        }
        executor.execute(this::flushCriticalEvents);
    }
    
    /**
     * Same pattern as the critical helper, for the normal batch path.
     */
    private void flushNormalAsync() {
        if (timedFlushTask != null) {
            timedFlushTask.cancel(false);
        }
        executor.execute(this::flushEvents);
    }
    // endregion

    // region ========== 刷写决策与网络发送 ==========

    /**
     * 从本地存储取出最多 {@code config.maxBatchEvents} 条普通事件，通过网络客户端发送，
     * 发送结果异步回到 {@code executor} 统一处理。
     */
    private void flushEvents() {
        MetricLogger.log("Android SDK flushEvents start");
        // A second call while a normal batch is in flight returns without rescheduling; the
        // running send's callback reschedules the timer.
        if (isNormalFlushing) {
            MetricLogger.log("Android SDK flushEvents skipped: already flushing");
            return;
        }
        if (uploadDisabledByBasicControl) {
            MetricLogger.warn("Android SDK flushEvents blocked: upload is disabled by basic control");
            return;
        }
        // Storage not ready or no client yet: retry after one flush interval instead of dropping
        // anything.
        if (!storageReady || localStorage == null || networkClient == null) {
            MetricLogger.warn("Android SDK flushEvents delayed: storage or network client is not ready");
            scheduleTimedFlush();
            return;
        }
        // With no network or an open breaker, the events stay in storage and the timer brings the
        // next attempt.
        if (!NetworkState.isReachable(appContext) || networkClient.isBreakerOpen()) {
            MetricLogger.warn("Android SDK flushEvents delayed: network unreachable or breaker open");
            scheduleTimedFlush();
            return;
        }
        
        // Set before the batch is taken, so another normal flush that runs in between cannot take
        // the same events.
        isNormalFlushing = true;
        // Passed false here and true in `flushCriticalEvents`, so normal and critical events are
        // batched separately, at most `maxBatchEvents` at a time.
        LocalStorage.Batch batch = localStorage.takeBatchForSending(config.maxBatchEvents, false);
        
        if (batch == null || batch.events.isEmpty()) {
            MetricLogger.log("Android SDK flushEvents found no normal events to send");
            isNormalFlushing = false;
            scheduleTimedFlush();
            return;
        }

        // The counting queue is cleared once a batch is taken; events beyond this batch stay in
        // storage and go out on a later flush, and the threshold count starts again from zero.
        if (eventQueue != null) {
            eventQueue.clear();
        }
        
        MetricLogger.logBatch(batch.events, "Flushing");
        MetricLogger.log("Android SDK sending normal event batch: count=" + batch.events.size());
        // The send runs on `networkExecutor` and its callback posts back to `executor`, so storage
        // marking and flag updates stay on the serial thread.
        networkExecutor.execute(() -> {
            networkClient.sendBatchEvents(batch.events, (success, response) -> {
                executor.execute(() -> {
                    if (success) {
                        localStorage.markBatchSuccess(batch);
                        MetricLogger.logBatch(batch.events, "Sent successfully");
                        MetricLogger.log("Android SDK normal event batch sent successfully: count=" + batch.events.size());
                    } else {
                        // Non-retryable client errors are marked as sent, which removes the batch
                        // instead of retrying it; for example `HTTP 400` drops the batch, while
                        // `HTTP 429` or a response with no status is kept for retry.
                        if (shouldDropBatchOnSendFailure(response)) {
                            localStorage.markBatchSuccess(batch);
                            MetricLogger.warn("Dropped events after non-retryable server response: " + response);
                        } else {
                            localStorage.markBatchFailure(batch);
                            MetricLogger.warn("Failed to send events, re-queued: " + response);
                        }
                    }
                    // Cleared only after the batch was marked, so the next flush sees storage in
                    // its updated state.
                    isNormalFlushing = false;
                    scheduleTimedFlush(); // 成功/失败均继续调度下一次定时刷写
                });
            });
        });
    }
    
    /**
     * Sends critical events on the realtime thread, one batch at a time, and keeps going until
     * storage has none left or a retryable failure happens.
     */
    private void flushCriticalEvents() {
        MetricLogger.log("Android SDK flushCriticalEvents start");
        if (isCriticalFlushing) {
            MetricLogger.log("Android SDK flushCriticalEvents skipped: already flushing");
            return;
        }
        if (uploadDisabledByBasicControl) {
            MetricLogger.warn("Android SDK flushCriticalEvents blocked: upload is disabled by basic control");
            return;
        }
        if (!storageReady || localStorage == null || networkClient == null) {
            MetricLogger.warn("Android SDK flushCriticalEvents delayed: storage or network client is not ready");
            scheduleTimedFlush();
            return;
        }
        if (!NetworkState.isReachable(appContext) || networkClient.isBreakerOpen()) {
            MetricLogger.warn("Android SDK flushCriticalEvents delayed: network unreachable or breaker open");
            scheduleTimedFlush();
            return;
        }
        
        // Taken before the in-flight flag is set; an empty result returns without setting it.
        LocalStorage.Batch batch = localStorage.takeBatchForSending(config.maxBatchEvents, true);
        if (batch == null || batch.events.isEmpty()) {
            MetricLogger.log("Android SDK flushCriticalEvents found no critical events to send");
            scheduleTimedFlush();
            return;
        }
        isCriticalFlushing = true;
        MetricLogger.logBatch(batch.events, "Flushing Critical Events");
        MetricLogger.log("Android SDK sending critical event batch: count=" + batch.events.size());
        // CRITICAL 事件走关键队列快速发送；底层使用独立线程，不阻塞普通/后台批量发送
        realtimeNetworkExecutor.execute(() -> {
            networkClient.sendRealtimeEvents(batch.events, (success, response) -> {
                executor.execute(() -> {
                    if (success) {
                        localStorage.markBatchSuccess(batch);
                        MetricLogger.logBatch(batch.events, "Critical Events Sent");
                        MetricLogger.log("Android SDK critical event batch sent successfully: count=" + batch.events.size());
                    } else {
                        if (shouldDropBatchOnSendFailure(response)) {
                            localStorage.markBatchSuccess(batch);
                            MetricLogger.warn("Dropped critical events after non-retryable server response: " + response);
                        } else {
                            localStorage.markBatchFailure(batch);
                            MetricLogger.warn("Failed to send critical event, re-queued: " + response);
                        }
                    }
                    isCriticalFlushing = false;
                    // After a success or a drop it calls itself right away for the next critical
                    // batch; when storage is empty that call schedules the timer, and after a
                    // retryable failure the retry waits for the timer.
                    if (success || shouldDropBatchOnSendFailure(response)) {
                        flushCriticalEvents();
                    } else {
                        scheduleTimedFlush();
                    }
                });
            });
        });
    }
    // endregion
    // region ========== 用户与平台信息设置 ==========

    /**
     * 空实现：用户 ID 由 SDK 根据设备 ID 自动生成。
     */
    public static void setUserId(String userId) {
        return;
    }
    
    /**
     * 设置广告追踪 ID，后续新事件会自动携带该标识。
     */
    public static void setAdId(String adId) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        // Written straight from the caller's thread, not through `executor`; events whose executor
        // task runs after this write carry the new value.
        getInstance().adId = adId != null ? adId : "";
        MetricLogger.log("Ad ID set: " + getInstance().adId);
    }
    
    /**
     * 设置数数科技分析所需的外部标识，后续新事件会自动携带该标识。
     */
    public static void setShushuId(String shushuId) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        getInstance().shushuId = shushuId != null ? shushuId : "";
        MetricLogger.log("Shushu ID set: " + getInstance().shushuId);
    }
    
    /**
     * 设置当前实验桶位信息，后续事件会统一携带该标识。
     */
    public static void setABTest(String testId, String group) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        // Null arguments become empty strings, but the log line prints the raw arguments.
        getInstance().abTestId = testId != null ? testId : "";
        getInstance().abTestGroup = group != null ? group : "";
        MetricLogger.log("AB Test set: " + testId + " / " + group);
    }
    // endregion

    // region ========== 用户属性设置 ==========

    /**
     * Merge user properties into local snapshot and queue for upload.
     */
    public static void setUserProperties(Map<String, Object> properties) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        if (properties == null || properties.isEmpty()) {
            MetricLogger.warn("setUserProperties: properties is empty");
            return;
        }
        // Shallow-copied before posting, so caller changes after the call do not change what is
        // queued.
        final Map<String, Object> props = new HashMap<>(properties);
        getInstance().executor.execute(() -> getInstance().handleSetUserProperties(props));
    }

    /**
     * Set a local-only property (not uploaded).
     */
    public static void setLocalUserProperty(String key, String value) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        // Runs on `executor`; unlike `setUserProperties`, a call made before the worker exists is
        // skipped, not buffered.
        getInstance().executor.execute(() -> {
            if (getInstance().userPropertyWorker == null) {
                MetricLogger.warn("setLocalUserProperty skipped: SDK storage not ready");
                return;
            }
            getInstance().userPropertyWorker.setLocal(key, value);
        });
    }

    /**
     * Get a local property value.
     */
    public static String getLocalUserProperty(String key, String defaultValue) {
        // Read on the caller's thread without going through `executor`; before storage is ready it
        // returns `defaultValue`.
        if (!isInitialized || getInstance().userPropertyWorker == null) {
            return defaultValue;
        }
        return getInstance().userPropertyWorker.getLocal(key, defaultValue);
    }

    /**
     * Internal handler for upload queue.
     */
    private void handleSetUserProperties(Map<String, Object> properties) {
        // Runs on `executor`: dropped while uploads are off, buffered while the worker is missing,
        // and otherwise handed to the worker's upload queue.
        if (uploadDisabledByBasicControl) {
            MetricLogger.warn("User properties dropped because upload is disabled by basic control");
            return;
        }
        if (userPropertyWorker == null) {
            bufferStartupUserProperties(properties, false);
            return;
        }
        userPropertyWorker.enqueueSet(properties);
    }

    // ===== UserSet Once =====

    /**
     * Set a user property only once. If key already exists, subsequent calls with the
     * same key will be ignored and not uploaded.
     */
    public static void UserSetOnce(String key, Object value) {
        // A blank key is rejected before the initialization check; a null value is passed on as
        // given.
        if (key == null || key.trim().isEmpty()) {
            MetricLogger.warn("UserSetOnce: key is empty");
            return;
        }
        Map<String, Object> props = new HashMap<>();
        props.put(key, value);
        UserSetOnce(props);
    }

    public static void UserSetOnce(Map<String, Object> properties) {
        if (!isInitialized) {
            MetricLogger.warn("SDK not initialized");
            return;
        }
        if (properties == null || properties.isEmpty()) {
            MetricLogger.warn("UserSetOnce: properties is empty");
            return;
        }
        final Map<String, Object> props = new HashMap<>(properties);
        getInstance().executor.execute(() -> getInstance().handleUserSetOnce(props));
    }

    /**
     * Keeps only keys that are non-blank and not yet recorded as set-once by the worker, then
     * queues the rest; for example `{a:1, b:2}` with `a` already done queues `{b:2}`. Buffered
     * calls go through this same method on replay, so the done check happens at replay time.
     */
    private void handleUserSetOnce(Map<String, Object> properties) {
        if (uploadDisabledByBasicControl) {
            MetricLogger.warn("UserSetOnce dropped because upload is disabled by basic control");
            return;
        }
        if (properties == null || properties.isEmpty()) {
            MetricLogger.warn("UserSetOnce: properties is empty");
            return;
        }
        if (userPropertyWorker == null) {
            bufferStartupUserProperties(properties, true);
            return;
        }
        Map<String, Object> filtered = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            if (userPropertyWorker.isSetOnceDone(key)) {
                MetricLogger.log("UserSetOnce skipped existing key: " + key);
                continue;
            }
            filtered.put(key, entry.getValue());
        }
        if (filtered.isEmpty()) {
            MetricLogger.log("UserSetOnce: all keys already set once, nothing to upload");
            return;
        }
        userPropertyWorker.enqueueSetOnce(filtered);
    }

    // endregion

    // region ========== 查询接口 ==========

    /**
     * 返回当前 SDK 初始化状态。
     */
    public static boolean isInitialized() {
        return isInitialized;
    }
    
    /**
     * 返回本机生成的设备唯一标识。
     */
    public static String getDeviceId() {
        if (!isInitialized) {
            return "";
        }
        return getInstance().deviceId;
    }
    
    /**
     * 返回当前玩家唯一标识。
     */
    public static String getUserId() {
        if (!isInitialized) {
            return "";
        }
        return getInstance().userId;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized MetricSDK getInstance() {
        if (instance == null) {
            instance = new MetricSDK();
        }
        return instance;
    }

    private MetricSDK() {}
    // endregion

    // region ========== 内部工具与线程调度 ==========

    /**
     * 应用进入后台时上报一次会话时长并暂停会话。
     */
    private synchronized void pauseSession() {
        // The duration is reported before the active flag is cleared, because
        // `trackSessionDuration` returns early for an inactive session.
        trackSessionDuration("pause", true);
        isSessionActive = false;
    }

    /**
     * 前台变为活跃时重置累计采集起点，后续 {@code session_duration} 从当前前台会话重新计算。
     */
    private synchronized void resumeSession() {
        // Moving the baseline to now leaves background time out of the next duration report.
        isSessionActive = true;
        lastDurationReportElapsedMs = SystemClock.elapsedRealtime();
    }

    /**
     * 启动固定间隔的 {@code session_duration} 心跳任务，只在前台活跃会话上报时长，
     * 会读取或修改 {@code sessionDurationTask} 句柄。
     */
    private void scheduleSessionDuration() {
        // Fires every `sessionDurationIntervalSec` seconds after an initial delay of the same
        // length; each tick only posts to `executor`, where inactive sessions are skipped.
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        sessionDurationTask = scheduler.scheduleAtFixedRate(() -> {
            if (executor == null) {
                return;
            }
            executor.execute(() -> {
                if (isSessionActive) {
                    trackSessionDuration("heartbeat", true);
                }
            });
        }, config.sessionDurationIntervalSec, config.sessionDurationIntervalSec, TimeUnit.SECONDS);
    }

    /**
     * 累计当前前台会话时长并尝试上报 {@code session_duration} 事件。
     *
     * @param reason 会话时长上报原因，如 heartbeat / pause / quit
     * @param immediateFlush 是否在事件入队后立即触发刷写
     */
    private synchronized void trackSessionDuration(String reason, boolean immediateFlush) {
        // Synchronized like pause and resume, so the baseline and sequence are updated together.
        if (config == null || !isSessionActive) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // Whole seconds since the last report; for example 65,800 ms gives 65, and a clock value
        // below the baseline gives 0.
        long deltaSec = Math.max(0L, (nowMs - lastDurationReportElapsedMs) / 1000L);
        // Below the minimum, nothing is reported and the baseline stays, so the time keeps adding
        // up toward the next report.
        if (deltaSec < config.sessionDurationMinSec) {
            return;
        }
        // Moves the baseline by the reported whole seconds only, so in the 65,800 ms example the
        // leftover 800 ms counts toward the next report.
        lastDurationReportElapsedMs += deltaSec * 1000L;
        sessionSeq += 1;
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("duration_sec", deltaSec);
        eventData.put("duration_reason", reason);
        eventData.put("session_id", sessionId);
        eventData.put("session_seq", sessionSeq);
        // True for `pause` and `quit` reasons, false for heartbeats.
        eventData.put("is_background_flush", "pause".equals(reason) || "quit".equals(reason));
        // Bypasses the event filter; the immediate flush happens only when the event was actually
        // persisted.
        if (trackEventInternal("session_duration", "", null, null, null, null, eventData, false, true)) {
            if (immediateFlush) {
                flushNormalAsync();
            }
        }
        MetricLogger.log("Session duration tracked: " + deltaSec + "s (" + reason + ")");
    }

    /**
     * 把地理与语言信息同步为用户属性并立即上传。
     */
    private void syncLocaleUserProperties(GeoLocationData geoData) {
        // Does nothing while uploads are off or before the worker exists, which is why bootstrap
        // calls it only after creating the worker.
        if (uploadDisabledByBasicControl || userPropertyWorker == null) {
            return;
        }
        Map<String, Object> localeProperties = new HashMap<>();
        // Country fields are added only for a valid two-letter code, and the name only when it is
        // non-blank.
        if (geoData != null && isValidCountryCode(geoData.countryCode)) {
            localeProperties.put("country", geoData.countryCode);
            if (geoData.countryName != null && !geoData.countryName.trim().isEmpty()) {
                localeProperties.put("country_name", geoData.countryName);
            }
        }
        addLanguageUserProperties(localeProperties);
        if (localeProperties.isEmpty()) {
            return;
        }
        // Queued and then flushed right away on the aux thread, without waiting for the worker's
        // timed tick.
        userPropertyWorker.enqueueSet(localeProperties);
        if (auxNetworkExecutor != null) {
            auxNetworkExecutor.execute(() -> userPropertyWorker.flushNow());
        }
    }

    /**
     * 将外部错误记录到诊断上报器，SDK 未初始化时忽略。
     */
    public static void reportSdkError(String type, String errorSubType, String explain) {
        // Ignored before initialization; the reporter records the call with a null throwable.
        if (!isInitialized) {
            return;
        }
        MetricDiagnosticsReporter reporter = getInstance().diagnosticsReporter;
        if (reporter != null) {
            reporter.record(type, errorSubType, explain, null);
        }
    }

    public static void setDynamicSuperProperties(DynamicSuperPropertiesProvider provider) {
        // Static and not gated by initialization, so a provider set before `initialize` is used by
        // the first events.
        dynamicSuperPropertiesProvider = provider;
        MetricLogger.log("Dynamic super properties provider registered");
    }
    
    /**
     * 移除已注册的动态超级属性提供器。
     */
    public static void clearSuperProperties() {
        dynamicSuperPropertiesProvider = null;
        MetricLogger.log("Super properties cleared");
    }
    
    /**
     * 设置 SDK 错误回调，传入 null 时清除。
     */
    public static void setErrorListener(ErrorListener listener) {
        // Adapts the public listener to the logger's callback type, passing tag, message and
        // throwable through unchanged.
        MetricLogger.setErrorListener(listener == null ? null :
            (tag, message, throwable) -> listener.onError(tag, message, throwable));
    }
    
    // ===== 生命周期回调 =====
    private static final class SdkLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Holds the SDK instance and reads and writes its fields directly from the main thread
         * where lifecycle callbacks run.
         */
        private final MetricSDK sdk;

        private SdkLifecycleCallbacks(MetricSDK sdk) {
            this.sdk = sdk;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Resume is posted only on the move from zero to one started activity, so switching
            // between activities does not restart the session.
            sdk.foregroundActivityCount++;
            if (sdk.foregroundActivityCount == 1 && sdk.executor != null) {
                sdk.executor.execute(sdk::resumeSession);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {
            // Every activity pause flushes, including moves between the app's own activities.
            sdk.flushAsync();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at zero so a stop without a matching start, such as an activity started
            // before registration, cannot drive the count negative.
            sdk.foregroundActivityCount = Math.max(0, sdk.foregroundActivityCount - 1);
            if (sdk.foregroundActivityCount == 0 && sdk.executor != null) {
                sdk.executor.execute(sdk::pauseSession);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
    // endregion

    private void applyBasicControlResult(SdkBasicControlService.Result result, boolean restartDrivenByUploadState) {
        // Applies runtime config first, then the upload switch; a null result changes nothing.
        if (result == null) {
            return;
        }
        // Runtime config is applied even when the same result disables uploads.
        boolean runtimeConfigChanged = applyRuntimeConfig(result);
        boolean nextDisabled = !result.uploadEnabled;
        boolean changed = nextDisabled != uploadDisabledByBasicControl;
        uploadDisabledByBasicControl = nextDisabled;
        basicControlReason = result.reason;
        // A refresh result that changes neither the upload state nor the runtime config leaves
        // everything as is.
        if (!changed && restartDrivenByUploadState && !runtimeConfigChanged) {
            return;
        }
        // Disabling wipes stored events, the counting queue and both startup buffers and stops the
        // session, so nothing collected before is sent later.
        if (!result.uploadEnabled) {
            storageReady = false;
            clearPersistedEventsForBasicControl();
            startupEventBuffer.clear();
            startupUserPropertyBuffer.clear();
            isSessionActive = false;
            MetricLogger.warn("ElroNix upload disabled by basic control: " + basicControlReason);
            return;
        }
        // Only refresh results carry the restart flag; they rebuild storage if needed, which is a
        // no-op when it is already ready, and reactivate the session.
        if (restartDrivenByUploadState) {
            initializeStorageAndServices();
            isSessionActive = true;
        }
        // Reschedules so that a changed flush interval takes effect without waiting for the old
        // timer.
        if (runtimeConfigChanged && scheduler != null) {
            scheduleTimedFlush();
        }
    }

    private boolean applyRuntimeConfig(SdkBasicControlService.Result result) {
        if (result == null || config == null) {
            return false;
        }
        // A remote value above zero wins, otherwise the initial default is used; for example with
        // a default threshold of 20, a remote 0 gives 20 and a remote 100 gives 100.
        int remoteThreshold = result.flushThreshold > 0 ? result.flushThreshold : defaultFlushThreshold;
        int remoteInterval = result.flushIntervalSec > 0 ? result.flushIntervalSec : defaultFlushInterval;
        boolean changed = false;
        if (remoteThreshold > 0 && remoteThreshold != config.flushThreshold) {
            config.flushThreshold = remoteThreshold;
            changed = true;
        }
        if (remoteInterval > 0 && remoteInterval != config.flushInterval) {
            config.flushInterval = remoteInterval;
            changed = true;
        }
        if (changed) {
            MetricLogger.log("Applied SDK runtime config: flushThreshold=" + config.flushThreshold
                + ", flushInterval=" + config.flushInterval + "s");
        }
        return changed;
    }

    /**
     * The refresh runs on the normal network thread, so a queued normal batch send waits behind
     * it, and the result is always applied back on `executor`.
     */
    private void refreshBasicControlAsync() {
        if (basicControlService == null || networkExecutor == null) {
            return;
        }
        // 在网络线程中阻塞拉取，结果回到 executor 应用
        networkExecutor.execute(() -> {
            SdkBasicControlService.Result result = basicControlService.refreshIfNeededBlocking(800);
            Executor target = executor;
            if (target != null) {
                // Applied with the restart flag, so a remote re-enable rebuilds storage and
                // restarts the session.
                target.execute(() -> applyBasicControlResult(result, true));
            }
        });
    }

    private void clearPersistedEventsForBasicControl() {
        if (localStorage != null) {
            localStorage.clear();
        }
        if (eventQueue != null) {
            eventQueue.clear();
        }
    }

    // 4xx（408、429 除外）视为不可重试，直接丢弃该批次
    private boolean shouldDropBatchOnSendFailure(String response) {
        // Client errors other than 408 and 429 count as permanent; for example `HTTP 404` gives
        // true, while `HTTP 408`, `HTTP 503` or an unparsable response gives false.
        int statusCode = parseHttpStatusCode(response);
        return statusCode >= 400 && statusCode < 500 && statusCode != 408 && statusCode != 429;
    }

    /**
     * Expects a response that starts with `HTTP ` followed by digits: `HTTP 404 Not Found` gives
     * 404, `HTTP x` and `timeout` give -1, and a digit run too long for an int fails to parse and
     * also gives -1.
     */
    private int parseHttpStatusCode(String response) {
        if (response == null) {
            return -1;
        }
        String text = response.trim();
        if (!text.startsWith("HTTP ")) {
            return -1;
        }
        int end = 5;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 5) {
            return -1;
        }
        try {
            return Integer.parseInt(text.substring(5, end));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Declares `throws` because `JSONObject.put` can throw; the exception is caught by
     * `mergeEventData`.
     */
    private void addLanguageEventProperties(JSONObject properties) throws Exception {
        Locale locale = resolveLanguageLocale();
        String languageCode = normalizeLanguageCode(locale == null ? null : locale.getLanguage());
        if (languageCode.isEmpty()) {
            return;
        }
        properties.put("language", languageCode);
        // `locale` cannot be null here, because a non-empty language code comes only from a
        // non-null locale.
        String languageName = locale.getDisplayLanguage(Locale.ENGLISH);
        if (languageName != null && !languageName.trim().isEmpty()) {
            properties.put("language_name", languageName);
        }
    }

    /**
     * Same rules as the event version, but writes into a map for user properties.
     */
    private void addLanguageUserProperties(Map<String, Object> properties) {
        Locale locale = resolveLanguageLocale();
        String languageCode = normalizeLanguageCode(locale == null ? null : locale.getLanguage());
        if (languageCode.isEmpty()) {
            return;
        }
        properties.put("language", languageCode);
        String languageName = locale.getDisplayLanguage(Locale.ENGLISH);
        if (languageName != null && !languageName.trim().isEmpty()) {
            properties.put("language_name", languageName);
        }
    }

    /**
     * Returns the first locale with a usable language code, checking the default locale, then the
     * default locale list, then the resource configuration's locales; returns null if none has
     * one.
     */
    private Locale resolveLanguageLocale() {
        Locale defaultLocale = Locale.getDefault();
        if (isValidLanguageLocale(defaultLocale)) {
            return defaultLocale;
        }
        try {
            LocaleList localeList = LocaleList.getDefault();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                if (isValidLanguageLocale(locale)) {
                    return locale;
                }
            }
        } catch (Exception e) {
            MetricLogger.warn("Failed to get default language list: " + e.getMessage());
        }
        try {
            LocaleList localeList = appContext.getResources().getConfiguration().getLocales();
            for (int i = 0; i < localeList.size(); i++) {
                Locale locale = localeList.get(i);
                if (isValidLanguageLocale(locale)) {
                    return locale;
                }
            }
        } catch (Exception e) {
            MetricLogger.warn("Failed to get resource language list: " + e.getMessage());
        }
        return null;
    }

    private boolean isValidLanguageLocale(Locale locale) {
        String code = normalizeLanguageCode(locale == null ? null : locale.getLanguage());
        return !code.isEmpty();
    }

    /**
     * Accepts two or three ASCII letters after trimming and lowercasing, for example `EN` becomes
     * `en`; anything else, including `und`, becomes empty, which callers treat as no language.
     */
    private String normalizeLanguageCode(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.length() < 2 || normalized.length() > 3) {
            return "";
        }
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if (ch < 'a' || ch > 'z') {
                return "";
            }
        }
        if ("und".equals(normalized)) {
            return "";
        }
        return normalized;
    }

    /**
     * Accepts exactly two ASCII letters of either case after trimming, except `ZZ` in any case;
     * for example ` us ` passes and `USA` fails.
     */
    private boolean isValidCountryCode(String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        if (normalized.length() != 2) {
            return false;
        }
        for (int i = 0; i < normalized.length(); i++) {
            char ch = normalized.charAt(i);
            if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z')) {
                return false;
            }
        }
        return !"ZZ".equalsIgnoreCase(normalized);
    }

    /**
     * Falls back to `unknown` when the package lookup fails or the version name is blank.
     */
    private static String getHostAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null && !versionName.trim().isEmpty()) {
                return versionName;
            }
        } catch (Exception ignored) {
        }
        return "unknown";
    }

    /**
     * Tracked on every initialization, bypassing the filter, with a flush only when it was
     * persisted.
     */
    private void trackAppStart() {
        if (trackEventInternal("app_start", "", null, null, null, null, null, false, true)) {
            flushNormalAsync();
        }
        MetricLogger.log("Auto event tracked: app_start");
    }

    /**
     * The marker is written only after `app_install` is persisted; if the event was buffered or
     * failed, no marker is written and the install is tracked again on the next launch.
     */
    private void trackInstallIfNeeded() {
        SharedPreferences prefs = appContext.getSharedPreferences("ElroNix_SDK", Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_INSTALL_TRACKED, false)) {
            return;
        }
        if (!trackEventInternal("app_install", "", null, null, null, null, null, false, true)) {
            MetricLogger.warn("Auto app_install was not persisted; install marker not written");
            return;
        }
        prefs.edit().putBoolean(KEY_INSTALL_TRACKED, true).apply();
        flushNormalAsync();
        MetricLogger.log("Auto event tracked: app_install");
    }

    /**
     * 重新调度下一次定时刷写：到期后刷写用户属性、诊断数据以及关键与普通事件。
     */
    private void scheduleTimedFlush() {
        // Keeps a single pending timer by cancelling the old one first; the delay is read from
        // `config.flushInterval` at scheduling time, so a runtime change applies from the next
        // scheduling on.
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }
        if (timedFlushTask != null && !timedFlushTask.isDone()) {
            timedFlushTask.cancel(false);
        }
        // When it fires, the task ticks the property worker and diagnostics on the aux thread and
        // posts a critical-then-normal flush to `executor`; those flush paths schedule the next
        // timer, which keeps the cycle going.
        timedFlushTask = scheduler.schedule(() -> {
            if (executor == null) {
                scheduleTimedFlush();
                return;
            }
            if (auxNetworkExecutor != null && userPropertyWorker != null) {
                auxNetworkExecutor.execute(() -> userPropertyWorker.tick());
            }
            if (auxNetworkExecutor != null && diagnosticsReporter != null) {
                auxNetworkExecutor.execute(() -> diagnosticsReporter.flushIfDue());
            }
            executor.execute(() -> {
                MetricLogger.log("Timed flush triggered");
                flushCriticalEvents();
                flushEvents();
            });
        }, config.flushInterval, TimeUnit.SECONDS);
    }
    /**
     * 动态超级属性提供器，每次组装事件时调用，返回的属性会合并进 {@code event_data}。
     */
    public interface DynamicSuperPropertiesProvider {
        /**
         * Called on `executor` once per created event; a thrown exception is reported and the
         * event is still built without these properties.
         */
        Map<String, Object> getProperties();
    }
    /**
     * SDK 错误回调。
     */
    public interface ErrorListener {
        void onError(String type, String message, Throwable exception);
    }
    /**
     * 存储就绪前暂存的用户属性，就绪后按顺序回放。
     */
    private static class PendingUserProperties {
        /**
         * Always a private copy made by `bufferStartupUserProperties`, so replay is not affected
         * by later changes to the caller's map.
         */
        final Map<String, Object> properties;
        final boolean setOnce;

        PendingUserProperties(Map<String, Object> properties, boolean setOnce) {
            this.properties = properties;
            this.setOnce = setOnce;
        }
    }
}
