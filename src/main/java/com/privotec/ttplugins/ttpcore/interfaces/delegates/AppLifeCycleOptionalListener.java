package com.privotec.ttplugins.ttpcore.interfaces.delegates;

import android.content.Intent;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;

/**
 * A life cycle listener whose every call does nothing, so a subclass overrides only what it needs.
 */
public abstract class AppLifeCycleOptionalListener implements TTPAppLifeCycleMgr.Listener {
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPaused() {
    }
}
