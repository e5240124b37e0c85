/*
 * Two static helpers live here: a deep equality test for org.json trees that ignores key order,
 * and a cache of the device advertising id. compareJsons and compareValues call each other,
 * matching objects key by key and arrays index by index, so nested arrays must still hold their
 * elements in the same order. readAdvertisingId starts a background thread that fills the cached
 * id, and getAdvertisingId can be read from any thread at any time.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TTPUtils {
    private static final String TAG = "TTPUtils";
    /**
     * volatile, so a value written by the reader thread becomes visible to callers on other
     * threads without locking.
     */
    private static volatile String sAdvertisingId;

    /** True when both hold the same content, whatever the order of their keys, or both are null. */
    public static boolean compareJsons(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        // Equal sizes, plus every key of first found in second with an equal value, means second
        // cannot hold any extra key.
        if (first.length() != second.length()) {
            return false;
        }
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!second.has(key) || !compareValues(first.opt(key), second.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean compareValues(Object first, Object second) {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            return compareJsons((JSONObject) first, (JSONObject) second);
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            JSONArray firstArray = (JSONArray) first;
            JSONArray secondArray = (JSONArray) second;
            if (firstArray.length() != secondArray.length()) {
                return false;
            }
            for (int i = 0; i < firstArray.length(); i++) {
                if (!compareValues(firstArray.opt(i), secondArray.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        // Scalars, JSONObject.NULL and mismatched kinds fall to equals, so an object against an
        // array is false. Integer 1 against Double 1.0 is false too, because Number.equals also
        // compares the type.
        return first.equals(second);
    }

    /** The advertising id, null until readAdvertisingId has got it. */
    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    /** Reads the advertising id once, off the main thread. */
    public static void readAdvertisingId(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On failure the field keeps its previous value, so a later call can still
                    // fill it.
                    sAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.e(TAG, "readAdvertisingId failed: " + e.getMessage());
                }
            }
        }).start();
    }
}
