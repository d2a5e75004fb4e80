/*
 * Sends events and other requests over HttpURLConnection, adding game id and app key headers to
 * every request and signature headers to the POST paths that RequestSigner selects. Every POST
 * sender except sendSync goes through sendRequest. It retries 408, 429, 5xx and thrown exceptions
 * with jittered exponential backoff by calling itself, then reports the result through the
 * callback. A single circuit breaker, shared by all callers of the instance, counts consecutive
 * failures. Once the threshold is reached, the senders that check it refuse work until the pause
 * ends, and any 2xx reply resets it. All calls run and sleep on the calling thread.
 */
package com.elronix.sdk.network;

import com.elronix.sdk.models.GameEvent;
import com.elronix.sdk.utils.MetricLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP 客户端
 * 
 * - 指数退避重试
 * - 熔断机制（连续失败达到阈值后暂停一段时间）
 */
public class NetworkClient {

  /**
   * Stored without a trailing slash so that appended paths such as "/events/batch" never produce a
   * double slash.
   */
  private final String apiEndpoint;
  private final String gameId;
  private final String appKey;
  /**
   * At least 3000 ms; open() applies it to both the connect and the read timeout.
   */
  private final int timeoutMs;
  /**
   * Extra attempts after the first: 0 means a single request, and 3 allows up to four.
   */
  private final int maxRetries;
  
  // 熔断机制
  private volatile int consecutiveFailures = 0;
  private final int breakerThreshold;
  private final int breakerPauseSec;
  /**
   * Wall-clock deadline in ms; 0 or any past time means the breaker is closed.
   */
  private volatile long breakerOpenUntilMs = 0;

  /**
   * Must run before getOutputStream, since request properties can no longer be set once the
   * connection is made. It signs the bytes actually sent, meaning the gzip output when compression
   * is on.
   */
  private void applySignatureHeaders(HttpURLConnection conn, String method, String fullUrl, byte[] requestBody) throws Exception {
    if (!RequestSigner.requiresSignature(fullUrl, method)) {
      return;
    }

    Map<String, String> signatureHeaders = RequestSigner.buildSignatureHeaders(method, fullUrl, gameId, appKey, requestBody);
    for (Map.Entry<String, String> headerEntry : signatureHeaders.entrySet()) {
      conn.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
    }
  }

  /**
   * Logs only the URL path, so query strings stay out of logs, for example "Request exception
   * path=/events/batch retry=1 error=SocketTimeoutException: Read timed out".
   */
  private String buildRequestExceptionMessage(String url, int retryCount, Exception e) {
    String path = "unknown";
    try {
      path = new URL(url).getPath();
    } catch (Exception ignored) {
    }
    String errorType = e == null ? "unknown" : e.getClass().getSimpleName();
    String errorMessage = e == null ? "" : e.getMessage();
    return "Request exception path=" + path
        + " retry=" + retryCount
        + " error=" + errorType
        + (errorMessage == null || errorMessage.isEmpty() ? "" : ": " + errorMessage);
  }

  /**
   * Uses the breaker defaults: open after 5 consecutive failures for 300 seconds.
   */
  public NetworkClient(String apiEndpoint, String gameId, String appKey, 
                       int timeoutSeconds, int maxRetries) {
    this(apiEndpoint, gameId, appKey, timeoutSeconds, maxRetries, 5, 300);
  }

  public NetworkClient(String apiEndpoint, String gameId, String appKey, 
                       int timeoutSeconds, int maxRetries,
                       int breakerThreshold, int breakerPauseSec) {
    this.apiEndpoint = apiEndpoint.endsWith("/") ? apiEndpoint.substring(0, apiEndpoint.length() - 1) : apiEndpoint;
    this.gameId = gameId;
    this.appKey = appKey;
    // Clamps low values: timeoutSeconds 1 becomes 3000 ms, while 10 becomes 10000 ms.
    this.timeoutMs = Math.max(3, timeoutSeconds) * 1000;
    this.maxRetries = Math.max(0, maxRetries);
    this.breakerThreshold = Math.max(1, breakerThreshold);
    this.breakerPauseSec = Math.max(10, breakerPauseSec);
  }

