/*
 * Immutable price: a float amount, currency code and symbol, and the store's display text, such as
 * "$1.99" in the example host.
 */
package com.priterex.essentialkit.billingservices.common;

public class BillingPrice
{
    public final float value;
    public final String currencyCode;
    public final String currencySymbol;
    public final String localizedText;

    public BillingPrice(float value, String currencyCode, String currencySymbol, String localizedText)
    {
        this.value = value;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.localizedText = localizedText;
    }
}
