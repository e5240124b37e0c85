/*
 * Keeps one JSON object in memory and mirrors it to LocalStorage under a single key. The
 * constructor restores the object from the stored string. writeObject and setJson rewrite the
 * whole serialized object after each change. get, toString and getJsonObject read only the
 * in-memory copy and never touch storage.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedJson {

    private LocalStorage mLocalStorage;
    private static final String CACHED_JSON_KEY = "psdkCDPCachedJson";
    private static final String TAG = CachedJson.class.getSimpleName();

    private JSONObject cachedObject;

    /**
     * If the stored string fails to parse or storage throws, the object falls back to an empty one
     * instead of failing construction.
     */
    public CachedJson(Activity activity) {

        try {
            mLocalStorage = new LocalStorage(activity);
            if (mLocalStorage.hasKey(CACHED_JSON_KEY)) {
                String cachedJsonString = mLocalStorage.getString(CACHED_JSON_KEY);
                if (cachedJsonString != null) {
                    cachedObject = new JSONObject(cachedJsonString);
                }
            } else {
                cachedObject = new JSONObject();
            }
        } catch (Exception e) {
            cachedObject = new JSONObject();
            Log.e(TAG, "failed to create json. exception - " + e.getMessage());
        }

    }

    public void writeObject(String key, Object obj) {
        try {
            // putOpt skips the entry when the key or value is null, but the unchanged object is
            // still saved.
            cachedObject.putOpt(key, obj);
            mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
        } catch (JSONException e) {
            Log.e(TAG, "failed to write " + key + ". exception - " + e.getMessage());
        }
    }

    public void setJson(JSONObject localSource) {
        cachedObject = localSource;
        mLocalStorage.setString(CACHED_JSON_KEY, cachedObject.toString());
    }

    public Object get(String key) throws JSONException {
        return cachedObject.get(key);
    }

    public String toString() {
        return cachedObject.toString();
    }

    /**
     * Changes made through the returned object reach storage only at the next writeObject or
     * setJson call.
     */
    public JSONObject getJsonObject() {
        return cachedObject;
    }
}
