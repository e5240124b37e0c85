/*
 * Tests the native campaign feature against a local HTTP server that is started on a free port for
 * each test. The server answers config, zipped-video and impression requests and logs every
 * request path. Each test builds a host configuration whose nativeCampaign block points at that
 * server, starts a host, and usually waits until the is-ready message reaches the host's
 * messenger. The checks cover download and unzipping into the cache, caching of the served config,
 * display pacing by session, counters, analytics and popup pause or resume on shown, clicked and
 * hidden events, the click target, and shutdown through disableAds or a no-ads purchase.
 */
package com.privotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.privotec.ttplugins.tt_plugins_native_campaign.unity.TTPUnityNativeCampaignDelegate;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCampaignTest {
    /**
     * The host method name that startedAndReady waits for.
     */
    private static final String IS_READY = TTPUnityNativeCampaignDelegate.ON_IS_READY;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; null
     * makes the config path answer 404.
     */
    private volatile String servedConfig;
    /**
     * The handler thread appends to this list, so impressionRequest iterates it while holding the
     * list's own lock, as synchronizedList requires.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        // Port 0 binds any free port, and url() reads the real port back from getAddress(); a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.add(path);
            byte[] body = null;
            // The config is served only when a test has set servedConfig; otherwise the answer is
            // 404, so the bundled configuration has to be used.
            if (path.startsWith("/native-campaign/google/") && servedConfig != null) {
                body = servedConfig.getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/videos/") && !path.startsWith("/videos/missing")) {
                body = zippedVideo(path.substring("/videos/".length(), path.indexOf(".zip")));
            } else if (path.startsWith("/impression")) {
                body = "ok".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer there is no body; any path that matches nothing,
            // /track included, gets 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        server.stop(0);
    }

    @Test
    public void withoutAServerConfigTheBundledOneDownloadsTheVideoAndTellsTheHost() throws Exception {
        JSONObject configuration = configuration(campaign("promo"));
        // Adds a priority-1 entry with no download URL; the asserts expect promo, the priority-0
        // entry with a URL, to be chosen.
        configuration.getJSONObject("nativeCampaign").getJSONArray("content")
                .put(new JSONObject().put("videoId", "bundled").put("videoFileName", "bundled.mp4").put("priority", 1));
        TestHost host = startedAndReady(configuration, new TestHost());
        JSONObject properties = new JSONObject(host.service(NativeCampaign.class).getProperties("menu"));

        assertEquals("promo", properties.getString("videoId"));
        // The video is expected under cacheDir/ttp/nativeCampaign/<videoId>, with the mp4
        // extracted and the downloaded zip removed.
        String folder = host.activity().getCacheDir().getAbsolutePath() + "/ttp/nativeCampaign/promo";
        assertEquals(folder + "/promo.mp4", properties.getString("path"));
        assertFalse(properties.getBoolean("localFile"));
        assertTrue(new File(folder, "promo.mp4").isFile());
        assertFalse(new File(folder, "promo.zip").exists());
        // The server was still asked for a config keyed by package name, even though it answered
        // 404.
        assertTrue(requests.contains("/native-campaign/google/" + host.activity().getPackageName()));
    }

    @Test
    public void theServersConfigIsAppliedCachedAndUsedWhenTheServerIsSilent() throws Exception {
        JSONObject served = campaign("served");
        servedConfig = served.toString();
        // The bundled config names "missing", whose video the server refuses, so reaching ready
        // proves that the served config replaced it.
        JSONObject configuration = configuration(campaign("missing"));
        TestHost host = startedAndReady(configuration, new TestHost());

        assertEquals("served", new JSONObject(host.service(NativeCampaign.class).getProperties("menu")).getString("videoId"));
        String cached = host.service(TTPLocalStorage.class).getString("nativeCampaignCachedConfig");
        // The cached value must match the served JSON, compared as JSON rather than as text.
        assertTrue(TTPUtils.compareJsons(served, new JSONObject(cached)));

        // A null config makes the server answer 404, so the second host must fall back to the
        // cached config.
        servedConfig = null;
        TestHost secondProcess = startedAndReady(configuration, new TestHost());
        assertEquals("served", new JSONObject(secondProcess.service(NativeCampaign.class).getProperties("menu")).getString("videoId"));
        // The video was fetched only once across both hosts, so the second start did not download
        // it again.
        assertEquals(1, Collections.frequency(requests, "/videos/served.zip"));
    }

    @Test
    public void displaysHonourFirstDisplayAtSessionAndShowEveryXDisplays() throws Exception {
        // This earlier host makes the next one count as session 2, as the session-number assert
        // confirms.
        startedAndReady(configuration(campaign("promo")), new TestHost());
        TestRemoteConfig remoteConfig = new TestRemoteConfig();
        TestHost host = new TestHost();
        host.services.addService(RemoteConfig.class, remoteConfig);
        // With firstDisplayAtSession 3 and showEveryXDisplays 2, this campaign may display only
        // from session 3, and then only on alternate requests.
        host.startAndResume(configuration(campaign("promo").put("firstDisplayAtSession", 3).put("showEveryXDisplays", 2)));
        NativeCampaign campaign = host.service(NativeCampaign.class);
        assertEquals(2, host.service(TTPSessionMgr.class).getSessionNumber());

        // Remote config arrives empty; at session 2 the campaign must still be unavailable and
        // return no properties.
        remoteConfig.listener.onRemoteConfigReady(new JSONObject());
        assertFalse(campaign.isReady("menu"));
        assertNull(campaign.getProperties("menu"));

        host.controller.pause();
        // Pausing for the full session timeout means the resume starts a new session, session 3,
        // so displays become allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS));
        host.controller.resume();
        assertTrue(campaign.isReady("menu"));
        // A second isReady call is still true, so isReady does not use up a display.
        assertTrue(campaign.isReady("menu"));
        assertNotNull(campaign.getProperties("menu"));
        // getProperties does use one up: with showEveryXDisplays 2, three calls return non-null,
        // then null, then non-null.
        assertNull(campaign.getProperties("menu"));
        assertNotNull(campaign.getProperties("menu"));
    }

    @Test
    public void shownClickedAndHiddenKeepCountsSendTheImpressionAndOpenTheTrackingLink() throws Exception {
        TestHost host = new TestHost();
        TestHost.RecordingAnalytics analytics = new TestHost.RecordingAnalytics(false);
        List<String> popupActions = new ArrayList<>();
        host.services.addService(Analytics.class, analytics);
        // Records each popup notification as "action requester", for example "PAUSE
        // NativeCampaignImpl".
        host.services.addService(PopupNotifier.class, (action, requester) -> popupActions.add(action + " " + requester));
        // An AppsFlyer with no overrides; with it present the click opens the tracking link, while
        // the next test, without it, opens the store page.
        host.services.addService(AppsFlyer.class, new AppsFlyer() { });
        startedAndReady(configuration(campaign("promo")), host);
        NativeCampaign campaign = host.service(NativeCampaign.class);
        TTPLocalStorage storage = host.service(TTPLocalStorage.class);
        // Properties are requested for location menu first; the impression and click URLs later
        // carry af_adset=menu.
        campaign.getProperties("menu");

        campaign.onShown("promo", "menu");
        // Counters are stored as display_<videoId> and click_<videoId>.
        assertEquals(1, storage.getLong("display_promo", 0));
        assertEquals(List.of("PAUSE NativeCampaignImpl"), popupActions);
        assertEquals("Impression", new JSONObject(analytics.logged("uiInteraction").get(0)).getString("UIAction"));
        assertEquals(1, analytics.logged("Promotion Page Ad Unit View").size());
        // The impression request reaches the server on another thread, so the test polls the
        // request log instead of asserting at once.
        TestHost.waitFor("the impression request", () -> impressionRequest() != null);
        // The URL ends with the location as af_adset and the video id as af_ad.
        assertTrue(impressionRequest().endsWith("af_adset=menu&af_ad=promo"));

        campaign.onClicked("promo");
        // A click raises click_promo to 1 and sends an ACTION_VIEW intent to the tracking URL,
        // with the same query suffix.
        assertEquals(1, storage.getLong("click_promo", 0));
        assertEquals(1, analytics.logged("Promotion Page Ad Unit Click").size());
        Intent opened = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith(url("/track?")));
        assertTrue(opened.getDataString().endsWith("af_adset=menu&af_ad=promo"));

        campaign.onHidden("promo");
        assertEquals(List.of("PAUSE NativeCampaignImpl", "RESUME NativeCampaignImpl"), popupActions);
        // Index 2 is used because two earlier uiInteraction events were logged, the first of them
        // Impression.
        assertEquals("Close", new JSONObject(analytics.logged("uiInteraction").get(2)).getString("UIAction"));
    }

    @Test
    public void aClickWithoutAppsFlyerOpensTheStorePage() throws Exception {
        TestHost host = startedAndReady(configuration(campaign("promo")), new TestHost());
        host.service(NativeCampaign.class).getProperties("menu");
        host.service(NativeCampaign.class).onClicked("promo");

        Intent opened = shadowOf(host.activity()).getNextStartedActivity();
        // Without AppsFlyer, the click opens the market page built from the campaign's bundleId.
        assertEquals("market://details?id=com.example.promoted", opened.getDataString());
    }

    @Test
    public void disableAdsFromRemoteConfigAndANoAdsPurchaseStopTheCampaign() throws Exception {
        // A host is started and readied first; the hosts below are then checked without waiting
        // for the is-ready message.
        startedAndReady(configuration(campaign("promo")), new TestHost());

        TestRemoteConfig remoteConfig = new TestRemoteConfig();
        TestHost disabled = new TestHost();
        disabled.services.addService(RemoteConfig.class, remoteConfig);
        disabled.startAndResume(configuration(campaign("promo")));
        // Remote config with disableAds true keeps the campaign from becoming ready.
        remoteConfig.listener.onRemoteConfigReady(new JSONObject().put("disableAds", true));
        assertFalse(disabled.service(NativeCampaign.class).isReady("menu"));

        TestRemoteConfig enablingConfig = new TestRemoteConfig();
        TestBilling billing = new TestBilling();
        TestHost host = new TestHost();
        host.services.addService(RemoteConfig.class, enablingConfig);
        host.services.addService(Billing.class, billing);
        host.startAndResume(configuration(campaign("promo")));
        // An empty remote config leaves ads enabled, so this host becomes ready; that is the
        // baseline for the purchase check.
        enablingConfig.listener.onRemoteConfigReady(new JSONObject());
        assertTrue(host.service(NativeCampaign.class).isReady("menu"));

        // A no-ads purchase must send exactly one hide request, with an empty message, and the
        // campaign must stop being ready.
        billing.listener.noAdsPurchased(true);
        assertEquals(List.of(""), host.messenger.received(TTPUnityNativeCampaignDelegate.ON_REQUEST_HIDE));
        assertFalse(host.service(NativeCampaign.class).isReady("menu"));
    }

    /**
     * Starts the host and polls until at least one is-ready message has arrived, then returns the
     * same host.
     */
    private TestHost startedAndReady(JSONObject configuration, TestHost host) throws Exception {
        host.startAndResume(configuration);
        TestHost.waitFor("the campaign to be ready", () -> !host.messenger.received(IS_READY).isEmpty());
        return host;
    }

    /**
     * Returns the first logged path starting with /impression, or null if none has arrived yet.
     */
    private String impressionRequest() {
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith("/impression")) {
                    return request;
                }
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds a one-video campaign whose video, tracking, impression and server URLs all point at
     * the local server; serverDomain is the server root, which is where the
     * /native-campaign/google/<package> request goes.
     */
    private JSONObject campaign(String videoId) throws Exception {
        JSONObject video = new JSONObject()
                .put("videoId", videoId)
                .put("videoUrl", url("/videos/" + videoId + ".zip"))
                .put("videoFileName", videoId + ".mp4")
                .put("bundleId", "com.example.promoted")
                .put("trackingUrl", url("/track"))
                .put("impressionUrl", url("/impression"))
                .put("priority", 0);
        return new JSONObject().put("enable", true).put("hideBanners", true).put("serverDomain", url(""))
                .put("content", new org.json.JSONArray().put(video));
    }

    private static JSONObject configuration(JSONObject campaign) throws Exception {
        return TestHost.hostConfiguration().put("nativeCampaign", campaign);
    }

    /**
     * Builds, in memory, a zip with a single entry <name>.mp4 that contains "video <name>"; the
     * checked IOException is rethrown unchecked.
     */
    private static byte[] zippedVideo(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + ".mp4"));
            zip.write(("video " + name).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Keeps the last listener it was given, so a test can fire onRemoteConfigReady with any JSON.
     */
    static class TestRemoteConfig implements RemoteConfig {
        Listener listener;

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void addListener(Listener listener) {
            this.listener = listener;
        }
    }

    /**
     * Reports no purchase at start and keeps the listener, so a test can trigger noAdsPurchased
     * itself.
     */
    static class TestBilling implements Billing {
        TTPNoAdsItemPurchased listener;

        @Override
        public boolean isNoAdsItemPurchased() {
            return false;
        }

        @Override
        public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
            this.listener = listener;
        }
    }
}
