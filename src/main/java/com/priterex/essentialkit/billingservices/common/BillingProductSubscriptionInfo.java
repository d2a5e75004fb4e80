/*
 * Immutable subscription details for a product: identifier, localized title, group level and
 * billing period; the example host reads period.iso8601 and groupLevel for the season pass.
 */
package com.priterex.essentialkit.billingservices.common;

public class BillingProductSubscriptionInfo
{
    public final String productIdentifier;
    public final String localizedTitle;
    /**
     * -1 where the store gives no group level.
     */
    public final int groupLevel;
    public final BillingPeriod period;

    public BillingProductSubscriptionInfo(String productIdentifier, String localizedTitle, int groupLevel, BillingPeriod period)
    {
        this.productIdentifier = productIdentifier;
        this.localizedTitle = localizedTitle;
        this.groupLevel = groupLevel;
        this.period = period;
    }
}
