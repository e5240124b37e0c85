/*
 * At construction this registers for one Activity's lifecycle callbacks and passes each event to
 * the listeners in the order they registered. Resume and pause also go to TTPSessionMgr before the
 * listeners run. Create and save-state events are not passed on.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the host's Activity and passes its life cycle on to every registered listener, each
 * resume with its session state.
 */
public class TTPAppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onResume(TTPSessionMgr.SessionState sessionState);

        void onStart();

        void onStop();

        void onDestroy();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        boolean onBackPressed();

        void onPaused();
    }

    /**
     * The list is copy-on-write, so a listener that registers during a dispatch causes no
     * ConcurrentModificationException; it is first called on the next event.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final TTPSessionMgr mSessionMgr;

    public TTPAppLifeCycleMgr(Activity activity, TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
        // Only this Activity's events are received, and only those after this call; a state
        // reached earlier is not replayed.
        activity.registerActivityLifecycleCallbacks(this);
    }

    public void register(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The session state is worked out once, before the loop, so each listener sees the same
        // state and the stored count rises at most once per resume.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        for (Listener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The pause time is recorded before any listener runs, so later work in a listener does
        // not shift the session timeout.
        mSessionMgr.onPause();
        for (Listener listener : mListeners) {
            listener.onPaused();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Listener listener : mListeners) {
            listener.onStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Listener listener : mListeners) {
            listener.onStop();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Listener listener : mListeners) {
            listener.onDestroy();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
