/*
 * Immutable description of a store product, made only through the nested Builder, since the
 * constructor is private. The Builder takes platformIdentifier at construction and every other
 * field through void setters, so its calls cannot be chained. Fields never set stay null, and
 * isAvailable stays false.
 */
package com.priterex.essentialkit.billingservices.common;

import java.util.List;

/**
 * A store product as the plug-in hands it on; built through Builder.
 */
public class BillingProduct
{
    public final String platformIdentifier;
    public final String identifier;
    public final String title;
    public final String description;
    public final BillingPrice price;
    public final boolean isAvailable;
    /**
     * Null for products that are no subscription.
     */
    public final BillingProductSubscriptionInfo subscriptionInfo;
    public final List<BillingProductOffer> offers;

    /**
     * Copies references, not contents, so the offers list is the same object the builder holds.
     */
    private BillingProduct(Builder builder)
    {
        this.platformIdentifier = builder.platformIdentifier;
        this.identifier = builder.identifier;
        this.title = builder.title;
        this.description = builder.description;
        this.price = builder.price;
        this.isAvailable = builder.isAvailable;
        this.subscriptionInfo = builder.subscriptionInfo;
        this.offers = builder.offers;
    }

    public static class Builder
    {
        private final String platformIdentifier;
        private String identifier;
        private String title;
        private String description;
        private BillingPrice price;
        private boolean isAvailable;
        private BillingProductSubscriptionInfo subscriptionInfo;
        private List<BillingProductOffer> offers;

        public Builder(String platformIdentifier)
        {
            this.platformIdentifier = platformIdentifier;
        }

        public void setIdentifier(String identifier)
        {
            this.identifier = identifier;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setPrice(BillingPrice price)
        {
            this.price = price;
        }

        public void setIsAvailable(boolean isAvailable)
        {
            this.isAvailable = isAvailable;
        }

        public void setSubscriptionInfo(BillingProductSubscriptionInfo subscriptionInfo)
        {
            this.subscriptionInfo = subscriptionInfo;
        }

        public void setOffers(List<BillingProductOffer> offers)
        {
            this.offers = offers;
        }

        /**
         * Each call makes a new product from the builder's current state, so one builder can make
         * several products sharing the same offers list.
         */
        public BillingProduct build()
        {
            return new BillingProduct(this);
        }
    }
}
