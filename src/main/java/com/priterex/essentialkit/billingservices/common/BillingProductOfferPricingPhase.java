/*
 * Immutable pricing phase: price, payment mode, billing period and how often it repeats; the
 * example host prints a missing period as "-".
 */
package com.priterex.essentialkit.billingservices.common;

public class BillingProductOfferPricingPhase
{
    public final BillingPrice price;
    public final BillingProductOfferPaymentMode paymentMode;
    /**
     * Null for one-time offers that are no rental.
     */
    public final BillingPeriod period;
    public final int repeatCount;

    public BillingProductOfferPricingPhase(BillingPrice price, BillingProductOfferPaymentMode paymentMode, BillingPeriod period, int repeatCount)
    {
        this.price = price;
        this.paymentMode = paymentMode;
        this.period = period;
        this.repeatCount = repeatCount;
    }
}
