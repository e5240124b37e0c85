/*
 * Exercises the custom waterfall ad stack under Robolectric through a test host started from the
 * host configuration or an edited copy of it. Interstitial and rewarded ads are taken from the ads
 * manager and observed through a listener that turns each callback into a line of text. The
 * adapters helper lists the networks tried, in order. The tests cover which networks initialize
 * for given credentials, fallback along a waterfall, every network's adapters end to end, single
 * use of a loaded ad, the two ad kinds that never load, and the mapping of numeric precision
 * codes.
 */
package com.privotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.privotec.adsmanager.TTPCustomAdapterInitializationStatus;
import com.privotec.adsmanager.TTPPrecisionType;
import com.privotec.adsmanager.customWaterfall.TTPCustomNetworkTypes;
import com.privotec.adsmanager.customWaterfall.TTPCustomProviderData;
import com.privotec.adsmanager.customWaterfall.TTPCustomWaterfallImpl;
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallInterstitialDelegate;
import com.privotec.adsmanager.customWaterfall.delegates.TTPCustomWaterfallRvAdDelegate;
import com.privotec.adsmanager.customWaterfall.networks.applovin.TTPAppLovinInterImpl;
import com.privotec.adsmanager.customWaterfall.networks.mintegral.TTPMintegralInterImpl;
import com.privotec.adsmanager.customWaterfall.networks.mintegral.TTPMintegralRvImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAppOpenAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAd;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomWaterfallTest {
    @Test
    public void allFiveNetworksReportAndOnesWithoutCredentialsStayOutOfTheWaterfalls() throws Exception {
        JSONObject configuration = TestHost.hostConfiguration();
        // Removing unityGameId and blanking ironSourceAppKey leaves those two networks without
        // credentials, while the other three keep theirs.
        configuration.getJSONObject("additionalConfig").remove("unityGameId");
        configuration.getJSONObject("additionalConfig").put("ironSourceAppKey", "");
        TestHost host = new TestHost().start(configuration);

        final List<String> statuses = new ArrayList<>();
        // Clearing at the start of each call means only the statuses from the last call are
        // asserted.
        new TTPCustomWaterfallImpl(host.serviceManager.getServiceMap()).initNetworks(reported -> {
            statuses.clear();
            for (TTPCustomAdapterInitializationStatus status : reported) {
                statuses.add(status.getNetwork().getProvider() + "=" + status.getStatus());
            }
            return Unit.INSTANCE;
        });
        // Five statuses in a fixed order, false exactly for the two networks whose credentials
        // were removed.
        assertEquals(List.of("mintegral=true", "applovin=true", "ironsource=false", "unityads=false", "yandex=true"), statuses);

        RecordingListener listener = new RecordingListener();
        TTPInterstitialAd interstitial = host.service(TTPAdsManager.class).getInterstitialAd();
        interstitial.setAdListener(listener);
        interstitial.loadAd("inter-key");
        // The load succeeds on applovin and the adapter list holds only that network. With the
        // full configuration unityads is tried first, but here it is not tried at all.
        assertEquals(List.of("loaded internal-applovin"), listener.events);
        assertEquals(List.of("Applovin"), adapters(interstitial));
    }

    @Test
    public void interstitialLoadsTheFirstUsableEntryAndShows() throws Exception {
        TestHost host = new TestHost().start(TestHost.hostConfiguration());
        RecordingListener listener = new RecordingListener();
        TTPInterstitialAd interstitial = host.service(TTPAdsManager.class).getInterstitialAd();
        interstitial.setAdListener(listener);

        // Showing before any load produces no callback at all, not even a show failure.
        interstitial.show(host.activity());
        assertTrue(listener.events.isEmpty());

        interstitial.loadAd("inter-key");
        assertTrue(interstitial.isLoaded());
        // With every network configured, the first entry, unityads, loads and no other adapter is
        // asked.
        assertEquals(List.of("UnityAds"), adapters(interstitial));

        interstitial.show(host.activity());
        // A show reports display, revenue, impression and close, with the revenue arriving before
        // the impression.
        assertEquals(List.of("loaded internal-unity", "shown", "revenue 0.01 USD PUBLISHER_PROVIDED", "impression", "closed"),
                listener.events);
    }

    @Test
    public void interstitialFallsBackOnALoadFailureAndFailsWhenEveryNetworkFailed() throws Exception {
        TestHost host = new TestHost().start(TestHost.hostConfiguration());
        RecordingListener listener = new RecordingListener();
        TTPInterstitialAd interstitial = host.service(TTPAdsManager.class).getInterstitialAd();
        interstitial.setAdListener(listener);
        // Marks the UnityAds SDK as not initialized, so its loads fail.
        TestHost.setSdkInitialized(UnityAds.class, false);

        interstitial.loadAd("inter-key");
        assertEquals(List.of("loaded internal-applovin"), listener.events);
        // The unityads failure never reaches the listener. The waterfall moves on to applovin, and
        // only that success is seen, while the adapter list records both attempts.
        assertEquals(List.of("UnityAds", "Applovin"), adapters(interstitial));

        JSONObject configuration = TestHost.hostConfiguration();
        // Three unityads entries, the middle one with an empty placement id.
        configuration.getJSONObject("additionalConfig").put("internalInterstitialWaterfall", new JSONArray(
                "[{\"provider\":\"unityads\",\"placementId\":\"inter-a\"},{\"provider\":\"unityads\",\"placementId\":\"\"},"
                        + "{\"provider\":\"unityads\",\"placementId\":\"inter-b\"}]"));
        TestHost onlyUnity = new TestHost().start(configuration);
        TestHost.setSdkInitialized(UnityAds.class, false);
        RecordingListener failing = new RecordingListener();
        TTPInterstitialAd unityInterstitial = onlyUnity.service(TTPAdsManager.class).getInterstitialAd();
        unityInterstitial.setAdListener(failing);
        unityInterstitial.loadAd("inter-key");
        // A single failure event covers the whole waterfall once every entry has failed; it names
        // network "internal-unknown" and gives the SDK's message.
        assertEquals(List.of("failed internal-unknown SDK not initialized"), failing.events);
        // Two attempts for three entries: the entry with the empty placement id is skipped.
        assertEquals(List.of("UnityAds", "UnityAds"), adapters(unityInterstitial));
        assertFalse(unityInterstitial.isLoaded());

        TestHost.setSdkInitialized(UnityAds.class, true);
        unityInterstitial.loadAd("inter-key");
        // The same ad object loads once the SDK is ready, so a failed waterfall can be retried;
        // its second event is the success.
        assertEquals("loaded internal-unity", failing.events.get(1));
    }

    @Test
    public void everyNetworksAdaptersLoadShowAndReward() throws Exception {
        // For each network: the provider name, the network name the listener should see, and the
        // expected reward as amount and type. For example, mintegral pays "1 reward", while
        // ironsource and unityads pay 0 with type "NA".
        String[][] networks = {
                {"mintegral", "internal-mintegral", "1 reward"},
                {"applovin", "internal-applovin", "1 NA"},
                {"ironsource", "internal-ironsource", "0 NA"},
                {"unityads", "internal-unity", "0 NA"},
                {"yandex", "internal-yandex", "1 NA"}};
        for (String[] network : networks) {
            JSONObject additionalConfig = TestHost.hostConfiguration().getJSONObject("additionalConfig");
            // cpm 2.0 for the interstitial and 4.0 for the rewarded ad. The reported revenue per
            // impression is cpm divided by 1000, so 0.002 and 0.004 below.
            additionalConfig.put("internalInterstitialWaterfall", new JSONArray()
                    .put(new JSONObject().put("provider", network[0]).put("placementId", "inter-" + network[0]).put("cpm", 2.0)));
            additionalConfig.put("internalRewardedAdsWaterfall", new JSONArray()
                    .put(new JSONObject().put("provider", network[0]).put("placementId", "rv-" + network[0]).put("cpm", 4.0)));
            additionalConfig.remove("rvLocations");
            // Each network gets a fresh host built only from the edited additionalConfig.
            TestHost host = new TestHost().start(new JSONObject().put("additionalConfig", additionalConfig));
            TTPAdsManager adsManager = host.service(TTPAdsManager.class);

            RecordingListener interstitialEvents = new RecordingListener();
            TTPInterstitialAd interstitial = adsManager.getInterstitialAd();
            interstitial.setAdListener(interstitialEvents);
            interstitial.loadAd("inter-key");
            interstitial.show(host.activity());
            TestHost.idle();
            // The provider name is the assertion message, so a failure names the network under
            // test.
            assertEquals(network[0], List.of("loaded " + network[1], "shown", "revenue 0.002 USD PUBLISHER_PROVIDED", "impression", "closed"),
                    interstitialEvents.events);
            // A shown ad is used up: isLoaded is false after the close.
            assertFalse(network[0], interstitial.isLoaded());

            RecordingListener rewardedEvents = new RecordingListener();
            List<String> rewards = new ArrayList<>();
            TTPRewardedAd rewarded = adsManager.getRewardedAd();
            rewarded.setAdListener(rewardedEvents);
            rewarded.loadAd("rv-key");
            // The reward's third argument is recorded as the network, so mintegral's expected text
            // is "1 reward internal-mintegral".
            rewarded.show(host.activity(), (amount, type, rewardNetwork) -> rewards.add(amount + " " + type + " " + rewardNetwork));
            TestHost.idle();
            assertEquals(network[0], List.of(network[2] + " " + network[1]), rewards);
            assertEquals(network[0], List.of("loaded " + network[1], "shown", "revenue 0.004 USD PUBLISHER_PROVIDED", "impression", "closed"),
                    rewardedEvents.events);
            assertFalse(network[0], rewarded.isLoaded());
        }
    }

    @Test
    public void adaptersShowALoadedAdOnceAndReportAMissingMintegralAdUnit() throws Exception {
        JSONObject configuration = TestHost.hostConfiguration();
        configuration.getJSONObject("additionalConfig").remove("mintegralInterAdUnit");
        configuration.getJSONObject("additionalConfig").remove("mintegralRvAdUnit");
        TestHost host = new TestHost().start(configuration);
        TTPServiceManager.ServiceMap serviceMap = host.serviceManager.getServiceMap();
        List<String> calls = new ArrayList<>();
        // One dynamic proxy implements both delegate interfaces and records the name of each
        // method called on it.
        Object delegate = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TTPCustomWaterfallInterstitialDelegate.class, TTPCustomWaterfallRvAdDelegate.class},
                (proxy, method, arguments) -> {
                    calls.add(method.getName());
                    return null;
                });
        TTPCustomWaterfallInterstitialDelegate interstitialDelegate = (TTPCustomWaterfallInterstitialDelegate) delegate;

        // An applovin interstitial adapter built directly from the service map, the recording
        // delegate and its provider data.
        TTPAppLovinInterImpl appLovin = new TTPAppLovinInterImpl(serviceMap, interstitialDelegate,
                new TTPCustomProviderData("inter-applovin", 8.0f, TTPCustomNetworkTypes.AppLovin));
        appLovin.load();
        appLovin.show();
        appLovin.show();
        // A load, then one successful show that displays and hides, then a second show that fails:
        // a loaded ad shows only once.
        assertEquals(List.of("didLoad", "didDisplay", "didHide", "didFailToDisplay"), calls);

        calls.clear();
        // The mintegral ad units were removed from the configuration above, so both mintegral
        // adapters fail.
        TTPCustomProviderData mintegral = new TTPCustomProviderData("mintegral", 5.0f, TTPCustomNetworkTypes.Mintegral);
        TTPMintegralInterImpl mintegralInterstitial = new TTPMintegralInterImpl(serviceMap, interstitialDelegate, mintegral);
        mintegralInterstitial.load();
        mintegralInterstitial.show();
        TTPMintegralRvImpl mintegralRewarded = new TTPMintegralRvImpl(serviceMap, interstitialDelegate,
                (TTPCustomWaterfallRvAdDelegate) delegate, mintegral);
        mintegralRewarded.load();
        mintegralRewarded.show();
        // Each mintegral adapter fails its load and then its show, interstitial first, then
        // rewarded. The rewarded adapter gets both delegates, which are the same proxy here, so
        // all calls land in one list.
        assertEquals(List.of("didFailedToLoad", "didFailToDisplay", "didFailedToLoad", "didFailToDisplay"), calls);
    }

    @Test
    public void appOpenAndRewardedInterstitialAdsNeverLoad() throws Exception {
        TestHost host = new TestHost().start(TestHost.hostConfiguration());
        TTPAppOpenAd appOpen = host.service(TTPAdsManager.class).getAppOpenAd();
        appOpen.loadAd(host.activity(), "app-open-key");
        appOpen.show(host.activity());
        // Neither the load nor the show makes the app open ad ready.
        assertFalse(appOpen.isLoaded());

        TTPRewardedAd rewardedInterstitial = host.service(TTPAdsManager.class).getRewardedInterstitialAd();
        rewardedInterstitial.loadAd("rewarded-interstitial-key");
        List<String> rewards = new ArrayList<>();
        rewardedInterstitial.show(host.activity(), (amount, type, network) -> rewards.add(network));
        assertFalse(rewardedInterstitial.isLoaded());
        // The rewarded interstitial never loads, and its show grants no reward.
        assertTrue(rewards.isEmpty());
    }

    @Test
    public void admobPrecisionMapsOneTwoThreeAndAnythingElse() {
        // Called on the unknown constant: 1, 2 and 3 map to ESTIMATED, PUBLISHER_PROVIDED and
        // PRECISE, while 0 and 7 fall to UNKNOWN.
        TTPPrecisionType precision = TTPPrecisionType.unknown;
        assertEquals("ESTIMATED", precision.admobPrecision(1));
        assertEquals("PUBLISHER_PROVIDED", precision.admobPrecision(2));
        assertEquals("PRECISE", precision.admobPrecision(3));
        assertEquals("UNKNOWN", precision.admobPrecision(0));
        assertEquals("UNKNOWN", precision.admobPrecision(7));
    }

    /**
     * Takes the first element of each adapter response, giving the network names in the order they
     * were tried.
     */
    private static List<String> adapters(TTPAd ad) {
        List<String> names = new ArrayList<>();
        for (Pair<String, Long> response : ad.getAdapterResponseInfo()) {
            names.add(response.first);
        }
        return names;
    }

    /**
     * Turns each interstitial callback into one line of text; onLoaded ignores the revenue and
     * records the ad's network name.
     */
    static class RecordingListener implements TTPInterstitialAdListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onLoaded(TTPAd ad, Double revenue) {
            events.add("loaded " + ad.getAdNetwork());
        }

        @Override
        public void onFailedToLoad(TTPAd ad, String errorMsg) {
            events.add("failed " + ad.getAdNetwork() + " " + errorMsg);
        }

        @Override
        public void onShown(TTPAd ad) {
            events.add("shown");
        }

        @Override
        public void onClosed(TTPAd ad) {
            events.add("closed");
        }

        @Override
        public void onImpression(TTPAd ad) {
            events.add("impression");
        }

        @Override
        public void onClick(TTPAd ad) {
            events.add("click");
        }

        @Override
        public void onILRDDataReceived(TTPAd ad, TTPILRDData ilrd) {
            // The float revenue prints in its shortest form, so 0.002f reads "0.002".
            events.add("revenue " + ilrd.getRevenue() + " " + ilrd.getCurrency() + " " + ilrd.getPrecision());
        }

        @Override
        public void onShowFailed(String errorMsg) {
            events.add("show failed " + errorMsg);
        }
    }
}
