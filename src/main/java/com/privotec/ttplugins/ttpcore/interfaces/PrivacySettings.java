/*
 * Gives a plugin the current consent answer and a change callback. The callback carries no value,
 * so a listener reads getConsent itself.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

/**
 * The host's consent service.
 */
public interface PrivacySettings {
    ConsentType getConsent();

    void addListener(Listener listener);

    interface Listener {
        void onConsentUpdate();
    }
}
