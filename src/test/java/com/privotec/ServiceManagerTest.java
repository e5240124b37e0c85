/*
 * Robolectric tests of the plugin core, started the way a game starts it: a TestHost builds
 * TTPServiceManager over its own service map, and services are then looked up through the manager.
 * The tests check which services the manager holds, the session state and count reported on each
 * resume as paused time grows and when a second host is built, and how TTPUtils.compareJsons
 * treats key order and nulls.
 */
package com.privotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPBannersAdProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    @Test
    public void startHoldsTheHostsServicesTheCoreAndThePlugins() throws Exception {
        TestHost host = new TestHost();
        // Added before start, since the manager takes the map when it is built; debug events are
        // off.
        Analytics analytics = new TestHost.RecordingAnalytics(false);
        host.services.addService(Analytics.class, analytics);
        host.start(TestHost.hostConfiguration());

        // The messenger was put in the map by the TestHost constructor.
        assertSame(host.messenger, host.service(TTPUnityMessenger.class));
        assertSame(analytics, host.service(Analytics.class));
        // The host supplied no Billing, and a missing service gives null rather than an exception.
        assertNull(host.service(Billing.class));
        assertSame(host.activity(), host.service(TTPAppInfo.class).getActivity());
        assertEquals(host.activity().getPackageName(), host.service(TTPAppInfo.class).getAppId());
        // Each core and plugin type must be registered; the simple name is the assertion message,
        // so a failure names the missing one.
        for (Class<?> service : new Class<?>[] {TTPConfiguration.class, TTPLocalStorage.class, TTPSessionMgr.class,
                TTPAppLifeCycleMgr.class, TTPConnectivityManager.class, TTPHttpConnectorFactory.class,
                TTPAdsManager.class, TTPAdProvider.class, TTPBannersAdProvider.class,
                TTPRewardedAdsServiceImpl.class, NativeCampaign.class}) {
            assertNotNull(service.getSimpleName(), host.service(service));
        }
        // An unknown configuration name yields an empty object, not null.
        JSONObject missing = host.service(TTPConfiguration.class).getConfiguration("noSuchConfiguration");
        assertEquals(0, missing.length());
    }

    @Test
    public void resumesCountSessionsAcrossPausesAndProcesses() throws Exception {
        // Only onCreate has run so far, so the listener below is in place before the first resume.
        TestHost host = new TestHost().start(TestHost.hostConfiguration());
        List<TTPSessionMgr.SessionState> states = recordResumes(host);
        TTPSessionMgr sessions = host.service(TTPSessionMgr.class);

        // The first resume after start reports APP_START and opens session 1.
        host.controller.start().resume();
        assertEquals(TTPSessionMgr.SessionState.APP_START, states.get(0));
        assertEquals(1, sessions.getSessionNumber());

        host.controller.pause();
        // Paused one second short of the timeout: the resume counts as RESUME and the number stays
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS - 1000));
        host.controller.resume();
        assertEquals(TTPSessionMgr.SessionState.RESUME, states.get(1));
        assertEquals(1, sessions.getSessionNumber());

        host.controller.pause();
        // Paused for the whole timeout: the resume starts session 2, so a pause of exactly the
        // timeout already counts as new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TTPSessionMgr.SESSION_TIMEOUT_MS));
        host.controller.resume();
        assertEquals(TTPSessionMgr.SessionState.NEW_SESSION, states.get(2));
        assertEquals(2, sessions.getSessionNumber());

        // A second host, with a new activity and manager, acts as a restarted process: it reports
        // APP_START, yet its count goes on to 3.
        TestHost secondProcess = new TestHost().start(TestHost.hostConfiguration());
        List<TTPSessionMgr.SessionState> secondStates = recordResumes(secondProcess);
        secondProcess.controller.start().resume();
        assertEquals(TTPSessionMgr.SessionState.APP_START, secondStates.get(0));
        assertEquals(3, secondProcess.service(TTPSessionMgr.class).getSessionNumber());
        assertTrue(TTPSessionMgr.isNewSession(TTPSessionMgr.SessionState.NEW_SESSION));
        assertFalse(TTPSessionMgr.isNewSession(TTPSessionMgr.SessionState.RESUME));
    }

    @Test
    public void compareJsonsComparesContentWhateverTheKeyOrder() throws Exception {
        // Key order is ignored, also inside objects nested in arrays; a changed nested value, a
        // missing key or one null side gives false, while two nulls are equal.
        JSONObject config = new JSONObject("{\"enable\":true,\"content\":[{\"videoId\":\"a\",\"priority\":0}]}");
        assertTrue(TTPUtils.compareJsons(config, new JSONObject("{\"content\":[{\"priority\":0,\"videoId\":\"a\"}],\"enable\":true}")));
        assertFalse(TTPUtils.compareJsons(config, new JSONObject("{\"enable\":true,\"content\":[{\"videoId\":\"b\",\"priority\":0}]}")));
        assertFalse(TTPUtils.compareJsons(config, new JSONObject("{\"enable\":true}")));
        assertFalse(TTPUtils.compareJsons(config, null));
        assertTrue(TTPUtils.compareJsons(null, null));
    }

    /**
     * Registers a lifecycle listener and returns the list it fills, one state per resume in order;
     * call it before the resumes it should see.
     */
    private static List<TTPSessionMgr.SessionState> recordResumes(TestHost host) {
        final List<TTPSessionMgr.SessionState> states = new ArrayList<>();
        host.service(TTPAppLifeCycleMgr.class).register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                states.add(sessionState);
            }
        });
        return states;
    }
}
