/*
 * One default-network callback, registered at construction, maps onAvailable to true and onLost to
 * false for every listener. isConnectedToTheInternet asks for the active network on each call and
 * does not reuse the last callback. Network callbacks run on a ConnectivityManager thread, so
 * listeners may run off the main thread.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the device is online and tells its listeners when that changes.
 */
public class TTPConnectivityManager {
    private final ConnectivityManager mConnectivityManager;
    /**
     * The list is copy-on-write, so listeners can be added from any thread while a notification is
     * running.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(false);
            }
        });
    }

    public boolean isConnectedToTheInternet() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    private void notifyListeners(boolean connected) {
        for (Listener listener : mListeners) {
            listener.onConnectivityChanged(connected);
        }
    }
}
