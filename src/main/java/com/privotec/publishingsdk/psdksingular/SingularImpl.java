/*
 * Connects the app to the Singular SDK for attribution, revenue and event reporting. The
 * constructor registers the object for app lifecycle and configuration callbacks. When
 * configuration arrives, onConfigurationFetched uses the session number and values kept in
 * LocalStorage to decide whether this install may use Singular, and if so initializes it once on
 * the UI thread. onResume clears the once-per-session guard on a new session or app restart, so
 * the next configuration callback can initialize again. reportPurchase depends on mEnabled from
 * that decision, while logEvent checks Singular's own session id, and every Singular call goes
 * through static wrappers that skip it when SafeDK disables the SDK.
 */
package com.privotec.publishingsdk.psdksingular;

import android.content.Context;
import android.util.Log;

import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.PSDKSingular;

import java.util.Map;

import org.json.JSONObject;

public class SingularImpl extends AppLifeCycleDelegate implements ConfigurationFetcherDelegate, PSDKSingular {

	private final static String TAG = "SingularImpl";
	
	/**
	 * Names of the values read from the "singular" configuration section.
	 */
	final static private String SINGULAR_KEY = "key";
	final static private String SINGULAR_SECRET = "secret";
	/**
	 * LocalStorage key holding the last Singular key used, so later sessions can only proceed
	 * while the configured key stays the same.
	 */
	final static private String SINGULAR_PERSISTENCY_KEY = "singluarKey";
	/**
	 * LocalStorage flag stored once a returning install is excluded; while it is true, every
	 * session numbered above 1 takes the excluded branch.
	 */
	final static private String SINGULAR_DISABLE_USER = "disableSingularUser";
	
	private final PublishingSDKAppInfo mAppInfo;
	private final ConfigurationFetcherHelper mConfigurationFetcherHelper;
	
	/**
	 * Set only by onConfigurationFetched: true once a usable key and secret arrive, false for
	 * excluded installs; reportPurchase sends nothing while it is false.
	 */
	private boolean mEnabled;
	/**
	 * Read and written only inside the UI-thread runnable and cleared by onResume, so Singular is
	 * initialized at most once per session.
	 */
	private boolean mReported = false;
	

	/**
	 * Settings are scoped to the "singular" section; registering with both the lifecycle manager
	 * and the shared configuration fetcher is what makes onResume and onConfigurationFetched get
	 * called on this object.
	 */
	public SingularImpl(PublishingSDKAppInfo appInfo, Map<String, Object> settings, AppLifeCycleMgr appLifeCycleMgr) {
		mAppInfo = appInfo;
		mConfigurationFetcherHelper = new ConfigurationFetcherHelper(settings, "singular");
		appLifeCycleMgr.register(this);

		ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
	}

	@Override
	public void onConfigurationFetched(boolean success) {
		LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity()); 
		
		String persistedKey = localStorage.getString(SINGULAR_PERSISTENCY_KEY); 
		boolean disableUser = localStorage.getBoolean(SINGULAR_DISABLE_USER, false); 
		final String key = mConfigurationFetcherHelper.getString(SINGULAR_KEY);
		final String secret = mConfigurationFetcherHelper.getString(SINGULAR_SECRET);
		
		long sessionNumber = ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber();
		
