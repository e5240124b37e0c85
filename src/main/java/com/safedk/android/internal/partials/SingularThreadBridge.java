package com.safedk.android.internal.partials;

import com.safedk.android.utils.Logger;

/**
 * Wraps thread starts of the Singular SDK.
 *
 *         <p>
 *         Each start is logged and reported to SafeDK before the thread
 *         is started.
 */
public class SingularThreadBridge {

    private static final String SDK_NAME = "SingularThread";

    /**
     * The report is always sent before start, and the thread always starts, since no check is made
     * first.
     */
    public static void threadStart(Thread targetInstance) {
        Logger.d(SDK_NAME + "|SafeDK: Partial-Thread> Lcom/safedk/android/internal/partials/SingularThreadBridge;->threadStart(Ljava/lang/Thread;)V");

        ThreadBridge.sendThreadReport("net.singular.sdk");

        targetInstance.start();
    }
}
