/*
 * Ways a pricing phase is paid, from free trial to up-front.
 */
package com.priterex.essentialkit.billingservices.common;

public enum BillingProductOfferPaymentMode
{
    Unknown,
    FreeTrial,
    PayAsYouGo,
    PayUpFront
}
