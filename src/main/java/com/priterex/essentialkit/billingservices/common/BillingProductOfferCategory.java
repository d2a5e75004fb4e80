/*
 * Offer kinds an offer can carry, Unknown among them.
 */
package com.priterex.essentialkit.billingservices.common;

public enum BillingProductOfferCategory
{
    Unknown,
    Introductory,
    Promotional,
    Code
}
