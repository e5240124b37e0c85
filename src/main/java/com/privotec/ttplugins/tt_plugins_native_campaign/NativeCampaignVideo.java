/*
 * Manages one promotional video described by a JSON config. It finds a playable copy in bundled
 * assets or the cache directory, and when none exists it downloads and unzips an archive on a
 * background thread. Display and click counts and the last display time are persisted in local
 * storage, keyed by video id, and exposed through serialize. Show, hide and click callbacks send
 * analytics events and hit impression and tracking links. getPath records the placement location
 * that later links and events use, so callers fetch the path before onShown and onClicked.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCampaignVideo {

    /**
     * The first three keys are used both as serialize output fields and, with "_" and the video id
     * appended, as local storage keys; isInstalled and existsOnDisk appear only in serialized
     * output.
     */
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED                 = "isInstalled";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT                  = "click";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT                = "display";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN                    = "lastSeen";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK               = "existsOnDisk";

    /**
     * Action names passed to sendLogEvent; Impression and Click also select a second analytics
     * event, while Close only produces the uiInteraction event.
     */
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_CLICK                        = "Click";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION                   = "Impression";
    private final static String                 TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE                        = "Close";

    protected static final String               TAG                                                    = "NativeCampaignVideo";

    private final TTPAppInfo                    mAppInfo;
    private final TTPLocalStorage               mLocalStorage;
    /**
     * These three services are null-checked before use, so they may be absent from the service
     * map.
     */
    private Elephant                            mElephant;
    private AppsFlyer                           mAppsFlyer;
    private Analytics                           mAnalytics;
    private TTPHttpConnectorFactory             mConnectorFactory;

    /**
     * Seconds since the epoch of the last display, or 0 when storage holds no value.
     */
    private long                                mLastSeen;
    private int                                 mClicks;
    private int                                 mShows;
    /**
     * Set by onShown and cleared by onHidden, so a repeated onShown without a hide is rejected
     * instead of counted twice.
     */
    private boolean                             mIsPlaying;

    /**
     * mFileUtils and mRemoteDir must be set before updateConfig, because updateConfig resolves the
     * file through them. updateConfig must also run before the storage reads, because every key
     * embeds mVideoId (video id "v1" gives key "display_v1"). With resetCounters, the counts start
     * at 0 in memory only, and the last-seen time is still loaded.
     */
    public NativeCampaignVideo(TTPServiceManager.ServiceMap serviceMap, JSONObject config, boolean resetCounters) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mElephant = serviceMap.getService(Elephant.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        mConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mFileUtils = new TTPFileUtils();
        mRemoteDir = mAppInfo.getCacheDir() + "/ttp/nativeCampaign";
        mStore = "google";

        mConfig = config;
        mIsLocalVideo = false;
        updateConfig(config);
        mLastSeen = mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, 0);
        if(resetCounters){
            mShows = 0;
            mClicks = 0;
        }
        else{
            // Counters are stored as longs and narrowed to int here.
            mShows = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, 0);
            mClicks = (int) mLocalStorage.getLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, 0);

            // make sure we store the values
            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, mShows);
            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, mClicks);
        }

    }

    /**
     * Missing keys give null strings and a CRC of 0, which disables the checksum test. The file is
     * then re-resolved; when no copy matches, the previous mFilePathOnDisc is left as it was.
     */
    public void updateConfig(JSONObject config){
        mConfig = config;
        mBundleId = config.optString("bundleId", null);
        mVideoUrl = config.optString("videoUrl", null);
        mTrackingUrl = config.optString("trackingUrl", null);
        mVideoId = config.optString("videoId", null);
        mFileName = config.optString("videoFileName", null);
        mCrc = config.optLong("videoCRC32", 0);
        mImpressionUrl = config.optString("impressionUrl", null);
        updateExistOnDisk();
    }

    // callback to get called when file is ready
    public interface VideoReadyCallback {
        /**
         * true when a playable copy is ready, false when the download or unzip produced no .mp4.
         */
        void onVideoReady(boolean fileExists);
    }

    /**
     * When the file is already present, the callback runs synchronously on the caller's thread;
     * otherwise it runs later on the download thread.
     */
    public void videoShouldCache(final VideoReadyCallback videoReadyCallback)
    {
        if(updateExistOnDisk() != true)
        {
            downloadVideo(videoReadyCallback);
        }
        else
        {
            videoReadyCallback.onVideoReady(true);
        }

    }

    /**
     * The search order is the asset with the bare file name, the asset under "nativeCampaign/",
     * then the cached file. For file "a.mp4" and id "v1", the cached file is
     * cacheDir/ttp/nativeCampaign/v1/a.mp4. The method returns false without searching when no
     * file name is configured.
     */
    public boolean updateExistOnDisk(){

        AssetManager assets = TTPFileUtils.getAssetManager(mAppInfo.getActivity());
        if(mFileName != null)
        {
            // An asset match sets mFilePathOnDisc to an asset-relative name rather than a
            // filesystem path. It also sets mIsLocalVideo, which the cache branch clears.
            if(checkFileAndUpdate(assets, mFileName)) {
                return true;
            }
            String fileNameAssets = "nativeCampaign/" + mFileName;

            if(checkFileAndUpdate(assets, fileNameAssets)) {
                return true;
            }

            String videoMediaPath = mRemoteDir + "/" + mVideoId + "/" + mFileName;

            if(mFileUtils.isFileExist(videoMediaPath)) {
                long crc = mFileUtils.calcFileCRC(videoMediaPath);
                // A configured CRC of 0 accepts any file content.
                if (mCrc == 0 || mCrc == crc) {
                    mFilePathOnDisc = videoMediaPath;
                    mIsLocalVideo = false;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Computes the CRC over the asset stream. A missing asset makes open throw IOException, which
     * is logged and yields false, so the next location is tried.
     */
    private boolean checkFileAndUpdate(AssetManager assets, String filename){
        if(filename != null) {
            InputStream file = null;
            try {
                file = assets.open(filename);
                if (file != null) {
                    long crc = mFileUtils.calcCRC(file);
                    if (mCrc == 0 || mCrc == crc) {
                        Log.v(TAG, "found " + mFileName + " that matches given crc(or crc was not given). will play video from assets.");
                        mFilePathOnDisc = filename;
                        mIsLocalVideo = true;
                        return true;
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "failed to get video from assets manager. exception - " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * On a worker thread, clears and recreates mRemoteDir/videoId, downloads into it, and unzips
     * the archive in place. It then reports through the callback exactly once, with true or false.
     */
    public void downloadVideo(final VideoReadyCallback videoReadyCallback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String localFile = null;
                boolean videoDownloaded = false;
                if (mVideoUrl != null) {

                    Uri videoUri = Uri.parse(mVideoUrl);
                    String path = mRemoteDir + "/" + mVideoId;
                    // The archive is expected to be saved under the URL's last path segment, for
                    // example "v.zip"; any "?" suffix left in the segment is cut off.
                    localFile = path + "/" + videoUri.getLastPathSegment();
                    int idx = localFile.indexOf('?');
                    if(idx != -1){
                        localFile = localFile.substring(0, idx);
                    }

                    // Clearing first ensures that the directory listing below only sees files from
                    // this download.
                    mFileUtils.clearDir(path);
                    mFileUtils.makeDir(path);

                    boolean result = mConnectorFactory.createHttpConnector().startDownload(mVideoUrl, path);
                    if (result) {
                        ZipDecompress zipDecompress = new ZipDecompress(localFile, path);
                        boolean unzipResult = zipDecompress.unzip();
                        if(unzipResult) {
                            File[] files = mFileUtils.listFiles(path);
                            if ((files!=null) && (files.length>0)) {
                                for (File file : files) {
                                    // Each .mp4 found overwrites mFilePathOnDisc, so the last one
                                    // listed wins, but the callback fires only for the first.
                                    // Nested .zip files are deleted.
                                    if (file.getName().endsWith(".mp4")) {
                                        mFilePathOnDisc = file.getAbsolutePath();
                                        if(!videoDownloaded) {
                                            videoReadyCallback.onVideoReady(true);
                                            videoDownloaded = true;
                                        }
                                    }
                                    else if(file.getName().endsWith(".zip")){
                                        mFileUtils.removeFile(file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        else{
                            Log.e(TAG, "downloadVideo: failed to unzip video zip");
                        }
                        // The downloaded archive is removed whether or not unzipping succeeded.
                        mFileUtils.removeFile(localFile);
                    }
                    else{
                        Log.e(TAG, "downloadVideo: failed to download video file");
                    }

                    if(videoDownloaded) {
                        return;
                     }
                }
                // Reached when there is no URL, or when the download, the unzip or the .mp4 search
                // failed.
                videoReadyCallback.onVideoReady(false);
            }
        }).start();
    }

    public String getVideoId() {
        return mVideoId;
    }

    public boolean isPlaying(){
        return mIsPlaying;
    }

    /**
     * Fire-and-forget request on its own thread; the response is only logged.
     */
    private void sendAppsFlyerImpression(final String url){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendAppsFlyerImpression url: " + url);
                String response = mConnectorFactory.createHttpConnector().startDownload(url);
                Log.d(TAG, "sendAppsFlyerImpression " + response);
            }
        }).start();
    }

    /**
     * Copies mConfig by reparsing its text, so adding counters leaves the stored config untouched.
     * isInstalled is true only when a bundle id and the Elephant service exist and Elephant
     * reports the app as local. The method returns null if JSON building fails.
     */
    public JSONObject serialize(){
        try {
            JSONObject obj = new JSONObject(mConfig.toString());
            obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT, mClicks);
            obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT, mShows);
            // The stored last display time, in seconds.
            obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN, mLastSeen);
            if(!(mBundleId != null && mElephant != null && mElephant.isLocalApp(mBundleId))) {
                obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, false);
            }
            else{
                obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_IS_INSTALLED, true);
            }
            if(mFilePathOnDisc == null){
                obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);
            }
            else{
                obj.put(TTP_NATIVE_CAMPAIGN_VIDEO_EXISTS_ON_DISK, true);
            }
            return obj;
        } catch (JSONException e) {
            Log.e(TAG, "failed to create json object. exception - " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null when the AppsFlyer service is absent; otherwise it appends the advertising id,
     * location and video name under AppsFlyer-style parameter names.
     */
    private String buildLink(String trackinkLink){

        String result = null;
        if(mAppsFlyer != null) {
            result = AddToLink(trackinkLink, "advertising_id", "af_adset", "af_ad");
        }
        return result;
    }

    /**
     * Appends each value with "?" for the first parameter and "&" after that. For example, "t?a=1"
     * with id "X", location "menu" and file ".../promo.mp4" becomes
     * "t?a=1&advertising_id=X&af_adset=menu&af_ad=promo". Null values and the location "NA" are
     * skipped.
     */
    private String AddToLink(String url, String attribution, String campaign, String ad){
        if (url != null) {
            String uId = TTPUtils.getAdvertisingId();
            if (uId != null) {
                url += url.contains("?") ? "&" : "?";
                url += attribution + "=";
                url += uId;

            }
            if (mLocation != null && !mLocation.equals("NA")) {
                url += url.contains("?") ? "&" : "?";
                url += campaign + "=";
                url += mLocation;
            }

            if (mFilePathOnDisc != null) {
                // Asset-relative names without a slash take the first branch; both branches drop
                // the directory and the extension.
                int startIdx = mFilePathOnDisc.lastIndexOf("/");
                String vName;
                if (startIdx < 0) {
                    vName = mFilePathOnDisc.substring(0, mFilePathOnDisc.lastIndexOf("."));
                } else {
                    vName = mFilePathOnDisc.substring(startIdx + 1, mFilePathOnDisc.lastIndexOf("."));
                }
                url += !url.contains("?") ? "?" : "&";
                url += ad + "=";
                url += vName;
            }
        }

        return url;
    }

    /**
     * Sends a uiInteraction event at level 3 for every action, and a second promotion event at
     * level 1 only for Impression and Click. UIName is the video file name without its extension.
     */
    public void sendLogEvent(String param){

        if(mAnalytics == null) return;
        String videoName = Uri.parse(mFilePathOnDisc).getLastPathSegment();

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("UIAction", param);
            jsonParams.put("UILocation", mLocation);
            jsonParams.put("UIName", videoName.substring(0, videoName.lastIndexOf('.')));
            jsonParams.put("UIType", "Native");
            jsonParams.put("platform", "ANDROID");
            mAnalytics.logEvent(3, "uiInteraction", jsonParams, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params json. exception - " + e.getMessage());
        }

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("psdk in app location", mLocation);
            jsonParams.put("promoted app bundle id", mBundleId);
            jsonParams.put("ad unit id", mVideoId);
            jsonParams.put("promotion page name", mVideoId);
            jsonParams.put("ad unit name", mVideoId);
            jsonParams.put("promotion page id", mVideoId);
            jsonParams.put("automation mode", "manual");
            jsonParams.put("promotion page type", "native_campaign");
            jsonParams.put("ad unit type", "native_campaign_video");
            jsonParams.put("ad unit creative set", mBundleId);

            String eventName = null;
            if(param.equals(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION)){
                eventName = "Promotion Page Ad Unit View";
            }
            else if(param.equals(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK)){
                eventName = "Promotion Page Ad Unit Click";
            }

            if(eventName != null) {
                mAnalytics.logEvent(1, eventName, jsonParams, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no copy was found; otherwise it stores the placement, with "NA" standing
     * for null. The path is asset-relative when isLocalVideo is true and a filesystem path
     * otherwise.
     */
    public String getPath(String location) {
        if(mFilePathOnDisc == null){
            Log.e(TAG, "showLocation::show failed, video does not exists on disc");
            return null;
        }

        mLocation = location;
        if(mLocation == null){
            mLocation = "NA";
        }
        return mFilePathOnDisc;
    }

    public void onShown(){
        if(mIsPlaying){
            Log.e(TAG, "showLocation::show failed, video already shown");
        }
        else {
            mIsPlaying = true;
            mShows++;
            // Milliseconds are truncated to whole seconds, for example 12,345,678 ms gives 12,345.
            mLastSeen = new DateTime().getMillis() / 1000;
            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_DISPLAY_COUNT + "_" + mVideoId, mShows);
            mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_LAST_SEEN + "_" + mVideoId, mLastSeen);

            // The impression request is sent only when the config supplied impressionUrl.
            if(mImpressionUrl != null){
                String trackUrl = buildLink(mImpressionUrl);
                sendAppsFlyerImpression(trackUrl);
            }

            sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_IMPRESSION);
        }
    }

    /**
     * The Close event goes out only if a show was in progress; the playing flag is reset in every
     * case.
     */
    public void onHidden(){
        if(mIsPlaying) {
            sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLOSE);
        }
        mIsPlaying = false;
    }

    /**
     * Every call is counted and persisted with no playing check. The store page is opened on the
     * UI thread with the tracking link built at that moment, so it carries the current location.
     */
    public void onClicked(){
        mClicks++;
        mLocalStorage.setLong(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK_COUNT + "_" + mVideoId, mClicks);
        sendLogEvent(TTP_NATIVE_CAMPAIGN_VIDEO_CLICK);

        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            public void run() {

                TTPAppLauncher launcher = new TTPAppLauncher();
                launcher.OpenAppImpl(mStore, mBundleId, buildLink(mTrackingUrl), mAppInfo.getActivity());
            }
        });
    }

    /**
     * true when mFilePathOnDisc names an asset and not a file in the cache directory.
     */
    public boolean isLocalVideo() {
        return mIsLocalVideo;
    }

    private String mVideoId;
    private String mBundleId;
    private String mVideoUrl;
    private String mTrackingUrl;
    private String mFilePathOnDisc;
    private boolean mIsLocalVideo;
    private String mImpressionUrl;
    private long mCrc;
    private String mFileName;
    private AssetFileDescriptor mFileAsd;
    private JSONObject mConfig;
    /**
     * Root of the download cache; each video uses the subdirectory named by its id.
     */
    private final String mRemoteDir;
    /**
     * Store identifier handed to the app launcher when a click opens the promoted app.
     */
    private final String mStore;
    private TTPFileUtils mFileUtils;
    /**
     * null until getPath is called for a display.
     */
    private String mLocation;
}
