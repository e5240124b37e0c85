/*
 * Runs the rewarded-ad path under Robolectric the way a game host would. A messenger records the
 * method name of each message sent to the host. The service manager is built from the JSON
 * resource next to this class, the Activity is started and resumed, the default location is shown,
 * and the main looper is drained before checking that the ready, reward and closed callbacks all
 * arrived.
 */
package com.privotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's part, under Robolectric: starts the ad back end with the configuration beside this
 * class, resumes the Activity and shows the default rewarded ad, printing what the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void showsTheDefaultRewardedAd() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Only method names are kept, so the asserts check which callbacks arrived, not their
        // payloads or their order.
        final List<String> received = new ArrayList<>();
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
        services.addService(TTPUnityMessenger.class, new TTPUnityMessenger() {
            @Override
            public void unitySendMessage(String method, String message) {
                System.out.println("host received: " + method + " " + message);
                received.add(method);
            }
        });
        JSONObject configuration = new JSONObject(readConfiguration());

        TTPServiceManager serviceManager = new TTPServiceManager(controller.get(), configuration, services);
        // Start and resume come after the manager is constructed, so the show call below runs
        // against a resumed Activity.
        controller.start().resume();
        serviceManager.getServiceMap().getService(TTPRewardedAdsServiceImpl.class).show("default");
        // Idling the main looper runs work posted to it before the asserts read the list.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(received.contains(TTPRewardedAdsServiceImpl.ON_READY));
        assertTrue(received.contains(TTPRewardedAdsServiceImpl.ON_REWARD));
        assertTrue(received.contains(TTPRewardedAdsServiceImpl.ON_CLOSED));
    }

    private String readConfiguration() throws Exception {
        // The name is relative, so the file must sit in com/privotec on the test classpath; if it
        // is missing, the stream is null and readAllBytes throws a NullPointerException.
        try (InputStream input = HostExample.class.getResourceAsStream("host-config.json")) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
