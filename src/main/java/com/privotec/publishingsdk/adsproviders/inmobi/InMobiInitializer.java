/*
 * Builds a GDPR consent JSON object from the consent service and hands it to the InMobi SDK. The
 * SDK is initialized once through a lazily created singleton; after that, init only pushes consent
 * updates. The static setConsent always sends an update and never touches the init flag. Both SDK
 * calls go through static wrappers that skip the call when the SDK is disabled and time it
 * otherwise.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInitializer {
    private static final String TAG = InMobiInitializer.class.getSimpleName();

    /**
     * Created on first use by instance() and shared for the rest of the process.
     */
    private static InMobiInitializer mInstance;
    /**
     * Guarded by this instance's lock and set before the SDK init call, so later init calls only
     * update consent.
     */
    private boolean didInit = false;

    private InMobiInitializer() {
    }


    public static InMobiInitializer instance() {

        // The outer test skips locking once the instance exists; the inner test stops two racing
        // threads from each creating one.
        if (mInstance == null) {

            synchronized (InMobiInitializer.class) {

                if (mInstance == null) {
                    mInstance = new InMobiInitializer();
                }
            }
        }

        return (mInstance);
    }

    public void init(Activity activity, String accountID) {
        try {
            JSONObject consentObject = new JSONObject();
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            // gdpr is sent as 1 inside the EU and 0 otherwise, while the consent flag is sent as
            // the string "true" or "false", not as a boolean.
            consentObject.put("gdpr", ((consentInstructor.isInEU()) ? 1 : 0));
            consentObject.put("gdpr_consent_available", (consentInstructor.shouldConsent("inmobi") ? "true" : "false"));

            // The consent object is rebuilt on every call, so a repeat call after initialization
            // forwards current consent to the SDK.
            if (didInit) {
                safedk_InMobiSdk_updateGDPRConsent_edb9801a993627f199785d045c701b6c(consentObject);
            } else {

                synchronized (this) {

                    // Re-checked under the lock, so a thread that loses the race sends nothing,
                    // not even its consent object.
                    if (!didInit) {
                        // Set before initializing, so if the SDK call throws, later calls still
                        // take the update branch rather than retrying init.
                        didInit = true;
                        Log.v(TAG, "init:: accountId = " + accountID);
                        safedk_InMobiSdk_init_ff98dd5b102107aaa2a72a34560904c8(activity, accountID, consentObject);
                    }
                }
            }
        } catch (JSONException e) {
            // When building the JSON fails, neither init nor update runs.
            e.printStackTrace();
        }
    }

    public static void setConsent(Activity activity) {
        try {
            JSONObject consentObject = new JSONObject();
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            consentObject.put("gdpr", ((consentInstructor.isInEU()) ? 1 : 0));
            consentObject.put("gdpr_consent_available", (consentInstructor.shouldConsent("inmobi") ? "true" : "false"));
            // Runs whether or not init has happened.
            safedk_InMobiSdk_updateGDPRConsent_edb9801a993627f199785d045c701b6c(consentObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Calls InMobiSdk.init only when the SDK is enabled, measuring its start time
    public static void safedk_InMobiSdk_init_ff98dd5b102107aaa2a72a34560904c8(Context context, String accountId, JSONObject consentObject) {
        Logger.d("inMobi|SafeDK: Call> Lcom/inmobi/sdk/InMobiSdk;->init(Landroid/content/Context;Ljava/lang/String;Lorg/json/JSONObject;)V");
        // When the SDK is disabled, this returns before any timing starts.
        if (!DexBridge.isSDKEnabled("com.inmobi")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        // Timing covers only the SDK call; if that call throws, stopMeasure is not reached.
        instance.startMeasure("com.inmobi",
                "Lcom/inmobi/sdk/InMobiSdk;->init(Landroid/content/Context;Ljava/lang/String;Lorg/json/JSONObject;)V");
        InMobiSdk.init(context, accountId, consentObject);
        instance.stopMeasure("Lcom/inmobi/sdk/InMobiSdk;->init(Landroid/content/Context;Ljava/lang/String;Lorg/json/JSONObject;)V");
    }

    // Calls InMobiSdk.updateGDPRConsent only when the SDK is enabled, measuring its time
    public static void safedk_InMobiSdk_updateGDPRConsent_edb9801a993627f199785d045c701b6c(JSONObject consentObject) {
        Logger.d("inMobi|SafeDK: Call> Lcom/inmobi/sdk/InMobiSdk;->updateGDPRConsent(Lorg/json/JSONObject;)V");
        if (!DexBridge.isSDKEnabled("com.inmobi")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.inmobi", "Lcom/inmobi/sdk/InMobiSdk;->updateGDPRConsent(Lorg/json/JSONObject;)V");
        InMobiSdk.updateGDPRConsent(consentObject);
        instance.stopMeasure("Lcom/inmobi/sdk/InMobiSdk;->updateGDPRConsent(Lorg/json/JSONObject;)V");
    }
}
