/*
 * Routes social-game calls (leaderboards, scores, achievements, connection and activity results)
 * to one backend object held in mSocialGame. That backend starts as a SocialGameBase and is
 * replaced by a GoogleServiceBridge when onConfigurationFetched reports a non-children audience
 * mode. The bridge is then initialised with the delegate, leaderboard map, achievement map and
 * activity captured by the constructor. Calls made before that callback reach the initial
 * SocialGameBase, so the order of configuration fetch and use decides which backend answers.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

public class SocialGameServiceImpl implements SocialGameService, ConfigurationFetcherDelegate
{
	/**
	 * The tag is taken from ServiceManager, so this class logs under that class's name.
	 */
	private static final String TAG = ServiceManager.class.getSimpleName();
	/**
	 * Starts with a SocialGameBase so every forwarding method has a target before configuration
	 * arrives.
	 */
	private SocialGameBase mSocialGame = new SocialGameBase();
	private SocialGameDelegate mDelegate;
	/**
	 * These three maps and the activity are kept only to be handed to the bridge's init.
	 */
	private Map<String, Object> mLeaderboard;
	private Map<String, Object> mAchivements;
	private Activity mActivity;
	
	public SocialGameServiceImpl(SocialGameDelegate delegate, Map<String, Object> leaderboard, Map<String, Object> achivements, Activity activity)
	{
		super();
		this.mDelegate = delegate;
		this.mLeaderboard = leaderboard;
		this.mAchivements = achivements;
		this.mActivity = activity;
		Log.d(TAG, "PSDK FULL VERSION 4.8.1.0.4");	
	}

    

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#showLeaderboards(java.lang.String)
	 */
	@Override
	public boolean showLeaderboards(String leaderboadID)
	{
		// Each forwarding method reads mSocialGame at call time, so after the swap the same call
		// reaches the bridge.
		return mSocialGame.showLeaderboards(leaderboadID);
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#submitScore(java.lang.String, int)
	 */
	@Override
	public boolean submitScore(String leaderboadID, int score)
	{
		return mSocialGame.submitScore(leaderboadID, score);
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#getUserName()
	 */
	@Override
	public String getUserName()
	{	
		return mSocialGame.getUserName();
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#showAchievements()
	 */
	@Override
	public boolean showAchievements()
	{
		return mSocialGame.showAchievements();
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#unlockAchievement(java.lang.String)
	 */
	@Override
	public boolean unlockAchievement(String achievementID)
	{
		return mSocialGame.unlockAchievement(achievementID);
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#revealAchievement(java.lang.String)
	 */
	@Override
	public boolean revealAchievement(String achievementID)
	{
		return mSocialGame.revealAchievement(achievementID);
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#submitAchievements(java.lang.String, int)
	 */
	@Override
	public boolean submitAchievements(String achievementID, int percentComplete)
	{
		return mSocialGame.submitAchievements(achievementID, percentComplete);
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#connect()
	 */
	@Override
	public void connect()
	{
		mSocialGame.connect();
	}
	
	@Override
	public boolean isConnected()
	{
		return mSocialGame.isConnected();
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#fullConnect()
	 */
	@Override
	public void fullConnect()
	{
		mSocialGame.fullConnect();
	}

	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#disConnect()
	 */
	@Override
	public void disConnect()
	{
		mSocialGame.disConnect();
	}
	
	/* (non-Javadoc)
	 * @see com.privotec.publishingsdk.services.SocialGameService#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSocialGame.onActivityResult(requestCode, resultCode, data);
	}



    @Override
    public void onConfigurationFetched(boolean aSkipValidation) {
        // With the store fixed to "google", the store test in the condition below always holds, so
        // only the audience mode decides.
        String  lStore = "google";

        // Reads the audience mode from the ServiceManager singleton on each configuration
        // callback.
        GlobalData.AudienceMode lAudienceMode = ServiceManager.instance().getAudience().getAudienceMode();

        // For example, NON_CHILDREN or MIXED_NON_CHILDREN selects the bridge, while any other mode
        // keeps whatever backend is current.
        if((lAudienceMode == GlobalData.AudienceMode.NON_CHILDREN || lAudienceMode == GlobalData.AudienceMode.MIXED_NON_CHILDREN) &&
            (!lStore.contains("amazon") && lStore.contains("google")))
        {
            // A fresh bridge is built on every qualifying callback, replacing any earlier one.
            mSocialGame = new GoogleServiceBridge();
            mSocialGame.init(mDelegate, mLeaderboard, mAchivements, mActivity);
        }
    }

    /**
     * Connectivity changes are deliberately ignored by this service.
     */
    @Override
    public void onConnectivityChanged()
    {
    }
}
