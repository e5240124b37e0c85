/*
 * Only TTPAppLifeCycleMgr calls the package-private onPause and onResume. onResume sorts each
 * resume into one of the three states and raises the stored count for APP_START and NEW_SESSION.
 * Timing uses elapsedRealtime, which keeps counting in deep sleep and ignores changes to the wall
 * clock.
 */
package com.privotec.ttplugins.ttpcore;

import android.os.SystemClock;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;

/**
 * Counts the sessions: the first resume of the process starts one, and so does a resume after
 * SESSION_TIMEOUT_MS in the background. The count is kept in local storage.
 */
public class TTPSessionMgr {
    public enum SessionState {
        APP_START,
        NEW_SESSION,
        RESUME
    }

    /**
     * This is 300,000 ms: paused at 1,000,000 and resumed at 1,300,000 gives NEW_SESSION, while
     * resuming at 1,299,999 gives RESUME.
     */
    public static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";

    private final TTPLocalStorage mLocalStorage;
    private boolean mStarted;
    private long mPausedAt;

    public TTPSessionMgr(TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.APP_START || sessionState == SessionState.NEW_SESSION;
    }

    public int getSessionNumber() {
        // This is 0 before any session; the first resume stores 1.
        return (int) mLocalStorage.getLong(SESSION_NUMBER_KEY, 0);
    }

    SessionState onResume() {
        SessionState state;
        if (!mStarted) {
            mStarted = true;
            state = SessionState.APP_START;
        } else if (SystemClock.elapsedRealtime() - mPausedAt >= SESSION_TIMEOUT_MS) {
            state = SessionState.NEW_SESSION;
        } else {
            state = SessionState.RESUME;
        }
        if (isNewSession(state)) {
            mLocalStorage.setLong(SESSION_NUMBER_KEY, getSessionNumber() + 1);
        }
        return state;
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }
}