		// The first session (number 0 or 1) always qualifies; later ones qualify only if never
		// excluded and a key was persisted that matches the fetched key, or no key was fetched.
		// Example: session 3 with persisted "A" and fetched "A" qualifies; fetched "B", or nothing
		// persisted, goes to the else branch, which stores the disable flag so all later sessions
		// are excluded too.
		if (sessionNumber <= 1 || (!disableUser && persistedKey != null && (key == null || persistedKey.equals(key)))) {
			// A qualifying session without both a non-empty key and secret changes nothing: no key
			// is persisted and mEnabled keeps its previous value, as when a later session's
			// configuration has no key.
			if (key != null && !key.isEmpty() &&
					secret != null && !secret.isEmpty()) {
				mEnabled = true;
				localStorage.setString(SINGULAR_PERSISTENCY_KEY, key);
				
				// Initialization runs on the UI thread, and the guard is checked and set there
				// too, so several configuration callbacks in one session still initialize only
				// once.
				mAppInfo.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (!mReported) {
							mReported = true;
							Log.d(TAG, "SingularImpl reported start session");
							// When SafeDK disables the SDK the config wrapper returns null, but
							// the init wrapper makes the same check and skips the call.
							safedk_Singular_init_03f4c5269ad5e8cb82c965e8d9ec016a(mAppInfo.getActivity().getApplicationContext(), safedk_SingularConfig_init_fb09452a6312d9db804607787b1fa82a(key, secret));
							
							// The customer user id is forwarded only when the analytics extension
							// exists and returns a non-empty id.
							if (ServiceManager.instance().getAnalyticsExt() != null) {
								String customerUserId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
								if (customerUserId != null && !customerUserId.isEmpty()) {
									safedk_Singular_setCustomUserId_c7de7a7a6e4a4d6ed63466f3433b17f7(customerUserId);
									Log.d(TAG, "SingularImpl DDNA customer ID " + customerUserId + " was set to singular.");
								}
							}
						}
					}
				});
			}
		} else {
			Log.v(TAG, "not a new user, will not initiate Singular SDK");
			mEnabled = false;
			// The flag is written only the first time, so later excluded sessions do not write it
			// again.
			if (!disableUser) {
				localStorage.setBoolean(SINGULAR_DISABLE_USER, true);
			}
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState state, Object data) {
		// Other resume states leave the guard set, so an ordinary resume within a session does not
		// initialize again.
		if (state == AppLifeCycleResumeState.ALCRS_NEW_SESSION || state == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
			mReported = false;
		}
	}
	
	@Override
	public void reportPurchase(String price, String currency) {
		if (mEnabled) {
			double priceDouble = 0.0;
			// A null or unparsable price leaves priceDouble at 0.0, which the next check rejects:
			// "abc" or "0" sends nothing, while "4.99" with "USD" reports 4.99 USD.
			if (price != null) {
				try {
					priceDouble = Double.parseDouble(price);
				} catch (NumberFormatException e) {
			    	Log.d(TAG,"SingularImpl Exception: " + e.getLocalizedMessage());
				}
			}
			
			if (priceDouble == 0.0) {
				Log.d(TAG,"SingularImpl reportPurchase called with price zero");
				return;
			}
			
			if (currency == null || currency.isEmpty()) {
				Log.d(TAG,"SingularImpl reportPurchase called without currency");
				return;
			}
	
			safedk_Singular_revenue_f603f42b8b257d63f3c3f825aa4c79f8(currency, priceDouble);
		} else {
            Log.e(TAG, "reportPurchase - service is disabeld.");
		}
	}

	@Override
	public void logEvent(String eventName, JSONObject params) {
		// Gated on Singular's session id instead of mEnabled, where any value other than -1 counts
		// as initialized; when SafeDK disables the SDK the wrapper returns 0, so this passes and
		// the event wrappers then skip the call themselves.
		if (safedk_Singular_getSessionId_e1eff9d2f464b27b5620e3cd369c0904() != -1 && eventName != null) {
			if (params != null) {
				Log.v(TAG,"logEvent - event name: " + eventName + " params: " + params.toString());
				safedk_Singular_eventJSON_7c1de084210d3de9cc319871bacae807(eventName, params);
			} else {
				Log.v(TAG,"logEvent - event name: " + eventName);
				safedk_Singular_event_d39f2e8e6e80e7d437a3a00f342c4fa2(eventName);
			}
		} else {
			Log.d(TAG,"logEvent ignoring event since singular is not initialized !");
		}
	}

	@Override
	public void reportTutorialComplete() {
		// Goes through logEvent, so it follows the same session-id check and sends no parameters.
		logEvent("tutorialComplete", null);
	}

	// The wrappers below call the Singular SDK only while SafeDK allows it, and measure each call.
	public static SingularConfig safedk_SingularConfig_init_fb09452a6312d9db804607787b1fa82a(String key, String secret) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/SingularConfig;-><init>(Ljava/lang/String;Ljava/lang/String;)V");
		// Returns null instead of a config when SafeDK disables the SDK.
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return null;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/SingularConfig;-><init>(Ljava/lang/String;Ljava/lang/String;)V");
		SingularConfig config = new SingularConfig(key, secret);
		stats.stopMeasure("Lcom/singular/sdk/SingularConfig;-><init>(Ljava/lang/String;Ljava/lang/String;)V");
		return config;
	}

	public static boolean safedk_Singular_init_03f4c5269ad5e8cb82c965e8d9ec016a(Context context, SingularConfig config) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->init(Landroid/content/Context;Lcom/singular/sdk/SingularConfig;)Z");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return false;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->init(Landroid/content/Context;Lcom/singular/sdk/SingularConfig;)Z");
		boolean initialized = Singular.init(context, config);
		stats.stopMeasure("Lcom/singular/sdk/Singular;->init(Landroid/content/Context;Lcom/singular/sdk/SingularConfig;)Z");
		return initialized;
	}

	public static void safedk_Singular_setCustomUserId_c7de7a7a6e4a4d6ed63466f3433b17f7(String userId) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->setCustomUserId(Ljava/lang/String;)V");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->setCustomUserId(Ljava/lang/String;)V");
		Singular.setCustomUserId(userId);
		stats.stopMeasure("Lcom/singular/sdk/Singular;->setCustomUserId(Ljava/lang/String;)V");
	}

	public static boolean safedk_Singular_eventJSON_7c1de084210d3de9cc319871bacae807(String eventName, JSONObject params) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->eventJSON(Ljava/lang/String;Lorg/json/JSONObject;)Z");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return false;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->eventJSON(Ljava/lang/String;Lorg/json/JSONObject;)Z");
		boolean sent = Singular.eventJSON(eventName, params);
		stats.stopMeasure("Lcom/singular/sdk/Singular;->eventJSON(Ljava/lang/String;Lorg/json/JSONObject;)Z");
		return sent;
	}

	public static boolean safedk_Singular_event_d39f2e8e6e80e7d437a3a00f342c4fa2(String eventName) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->event(Ljava/lang/String;)Z");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return false;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->event(Ljava/lang/String;)Z");
		boolean sent = Singular.event(eventName);
		stats.stopMeasure("Lcom/singular/sdk/Singular;->event(Ljava/lang/String;)Z");
		return sent;
	}

	public static long safedk_Singular_getSessionId_e1eff9d2f464b27b5620e3cd369c0904() {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->getSessionId()J");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return 0L;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->getSessionId()J");
		long sessionId = Singular.getSessionId();
		stats.stopMeasure("Lcom/singular/sdk/Singular;->getSessionId()J");
		return sessionId;
	}

	public static boolean safedk_Singular_revenue_f603f42b8b257d63f3c3f825aa4c79f8(String currency, double amount) {
		Logger.d("Singular|SafeDK: Call> Lcom/singular/sdk/Singular;->revenue(Ljava/lang/String;D)Z");
		if (!DexBridge.isSDKEnabled("net.singular.sdk")) {
			return false;
		}
		StartTimeStats stats = StartTimeStats.getInstance();
		stats.startMeasure("net.singular.sdk", "Lcom/singular/sdk/Singular;->revenue(Ljava/lang/String;D)Z");
		boolean reported = Singular.revenue(currency, amount);
		stats.stopMeasure("Lcom/singular/sdk/Singular;->revenue(Ljava/lang/String;D)Z");
		return reported;
	}

	/**
	 * Connectivity changes need no action here.
	 */
	@Override
	public void onConnectivityChanged() {
	}
}
