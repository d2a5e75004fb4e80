/*
 * Converts Google Play Billing product details into this kit's BillingProduct model. The model
 * holds a title cut at its first parenthesis, a display price, subscription info and a list of
 * offers. convertToBillingProduct drives the path. For subscriptions, both the price and the
 * period come from the base plan, which is the subscription offer whose offer id is null, and from
 * that plan's first pricing phase with a nonzero price. Each offer that has an id gets its pricing
 * phases mapped to payment modes from recurrence mode, price and cycle count. Amounts in micros
 * are divided by 1,000,000 into floats, and all methods are static with no shared state.
 */
package com.priterex.essentialkit.billingservices.common;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.priterex.essentialkit.utilities.Logger;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Objects;

public class BillingClientUtility {


    /**
     * Get the list of offer pricing phases for a one-time offer
     */
    private static List<BillingProductOfferPricingPhase> getOfferPricingPhases(ProductDetails.OneTimePurchaseOfferDetails offer) {
        // A one-time offer always yields a single phase with one cycle, since it is charged once.
        List<BillingProductOfferPricingPhase> pricingPhases = new ArrayList<>();

        // create pricing phase result
        BillingPrice price = new BillingPrice(offer.getPriceAmountMicros()/1000000f, offer.getPriceCurrencyCode(), Currency.getInstance(offer.getPriceCurrencyCode()).getSymbol(), offer.getFormattedPrice());
        // Without rental details the offer is a plain up-front purchase with no period; a rental
        // offer gets Unknown mode and takes its period from the rental period.
        BillingProductOfferPaymentMode paymentMode = offer.getRentalDetails() == null ? BillingProductOfferPaymentMode.PayUpFront : BillingProductOfferPaymentMode.Unknown;
        BillingPeriod period = offer.getRentalDetails() == null ? null : new BillingPeriod(offer.getRentalDetails().getRentalPeriod());
        int cycles = 1;
        BillingProductOfferPricingPhase result = new BillingProductOfferPricingPhase(price, paymentMode, period, cycles);
        pricingPhases.add(result);

        return pricingPhases;
    }

    /**
     * Get the list of offer pricing phases for a subscription
     */
    private static List<BillingProductOfferPricingPhase> getOfferPricingPhases(List<ProductDetails.PricingPhase> offer) {
        // Infinitely recurring phases, the ongoing renewal price, are left out. For example, a
        // free trial, an intro price and a regular infinite phase give two entries. Non-recurring
        // phases stay in and map to Unknown payment mode.
        List<BillingProductOfferPricingPhase> pricingPhases = new ArrayList<>();

        // loop through phases
        for (ProductDetails.PricingPhase phase : offer) {
            // skip infinitely recurring phases
            if (phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) continue;

            // create pricing phase result
            BillingPrice price = getBillingPrice(phase);
            BillingProductOfferPaymentMode paymentMode = getOfferPaymentMode(phase);
            BillingPeriod period = new BillingPeriod(phase.getBillingPeriod());
            int cycles = phase.getBillingCycleCount();
            BillingProductOfferPricingPhase result = new BillingProductOfferPricingPhase(price, paymentMode, period, cycles);
            pricingPhases.add(result);
        }

        return pricingPhases;
    }
    /**
     * Get the IAP product details for a given product
     */
    public static BillingProduct convertToBillingProduct(ProductDetails productDetails) {
        Logger.debug("Product details : " + productDetails);
        // The identifier is set to the product id, the same value given to the builder.
        BillingProduct.Builder result = new BillingProduct.Builder(productDetails.getProductId());
        result.setIdentifier(productDetails.getProductId());
        result.setTitle(extractProductTitle(productDetails.getTitle()));
        result.setDescription(productDetails.getDescription());

        // get a price
        BillingPrice price = getPrice(productDetails);
        // Price comes from the first one-time entry for INAPP products, or from the base plan's
        // first paid phase otherwise.
        result.setPrice(price);

        // set availability
        result.setIsAvailable(true);

        // set subscription information
        BillingProductSubscriptionInfo subscriptionInfo = BillingClientUtility.convertToSubscriptionInfo(productDetails);
        // This is null for products without subscription offers, and the null is stored as is.
        result.setSubscriptionInfo(subscriptionInfo);

        // get product offers
        result.setOffers(getOffers(productDetails));

        return result.build();
    }

