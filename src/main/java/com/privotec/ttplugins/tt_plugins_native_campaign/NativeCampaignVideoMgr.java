/*
 * Keeps two id-keyed maps of campaign videos: a current set, which readiness, choosing and the
 * shown, clicked and hidden events use, and a pending set that later configurations fill. The
 * first setConfig loads the current set and each later call loads the pending set.
 * onVideosStateChange then asks a VideoChooser, working on JSON snapshots from serialize, which
 * video to show or download. A pending set replaces the current one once it yields a choosable
 * video, but only while no video is showing; otherwise the swap waits for onHidden. The delegate
 * hears of each accepted configuration and each change in readiness.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideoMgr implements Elephant.Listener {
    protected static final String TAG = "NativeCampaignVideoMgr";
    private final TTPServiceManager.ServiceMap mServices;
    private Elephant mElephant;
    private boolean mShouldSetConfigurationOnVideoEnd;

    /**
     * Live videos keyed by id; a later config entry with the same id replaces the earlier one.
     */
    private Map<String, NativeCampaignVideo> mVideos;
    /**
     * Filled by every setConfig after the first. On a swap it becomes the current map, and the old
     * current map is cleared and reused here.
     */
    private Map<String, NativeCampaignVideo> mPendingVideos;
    private final VideoChooser mChooser;
    /**
     * True until the first non-null setConfig, and it decides which map that call fills.
     */
    private boolean mFirstInit;
    private boolean mVideoIsShowing;
    private boolean mIsReady;

    private Listener mDelegate;

    public NativeCampaignVideoMgr(TTPServiceManager.ServiceMap i_serviceMap, Listener i_delegate) {
        mDelegate = i_delegate;
        mVideos = new HashMap<>();
        mPendingVideos = new HashMap<>();
        mServices = i_serviceMap;
        mChooser = new VideoChooser();
        mElephant = mServices.getService(Elephant.class);
        mFirstInit = true;
        mVideoIsShowing = false;
        if (mElephant != null) {
            mElephant.addListener(this);
        }
        mShouldSetConfigurationOnVideoEnd = false;
    }

    public enum ConfigTarget {
        PENDING,
        CURRENT
    }

    @Override
    public void onInstalledAppsUpdated() {
        onVideosStateChange(ConfigTarget.CURRENT);
    }

    /**
     * For CURRENT, recomputes readiness and starts caching the video getNextDownloadable picks,
     * then rechecks readiness when caching ends, whatever its outcome. For PENDING, accepts the
     * set at once if a video can already be chosen from it. Otherwise it caches the next
     * downloadable pending video and accepts the set only if that succeeds and a video becomes
     * choosable. A failed download leaves the set pending.
     */
    void onVideosStateChange(ConfigTarget i_configTarget) {
        if (i_configTarget == ConfigTarget.CURRENT) {
            Log.d(TAG, "Updating current config (onVideosStateChange), config:" + serialize(mVideos).toString());
            updateIsReady();
            // Null when the best eligible video is already on disk or none qualifies, so nothing
            // is cached.
            String videoToDownload = mChooser.getNextDownloadable(serialize(mVideos));
            if (videoToDownload != null) {
                getVideo(videoToDownload, mVideos).videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                    @Override
                    public void onVideoReady(boolean success) {
                        updateIsReady();
                    }
                });
            }
        } else {
            Log.d(TAG, "Updating pending config (onVideosStateChange): config: " + serialize(mPendingVideos).toString());
            String videoId = mChooser.chooseVideoId(serialize(mPendingVideos));
            if (videoId != null) {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + videoId);
                newConfigurationIsValid();
            } else {
                Log.d(TAG, "Updating pending config (onVideosStateChange) - no video. Checking if can download");
                final String videoToDownload = mChooser.getNextDownloadable(serialize(mPendingVideos));
                if (videoToDownload != null) {
                    Log.d(TAG, "Updating pending config (onVideosStateChange) - downloading video: " + videoToDownload);
                    getVideo(videoToDownload, mPendingVideos).videoShouldCache(new NativeCampaignVideo.VideoReadyCallback() {
                        @Override
                        public void onVideoReady(boolean success) {
                            if (success) {
                                String availableVideoId = mChooser.chooseVideoId(serialize(mPendingVideos));
                                Log.d(TAG, "Updating pending config (onVideosStateChange) - available video: " + availableVideoId);
                                if (availableVideoId != null) {
                                    Log.d(TAG, "Updating pending config (onVideosStateChange) video was available");
                                    newConfigurationIsValid();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The delegate is told before any swap, so onNewConfigSet fires even when the switch is
     * deferred until the showing video is hidden.
     */
    private void newConfigurationIsValid() {
        Log.d(TAG, "Updating config");
        mDelegate.onNewConfigSet();
        if (!mVideoIsShowing) {
            Log.d(TAG, "Updating config. Video not showing. updating is ready if needed.");
            // The old current map is reused as the pending map, so clearing it drops the old
            // current videos; updateIsReady then reports any readiness change the new set brings.
            Map<String, NativeCampaignVideo> tempVideos = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = tempVideos;
            mPendingVideos.clear();
            updateIsReady();
        } else {
            Log.d(TAG, "Updating config, but waiting for video end to actually switch");
            mShouldSetConfigurationOnVideoEnd = true;
        }
    }

    /**
     * Does nothing unless no video is showing and newConfigurationIsValid deferred a swap.
     */
    private void updateConfigurationOnVideoEnd() {
        if (!mVideoIsShowing && mShouldSetConfigurationOnVideoEnd) {
            Log.d(TAG, "Updating config, updateConfigurationOnVideoEnd");
            Map<String, NativeCampaignVideo> tempVideos = mVideos;
            mVideos = mPendingVideos;
            mPendingVideos = tempVideos;
            mPendingVideos.clear();
            updateIsReady();
            mShouldSetConfigurationOnVideoEnd = false;
        }

    }

    /**
     * The pending set must still yield a choosable video, and the swap also needs the deferred
     * flag, so a set never accepted stays pending.
     */
    private void checkIfNewConfigurationIsValid() {
        String newConfigToUse = mChooser.chooseVideoId(serialize(mPendingVideos));
        if (newConfigToUse != null) {
            updateConfigurationOnVideoEnd();
        }
    }

    /**
     * Example: was false and chooseVideoId now finds a video, so onVideoMgrReady(true) is sent;
     * false to false or true to true sends nothing.
     */
    private void updateIsReady() {
        boolean prevReady = mIsReady;
        mIsReady = chooseVideoId() != null;
        Log.d(TAG, "Updating current is ready. Was Ready:" + prevReady + " isReady:" + mIsReady);
        if (!prevReady && mIsReady) {
            Log.d(TAG, "Updating current is ready: true");
            mDelegate.onVideoMgrReady(true);
        } else if (prevReady && !mIsReady){
            Log.d(TAG, "Updating current is ready: false");
            mDelegate.onVideoMgrReady(false);
        }
    }


    public boolean wasInitialized()
    {
        return !mFirstInit;
    }

    /**
     * A null array is only logged. Entries that fail to parse are logged and skipped, and
     * i_invalidateVideos is passed to every NativeCampaignVideo built here.
     */
    public void setConfig(JSONArray i_videosConf, boolean i_invalidateVideos)
    {
        if (i_videosConf == null)
        {
            Log.e(TAG, "NativeCampaignVideoMgr::setConfig no content configured");
            return;
        }

        // Read before the lock because the block clears mFirstInit, and the follow-up below must
        // still know which map this call filled.
        boolean firstInit = mFirstInit;
        synchronized (this) {
            if (mFirstInit) {
                for (int i = 0; i < i_videosConf.length(); i++) {
                    JSONObject videoConf = null;
                    try {
                        videoConf = i_videosConf.getJSONObject(i);

                        NativeCampaignVideo video = new NativeCampaignVideo(mServices, videoConf, i_invalidateVideos);

                        mVideos.put(video.getVideoId(), video);

                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }
                mFirstInit = false;
            } else {
                for (int i = 0; i < i_videosConf.length(); i++) {
                    JSONObject videoConf = null;
                    try {
                        videoConf = i_videosConf.getJSONObject(i);

                        NativeCampaignVideo video = new NativeCampaignVideo(mServices, videoConf, i_invalidateVideos);

                        // The pending map is not cleared first, so entries from an earlier config
                        // that has not been accepted stay unless a new entry has the same id.
                        mPendingVideos.put(video.getVideoId(), video);

                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse json for video. exception - " + e.getMessage());
                    }
                }
            }
        }
        if (firstInit) {
            onVideosStateChange(ConfigTarget.CURRENT);
        } else {
            onVideosStateChange(ConfigTarget.PENDING);
        }
    }

    /**
     * Keys are copied under the lock so iteration is not over a live key set. Any key whose entry
     * is gone by lookup is skipped, and the array order follows the HashSet, not the
     * configuration.
     */
    public JSONArray serialize(Map<String, NativeCampaignVideo> videos) {
        JSONArray videoArr = new JSONArray();

        HashSet<String> keys;
        synchronized (this){
            keys = new HashSet<String>(videos.keySet());
        }
        for (String key : keys) {
            NativeCampaignVideo iterVideo = videos.get(key);
            if (iterVideo != null) {
                videoArr.put(iterVideo.serialize());
            }
        }

        return videoArr;
    }

    /**
     * Can return false in case there are no available videos, or in case the video could not be identified
     */
    @SuppressWarnings("WeakerAccess")
    boolean onShown(String i_videoId) {
        // Only ids in the current set count. Readiness and downloads are rechecked before
        // mVideoIsShowing is set, and that flag then holds back any swap until onHidden.
        boolean success = false;

        NativeCampaignVideo vid = getVideo(i_videoId, mVideos);
        if (vid != null) {
            vid.onShown();
            onVideosStateChange(ConfigTarget.CURRENT);
            success = true;
            mVideoIsShowing = true;
        }

        return success;
    }

    /**
     * Ignored for ids not in the current set; otherwise the video records the click and readiness
     * and downloads are rechecked.
     */
    @SuppressWarnings("WeakerAccess")
    void onClicked(String i_videoId) {
        NativeCampaignVideo vid = getVideo(i_videoId, mVideos);
        if (vid != null) {
            vid.onClicked();
            onVideosStateChange(ConfigTarget.CURRENT);
        }

    }

    //called when hiding a showing native video (should be called after onShown()).
    //a pending configuration won't take effect until hiding the video
    @SuppressWarnings("WeakerAccess")
    void onHidden(String i_videoId) {
        // The showing flag is cleared before the check, so a swap deferred while the video was up
        // can happen now; an unknown id leaves the flag set.
        NativeCampaignVideo vid = getVideo(i_videoId, mVideos);
        if (vid != null) {
            vid.onHidden();
            mVideoIsShowing = false;
            checkIfNewConfigurationIsValid();
        }

    }

    /**
     * Null for ids not in the current set. A JSONException while filling is only printed, so a
     * partly filled object can come back.
     */
    public JSONObject getProperties(String location, String videoId) {
        NativeCampaignVideo video = getVideo(videoId, mVideos);

        if (video != null) {
            JSONObject properties = new JSONObject();
            try {
                properties.put("videoId", videoId);
                properties.put("path", video.getPath(location));
                properties.put("localFile", video.isLocalVideo());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return properties;
        } else {
            return null;
        }
    }

    /**
     * A null id or a missing entry gives null, the latter with an error log; the map read uses the
     * same lock as setConfig and serialize.
     */
    private NativeCampaignVideo getVideo(String i_videoId, Map<String, NativeCampaignVideo> videos)
    {
        NativeCampaignVideo vid = null;

        if (i_videoId == null) {
            return null;
        }

        synchronized (this) {
            vid = videos.get(i_videoId);
        }

        if (vid == null)
        {
            Log.e(TAG, "NativeCampaignVideoMgr::showLocation no configured video with id " + i_videoId);
            return null;
        }
        return vid;
    }

    public String chooseVideoId() {
        return mChooser.chooseVideoId(serialize(mVideos));
    }

    public void onResume() {

    }

    interface Listener {
        void onNewConfigSet();

        void onVideoMgrReady(boolean ready);
    }
}
