package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

/**
 * What every ad tells about itself once it has loaded.
 */
public interface TTPAd {
    String getAdNetwork();

    List<Pair<String, Long>> getAdapterResponseInfo();

    String getAdSourceInstanceId();

    String getMediationAbTestName();

    String getMediationGroupName();

    String getAbTestVariantName();

    String maxAdFormat();

    String maxAdUnitId();

    String maxNetworkName();

    boolean isLoaded();
}