  /**
   * On success it receives true with the 2xx body; on failure it receives false with text such as
   * "HTTP 400: <body>", "network breaker open" or an exception message.
   */
  public interface Callback {
    void onResult(boolean success, String response);
  }

  /**
   * 发送批量事件（带重试）
   */
  public void sendBatchEvents(List<GameEvent> events, Callback callback) {
    // Checked before serializing, so no JSON is built while the breaker is open.
    if (isBreakerOpen()) {
      if (callback != null) callback.onResult(false, "network breaker open");
      return;
    }

    try {
      JSONObject root = new JSONObject();
      JSONArray arr = new JSONArray();
      for (GameEvent event : events) {
        arr.put(event.toJson());
      }
      root.put("events", arr);
      
      String url = apiEndpoint + "/events/batch";
      sendRequest(url, root.toString(), /*gzip*/ true, callback, /*retryCount*/ 0);
    } catch (Exception e) {
      MetricLogger.error("Failed to build batch request", e);
      if (callback != null) callback.onResult(false, e.getMessage());
    }
  }

  /**
   * 发送普通 GET 请求
   */
  public void sendGet(String url, Callback callback) {
    // GET is sent once without retries and without signature headers, but its outcome still moves
    // the shared breaker.
    if (isBreakerOpen()) {
      if (callback != null) callback.onResult(false, "network breaker open");
      return;
    }

    HttpURLConnection conn = null;
    try {
      conn = open(url, "GET");
      int code = conn.getResponseCode();
      if (code >= 200 && code < 300) {
        String body = readStream(conn.getInputStream());
        conn.disconnect();
        onSuccess();
        deliverSuccess(callback, body);
      } else {
        String errBody = readStream(conn.getErrorStream());
        conn.disconnect();
        // Client errors such as 404 leave the failure count unchanged, while a 503 or an exception
        // adds one.
        if (!isNonRetryableClientError(code)) {
          onFailure();
        }
        if (callback != null) callback.onResult(false, "HTTP " + code + ": " + errBody);
      }
    } catch (Exception e) {
      if (conn != null) conn.disconnect();
      onFailure();
      MetricLogger.error("GET request failed", e);
      if (callback != null) callback.onResult(false, e.getMessage());
    }
  }

  /**
   * 发送普通 POST 请求（带重试）
   */
  public void sendPost(String url, String body, Callback callback) {
    // Uncompressed body; the breaker check and retries happen inside sendRequest.
    sendRequest(url, body, false, callback, 0);
  }

  /**
   * 发送单条实时事件
   */
  public void sendRealtimeEvent(GameEvent event, Callback callback) {
    if (event == null) {
      if (callback != null) callback.onResult(false, "event is null");
      return;
    }

    if (isBreakerOpen()) {
      if (callback != null) callback.onResult(false, "network breaker open");
      return;
    }

    try {
      sendRequest(apiEndpoint + "/events/realtime", event.toJson().toString(), false, callback, 0);
    } catch (Exception e) {
      MetricLogger.error("Failed to build realtime event request", e);
      if (callback != null) callback.onResult(false, e.getMessage());
    }
  }

  /**
   * 发送实时事件批量请求
   */
  public void sendRealtimeEvents(List<GameEvent> events, Callback callback) {
    if (events == null || events.isEmpty()) {
      if (callback != null) callback.onResult(false, "events is empty");
      return;
    }
    // A single event is posted as a bare uncompressed event object, while two or more are wrapped
    // in {"events": [...]} and gzipped, to the same path.
    if (events.size() == 1) {
      sendRealtimeEvent(events.get(0), callback);
      return;
    }

    if (isBreakerOpen()) {
      if (callback != null) callback.onResult(false, "network breaker open");
      return;
    }

    try {
      JSONObject root = new JSONObject();
      JSONArray arr = new JSONArray();
      for (GameEvent event : events) {
        arr.put(event.toJson());
      }
      root.put("events", arr);
      sendRequest(apiEndpoint + "/events/realtime", root.toString(), true, callback, 0);
    } catch (Exception e) {
      MetricLogger.error("Failed to build realtime batch request", e);
      if (callback != null) callback.onResult(false, e.getMessage());
    }
  }

