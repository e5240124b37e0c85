package com.privotec.ttplugins.ttpcore.enums;

/**
 * The answer a user gave to the consent question; UNKNOWN until one is given.
 */
public enum ConsentType {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
