package com.privotec.ttplugins.ttpcore.interfaces.internal;

/**
 * Handed in by the host (the game): carries a message to one of its methods.
 */
public interface TTPUnityMessenger {
    void unitySendMessage(String method, String message);
}
