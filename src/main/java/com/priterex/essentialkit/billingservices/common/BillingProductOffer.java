/*
 * Immutable offer: its identifier, its category and the list of pricing phases; the example's
 * trial offer has two, a free week and then the monthly price.
 */
package com.priterex.essentialkit.billingservices.common;

import java.util.List;

public class BillingProductOffer
{
    public final String identifier;
    public final BillingProductOfferCategory category;
    public final List<BillingProductOfferPricingPhase> pricingPhases;

    public BillingProductOffer(String identifier, BillingProductOfferCategory category, List<BillingProductOfferPricingPhase> pricingPhases)
    {
        this.identifier = identifier;
        this.category = category;
        this.pricingPhases = pricingPhases;
    }
}
