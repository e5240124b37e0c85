/*
 * Tests the rewarded-ads service through the messages a host receives, each recorded as "method
 * payload" or read back as payloads per method. The checks cover caching the configured locations
 * one after another, the show flow with its refill, the fallback to default for an unknown
 * location, failures for disabled keys and an empty waterfall, the retry after the caching delay
 * including across pause and resume, and re-reporting every location when connectivity is lost and
 * returns. Each test starts a host from the shared host configuration, in some tests edited first.
 */
package com.privotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.unity3d.ads.UnityAds;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsServiceTest {
    private static final String READY = TTPRewardedAdsServiceImpl.ON_READY;
    private static final String NOT_READY = TTPRewardedAdsServiceImpl.ON_NOT_READY;
    private static final String SHOW_FAILED = TTPRewardedAdsServiceImpl.ON_SHOW_FAILED;

    @Test
    public void locationsCacheOneAfterAnotherAndAShowPaysTheRewardAndRefills() throws Exception {
        TestHost host = new TestHost().startAndResume(TestHost.hostConfiguration());
        TTPRewardedAdsServiceImpl rewardedAds = host.service(TTPRewardedAdsServiceImpl.class);
        // Both locations report ready, default before shop.
        assertEquals(List.of(READY + " {\"location\":\"default\"}", READY + " {\"location\":\"shop\"}"), host.messenger.received());
        assertTrue(rewardedAds.isReady("shop"));

        host.messenger.clear();
        rewardedAds.show("shop");
        TestHost.idle();
        // The shown location is reported ready again right after it is shown, before the reward
        // and close messages.
        assertEquals(List.of(
                TTPRewardedAdsServiceImpl.ON_SHOWN + " {\"location\":\"shop\",\"network\":\"internal-mintegral\"}",
                READY + " {\"location\":\"shop\"}",
                TTPRewardedAdsServiceImpl.ON_REWARD + " {\"amount\":1,\"type\":\"reward\",\"network\":\"internal-mintegral\"}",
                TTPRewardedAdsServiceImpl.ON_CLOSED + " {\"location\":\"shop\",\"network\":\"internal-mintegral\"}"),
                host.messenger.received());
        assertTrue(rewardedAds.isReady("shop"));

        host.messenger.clear();
        // An unknown location falls back to the default location's ad, as the default payload in
        // the shown message proves.
        rewardedAds.show("noSuchLocation");
        TestHost.idle();
        assertEquals("{\"location\":\"default\",\"network\":\"internal-mintegral\"}",
                host.messenger.received(TTPRewardedAdsServiceImpl.ON_SHOWN).get(0));
    }

    @Test
    public void aShowWithNothingLoadedFailsAndADisabledKeyNeverLoads() throws Exception {
        JSONObject configuration = TestHost.hostConfiguration();
        configuration.getJSONObject("additionalConfig").put("rvLocations",
                new JSONArray("[{\"off\":\"disable\"},{\"empty\":\"\"},{\"shop\":\"host-rv-shop-key\"}]"));
        TestHost host = new TestHost().startAndResume(configuration);
        TTPRewardedAdsServiceImpl rewardedAds = host.service(TTPRewardedAdsServiceImpl.class);
        assertEquals(List.of("{\"location\":\"default\"}", "{\"location\":\"shop\"}"), host.messenger.received(READY));
        assertFalse(rewardedAds.isReady("off"));

        // Showing a location that never loaded sends the show-failed message with an empty object.
        rewardedAds.show("off");
        assertEquals(List.of("{}"), host.messenger.received(SHOW_FAILED));

        // With an empty waterfall, no location is ever ready, and showing default fails in the
        // same way.
        configuration.getJSONObject("additionalConfig").put("internalRewardedAdsWaterfall", new JSONArray());
        TestHost empty = new TestHost().startAndResume(configuration);
        assertTrue(empty.messenger.received(READY).isEmpty());
        empty.service(TTPRewardedAdsServiceImpl.class).show("default");
        assertEquals(List.of("{}"), empty.messenger.received(SHOW_FAILED));
    }

    @Test
    public void aFailedLocationIsTriedAgainAfterTheCachingDelay() throws Exception {
        JSONObject configuration = TestHost.hostConfiguration();
        configuration.getJSONObject("additionalConfig").put("internalRewardedAdsWaterfall",
                new JSONArray("[{\"provider\":\"unityads\",\"placementId\":\"rv-unity\",\"cpm\":12.0}]"));
        configuration.getJSONObject("additionalConfig").remove("rvLocations");
        TestHost host = new TestHost().startAndResume(configuration);
        TTPRewardedAdsServiceImpl rewardedAds = host.service(TTPRewardedAdsServiceImpl.class);
        // A zero delay makes the retry due at once, though it still runs on the main thread.
        rewardedAds.getRewardedVideoAdsManager().setRewardedAdsCachingDelay(0);
        host.messenger.clear();

        // With the SDK reported as not initialised, the show fails, marks default not ready and
        // sends not-ready.
        TestHost.setSdkInitialized(UnityAds.class, false);
        rewardedAds.show("default");
        assertEquals(List.of("{\"location\":\"default\"}"), host.messenger.received(NOT_READY));
        assertFalse(rewardedAds.isReady("default"));

        TestHost.setSdkInitialized(UnityAds.class, true);
        // The retry is posted to the main thread, so sleeping the test thread does not run it;
        // that is why the next assert still sees it uncached.
        Thread.sleep(300);
        assertFalse("the delayed cache waits for the main thread", rewardedAds.isReady("default"));
        TestHost.waitFor("the location to be cached again", () -> rewardedAds.isReady("default"));
        assertEquals(List.of("{\"location\":\"default\"}"), host.messenger.received(READY));

        // With a 1000 ms delay the retry is not yet due; a pause and resume with the SDK back must
        // still cache the location that was waiting.
        rewardedAds.getRewardedVideoAdsManager().setRewardedAdsCachingDelay(1000);
        TestHost.setSdkInitialized(UnityAds.class, false);
        rewardedAds.show("default");
        TestHost.idle();
        assertFalse(rewardedAds.isReady("default"));
        host.controller.pause();
        TestHost.setSdkInitialized(UnityAds.class, true);
        host.controller.resume();
        assertTrue("a pause keeps the pending location queued", rewardedAds.isReady("default"));
    }

    @Test
    public void aConnectivityChangeReReportsEveryLocation() throws Exception {
        TestHost host = new TestHost().startAndResume(TestHost.hostConfiguration());
        TTPRewardedAdsServiceImpl rewardedAds = host.service(TTPRewardedAdsServiceImpl.class);
        ConnectivityManager connectivity = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Robolectric Network with id 1 is passed to the registered callbacks.
        Network network = ShadowNetwork.newInstance(1);
        host.messenger.clear();

        // Losing the network on every registered callback must report each location as not ready,
        // in configured order.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        assertEquals(List.of("{\"location\":\"default\"}", "{\"location\":\"shop\"}"), host.messenger.received(NOT_READY));
        assertFalse(rewardedAds.isReady("default"));
        rewardedAds.show("default");
        assertEquals(List.of("{}"), host.messenger.received(SHOW_FAILED));

        // When the network comes back, both locations are cached and reported ready again.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(List.of("{\"location\":\"default\"}", "{\"location\":\"shop\"}"), host.messenger.received(READY));
        assertTrue(rewardedAds.isReady("default"));
    }
}
