/*
 * Drives banner providers under Robolectric on a fixed 411 by 891 dp xhdpi screen. The first test
 * checks the size rules through the provider the test host registers. The second builds an
 * AdmobBannersProvider over a recording banner served by a banner-only ads manager. It then calls
 * the banner's callbacks by hand and compares what the banner, the host listener and the analytics
 * recorder received, in order.
 */
package com.privotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal;
import com.privotec.ttplugins.adproviders.banners.AdmobBannersProvider;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdSize;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannerAdListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * xhdpi means density 2.0, so every dp height below doubles in pixels, and the landscape width is
 * the 891 dp side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class BannersProviderTest {
    @Test
    public void sizesAreAdaptiveInPortraitAndGenericInLandscape() throws Exception {
        TestHost host = new TestHost();
        TestHost.RecordingAnalytics analytics = new TestHost.RecordingAnalytics(false);
        host.services.addService(Analytics.class, analytics);
        host.startAndResume(TestHost.hostConfiguration());
        TTPBannersAdProvider banners = host.service(TTPBannersAdProvider.class);

        banners.calculateBannerSizes(false);
        // The expected adaptive height comes straight from the AdSize helper for a 411 dp width,
        // so the test holds for whatever height it returns.
        int adaptiveHeight = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(host.activity(), 411).getHeight();
        assertEquals(new Pair<>(411, adaptiveHeight), banners.getRealBannerSize());
        // House ads take the generic 320x50 because 411 dp is narrower than 728.
        assertEquals(new Pair<>(320, 50), banners.getHouseAdsBannerSize());
        // The pixel height follows the real banner, not the house ad: adaptiveHeight dp times 2.0.
        assertEquals(adaptiveHeight * 2, banners.getHeightInPixels());

        banners.calculateBannerSizes(true);
        // In landscape the 891 dp side is at least 728, so both sizes become 728x90 and the pixel
        // height is 90 times 2, which is 180.
        assertEquals(new Pair<>(728, 90), banners.getRealBannerSize());
        assertEquals(new Pair<>(728, 90), banners.getHouseAdsBannerSize());
        assertEquals(180, banners.getHeightInPixels());

        // The key is set before init; the second test shows that init without a key does nothing.
        banners.setAdKey("banner-key");
        banners.initBanners();
        banners.requestBanner();
        TestHost.idle();
        assertTrue(banners.isInitialized());
        assertNotNull(banners.getAdView());
        // The recorder is built with false here, where the second test uses true, and in this run
        // no event is recorded through init and request.
        assertTrue(analytics.events.isEmpty());
    }

    @Test
    public void initRequestImpressionsClicksAndLifeCycleReachTheBannerAndTheHost() throws Exception {
        TestHost host = new TestHost();
        TestHost.RecordingAnalytics analytics = new TestHost.RecordingAnalytics(true);
        host.services.addService(Analytics.class, analytics);
        host.startAndResume(TestHost.hostConfiguration());
        // The provider is built by hand over the host's services, after the banner-only ads
        // manager was added, and the later assertions show it uses that recording banner.
        RecordingBannerAd banner = new RecordingBannerAd(host.activity());
        host.services.addService(TTPAdsManager.class, new BannerOnlyAdsManager(banner));
        AdmobBannersProvider provider = new AdmobBannersProvider(host.services,
                (TTPAdProviderInternal) host.service(TTPAdProvider.class));
        RecordingBannersListener hostListener = new RecordingBannersListener();
        provider.setListener(hostListener);
        // Landscape sizes are computed first, so the banner should receive the 728-wide size
        // checked below.
        provider.calculateBannerSizes(true);

        // Without an ad key, init leaves the provider uninitialized and never sets a listener on
        // the banner.
        provider.initBanners();
        TestHost.idle();
        assertFalse(provider.isInitialized());
        assertNull(banner.listener);

        provider.setAdKey("banner-key");
        provider.initBanners();
        TestHost.idle();
        assertTrue(provider.isInitialized());
        assertEquals("banner-key", banner.adUnitId);
        assertEquals(728, banner.adSize.getWidth());
        // Activity pause and resume reach the banner in the same order, which makes them events 0
        // and 1.
        host.controller.pause();
        host.controller.resume();
        assertEquals(List.of("pause", "resume"), banner.events);

        provider.requestBanner();
        // requestBanner loads with the key set earlier and logs one "Ad Request" event tagged with
        // the ad type.
        assertEquals("load banner-key", banner.events.get(2));
        assertEquals(List.of("{\"adType\":\"BANNERS\"}"), analytics.logged("Ad Request"));

        // Calling the listener that initBanners installed on the banner simulates the network's
        // load callback.
        banner.listener.onLoaded(banner, null);
        // Loading logs "Ad Loaded Info" and "Ad Ready" once each but no impression yet.
        assertTrue(analytics.logged("Banner Ad Impression").isEmpty());
        assertEquals(1, analytics.logged("Ad Loaded Info").size());
        assertEquals(1, analytics.logged("Ad Ready").size());
        provider.notifyShow();
        // Two shows reach the banner twice but log only one impression, carrying the banner's
        // network name.
        provider.notifyShow();
        assertEquals(List.of("{\"adProvider\":\"test-network\"}"), analytics.logged("Banner Ad Impression"));

        banner.listener.onClick(banner);
        // Revenue of 0.5 USD becomes a custom_ad_impression analytics event and, with its
        // precision added, a fuller ILRD object for the host listener.
        banner.listener.onILRDDataReceived(banner, new TTPILRDData(0.5f, "USD", "PRECISE"));
        assertEquals(List.of("{\"adProvider\":\"test-network\"}"), analytics.logged("Banner Ad Click"));
        assertEquals(List.of("{\"ad_format\":\"BANNERS\",\"ad_source\":\"test-network\",\"value\":0.5,\"currency\":\"USD\"}"),
                analytics.logged("custom_ad_impression"));
        // The host listener sees the load, the click and the revenue, in that order; the two shows
        // produce no opened or impression event for it.
        assertEquals(List.of("loaded test-network", "clicked",
                "ilrd {\"adType\":\"BANNERS\",\"network\":\"test-network\",\"revenue\":0.5,\"currency\":\"USD\",\"precision\":\"PRECISE\"}"),
                hostListener.events);

        provider.notifyHide();
        // The banner's full call history: pause, resume, load, two shows and a hide.
        assertEquals(List.of("pause", "resume", "load banner-key", "show", "show", "hide"), banner.events);
        assertSame(banner.view, provider.getAdView());
        // The show parameters carry the ad type and the network of the loaded banner.
        JSONObject showParameters = provider.getAdShowEventParameters();
        assertEquals("BANNERS", showParameters.getString("adType"));
        assertEquals("test-network", showParameters.getString("adNetwork"));
    }

    /**
     * Records each call as text and answers with fixed values: network "test-network", adaptive
     * size 411x64 and isLoaded false.
     */
    static class RecordingBannerAd implements TTPBannerAd {
        final List<String> events = new ArrayList<>();
        final View view;
        TTPBannerAdListener listener;
        TTPAdSize adSize;
        String adUnitId;

        RecordingBannerAd(android.content.Context context) {
            view = new View(context);
        }

        @Override public void loadAd(String key) { events.add("load " + key); }
        @Override public View getAdView() { return view; }
        @Override public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
        @Override public void setAdSize(TTPAdSize adSize) { this.adSize = adSize; }
        @Override public void setListener(TTPBannerAdListener listener) { this.listener = listener; }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public Pair<Integer, Integer> getAdaptiveBannerSize() { return new Pair<>(411, 64); }
        @Override public void notifyShow() { events.add("show"); }
        @Override public void notifyHide() { events.add("hide"); }
        @Override public String getAdNetwork() { return "test-network"; }
        @Override public List<Pair<String, Long>> getAdapterResponseInfo() { return new ArrayList<>(); }
        @Override public String getAdSourceInstanceId() { return "NA"; }
        @Override public String getMediationAbTestName() { return "NA"; }
        @Override public String getMediationGroupName() { return "NA"; }
        @Override public String getAbTestVariantName() { return "NA"; }
        @Override public String maxAdFormat() { return null; }
        @Override public String maxAdUnitId() { return null; }
        @Override public String maxNetworkName() { return null; }
        @Override public boolean isLoaded() { return false; }
    }

    /**
     * Serves only the given banner; every other ad kind is null.
     */
    static class BannerOnlyAdsManager implements TTPAdsManager {
        private final TTPBannerAd banner;

        BannerOnlyAdsManager(TTPBannerAd banner) {
            this.banner = banner;
        }

        @Override public TTPBannerAd getBannerAd() { return banner; }
        @Override public TTPInterstitialAd getInterstitialAd() { return null; }
        @Override public TTPRewardedAd getRewardedAd() { return null; }
        @Override public TTPAppOpenAd getAppOpenAd() { return null; }
        @Override public TTPRewardedAd getRewardedInterstitialAd() { return null; }
    }

    /**
     * Records host-facing banner events as text, in the order they arrive.
     */
    static class RecordingBannersListener implements TTPBannersListener {
        final List<String> events = new ArrayList<>();

        @Override public void onAdLoaded(String adNetwork) { events.add("loaded " + adNetwork); }
        @Override public void onAdFailedToLoad(String error) { events.add("failed " + error); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdImpression() { events.add("impression"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onILRD(JSONObject ilrdParams) { events.add("ilrd " + ilrdParams); }
    }
}
