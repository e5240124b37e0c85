/*
 * Presents a GoogleDriveAgent as a key-value store that syncs across devices, and decides who
 * resolves a remote change. When the agent reports one, it goes to the app's
 * CrossDevicePersistencyDelegate if one is set, otherwise to a built-in two-button dialog. Either
 * path ends in chooseLocal or chooseRemote, which clear mIsResolvingConflict. The app answers
 * through onStoreChangeResponse, and Google sign-in is passed through to the agent.
 */
package com.privotec.publishingsdk.CrossDevicePersistency;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.CrossDevicePersistency;
import com.privotec.publishingsdk.services.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.CrossDevicePersistencyInternal;

import org.json.JSONObject;

public class CrossDevicePersistencyImpl extends AppLifeCycleDelegate implements CrossDevicePersistencyInternal, CrossDevicePersistency {

    private final PublishingSDKAppInfo mAppInfo;
    private final GoogleDriveAgent mGoogleDriveAgent;
    private static final String TAG = CrossDevicePersistencyImpl.class.getSimpleName();
    private static final String DEFAULT_CONFLICT_TITLE = "Game data cloud update";
    private static final String DEFAULT_CONFLICT_MESSAGE = "Data for this game was updated from another device. Would like to keep your local data, or update from the remote device?";
    private static final String DEFAULT_CONFLICT_LOCAL_BUTTON = "Local";
    private static final String DEFAULT_CONFLICT_REMOTE_BUTTON = "Remote";
    private final String mConflictTitle, mConflictMessage, mLocalButton, mRemoteButton;

    private CrossDevicePersistencyDelegate mDelegate;
    /**
     * Set while the built-in dialog is open, so a second reported change or an INTERNAL_PSDK
     * response does not stack another dialog.
     */
    private boolean mIsResolvingConflict;


    public CrossDevicePersistencyImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr lifeCycleMgr, CrossDevicePersistencyDelegate storeDelegate, JSONObject params) {

        mAppInfo = appInfo;

        // Each text falls back to its default when params is null or lacks the key; the local
        // button text is read from the key "conflictLoclButton" as spelled.
        mConflictTitle = params != null ? params.optString("conflictTitle", DEFAULT_CONFLICT_TITLE) : DEFAULT_CONFLICT_TITLE;
        mConflictMessage = params != null ? params.optString("conflictMessage", DEFAULT_CONFLICT_MESSAGE) : DEFAULT_CONFLICT_MESSAGE;
        mLocalButton = params != null ? params.optString("conflictLoclButton", DEFAULT_CONFLICT_LOCAL_BUTTON) : DEFAULT_CONFLICT_LOCAL_BUTTON;
        mRemoteButton = params != null ? params.optString("conflictRemoteButton", DEFAULT_CONFLICT_REMOTE_BUTTON) : DEFAULT_CONFLICT_REMOTE_BUTTON;

        // The last constructor argument is true only when params exists and its useRootFolder
        // entry is true.
        mGoogleDriveAgent = new GoogleDriveAgent(mAppInfo.getActivity(), new GoogleDriveAgentDelegate() {
            @Override
            public void onDiffDeteceted(GoogleDriveAgent.Reason reason, String keys[]) {
                // Any other reason is ignored.
                if (reason == GoogleDriveAgent.Reason.REMOTE_CHANGED_DETECTED) {
                    if (mDelegate != null) {
                        // The reason goes out as its ordinal, so the receiving side depends on the
                        // declaration order of Reason.
                        mDelegate.onStoreChangeReasonKey(keys, reason.ordinal());
                    } else if (!mIsResolvingConflict) {
                        showDialog();
                    }

                }
            }

            @Override
            public void onUpdate(String[] keys) {
                if (mDelegate != null) {
                    mDelegate.onUpdate(keys);
                }
            }
        }, params != null && params.optBoolean("useRootFolder", false));

        lifeCycleMgr.register(mGoogleDriveAgent);

        // Assigned only after the agent is built and registered, so a change reported before this
        // line finds mDelegate null and takes the dialog path.
        mDelegate = storeDelegate;

    }

    public Object objectForKey(String key) {
        return mGoogleDriveAgent.get(key);
    }

    /**
     * Always returns true, because the agent's put gives no result back.
     */
    public synchronized boolean setObject(String key, Object value) {
        mGoogleDriveAgent.put(key, value);
        return true;
    }

    private void showDialog() {

        mIsResolvingConflict = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(mConflictMessage).setTitle(mConflictTitle)
                .setPositiveButton(mLocalButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose local.");
                        chooseLocal();
                    }
                })
                .setNegativeButton(mRemoteButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.v(TAG, "User chose remote.");
                        chooseRemote();
                    }
                });
        AlertDialog dialog =  builder.create();
        // Back presses and outside touches cannot dismiss the dialog, so only one of the two
        // buttons clears the flag.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void chooseLocal() {
        mGoogleDriveAgent.chooseLocalJson();
        mIsResolvingConflict = false;
    }

    private void chooseRemote() {
        mGoogleDriveAgent.chooseRemoteJson();
        mIsResolvingConflict = false;
    }


    @Override
    public void onStoreChangeResponse(String response) {
        // Matches the enum names "REMOTE" and "LOCAL". "INTERNAL_PSDK" hands the choice to the
        // built-in dialog, and any other string does nothing.
        if (response.equals(CrossDevicePersistency.ConflictResolutionResponse.REMOTE.name())) {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: remote.");
            chooseRemote();
        } else if (response.equals(ConflictResolutionResponse.LOCAL.name())) {
            Log.v(TAG, "PSDKCrossDevicePersistencyService::onStoreChangeResponse: local.");
            chooseLocal();
        } else if (response.equals("INTERNAL_PSDK")) {
            if (!mIsResolvingConflict) {
                showDialog();
            }
        }
    }

    @Override
    public void onSignedInToGooglePlayServices(Object GoogleApiClient) {
        mGoogleDriveAgent.onSignedInToGooglePlayServices(GoogleApiClient);
    }
}
