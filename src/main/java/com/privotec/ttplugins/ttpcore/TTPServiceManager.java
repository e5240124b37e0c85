/*
 * The shared ServiceMap is the host's map when one is passed, so host services such as Analytics
 * or the messenger are visible to every component. Core services go in first, because later
 * constructors read them: TTPAdProviderImpl needs TTPAdsManager, and rewarded providers need
 * TTPAppInfo. Network start-up runs last, after every service is in place.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;

import com.privotec.adsmanager.TTPAdsManagerImpl;
import com.privotec.ttplugins.adproviders.TTPAdProviderImpl;
import com.privotec.ttplugins.tt_plugins_native_campaign.NativeCampaignImpl;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The start: the host (the game) passes its Activity, its configuration (one JSON object per name)
 * and the services it brings. This adds the core services, creates and registers the ads manager,
 * the ad provider (with the banners), the rewarded ads and the native campaign, and starts the
 * custom networks; rewarded ads start caching once every network has reported.
 */
public class TTPServiceManager {
    public static class ServiceMap {
        /**
         * Lookups use the exact class given at registration, so a service added under an interface
         * is not found under its implementation class.
         */
        private final Map<Class<?>, Object> mServices = new ConcurrentHashMap<>();

        /** Null when absent. */
        public <T> T getService(Class<T> serviceClass) {
            // Class.cast of null returns null, so an absent service gives null instead of
            // throwing.
            return serviceClass.cast(mServices.get(serviceClass));
        }

        public <T> void addService(Class<T> serviceClass, T service) {
            // This replaces any earlier service of the same class; a null service throws a
            // NullPointerException, since ConcurrentHashMap rejects null values.
            mServices.put(serviceClass, service);
        }
    }

    private final ServiceMap mServiceMap;

    public TTPServiceManager(Activity activity, JSONObject configuration, ServiceMap services) {
        // With a host map, the core services below overwrite any host entry under the same class.
        mServiceMap = services != null ? services : new ServiceMap();
        TTPLocalStorage localStorage = new TTPLocalStorage(activity);
        TTPSessionMgr sessionMgr = new TTPSessionMgr(localStorage);
        TTPConfiguration ttpConfiguration = new TTPConfiguration(configuration);
        mServiceMap.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        mServiceMap.addService(TTPConfiguration.class, ttpConfiguration);
        mServiceMap.addService(TTPLocalStorage.class, localStorage);
        mServiceMap.addService(TTPSessionMgr.class, sessionMgr);
        mServiceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(activity, sessionMgr));
        mServiceMap.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        mServiceMap.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        TTPUtils.readAdvertisingId(activity.getApplicationContext());

        TTPAdsManagerImpl adsManager = new TTPAdsManagerImpl(mServiceMap);
        mServiceMap.addService(TTPAdsManager.class, adsManager);
        // This must follow the ads manager's registration, because TTPAdProviderImpl reads
        // TTPAdsManager in its constructor.
        mServiceMap.addService(TTPAdProvider.class, new TTPAdProviderImpl(mServiceMap));
        final TTPRewardedAdsServiceImpl rewardedAds = new TTPRewardedAdsServiceImpl(mServiceMap);
        mServiceMap.addService(TTPRewardedAdsServiceImpl.class, rewardedAds);
        // A missing nativeCampaign section gives an empty object, not null.
        mServiceMap.addService(NativeCampaign.class, new NativeCampaignImpl(mServiceMap, ttpConfiguration.getConfiguration("nativeCampaign")));
        // This runs after every service is registered, so rewardedAds exists whenever the callback
        // fires.
        adsManager.initNetworks(new Runnable() {
            @Override
            public void run() {
                rewardedAds.startCaching();
            }
        });
    }

    public ServiceMap getServiceMap() {
        return mServiceMap;
    }
}
