/*
 * Builds HMAC-SHA256 signature headers for a fixed set of POST paths, using the app key as the
 * secret. The signed text joins, with newlines, a seconds timestamp, an optional nonce, the
 * upper-cased method, the URL path, the game id and the hex SHA-256 of the exact body bytes.
 * NetworkClient first asks requiresSignature and then calls buildSignatureHeaders, which adds a
 * random nonce only for the paths that requiresNonce accepts. Paths must match exactly, and host
 * and query are ignored.
 */
package com.elronix.sdk.network;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK 请求完整性签名。
 *
 * 基于 canonical string 计算 HMAC-SHA256 签名；
 * 用户属性上报接口额外附加 nonce。
 */
public final class RequestSigner {

  private static final SecureRandom RANDOM = new SecureRandom();

  private RequestSigner() {}

  /**
   * When present, the nonce goes second, right after the timestamp; a null or empty nonce drops
   * that line entirely, so the receiver must rebuild the same layout.
   */
  private static String buildCanonicalString(String method, String path, String gameId, String timestamp, String bodySha256, String nonce) {
    String normalizedMethod = method == null ? "POST" : method.toUpperCase();
    if (nonce == null || nonce.isEmpty()) {
      return timestamp + "\n" + normalizedMethod + "\n" + path + "\n" + gameId + "\n" + bodySha256;
    }
    return timestamp + "\n" + nonce + "\n" + normalizedMethod + "\n" + path + "\n" + gameId + "\n" + bodySha256;
  }

  public static Map<String, String> buildSignatureHeaders(String method, String fullUrl, String gameId, String appKey, byte[] requestBody) throws Exception {
    // Whole seconds; the division discards milliseconds.
    String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
    String bodySha256 = sha256Hex(requestBody);
    String path = extractPath(fullUrl);
    String nonce = requiresNonce(fullUrl, method) ? generateNonce() : null;
    String canonical = buildCanonicalString(method, path, gameId, timestamp, bodySha256, nonce);
    String signature = hmacSha256Hex(appKey, canonical);

    Map<String, String> headers = new LinkedHashMap<>();
    // LinkedHashMap keeps the header order: timestamp, body hash, signature, then nonce if any.
    headers.put("x-mc-ts", timestamp);
    headers.put("x-mc-body-sha256", bodySha256);
    headers.put("x-mc-sign", signature);
    if (nonce != null) {
      headers.put("x-mc-nonce", nonce);
    }
    return headers;
  }

  /**
   * A malformed URL yields "/", which matches no signed path; a URL with no path at all gives "",
   * which is also left unsigned.
   */
  private static String extractPath(String fullUrl) {
    try {
      return new URL(fullUrl).getPath();
    } catch (Exception exception) {
      return "/";
    }
  }

  private static String generateNonce() {
    // 16 random bytes become a 32-character hex string.
    byte[] nonceBytes = new byte[16];
    RANDOM.nextBytes(nonceBytes);
    return toHex(nonceBytes);
  }

  private static String hmacSha256Hex(String secret, String data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
  }

  static boolean requiresNonce(String fullUrl, String method) {
    if (!"POST".equalsIgnoreCase(method)) {
      return false;
    }
    String path = extractPath(fullUrl);
    return "/api/v1/users/properties".equals(path) || "/api/v1/users/properties/batch".equals(path);
  }

  public static boolean requiresSignature(String fullUrl, String method) {
    if (!"POST".equalsIgnoreCase(method)) {
      return false;
    }

    String path = extractPath(fullUrl);
    return "/events/batch".equals(path)
        || "/events/realtime".equals(path)
        || "/api/v1/sdk/diagnostics".equals(path)
        || "/api/v1/users/properties".equals(path)
        || "/api/v1/users/properties/batch".equals(path);
  }

  private static String sha256Hex(byte[] body) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update(body);
    return toHex(digest.digest());
  }

  /**
   * Masking with 0xFF turns negative bytes into 0–255, so -1 becomes "ff"; values under 16 get a
   * leading zero, so 10 becomes "0a". A SHA-256 digest therefore always gives 64 characters.
   */
  private static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte current : bytes) {
      int value = current & 0xFF;
      if (value < 16) {
        builder.append('0');
      }
      builder.append(Integer.toHexString(value));
    }
    return builder.toString();
  }
}
