package com.elronix.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏事件追踪工具类
 *
 * 内置了常用的游戏事件跟踪（对外）方法：
 * 纯事件交互类
 *
 * - 广告展示数据上报
 * - 自定义事件上报
 *
 */
public class GameEventTracker {



    /**
     * 广告展示信息上报接口
     * @param adType 广告类型 (banner\insert\reward)
     * @param adSuccess 广告是否成功
     * @param adOrderId 广告订单ID
     * @param adName 广告明细名
     * @param adValue 广告收益
     * @param adCurrency 广告货币单位
     */
    public static void trackAdImpression(String adType,
                                         String adSuccess,
                                         String adOrderId,
                                         String adName,
                                         double adValue,
                                         String adCurrency) {
        // Forwards all six values unchanged. adSuccess stays a String and is not turned into a
        // boolean here.
        MetricSDK.trackAdImpression(adType, adSuccess, adOrderId, adName, adValue, adCurrency);
    }

    /**
     * 自定义事件上报接口
     * @param eventName 事件名称
     * @param eventData 事件数据
     * @param promptImport 是否作为重要事件上报
     */
    public static void trackCustomEvent(String eventName,
                                        Map<String, Object> eventData,
                                        boolean promptImport) {
        // This flag is the only difference between the two paths: true sends through
        // trackCriticalEvent, false through trackEvent.
        if (promptImport) {
            MetricSDK.trackCriticalEvent(eventName, eventData);
        } else {
            MetricSDK.trackEvent(eventName, eventData);
        }

    }

    /**
     * 广告展示信息上报接口
     * @param adType 广告类型 (banner\insert\reward)
     * @param adSuccess 广告是否成功
     * @param adOrderId 广告订单ID
     * @param adName 广告明细名
     * @param adValue 广告收益
     * @param adCurrency 广告货币单位
     * @param eventData 附加事件数据
     */
    public static void trackAdImpression(String adType,
                                               String adSuccess,
                                               String adOrderId,
                                               String adName,
                                               double adValue,
                                               String adCurrency,
                                               Map<String, Object> eventData) {
        MetricSDK.trackAdImpression(adType, adSuccess, adOrderId, adName, adValue, adCurrency, eventData);
    }

    /**
     * 自定义事件上报接口
     * @param eventName 事件名称
     * @param eventData 事件数据
     */
    public static void trackCustomEvent(String eventName,
                                        Map<String, Object> eventData) {
        // The two-argument form always reports as a normal, non-critical event.
        GameEventTracker.trackCustomEvent(eventName, eventData, false);
    }




    // ======== 以下为内置事件方法，建议使用 trackCustomEvent 接口进行自定义数据上传 =======

    /**
     * 跟踪广告观看事件 【建议新接入使用通用自定义上报接口 trackCustomEvent 上报】
     *
     * @param adType 广告类型 (banner/interstitial/reward)
     * @param adNetwork 广告网络
     * @param adPlacement 广告位置
     * @param isCompleted 是否观看完成
     * @param duration 广告时长 (秒)
     */
    public static void trackAdView(String adType,
                                     String adNetwork,
                                     String adPlacement,
                                     boolean isCompleted,
                                     float duration) {
        // A fresh map is built on every call, so no data is shared between calls.
        Map<String, Object> adData = new HashMap<>();
        adData.put("ad_type", adType);
        adData.put("ad_network", adNetwork);
        adData.put("ad_placement", adPlacement);
        adData.put("is_completed", isCompleted);
        adData.put("duration", duration);
        // The timestamp is in whole seconds, with milliseconds dropped by integer division: 90500
        // ms gives 90.
        adData.put("view_time", System.currentTimeMillis() / 1000L);

        // The name alone tells a completed view from a skipped one, and is_completed repeats it in
        // the data. Both cases are always sent as critical.
        String eventName = isCompleted ? "ad_completed" : "ad_skipped";
        MetricSDK.trackCriticalEvent(eventName, adData);
    }

    /**
     * 跟踪内购事件
     * @param productId 商品ID
     * @param productName 商品名称
     * @param price 商品价格
     * @param currency 货币类型 (USD/CNY等)
     * @param quantity 购买数量
     */
    public static void trackPurchase(String productId,
                                     String productName,
                                     float price,
                                     String currency,
                                     int quantity) {
        Map<String, Object> purchaseData = new HashMap<>();
        purchaseData.put("product_id", productId);
        purchaseData.put("product_name", productName);
        // The unit price is stored as given. No total is computed from quantity.
        purchaseData.put("price", price);
        purchaseData.put("currency", currency);
        purchaseData.put("quantity", quantity);
        purchaseData.put("purchase_time", System.currentTimeMillis() / 1000L);

        // Purchases always go through the critical path.
        MetricSDK.trackCriticalEvent("purchase", purchaseData);
    }

    /**
     * 追踪关卡结束事件
     * @param stage_id 关卡ID
     * @param is_success 状态（true 成功； false 失败）
     * @param duration 关卡时长
     * @param score 得分
     * @param earnedCoin 奖励金币数量
     */
    public static void trackStageEnd(int stage_id,
                                     boolean is_success,
                                     float duration,
                                     int score,
                                     int earnedCoin) {
        Map<String, Object> result = new HashMap<>();
        result.put("stage_id", stage_id);
        result.put("is_success", is_success);
        result.put("duration", duration);
        result.put("score", score);
        result.put("earned_coin", earnedCoin);
        result.put("end_time", System.currentTimeMillis() / 1000L);
        // Stage events use the normal path, unlike the ad and purchase helpers.
        MetricSDK.trackEvent("stage_end", result);
    }

    /**
     * 追踪开始关卡事件
     * @param stage_id 关卡id
     * @param coin 金币数量
     */
    public static void trackStageStart(int stage_id,
                                     int coin) {
        Map<String, Object> result = new HashMap<>();
        result.put("stage_id", stage_id);
        result.put("coin", coin);
        // Like end_time, this is whole seconds.
        result.put("start_time", System.currentTimeMillis() / 1000L);
        MetricSDK.trackEvent("stage_start", result);
    }


}
