/*
 * Picks from JSON snapshots of campaign videos which one to show and which one to download next.
 * Both methods copy the array, sort it by ascending priority and walk it, skipping any entry whose
 * promoted app is marked installed. A video with a display or click switch condition is usable
 * until its recorded count reaches the condition's count. chooseVideoId also needs the file on
 * disk, and when every downloaded video has used up its condition it falls back to the one with
 * the lowest count-to-limit ratio. Neither method keeps state between calls.
 */
package com.privotec.ttplugins.tt_plugins_native_campaign;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VideoChooser {

    /**
     * Both limits read the same key from the switchVideo object, while the counts they are
     * compared with come from the display and click keys on the video object itself.
     */
    static final String CONDITION_DISPLAY_MAX_COUNT = "count";
    static final String CONDITION_CLICK_MAX_CLICK = "count";

    static final String ACTUAL_DISPLAY_COUNT_KEY = "display";
    static final String ACTUAL_CLICK_COUNT_KEY = "click";

    static final String CONDITION_TYPE_DISPLAY = "display";
    static final String CONDITION_TYPE_CLICK = "click";

    /**
     * Read with a default of true, so a video without this flag is treated as installed and
     * skipped by both methods.
     */
    static final String IS_APP_TO_PROMOTE_INSTALLED = "isInstalled";
    static final String CAMPAIGN_VIDEO_EXISTS_ON_DISK = "existsOnDisk";
    static final String SWITCH_VIDEO_CONDITION_OBJECT = "switchVideo";
    static final String CONDITION_KEY = "condition";
    static final String VIDEO_ID_KEY = "videoId";
    static final String PRIORITY_KEY = "priority";
    private final static String TAG = "VideoChooser";

    /**
     * Returns the id of the first video in priority order that is not installed, not on disk and
     * not past its switch condition. It returns null when the first usable video is already on
     * disk, since the one to show needs no download. A video with an unknown condition type is
     * skipped.
     */
    String getNextDownloadable(JSONArray content) {
        String returnId = null;

        JSONObject[] videos = new JSONObject[content.length()];

        try {
            for (int i = 0; i < content.length(); i++) {
                // A JSONException while copying gives null rather than a partial answer.
                videos[i] = (JSONObject) content.get(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        //get lowest priority (0 > 1 > 2 > 3 etc.)
        Arrays.sort(videos, new Comparator<JSONObject>() {
            // A missing priority reads as 0, so it sorts first; Arrays.sort on objects is stable,
            // so equal priorities keep their input order.
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                return intCompare(obj1.optInt(PRIORITY_KEY), obj2.optInt(PRIORITY_KEY));
            }
        });

        for (int i = 0; i < videos.length; i++) {
            JSONObject video = videos[i];

            String videoId = video.optString(VIDEO_ID_KEY);
            boolean isInstalled = video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true);

            if (!isInstalled) {
                boolean existsOnDisk = video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);

                JSONObject switchObject = video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                boolean shouldBeIgnored = false;

                int actualCount;

                // Without a condition, or with an empty one, the video counts as usable and goes
                // straight to the disk check.
                if (switchObject != null && !switchObject.optString(CONDITION_KEY).isEmpty()) {
                    String conditionType = switchObject.optString(CONDITION_KEY);
                    //should probably also verify type and not rely only on key
                    if (conditionType.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                        int maxCount;

                        try {
                            maxCount = switchObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                            // A condition with no count ends the search: this video is returned if
                            // it is not yet on disk, and otherwise null results even if
                            // lower-priority videos still need downloading.
                            if (!existsOnDisk) {
                                returnId = videoId;
                            }
                            break;
                        }

                        try {
                            actualCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);

                            // Example: limit 3 with count 2 keeps the video usable; count 3 or
                            // more marks it to be skipped in favour of the next priority.
                            if (actualCount < maxCount) {
                                shouldBeIgnored = false;
                            } else {
                                shouldBeIgnored = true;
                            }
                        } catch (JSONException e) {
                            // A missing count leaves shouldBeIgnored false, so the video stays
                            // usable.
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                            //count == 0 so not ignored unless it's also max count - corner case won't support
                        }

                    } else if (conditionType.compareTo(CONDITION_TYPE_CLICK) == 0) {
                        int maxCount;

                        try {
                            maxCount = switchObject.getInt(CONDITION_CLICK_MAX_CLICK);
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'count' property. Treating as if no condition.");
                            if (!existsOnDisk) {
                                returnId = videoId;
                            }
                            break;
                        }

                        try {
                            actualCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);

                            if (actualCount < maxCount) {
                                shouldBeIgnored = false;
                            } else {
                                shouldBeIgnored = true;
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                            //count == 0 so not ignored unless it's also max count - corner case won't support
                        }

                    } else {
                        //unknown condition type
                        continue;
                    }

                    if (shouldBeIgnored) {
                        continue;
                    }
                }

                // The loop stops at the first usable video either way; if that one is on disk,
                // null results and lower-priority videos are not considered.
                if (existsOnDisk) {
                    //the video to use is already downloaded, nothing to download
                    break;
                }
            } else {
                continue;
            }

            returnId = videoId;
            break;
        }

        return returnId;
    }

    /**
     * Returns the first downloaded, non-installed video in priority order whose condition is
     * absent, malformed, missing its count or not yet reached; unknown condition types are
     * skipped. If none qualifies, the used-up video with the lowest ratio is returned, or null
     * when there is none.
     */
    String chooseVideoId(JSONArray content) {

        String videoId = null;
        JSONObject[] videos = new JSONObject[content.length()];

        try {
            for (int i = 0; i < content.length(); i++) {
                videos[i] = (JSONObject) content.get(i);
            }
        } catch (JSONException e) {
            Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: malformed JSONArray.");
            e.printStackTrace();
            return null;
        }


        //get lowest priority (0 > 1 > 2 > 3 etc.)
        Arrays.sort(videos, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject obj1, JSONObject obj2) {
                return intCompare(obj1.optInt(PRIORITY_KEY), obj2.optInt(PRIORITY_KEY));
            }
        });

        int maxCount;
        // Starts above any real ratio, so the first used-up video is always recorded; later ones
        // replace it only with a strictly lower ratio, which keeps the higher-priority video on
        // ties.
        int lowestRatio = Integer.MAX_VALUE;
        int actualCount;
        String lowestRatioVideoId = null;

        for (int i = 0; i < videos.length; i++) {
            JSONObject video = videos[i];

            String currentVideoId = video.optString(VIDEO_ID_KEY);
            boolean isInstalled = video.optBoolean(IS_APP_TO_PROMOTE_INSTALLED, true);
            if (!isInstalled) {
                boolean existsOnDisk = video.optBoolean(CAMPAIGN_VIDEO_EXISTS_ON_DISK, false);

                // Videos not yet downloaded are never returned, not even as the fallback.
                if (existsOnDisk) {
                    JSONObject switchObject = video.optJSONObject(SWITCH_VIDEO_CONDITION_OBJECT);
                    if (switchObject != null && !switchObject.optString(CONDITION_KEY).isEmpty()) {

                        String conditionType = switchObject.optString(CONDITION_KEY);

                        //should probably also verify type and not rely only on key
                        if (conditionType.compareTo(CONDITION_TYPE_DISPLAY) == 0) {
                            try {
                                // A missing limit or count picks this video at once, ending the
                                // search before any lower-priority video is checked.
                                maxCount = switchObject.getInt(CONDITION_DISPLAY_MAX_COUNT);
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was display but had no 'count' property. Treating as if no condition.");
                                //pass for validation
                                videoId = currentVideoId;
                                break;
                            }

                            try {
                                actualCount = video.getInt(ACTUAL_DISPLAY_COUNT_KEY);
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual display count. Treating as 0. (pass).");
                                videoId = currentVideoId;
                                break;
                            }

                            if (actualCount >= maxCount) {
                                // a zero max count can't be divided by, so it gets the second highest ratio
                                if (maxCount == 0) {
                                    // A zero limit gets MAX_VALUE - 1 and is recorded only if no
                                    // used-up video was recorded before it; any later real ratio
                                    // replaces it.
                                    if (Integer.MAX_VALUE - 1 < lowestRatio) {
                                        lowestRatio = Integer.MAX_VALUE - 1;
                                        lowestRatioVideoId = currentVideoId;
                                    }
                                    continue;
                                }
                                // Integer division: count 7 with limit 3 gives 2 and count 5 with
                                // limit 5 gives 1, so the second is preferred; counts 3 and 5
                                // against limit 3 both give 1, and the earlier one in priority
                                // order wins.
                                int currRatio = actualCount / maxCount;
                                if (currRatio < lowestRatio) {
                                    lowestRatio = currRatio;
                                    lowestRatioVideoId = currentVideoId;
                                }
                                continue;
                            }
                        } else if (conditionType.compareTo(CONDITION_TYPE_CLICK) == 0) {
                            try {
                                // Same handling as the display branch, with the click count
                                // compared against the limit.
                                maxCount = switchObject.getInt(CONDITION_CLICK_MAX_CLICK);
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: bad structure - switch condition was click but had no 'click' property. Treating as if no condition.");
                                //pass for validation
                                videoId = currentVideoId;
                                break;
                            }

                            try {
                                actualCount = video.getInt(ACTUAL_CLICK_COUNT_KEY);
                            } catch (JSONException e) {
                                Log.d(TAG, "TTPNativeCampaignImpl::chooseVideo id Warning: No actual click count. Treating as 0. (pass).");
                                videoId = currentVideoId;
                                break;
                            }

                            if (actualCount >= maxCount) {
                                // a zero max count can't be divided by, so it gets the second highest ratio
                                if (maxCount == 0) {
                                    if (Integer.MAX_VALUE - 1 < lowestRatio) {
                                        lowestRatio = Integer.MAX_VALUE - 1;
                                        lowestRatioVideoId = currentVideoId;
                                    }
                                    continue;
                                }
                                int currRatio = actualCount / maxCount;
                                if (currRatio < lowestRatio) {
                                    lowestRatio = currRatio;
                                    lowestRatioVideoId = currentVideoId;
                                }
                                continue;
                            }
                        } else {
                            //unknown condition type
                            continue;
                        }

                    }

                } else {
                    //not downloaded.
                    continue;
                }
            } else {
                continue;
            }

            //condition not reached (or no condition) - use this video.
            videoId = currentVideoId;
            // Reached when the video has no condition or its count is below the limit; this beats
            // any ratio fallback.
            break;
        }

        // The ratio fallback applies only when the loop found no usable video.
        if (videoId == null) {
            videoId = lowestRatioVideoId;
        }

        return videoId;
    }

    /**
     * Returns -1, 0 or 1 for ascending order, so the sorts put priority 0 before 1, 2 and so on.
     */
    public static int intCompare(int x, int y) {
        return x < y ? -1 : x == y ? 0 : 1;
    }
}