    public static BillingProductSubscriptionInfo convertToSubscriptionInfo(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> subscriptionDetails = productDetails.getSubscriptionOfferDetails();
        // A null or empty subscription offer list means a non-subscription product, so null is
        // returned.
        if(subscriptionDetails != null && !subscriptionDetails.isEmpty()) {
            final String localizedTitle = productDetails.getTitle();
            final String productIdentifier = productDetails.getProductId();
            final int groupLevel = -1; // we don't have this information with billing client
            ProductDetails.SubscriptionOfferDetails basePlan = getBasePlan(subscriptionDetails);

            // The period is that of the first paid phase, so a leading free trial phase does not
            // set the subscription period.
            BillingPeriod billingPeriod = getSubscriptionPeriodOfBasePlan(basePlan);
            return new BillingProductSubscriptionInfo(productIdentifier, localizedTitle, groupLevel, billingPeriod);
        }

        return null;
    }

    /**
     * Keeps the text before the first "(", e.g. "Gold Coins (My Game)" gives "Gold Coins " with
     * its trailing space. With no "(" indexOf returns -1, substring throws, and the full title is
     * logged and returned unchanged.
     */
    private static String extractProductTitle(String title)
    {
        try
        {
            return title.substring(0, title.indexOf("("));
        }
        catch (Exception ex)
        {
            Logger.error(ex.getMessage());
            return title;
        }
    }

    /**
     * The base plan is the first offer whose offer id is null; the result is null if every offer
     * has an id.
     */
    private static ProductDetails.SubscriptionOfferDetails getBasePlan(List<ProductDetails.SubscriptionOfferDetails> offerDetails) {
        return getSubscriptionOfferDetails(offerDetails, null);
    }

    private static BillingPrice getBillingPrice(ProductDetails.PricingPhase phase) {
        return new BillingPrice(phase.getPriceAmountMicros()/1000000f, phase.getPriceCurrencyCode(), Currency.getInstance(phase.getPriceCurrencyCode()).getSymbol(), phase.getFormattedPrice());
    }

    /**
     * Get the offer category based on offer tags
     */
    private static BillingProductOfferCategory getOfferCategory(List<String> offerTags)
    {
        // Tags are checked in the order intro, promo, code, and the first match wins, so tags
        // ["promo", "intro"] give Introductory. A null list or no match gives Unknown.
        if(offerTags != null)
        {
            if (offerTags.contains("intro"))
            {
                return BillingProductOfferCategory.Introductory;
            }
            else if (offerTags.contains("promo"))
            {
                return BillingProductOfferCategory.Promotional;
            }
            else if (offerTags.contains("code"))
            {
                return BillingProductOfferCategory.Code;
            }
        }
        return BillingProductOfferCategory.Unknown;
    }

    /**
     * Get the offer payment mode from pricing phase
     */
    private static BillingProductOfferPaymentMode getOfferPaymentMode(ProductDetails.PricingPhase phase)
    {
        int recurrenceMode = phase.getRecurrenceMode();
        int cycleCount = phase.getBillingCycleCount();
        BillingProductOfferPaymentMode paymentMode = BillingProductOfferPaymentMode.Unknown;
        // Only finite recurring phases get a known mode. A zero price is FreeTrial whatever the
        // cycle count. Otherwise more than one cycle is PayAsYouGo, e.g. 3 months at 0.99, and
        // exactly one cycle is PayUpFront. A cycle count of 0 and every other recurrence mode fall
        // through to Unknown and are logged.
        if(recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING)
        {
            if (phase.getPriceAmountMicros() == 0) {
                paymentMode = BillingProductOfferPaymentMode.FreeTrial;
            }
            else if (cycleCount > 1) {
                paymentMode = BillingProductOfferPaymentMode.PayAsYouGo;
            }
            else if (cycleCount == 1) {
                paymentMode = BillingProductOfferPaymentMode.PayUpFront;
            }
        }
        if (paymentMode == BillingProductOfferPaymentMode.Unknown) {
            Logger.warning("Unknown offer payment mode for pricing phase: " + phase);
        }
        return paymentMode;
    }

