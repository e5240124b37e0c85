package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

/**
 * The host's analytics service, when it has one.
 */
public interface Analytics {
    void logEvent(int targets, String name, JSONObject params, boolean timed, boolean ttpInternal);

    boolean isDebugEvents();
}
