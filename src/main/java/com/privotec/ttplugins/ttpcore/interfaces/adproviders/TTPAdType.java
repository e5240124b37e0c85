/*
 * Ad kinds, used as the adType value in event parameters, for example "BANNERS".
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    REWARDED
}
