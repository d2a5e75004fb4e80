package com.priterex.essentialkit.billingservices.common;

/**
 * A billing period as the store gives it, in ISO 8601 form such as "P1M" or "P1W".
 */
public class BillingPeriod
{
    public final String iso8601;

    public BillingPeriod(String iso8601)
    {
        this.iso8601 = iso8601;
    }
}