  /**
   * 同步发送（GZIP，短超时）
   */
  public boolean sendSync(String url, String body) {
    // Always gzips, overrides the timeouts with 2 seconds, does no retry, never reads the response
    // body, and neither checks nor updates the breaker; any exception or non-2xx code yields
    // false.
    HttpURLConnection conn = null;
    try {
      byte[] compressed = compressGzip(body.getBytes("UTF-8"));
      conn = open(url, "POST");
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);
      conn.setRequestProperty("Content-Encoding", "gzip");
      applySignatureHeaders(conn, "POST", url, compressed);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(compressed);
      }
      int code = conn.getResponseCode();
      conn.disconnect();
      return code >= 200 && code < 300;
    } catch (Exception e) {
      if (conn != null) conn.disconnect();
      MetricLogger.error("Sync request failed", e);
      return false;
    }
  }

  /**
   * 发送请求（带重试和熔断）
   */
  private void sendRequest(String url, String body, boolean gzip, Callback callback, int retryCount) {
    // Checked on every attempt, so a breaker opened by other calls during a backoff ends this
    // retry chain with a failure callback.
    if (isBreakerOpen()) {
      if (callback != null) callback.onResult(false, "network breaker open");
      return;
    }

    HttpURLConnection conn = null;
    try {
      byte[] data = body.getBytes("UTF-8");
      if (gzip) data = compressGzip(data);

      conn = open(url, "POST");
      if (gzip) {
        conn.setRequestProperty("Content-Encoding", "gzip");
      }
      // Each attempt re-encodes, recompresses and re-signs the body, so every retry carries a
      // fresh timestamp.
      applySignatureHeaders(conn, "POST", url, data);

      try (OutputStream os = conn.getOutputStream()) {
        os.write(data);
      }

      int code = conn.getResponseCode();
      if (code >= 200 && code < 300) {
        String responseBody = readStream(conn.getInputStream());
        conn.disconnect();
        onSuccess();
        deliverSuccess(callback, responseBody);
      } else {
        String errBody = readStream(conn.getErrorStream());
        conn.disconnect();
        
        // 408/429 与 5xx 错误退避后重试
        if (shouldRetry(code, retryCount)) {
          sleepBackoff(retryCount);
          sendRequest(url, body, gzip, callback, retryCount + 1);
          return;
        }

        // Reached only once per chain, after retries run out, so a whole retry sequence adds at
        // most one failure to the breaker.
        if (!isNonRetryableClientError(code)) {
          onFailure();
        }
        if (callback != null) callback.onResult(false, "HTTP " + code + ": " + errBody);
      }
    } catch (Exception e) {
      // A failed write or status read releases its connection too.
      if (conn != null) conn.disconnect();
      MetricLogger.error("SDK_NETWORK_REQUEST_EXCEPTION", buildRequestExceptionMessage(url, retryCount, e), e);
      // Passing code 0 makes shouldRetry treat a thrown exception as a transport error, which is
      // retried until the limit.
      if (shouldRetry(0, retryCount)) {
        sleepBackoff(retryCount);
        sendRequest(url, body, gzip, callback, retryCount + 1);
      } else {
        onFailure();
        if (callback != null) callback.onResult(false, e.getMessage());
      }
    }
  }

  /**
   * An exception from the callback is no failed request: it is logged here, so the request is not
   * resent, the breaker is not charged and the callback is not called again.
   */
  private static void deliverSuccess(Callback callback, String body) {
    if (callback == null) return;
    try {
      callback.onResult(true, body);
    } catch (RuntimeException callbackError) {
      MetricLogger.error("SDK_NETWORK_CALLBACK_FAILED", "Network success callback failed", callbackError);
    }
  }

  /**
   * 判断是否应该重试
   */
  private boolean shouldRetry(int httpCode, int retryCount) {
    // The limit is tested first, so no code is retried once retryCount reaches maxRetries. 408 and
    // 429 are then matched before the general 4xx rule, and 1xx and 3xx codes are never retried.
    if (retryCount >= maxRetries) return false;
    if (httpCode == 408 || httpCode == 429) {
      return true;
    }
    if (httpCode >= 400 && httpCode < 500) {
      // 明确的客户端错误，不重试
      return false;
    }
    if (httpCode == 0 || httpCode >= 500) return true;
    return false;
  }

  /**
   * True for 400–499 except 408 and 429; such responses do not count toward the breaker.
   */
  private boolean isNonRetryableClientError(int httpCode) {
    return httpCode >= 400 && httpCode < 500 && httpCode != 408 && httpCode != 429;
  }

  /**
   * 指数退避睡眠
   */
  private void sleepBackoff(int retryCount) {
    // The base doubles per retry, giving 1000, 2000 and 4000 ms for retries 0 to 2; retry 6 would
    // give 64000, capped to 60000. Jitter then scales it by 0.75–1.25, so retry 0 sleeps 750–1250
    // ms.
    long delayMs = (long) (1000 * Math.pow(2, retryCount));
    delayMs = Math.min(delayMs, 60000);  // 基础延迟最多 60 秒
    
    long jitter = (long) (delayMs * (0.75 + Math.random() * 0.5));  // ±25% 抖动
    try {
      Thread.sleep(Math.max(100, jitter));
    } catch (InterruptedException e) {
      // Restores the interrupt flag; the caller then goes on to retry without waiting.
      Thread.currentThread().interrupt();
    }
  }

  // ============= 熔断机制 =============

  private synchronized void onFailure() {
    // The count is not reset when the pause expires. With threshold 5, the fifth failure opens the
    // breaker for the pause; once it expires, the very next failure makes the count 6 and reopens
    // it at once. Only a 2xx response or resetBreaker clears the count.
    consecutiveFailures++;
    if (consecutiveFailures >= breakerThreshold) {
      breakerOpenUntilMs = System.currentTimeMillis() + breakerPauseSec * 1000L;
      MetricLogger.warn("Network breaker opened for " + breakerPauseSec + "s");
    }
  }

  private void onSuccess() {
    resetBreaker();
  }

  /**
   * Public, so callers can close the breaker and clear the count by hand.
   */
  public synchronized void resetBreaker() {
    consecutiveFailures = 0;
    breakerOpenUntilMs = 0;
  }

  /**
   * A pure time comparison; expiry reopens traffic but leaves consecutiveFailures as it was.
   */
  public synchronized boolean isBreakerOpen() {
    return System.currentTimeMillis() < breakerOpenUntilMs;
  }

  public String getApiEndpoint() {
    return apiEndpoint;
  }

  // ============= 工具方法 =============

  private HttpURLConnection open(String url, String method) throws Exception {
    // openConnection does not connect yet, so headers can still be added until the output stream
    // or the response is requested.
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setRequestMethod(method);
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    conn.setRequestProperty("Content-Type", "application/json");
    // 每个请求都携带 game_id + app_key
    conn.setRequestProperty("x-game-id", gameId);
    conn.setRequestProperty("x-app-key", appKey);
    // Required for POST, otherwise getOutputStream throws.
    if ("POST".equals(method)) conn.setDoOutput(true);
    return conn;
  }

  private static byte[] compressGzip(byte[] data) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    GZIPOutputStream gz = new GZIPOutputStream(bos);
    gz.write(data);
    // Closing writes the gzip trailer; calling toByteArray before close would return a truncated
    // stream.
    gz.close();
    return bos.toByteArray();
  }

  private static String readStream(InputStream is) {
    // getErrorStream may return null when there is no error body, which yields "". Read errors
    // also yield "" and the status code is still reported; bytes are always decoded as UTF-8.
    if (is == null) return "";
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int len;
      while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
      is.close();
      return bos.toString("UTF-8");
    } catch (Exception e) {
      return "";
    }
  }
}
