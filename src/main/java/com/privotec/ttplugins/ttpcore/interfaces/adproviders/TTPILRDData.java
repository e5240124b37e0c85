/*
 * Immutable revenue of one ad impression: the amount as a float, its currency code and a precision
 * label. The tests pass values such as 0.5, "USD" and "PRECISE" or "PUBLISHER_PROVIDED".
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * The revenue of one impression (impression level revenue data).
 */
public class TTPILRDData {
    private final float revenue;
    private final String currency;
    private final String precision;

    public TTPILRDData(float revenue, String currency, String precision) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
    }

    public float getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrecision() {
        return precision;
    }
}
