/*
 * Decides whether and when a native campaign video may be shown, using a configuration that starts
 * as the cached or bundled one and is replaced by one downloaded at each new session. setup wires
 * listeners for app resume, remote config, no-ads purchase and consent. onResume downloads the
 * server config on a background thread and feeds it through initialize, which hands the content
 * array to NativeCampaignVideoMgr. getProperties gates each show by the disable flags, the session
 * number, a pending remote config or consent, and a per-session display counter. The video manager
 * calls back through onNewConfigSet and onVideoMgrReady, and the delegate receives ready, show and
 * hide requests.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_native_campaign.android.TTPAndroidNativeCampaignDelegate;
import com.privotec.ttplugins.tt_plugins_native_campaign.unity.TTPUnityNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignImpl implements NativeCampaign, RemoteConfig.Listener, TTPNoAdsItemPurchased, NativeCampaignVideoMgr.Listener, PrivacySettings.Listener {
    protected static final String TAG = NativeCampaignImpl.class.getSimpleName();

    /**
     * Configuration currently in effect. It is first the cached or bundled one and is later
     * replaced by setNewConfig.
     */
    private JSONObject          mConfiguration;
    /**
     * Last parsed server download. It is applied by initialize() and committed by onNewConfigSet,
     * and only setupWithConfig clears it.
     */
    private JSONObject          mPendingConfiguration;

    private TTPLocalStorage     mLocalStorage;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private TTPAppLifeCycleMgr mLifeCycleMgr;
    private PopupNotifier       mBanners;
    private Analytics           mAnalytics;

    private String              mServerDomain;

    private TTPSessionMgr       mSessionMgr;
    private TTPAppInfo          mAppInfo;
    private PrivacySettings     mPrivacySettings;

    protected NativeCampaignVideoMgr mVideoMgr;

    /**
     * True while mConfiguration came from the cache or bundle rather than a server download. While
     * true, initialize() may apply mConfiguration itself.
     */
    private boolean             mConfigIsLocal;
    private boolean             mEnabled;
    private boolean             mHideBanners;
    private boolean             mDisableAds;
    protected boolean           mNoAdsPurchased;

    /**
     * Set when a show request could not be served, or after onShown. It makes
     * nativeCampaignReadyStateChange ask the delegate to show once the campaign becomes ready.
     */
    private boolean             mGetPropertiesRequestPending;
    /**
     * Reset at each new session. It is set only when the video manager was already initialized
     * before a setConfig call, so the first-ever setConfig leaves room for one more pass in the
     * same session.
     */
    private  boolean            mWasInitializedThisSession;
    private int                 mShowEveryXDisplays;
    private int                 mFirstDisplayAtSession;
    /**
     * Position in the showEveryXDisplays cycle, from 0 to X-1. Only position 0 lets getProperties
     * return properties.
     */
    private int                 mShowCount;

    private boolean             mWaitForRemoteConfig;
    private boolean             mWaitForConsentResponse;

    private TTPNativeCampaignDelegate mDelegate;

    private static final String NATIVE_CAMPAIGN_CONFIG_NAME = "nativeCampaign";
    /**
     * Local-storage key for the last server configuration. On the next start, setup prefers it
     * over the bundled configuration.
     */
    private static final String NATIVE_CAMPAIGN_CACHED_CONFIG = "nativeCampaignCachedConfig";
    private static final String NATIVE_CAMPAIGN_SERVER_SUBPATH = "native-campaign";
    private static final String DEFAULT_SERVER_DOMAIN = "ttplugins.ttpsdk.info";

    static final String TTP_NATIVE_CAMPAIGN_CONTENT  = "content";
    static final String TTP_NATIVE_CAMPAIGN_ENABLED = "enable";

    static final String SHOW_EVERY_X_DISPLAYS_CONFIG_KEY = "showEveryXDisplays";
    static final String FIRST_DISPLAY_AT_SESSION_CONFIG_KEY = "firstDisplayAtSession";
    static final String HIDE_BANNERS_CONFIG_KEY = "hideBanners";
    static final String SERVER_DOMAIN_CONFIG_KEY = "serverDomain";
    static final String DISABLE_ADS_REMOTE_CONFIG_KEY = "disableAds";

    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject videoManagerConfig) {
        TTPConfiguration configMgr = serviceMap.getService(TTPConfiguration.class);
        JSONObject config = configMgr.getConfiguration(NATIVE_CAMPAIGN_CONFIG_NAME);
        // The video manager receives this instance as its listener, so its callbacks can arrive
        // during or after setup.
        NativeCampaignVideoMgr videoMgr = new NativeCampaignVideoMgr(serviceMap, this);
        TTPNativeCampaignDelegate delegate = getDelegate(serviceMap);
        // The bundled "nativeCampaign" configuration is passed as the fallback that setup uses
        // when no valid cached configuration exists.
        setup(serviceMap, videoMgr, config, delegate);
    }

    public NativeCampaignImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config, NativeCampaignVideoMgr videoMgr, JSONObject videoManagerConfig, TTPNativeCampaignDelegate delegate) {
        setup(serviceMap, videoMgr, videoManagerConfig, delegate);
    }

    private void setup(TTPServiceManager.ServiceMap serviceMap, NativeCampaignVideoMgr videoMgr, JSONObject config, TTPNativeCampaignDelegate delegate) {
        // Resume events reach onResume through this listener, and onResume starts a server
        // download on each new session.
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                NativeCampaignImpl.this.onResume(sessionState);
            }
        });

        mHideBanners = false;
        mNoAdsPurchased = false;
        mShowCount = 0;
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);

        mWaitForRemoteConfig = false;
        // When remote config is enabled, initialize does not hand content to the video manager
        // until onRemoteConfigReady clears this wait.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemoteConfig = true;
            remoteConfig.addListener(this);
        }

        mBanners = serviceMap.getService(PopupNotifier.class);
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        Billing billing = serviceMap.getService(Billing.class);
        if (billing != null) {
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
            billing.registerNoAdsItemPurchasedListener(this);
        }
        mDelegate = delegate;

        mWaitForConsentResponse = false;
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            // Only an UNKNOWN consent makes getProperties wait. Any other consent state lets it
            // proceed at once.
            if (mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
                mWaitForConsentResponse = true;
            }
            mPrivacySettings.addListener(this);
        }

        mVideoMgr = videoMgr;

        // A cached string that fails to parse is ignored, and the passed config is used instead.
        String cachedConfigString = mLocalStorage.getString(NATIVE_CAMPAIGN_CACHED_CONFIG);
        JSONObject configToUse = null;
        if (cachedConfigString != null) {
            JSONObject cachedConfig = null;
            try {
                cachedConfig = new JSONObject(cachedConfigString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (cachedConfig != null) {
                configToUse = cachedConfig;
            }
        }

        if (configToUse == null) {
            configToUse = config;
        }

        setupWithConfig(configToUse);

        Log.d(TAG,"Native Campaign service has started");
    }

    /**
     * A Unity messenger in the service map selects the Unity delegate. Otherwise the Android
     * delegate is used.
     */
    private TTPNativeCampaignDelegate getDelegate(TTPServiceManager.ServiceMap serviceMap) {

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            return new TTPUnityNativeCampaignDelegate(unityMessenger);
        } else {
            return new TTPAndroidNativeCampaignDelegate();
        }
    }

    private void setupWithConfig(JSONObject config) {
        Log.d(TAG, "setupWithConfig " + (config != null ? config.toString() : "empty"));
        mConfiguration = config;
        mPendingConfiguration = null;
        mConfigIsLocal = true;
        // A missing "enable" key counts as enabled.
        mEnabled = mConfiguration.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED,true);
        updateConfigParameters();
    }

    public synchronized void initialize() {
        Log.d(TAG, "initialize start mConfigIsLocal: " + (mConfigIsLocal ? "true" : "false"));

        // Only a cached or bundled configuration is applied here, and only until the video manager
        // has been initialized. A server config is instead applied through mPendingConfiguration.
        if (mConfigIsLocal) {
            if (!mVideoMgr.wasInitialized()) {
                initialize(mConfiguration, true);
            }
        }

        if (mPendingConfiguration != null) {
            initialize(mPendingConfiguration, false);
        }
        Log.d(TAG, "initialize end");
    }

    public void initialize(JSONObject config, boolean localConfig)
    {
        Log.d(TAG, "initialize with config " + (config != null ? config.toString() : "empty"));
        // isNewConfig is true when TTPUtils.compareJsons reports that config differs from
        // mConfiguration. A repeated config is skipped only once the video manager is initialized.
        boolean isNewConfig = !TTPUtils.compareJsons(mConfiguration, config);
        if (!isNewConfig && mVideoMgr.wasInitialized())
        {
            return;
        }

        // Cached videos are invalidated only for a changed configuration that came from the
        // server.
        boolean invalidateVideos = isNewConfig && !localConfig;
        boolean wasEnabled = mEnabled;

        mEnabled = config.optBoolean(TTP_NATIVE_CAMPAIGN_ENABLED, true);

        // && binds tighter than ||, so the config is stored here when it disables the campaign or
        // re-enables a disabled one. Example: wasEnabled true and config enable false stores it
        // and then requests a hide. If both are true it is not stored here; onNewConfigSet stores
        // it later from mPendingConfiguration.
        if (!mEnabled || mEnabled && !wasEnabled) {
            Log.d(TAG, "initialize with config call setNewConfig");
            setNewConfig(config);

            if (!mEnabled && wasEnabled) {
                stopVideos();
            }
        }

        // Consent is not checked here, so videos may load before consent arrives. getProperties
        // still waits for consent through isWaitingForEnable.
        if (!isExplicitlyDisabled() && !isWaitingForConfigInit() && !mWasInitializedThisSession)
        {
            if (mVideoMgr.wasInitialized()) {
                mWasInitializedThisSession = true;
            }

            mVideoMgr.setConfig(config.optJSONArray(TTP_NATIVE_CAMPAIGN_CONTENT), invalidateVideos);
            Log.d(TAG,"Native Campaign service was initialized with videos-array");
        }
    }

    private boolean isWaitingForConfigInit() {
        return mWaitForRemoteConfig;
    }

    /**
     * Covers both remote config and consent, unlike isWaitingForConfigInit, which covers remote
     * config only.
     */
    private boolean isWaitingForEnable() {
        return mWaitForRemoteConfig || mWaitForConsentResponse;
    }

    private boolean isExplicitlyDisabled() {
        return !mEnabled || mDisableAds || mNoAdsPurchased;
    }

    private String constructConfigurationRequestUrl() {
        // Result is domain + "/native-campaign/google/" + app id. No scheme is added here, so
        // mServerDomain must hold whatever the HTTP connector expects.
        return mServerDomain + "/" +  NATIVE_CAMPAIGN_SERVER_SUBPATH + "/google/" + mAppInfo.getAppId();
    }

    /**
     * Starts a new thread for each call. A subclass can override it to run the work differently.
     */
    protected void runOnThread(Runnable runnable) {
        (new Thread(runnable)).start();
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        // Only a new session resets the display cycle and the session-init flag and starts a
        // download. A plain resume does nothing here.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            mShowCount = 0;
            mWasInitializedThisSession = false;

            final String url = constructConfigurationRequestUrl();
            final NativeCampaignImpl _this = this;
            runOnThread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the calling thread with a 10000 timeout, so initialize and the
                    // fields it writes are reached from the download thread, under this object's
                    // lock.
                    String config = _this.mHttpConnectorFactory.createHttpConnector().startDownload(url, 10000);
                    if (config != null) {
                        JSONObject configObject = null;
                        try {
                            configObject = new JSONObject(config);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (configObject != null) {
                            Log.d(TAG, "TTPNativeCampaignImpl::new session - got new native campaign config: " + configObject.toString());
                            synchronized (_this) {
                                _this.mPendingConfiguration = configObject;
                                Log.d(TAG, "call initialize 1");
                                _this.initialize();
                            }
                        } else if (sessionState == TTPSessionMgr.SessionState.APP_START || !mVideoMgr.wasInitialized()) {
                            Log.d(TAG, "call initialize 2");
                            _this.initialize();
                        }
                    } else if (sessionState == TTPSessionMgr.SessionState.APP_START || !mVideoMgr.wasInitialized()) {
                        Log.d(TAG, "call initialize 3");
                        _this.initialize();
                    }
                }
            });
        }
    }

    public String getProperties(String videoDisplayName, boolean saveRequest) {
        synchronized (this) {
            if (isExplicitlyDisabled()) {
                Log.e(TAG,"NativeCampaignImpl::getPath - service is explicitly disabled. No ad purchased: " + this.mNoAdsPurchased +".. disable ads(ddna): " + this.mDisableAds  + " enabled(ttp server): " + this.mEnabled);
                return null;
            }

            // Example: with firstDisplayAtSession 3, sessions numbered below 3 never get
            // properties.
            if (mSessionMgr.getSessionNumber() < mFirstDisplayAtSession) {
                Log.d(TAG,"TTPNativeCampaignImpl::getProperties - return nil: session number is:" + mSessionMgr.getSessionNumber() + "and firstDisplayAtSession is: " + mFirstDisplayAtSession);

                return null;
            }

            // A request refused here with saveRequest set is remembered.
            // nativeCampaignReadyStateChange then asks the delegate to show once the video manager
            // reports ready.
            if (isWaitingForEnable()) {
                if (saveRequest) {
                    mGetPropertiesRequestPending = true;
                }
                Log.d(TAG, "TTPNativeCampaignImpl::getProperties - return nil: waiting for remote. Will attempt show when finish loading from remote ddna/ttp server.");
                return null;
            }

            String videoId = mVideoMgr.chooseVideoId();
            if (videoId == null) {
                if (saveRequest) {
                    mGetPropertiesRequestPending = true;
                }

                Log.e(TAG,"NativeCampaignImpl::getPath - video chooser did not return video");
                return null;
            }

            JSONObject videoProperties = mVideoMgr.getProperties(videoDisplayName, videoId);
            if (videoProperties != null) {
                // With saveRequest false, as isReady passes it, the counter does not advance, so
                // isReady reports whether the next saved call would return properties. Example
                // with showEveryXDisplays 3: counts 0, 1, 2 return properties, null and null, and
                // the counter wraps back to 0.
                if (mShowCount == 0) {
                    if (saveRequest) {
                        mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                    }
                } else {
                    Log.d(TAG, "TTPNativeCampaignImpl::getProperties - showEveryXDisplays is" + mShowEveryXDisplays + ", and the current show count is: " + mShowCount);
                    if (saveRequest) {
                        mShowCount = (mShowCount + 1) % mShowEveryXDisplays;
                    }
                    return null;
                }
            } else {
                return null;
            }

            Log.e(TAG,"NativeCampaignImpl::getProperties - returned: " + videoProperties.toString());
            return videoProperties.toString();
        }
    }

    //NativeCampaign
    @Override
    public String getProperties(String videoDisplayName)
    {
        return getProperties(videoDisplayName, true);
    }

    @Override
    public void onShown(String videoDisplayName, String location)
    {
        TTPBreadCrumbs.writeBreadCrumb("NativeCampaignImpl::onShown videoId: " + videoDisplayName +" location: " + location);

        // This makes the next ready-state change from the video manager ask the delegate to show
        // again.
        mGetPropertiesRequestPending = true;

        if (mVideoMgr != null) {
            mVideoMgr.onShown(videoDisplayName);
        }

        // Popups are paused while a video shows and resumed in onHidden. Both calls pass the same
        // runtime class name as the requester.
        if (mHideBanners) {
            if (mBanners != null) {
                mBanners.requestPopupAction(PopupNotifier.Action.PAUSE, this.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onHidden(String videoDisplayName)
    {
        if (mVideoMgr != null) {
            mVideoMgr.onHidden(videoDisplayName);
        }

        if (mHideBanners) {
            if (mBanners != null) {
                mBanners.requestPopupAction(PopupNotifier.Action.RESUME, this.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onClicked(String videoDisplayName)
    {
        if (mVideoMgr != null) {
            mVideoMgr.onClicked(videoDisplayName);
        }
    }

    @Override
    public boolean isReady(String videoDisplayName)
    {
        // Same gates as getProperties, but without advancing the counter or recording a pending
        // request.
        return getProperties(videoDisplayName, false) != null;
    }

    // RemoteConfig.Listener
    @Override
    public synchronized void onRemoteConfigReady(JSONObject remoteConfig) {
        mWaitForRemoteConfig = false;
        if (remoteConfig != null) {
            // A missing "disableAds" key keeps the previous value. While disabled, initialize() is
            // not called from here.
            mDisableAds = remoteConfig.optBoolean(DISABLE_ADS_REMOTE_CONFIG_KEY, mDisableAds);
            if (mDisableAds) {
                Log.e(TAG, "NativeCampaignImpl:: native campaign was disabled because of remote config (DDNA).");
                return;
            }
            else {
                Log.d(TAG, "call initialize 4");
                initialize();
            }
        }
        else {
            Log.d(TAG, "call initialize 5");
            initialize();
        }
    }

    // TTPNoAdsItemPurchased
    @Override
    public void noAdsPurchased(boolean bPurchased) {
        boolean prev = mNoAdsPurchased;
        mNoAdsPurchased = bPurchased;

        // A hide is requested only on the false-to-true transition. A later false re-enables
        // showing without any call to the delegate.
        if (!prev && mNoAdsPurchased) {
            stopVideos();
        }
    }

    private void stopVideos() {
        mDelegate.onRequestHide();
    }

    private void updateConfigParameters()
    {
        Log.d(TAG, "updateConfigParameters start");
        // A zero is replaced by 1 because getProperties takes mShowCount modulo this value.
        mShowEveryXDisplays = mConfiguration.optInt(SHOW_EVERY_X_DISPLAYS_CONFIG_KEY, 1);
        if (mShowEveryXDisplays == 0)
        {
            mShowEveryXDisplays = 1;
        }

        mFirstDisplayAtSession = mConfiguration.optInt(FIRST_DISPLAY_AT_SESSION_CONFIG_KEY, 0);
        Log.d(TAG, "updateConfigParameters mFirstDisplayAtSession " + mFirstDisplayAtSession);

        mHideBanners = mConfiguration.optBoolean(HIDE_BANNERS_CONFIG_KEY, false);

        // With no domain set yet, a missing key falls back to the default domain. Otherwise a
        // later config without the key keeps the earlier domain.
        if (mServerDomain == null || mServerDomain.isEmpty()) {
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, DEFAULT_SERVER_DOMAIN);
        } else {
            mServerDomain = mConfiguration.optString(SERVER_DOMAIN_CONFIG_KEY, mServerDomain);
        }
        Log.d(TAG, "updateConfigParameters end");
    }


    /** NativeCampaignVideoMgr.Listener **/
    public void onVideoMgrReady(boolean ready) {
        // A false readiness is ignored and triggers no delegate call.
        if (ready) {
            nativeCampaignReadyStateChange();
        }
    }

    public synchronized void onNewConfigSet() {
        Log.d(TAG, "onNewConfigSet call setNewConfig " + (mPendingConfiguration != null ? mPendingConfiguration.toString() : "empty"));
        // Commits the pending server config, which is the path for an enabled-to-enabled update
        // that initialize did not store. setNewConfig does nothing when nothing is pending.
        setNewConfig(mPendingConfiguration);
    }

    private void setNewConfig(JSONObject config) {
        Log.d(TAG, "setNewConfig " + (config != null ? config.toString() : "empty"));
        if (config == null) {
            return;
        }

        this.mConfiguration = config;
        // Marking the config non-local stops initialize() from re-applying mConfiguration. Caching
        // it makes the next start use it instead of the bundled config.
        this.mConfigIsLocal = false;
        if (mLocalStorage != null) {
            mLocalStorage.setString(NATIVE_CAMPAIGN_CACHED_CONFIG, config.toString());
        }

        updateConfigParameters();
    }

    public void nativeCampaignReadyStateChange() {
        // isReady(null) runs the full gate in getProperties without advancing the counter. Only
        // when it passes is the delegate told the campaign is ready, and asked to show if a
        // request was pending.
        if (isReady(null)) {
            mDelegate.onIsReady();
            Log.d(TAG,"Native Campaign ready to show");
            if (mGetPropertiesRequestPending) {
                mDelegate.onRequestShow();
            }
        }
    }

    @Override
    public void onConsentUpdate() {
        // Any consent answer ends the wait, whatever its value. No initialization or ready check
        // is triggered here.
        mWaitForConsentResponse = false;
    }
}
