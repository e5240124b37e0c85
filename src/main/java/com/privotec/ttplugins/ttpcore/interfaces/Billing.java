package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;

/**
 * The host's store service: tells whether the no-ads item was bought.
 */
public interface Billing {
    boolean isNoAdsItemPurchased();

    void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener);
}
