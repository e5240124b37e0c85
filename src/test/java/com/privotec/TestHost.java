/*
 * Wraps an activity that has only been created, a service map that already holds a recording
 * messenger, and the TTPServiceManager that start builds over both. Services go into the map
 * before start, because the manager is given the map when it is built; service() then reads
 * through the manager. Static helpers run the main looper, poll a condition with a 15-second bound
 * and set a static flag by reflection.
 */
package com.privotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's part in the tests: its Activity, its services and its configuration.
 */
class TestHost {
    /**
     * Only onCreate has run; tests drive start and resume themselves so they can register
     * listeners first.
     */
    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    final TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap();
    final Messenger messenger = new Messenger();
    /**
     * Null until start, so service() must not be called before it.
     */
    TTPServiceManager serviceManager;

    TestHost() {
        services.addService(TTPUnityMessenger.class, messenger);
    }

    static JSONObject hostConfiguration() throws Exception {
        // Read from the classpath next to this class and decoded as UTF-8; a missing resource
        // gives a null stream and the read then throws.
        try (InputStream input = TestHost.class.getResourceAsStream("host-config.json")) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    TestHost start(JSONObject configuration) {
        serviceManager = new TTPServiceManager(controller.get(), configuration, services);
        return this;
    }

    TestHost startAndResume(JSONObject configuration) {
        start(configuration);
        controller.start().resume();
        idle();
        return this;
    }

    <T> T service(Class<T> serviceClass) {
        return serviceManager.getServiceMap().getService(serviceClass);
    }

    Activity activity() {
        return controller.get();
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets an SDK stand-in's static "initialized" flag, as if the SDK had (not) started. */
    static void setSdkInitialized(Class<?> sdkClass, boolean initialized) throws Exception {
        // Throws if the class itself does not declare the field; setBoolean with a null target
        // works only on a static boolean field.
        Field field = sdkClass.getDeclaredField("initialized");
        field.setAccessible(true);
        field.setBoolean(null, initialized);
    }

    /** Waits (bounded) until the condition holds. */
    static void waitFor(String what, Condition condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Sleeping lets other threads progress, and idle then runs what they posted to the
            // main thread.
            idle();
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The host's messenger: keeps each message as "method message". */
    static class Messenger implements TTPUnityMessenger {
        /**
         * Every access is synchronized on the messenger, so messages added from another thread are
         * seen by the test.
         */
        final List<String> messages = new ArrayList<>();

        @Override
        public synchronized void unitySendMessage(String method, String message) {
            messages.add(method + " " + message);
        }

        synchronized List<String> received() {
            return new ArrayList<>(messages);
        }

        /**
         * The trailing space keeps method "Foo" from matching entries of "FooBar"; the substring
         * drops the method and the space, so "Foo x" yields "x".
         */
        synchronized List<String> received(String method) {
            List<String> found = new ArrayList<>();
            for (String message : messages) {
                if (message.startsWith(method + " ")) {
                    found.add(message.substring(method.length() + 1));
                }
            }
            return found;
        }

        synchronized void clear() {
            messages.clear();
        }
    }

    /** The host's Analytics: keeps each event as "name params". */
    static class RecordingAnalytics implements Analytics {
        final List<String> events = new ArrayList<>();
        final boolean debugEvents;

        RecordingAnalytics(boolean debugEvents) {
            this.debugEvents = debugEvents;
        }

        @Override
        public synchronized void logEvent(int targets, String name, JSONObject params, boolean timed, boolean ttpInternal) {
            // Only name and params are kept; targets, timed and ttpInternal are ignored, and null
            // params print as "null".
            events.add(name + " " + params);
        }

        @Override
        public boolean isDebugEvents() {
            return debugEvents;
        }

        synchronized List<String> logged(String name) {
            List<String> found = new ArrayList<>();
            for (String event : events) {
                if (event.startsWith(name + " ")) {
                    found.add(event.substring(name.length() + 1));
                }
            }
            return found;
        }
    }
}
