/*
 * Passes one consent decision to several ad SDKs' privacy settings, using either a GDPR path or a
 * CCPA path. setConsent is the entry point and chooses the path from TTPConsentData. On the GDPR
 * path, each per-network setter calls its SDK and then forwardConsentMode, which reports the same
 * flags to the shared Analytics instance. The CCPA setters only call their SDKs and log nothing to
 * analytics.
 */
package com.privotec.ttplugins.adproviders

import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.ads.mediation.inmobi.InMobiConsent
import com.ironsource.mediationsdk.IronSource
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.unity3d.ads.metadata.MetaData
import com.vungle.mediation.VungleConsent
import com.vungle.warren.Vungle

import org.json.JSONException
import org.json.JSONObject

/**
 * mAnalytics holds the Analytics passed to the constructor. It is assigned in init and used only
 * by forwardConsentMode.
 */
class TTPForwardConsent internal constructor(analytics: Analytics) {
    private val TAG = "TTPForwardConsent"
    private var mAnalytics: Analytics

    private fun checkIfServiceExists(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Exactly one path runs. When isCcpaJurisdiction is true, isUA, isInEU and version are
     * ignored; for example, a CCPA user with isInEU=true still gets only the CCPA calls.
     */
    internal fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")
        if (consentData.isCcpaJurisdiction) {
            setConsentCCPA(context, consentData.gotConsent)
        } else {
            setConsentGDPR(
                context,
                consentData.gotConsent,
                consentData.isUA,
                consentData.isInEU,
                consentData.version
            )
        }
    }

    /**
     * Six SDKs are updated, each followed by its own analytics event. A seventh event is then sent
     * for "admob" with no SDK call, so each GDPR call logs seven forwardConsentMode events.
     */
    private fun setConsentGDPR(
        context: Context,
        gotConsent: Boolean,
        isUA: Boolean,
        isInEU: Boolean,
        version: String?
    ) {
        Log.d(TAG, "setConsentGDPR:: ")
        setConsentApplovin(context, gotConsent, isUA, isInEU)
        setConsentIronSource(gotConsent, isUA, isInEU)
        setConsentVungle(gotConsent, isUA, version, isInEU)
        setConsentMintegral(context, gotConsent, isUA, isInEU)
        setConsentInMobi(gotConsent, isUA, isInEU)
        setConsentUnityAds(context, gotConsent, isUA, isInEU)
        forwardConsentMode("admob", gotConsent, isUA, isInEU)
    }

    /**
     * If building the JSON throws, the stack trace is printed and no event is logged; the
     * exception is not rethrown. The arguments 1, false and true are passed to logEvent unchanged
     * for every provider.
     */
    private fun forwardConsentMode(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        try {
            val json = JSONObject()
            json.put("adNetwork", provider)
            json.put("isConsentRequired", isInEU)
            json.put("isUnderAge", isUA)
            json.put("requestPersonalizedAds", gotConsent)
            mAnalytics.logEvent(1, "forwardConsentMode", json, false, true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * This path skips AppLovin and InMobi, which only receive settings on the GDPR path, and sends
     * no analytics events.
     */
    private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentFacebookCCPA(gotConsent)
        setConsentIronSourceCCPA(gotConsent)
        setConsentVungleCCPA(gotConsent)
        setConsentMintegralCCPA(gotConsent, context)
        setConsentUnityAdsCCPA(context, gotConsent)
    }

    private fun setConsentApplovin(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentApplovin gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        // AppLovin is the only SDK here that receives isUA, as its age-restricted flag. isInEU
        // only reaches the analytics event.
        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context)
        forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }

    private fun setConsentIronSource(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentIronSource gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        // IronSource receives only the consent boolean; isUA and isInEU go only to analytics.
        IronSource.setConsent(gotConsent)
        forwardConsentMode("ironsource", gotConsent, isUA, isInEU)
    }

    private fun setConsentVungle(gotConsent: Boolean, isUA: Boolean, version: String?, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentVungle gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        // A null version falls back to "1.0", so the Vungle call always gets a non-null string.
        VungleConsent.updateConsentStatus(if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, version ?: "1.0")
        forwardConsentMode("vungle", gotConsent, isUA, isInEU)
    }

    private fun setConsentUnityAds(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentUnityAds gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        val metaData = MetaData(context)
        // The GDPR key is "gdpr.consent", while the CCPA path writes "privacy.consent"; commit()
        // must follow set() for the value to be written through MetaData.
        metaData.set("gdpr.consent", gotConsent)
        metaData.commit()
        forwardConsentMode("unityads", gotConsent, isUA, isInEU)
    }

    private fun setConsentInMobi(gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentInMobi gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        // The object is created outside the try block, so if a put fails, a partly filled object
        // is still passed to InMobiConsent. "gdpr" is written as the string "1", not a number.
        val json = JSONObject()
        try {
            json.put("gdpr_consent_available", gotConsent)
            json.put("gdpr", "1")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        InMobiConsent.updateGDPRConsent(json)
        forwardConsentMode("inmobi", gotConsent, isUA, isInEU)
    }

    private fun setConsentMintegral(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(
            TAG,
            "setConsentMintegral gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + (if (isUA) "YES" else "NO")
        )
        // Maps the boolean to the integer status Mintegral expects: true becomes 1 and false
        // becomes 0.
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, if (gotConsent) 1 else 0)
        forwardConsentMode("mintegral", gotConsent, isUA, isInEU)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Consent clears the options with an empty array. Refusal passes the "LDU" option with the
        // arguments 1 and 1000 as written.
        if (gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf())
        } else {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    private fun setConsentIronSourceCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // The value is inverted: consent given sends "NO" for do_not_sell, and refusal sends
        // "YES".
        IronSource.setMetaData("do_not_sell", if (gotConsent) "NO" else "YES")
    }

    private fun setConsentVungleCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentVungleCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        Vungle.updateCCPAStatus(if (gotConsent) Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
    }

    private fun setConsentUnityAdsCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        val metaData = MetaData(context)
        metaData.set("privacy.consent", gotConsent)
        metaData.commit()
    }

    private fun setConsentMintegralCCPA(gotConsent: Boolean, context: Context) {
        Log.d(TAG, "setConsentMintegralCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Also inverted: gotConsent=false sets the do-not-track status to true.
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, gotConsent.not())
    }

    private fun sendConsentEvent(provider: String, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {}

    init {
        mAnalytics = analytics
    }
}
