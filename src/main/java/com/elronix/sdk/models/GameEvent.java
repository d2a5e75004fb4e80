/*
 * Holds one analytics event as public fields and converts it to and from org.json objects. The
 * constructor fills the optional text fields with empty strings, sets the platform and SDK
 * version, and stamps the event with a random UUID, a UTC time, a local time and the local zone
 * offset. fromJson starts from such a fresh instance and then overwrites it key by key. toJson
 * writes the same keys back, leaving out the two numeric and two string values when they are null,
 * which fromJson in turn leaves null.
 */
package com.elronix.sdk.models;

import com.elronix.sdk.MetricSdkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** 通用游戏事件 */
public class GameEvent {

  // 基础固定字段
  public String event_id;          // 事件唯一标识（UUID）
  /**
   * Formatted with the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC; millisecond precision.
   */
  public String event_time;        // 客户端事件发生时间，UTC 0 时区
  public String local_time;        // 客户端本地时间
  /**
   * Minutes east of UTC at construction time: a UTC+8 device gives 28,800,000 ms / 60000 = 480,
   * and UTC-5 gives -300.
   */
  public int    timezone_offset;   // 客户端本地时区偏移（分钟）

  // 用户 / 设备 / 游戏
  public String user_id;
  public String device_id;
  public String ad_id;
  public String shushu_id;
  public String game_id;
  public String server_id;
  public String channel_id;
  public String version;

  // 事件描述
  public String event_type;
  public String event_sub_type;
  public String account_id;       // 账号ID
  public String ab_test_id;       // AB测试组ID
  public String ab_test_group;    // AB测试组标签

  // 数值字段
  public Float numeric_value1, numeric_value2;

  // 字符串字段
  public String string_value1, string_value2;

  // 扩展字段
  public String event_data;       // 额外扩展数据

  // 平台信息
  public String platform;             // 平台：Android / iOS
  public String sdk_version;          // SDK版本号

  /**
   * Neither toJson nor fromJson touches this field, so it is lost in a JSON round trip and
   * defaults to false.
   */
  public boolean critical;

  /**
   * user_id, device_id, game_id, server_id, channel_id, version and event_type stay null here,
   * while the other text fields start as empty strings so that toJson writes them as "" instead of
   * leaving them out.
   */
  public GameEvent() {
    this.ad_id = "";
    this.shushu_id = "";
    this.event_sub_type = "";
    this.account_id = "";
    this.ab_test_id = "";
    this.ab_test_group = "";
    this.event_data = "";
    this.platform = "Android";
    this.sdk_version = MetricSdkInfo.VERSION;
    // event_time & local_time: 在构造时立即捕获，精确记录事件发生时刻（非序列化时刻）
    this.event_id = UUID.randomUUID().toString();
    // The 'Z' is a literal, so the anonymous subclass sets UTC before format() runs; without it
    // the suffix would label local time as UTC.
    this.event_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US) {{
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }}.format(new Date());
    // Uses the default zone with no zone marker; combined with timezone_offset it maps back to
    // UTC, though each new Date() is separate and the two stamps can differ by a millisecond.
    this.local_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        .format(new Date());
    // Integer division drops any leftover seconds; zones with offsets such as +5:45 still come out
    // exact, at 345.
    this.timezone_offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
  }

  /** 从 JSONObject 反序列化 */
  public static GameEvent fromJson(JSONObject obj) throws JSONException {
    // Starting from a constructed event means that a JSON object without event_id or time keys
    // gets a freshly generated id and the current times, not nulls.
    GameEvent e = new GameEvent();
    e.event_id       = obj.optString("event_id",       e.event_id);
    e.event_time     = obj.optString("event_time",     e.event_time);
    e.local_time     = obj.optString("local_time",     e.local_time);
    e.timezone_offset = obj.optInt("timezone_offset",  e.timezone_offset);
    e.user_id        = obj.optString("user_id");
    e.device_id      = obj.optString("device_id");
    e.ad_id          = obj.optString("ad_id", "");
    e.shushu_id      = obj.optString("shushu_id", "");
    e.game_id        = obj.optString("game_id");
    e.server_id      = obj.optString("server_id");
    e.channel_id     = obj.optString("channel_id");
    e.version        = obj.optString("version");
    e.event_type     = obj.optString("event_type");
    e.event_sub_type = obj.optString("event_sub_type", "");
    e.account_id     = obj.optString("account_id", "");
    e.ab_test_id     = obj.optString("ab_test_id", "");
    e.ab_test_group  = obj.optString("ab_test_group", "");
    // getDouble throws JSONException if the value is present but not numeric; the cast narrows the
    // double to float precision.
    if (obj.has("numeric_value1")) e.numeric_value1 = (float) obj.getDouble("numeric_value1");
    if (obj.has("numeric_value2")) e.numeric_value2 = (float) obj.getDouble("numeric_value2");
    // A null default keeps absent string values null, which matches toJson skipping them.
    e.string_value1  = obj.optString("string_value1", null);
    e.string_value2  = obj.optString("string_value2", null);
    e.event_data     = obj.optString("event_data", "");
    e.platform       = obj.optString("platform", "Android");
    e.sdk_version    = obj.optString("sdk_version", MetricSdkInfo.VERSION);
    return e;
  }

  /**
   * The key names must match those read in fromJson for a round trip to keep values; optional
   * values are written only when non-null.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("event_id",       event_id);
    obj.put("event_time",     event_time);
    obj.put("local_time",     local_time);
    obj.put("timezone_offset", timezone_offset);
    obj.put("user_id",        user_id);
    obj.put("device_id",      device_id);
    obj.put("ad_id",          ad_id);
    obj.put("shushu_id",      shushu_id);
    obj.put("game_id",        game_id);
    obj.put("server_id",      server_id);
    obj.put("channel_id",     channel_id);
    obj.put("version",        version);
    obj.put("event_type",     event_type);
    obj.put("event_sub_type", event_sub_type);
    obj.put("account_id",     account_id);
    obj.put("ab_test_id",     ab_test_id);
    obj.put("ab_test_group",  ab_test_group);
    if (numeric_value1 != null) obj.put("numeric_value1", numeric_value1);
    if (numeric_value2 != null) obj.put("numeric_value2", numeric_value2);
    if (string_value1  != null) obj.put("string_value1",  string_value1);
    if (string_value2  != null) obj.put("string_value2",  string_value2);
    obj.put("event_data",     event_data);
    obj.put("platform",       platform);
    obj.put("sdk_version",    sdk_version);
    return obj;
  }
}
