package com.privotec.ttplugins.ttpcore.common;

import org.json.JSONObject;

/**
 * The host's configuration: one JSON object per name.
 */
public class TTPConfiguration {
    private final JSONObject mConfiguration;

    public TTPConfiguration(JSONObject configuration) {
        mConfiguration = configuration != null ? configuration : new JSONObject();
    }

    /** The object under that name, else an empty one. */
    public JSONObject getConfiguration(String name) {
        JSONObject config = mConfiguration.optJSONObject(name);
        return config != null ? config : new JSONObject();
    }
}