    private static ArrayList<BillingProductOffer> getOffers(ProductDetails productDetails)
    {
        // Subscription offers are added first, then one-time offers. A product with neither
        // returns an empty list.
        ArrayList<BillingProductOffer> result = new ArrayList<>(0);
        List<ProductDetails.OneTimePurchaseOfferDetails> otpOfferDetails = productDetails.getOneTimePurchaseOfferDetailsList();
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        if ((subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty())
                || (otpOfferDetails != null && !otpOfferDetails.isEmpty())) {
            if (subscriptionOfferDetails != null) {
                for (ProductDetails.SubscriptionOfferDetails offer : subscriptionOfferDetails) {
                    // skip base plan
                    if (offer.getOfferId() != null) {
                        Logger.debug("Adding subscription purchase offer : " + offer.getOfferId());
                        String offerID = offer.getOfferId();
                        BillingProductOfferCategory category = getOfferCategory(offer.getOfferTags());
                        List<BillingProductOfferPricingPhase> pricingPhases = getOfferPricingPhases(offer.getPricingPhases().getPricingPhaseList());
                        result.add(new BillingProductOffer(offerID, category, pricingPhases));
                    }
                }
            }
            if (otpOfferDetails != null) {
                for (ProductDetails.OneTimePurchaseOfferDetails offer : otpOfferDetails) {
                    // One-time entries without an offer id are skipped in the same way.
                    if (offer.getOfferId() != null) {
                        Logger.debug("Adding one time purchase offer : " + offer.getOfferId());
                        String offerID = offer.getOfferId();
                        BillingProductOfferCategory category = getOfferCategory(offer.getOfferTags());
                        List<BillingProductOfferPricingPhase> pricingPhases = getOfferPricingPhases(offer);
                        result.add(new BillingProductOffer(offerID, category, pricingPhases));
                    }
                }
            }
        }

        return result;
    }

    public static ProductDetails.OneTimePurchaseOfferDetails getOneTimeOfferDetails(List<ProductDetails.OneTimePurchaseOfferDetails> details, String offerIdentifier) {
        for (ProductDetails.OneTimePurchaseOfferDetails offerDetailsItem : details) {
            // Objects.equals lets a null identifier match an entry with a null offer id; the first
            // match wins, and null means none matched.
            if (Objects.equals(offerDetailsItem.getOfferId(), offerIdentifier)) {
                return offerDetailsItem;
            }
        }
        return null;
    }

    /**
     * Get a price for the given product.
     * For subscriptions this would be the price of the first paid phase of the base plan.
     * For in-app purchases this would be the price of the first one-time offer details entry.
     */
    private static BillingPrice getPrice(ProductDetails product) {
        // check for one time offer
        if (product.getProductType().equals(BillingClient.ProductType.INAPP)) {
            // get first one-time offer details
            ProductDetails.OneTimePurchaseOfferDetails nonOfferDetails = product.getOneTimePurchaseOfferDetailsList().get(0);

            // get price
            return new BillingPrice(nonOfferDetails.getPriceAmountMicros() / 1000000f, nonOfferDetails.getPriceCurrencyCode(), Currency.getInstance(nonOfferDetails.getPriceCurrencyCode()).getSymbol(), nonOfferDetails.getFormattedPrice());
        }

        // otherwise for subscriptions use the base plan price
        ProductDetails.SubscriptionOfferDetails basePlan = getBasePlan(product.getSubscriptionOfferDetails());
        // For a plan with a free trial followed by 9.99 per month, this picks the 9.99 phase.
        ProductDetails.PricingPhase basePhase = getPricingPhaseOfBasePlan(basePlan);
        return getBillingPrice(basePhase);
    }

    private static ProductDetails.PricingPhase getPricingPhaseOfBasePlan(ProductDetails.SubscriptionOfferDetails basePlan) {
        // loop through pricing phases and find the first paid phase
        for (ProductDetails.PricingPhase phase : basePlan.getPricingPhases().getPricingPhaseList()) {
            // Phases are scanned in the order Play lists them, and the first nonzero price wins.
            if (phase.getPriceAmountMicros() != 0) {
                return phase;
            }
        }

        // if none found, return null (this is a failure)
        return null;
    }

    public static ProductDetails.SubscriptionOfferDetails getSubscriptionOfferDetails(List<ProductDetails.SubscriptionOfferDetails> offerDetails, String offerIdentifier) {
        for (ProductDetails.SubscriptionOfferDetails offerDetailsItem : offerDetails) {
            // Passing a null identifier returns the base plan, which is how getBasePlan uses this
            // lookup.
            if (Objects.equals(offerDetailsItem.getOfferId(), offerIdentifier)) {
                return offerDetailsItem;
            }
        }
        return null;
    }

    private static BillingPeriod getSubscriptionPeriodOfBasePlan(ProductDetails.SubscriptionOfferDetails basePlan) {
        ProductDetails.PricingPhase phase = getPricingPhaseOfBasePlan(basePlan);
        return new BillingPeriod(phase.getBillingPeriod());
    }

}
