package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * The host's service that pauses and resumes its popups (banners) on request.
 */
public interface PopupNotifier {
    enum Action {
        PAUSE,
        RESUME
    }

    void requestPopupAction(Action action, String requester);
}
