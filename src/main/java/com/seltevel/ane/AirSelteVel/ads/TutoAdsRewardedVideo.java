/*
 * Plays the ad's video full screen and sends the VAST tracking links held in the launching
 * intent's extras as playback advances. When the player is prepared, playback starts and a
 * main-thread poll for quartiles begins. Completion or a player error stops that poll before the
 * reward or the error report. After completion, the inherited image screen, with its Close button
 * and click-through, is shown as the end card.
 */
package com.seltevel.ane.AirSelteVel.ads;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

/*The rewarded video screen: the video full screen, then the interstitial's image as its end card*/
public class TutoAdsRewardedVideo extends TutoAdsInterstitial
{
	/*Delay between the checks of the play position*/
	private static final int QUARTILE_CHECK_DELAY = 250;
	
	/**
	 * These are tracked in this order, one for each quarter of the duration; the end of the fourth
	 * quarter is reported by the completion event instead.
	 */
	private static final String[] QUARTILE_EVENTS = {"event_video_first_quartile", "event_video_midpoint", "event_video_third_quartile"};
	
	private VideoView video_view;
	private Handler mHandler = new Handler();
	private boolean playing = false;
	/**
	 * Index of the next quartile to track, so each quartile is sent at most once per screen.
	 */
	private int quartiles_tracked = 0;
	
	/*Tracks each quartile once play passes it*/
	private Runnable quartile_checker = new Runnable()
	{
		public void run()
		{
			// The extra holds whole seconds, so a 4 s video gives thresholds of 1000, 2000 and
			// 3000 ms. A duration of 0 makes every threshold 0, so the first check tracks all
			// three.
			int _duration = getIntent().getIntExtra("video_duration", 0) * 1000;
			
			// One check can catch up on several quartiles: with a 4 s video, a jump from 0 to 2500
			// ms tracks the first quartile and then the midpoint.
			while(quartiles_tracked < QUARTILE_EVENTS.length && video_view.getCurrentPosition() >= _duration * (quartiles_tracked + 1) / 4)
			{
				track(QUARTILE_EVENTS[quartiles_tracked]);
				quartiles_tracked++;
			}
			
			// Once the third quartile is tracked, the poll stops rescheduling itself.
			if(quartiles_tracked < QUARTILE_EVENTS.length)
				mHandler.postDelayed(this, QUARTILE_CHECK_DELAY);
		}
	};
	
	@Override
	protected void showAd()
	{
		video_view = new VideoView(this);
		video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer _player)
			{
				videoStarted();
			}
		});
		video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer _player)
			{
				videoCompleted();
			}
		});
		video_view.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer _player, int _what, int _extra)
			{
				stopTracking();
				adError("Rewarded Video player error " + _what + " " + _extra);
				return true;
			}
		});
		video_view.setVideoPath(getIntent().getStringExtra("link_to_video"));
		
		FrameLayout _layout = new FrameLayout(this);
		_layout.setBackgroundColor(Color.BLACK);
		_layout.addView(video_view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(_layout);
	}
	
	private void videoStarted()
	{
		video_view.start();
		playing = true;
		
		track("event_impression");
		track("event_video_start");
		track("event_video_fullscreen");
		
		AudioManager _audio_manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if(_audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
			track("event_video_mute");
		
		mHandler.post(quartile_checker);
	}
	
	/*The reward, then the end card*/
	private void videoCompleted()
	{
		// Clearing playing and the pending poll first means no quartile fires after completion,
		// and a later onPause sends no pause event.
		stopTracking();
		
		track("event_video_completed");
		EventDispatcher.rewardedVideoCompleted();
		
		showImage();
	}
	
	private void stopTracking()
	{
		playing = false;
		mHandler.removeCallbacks(quartile_checker);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(playing == true)
			track("event_video_pause");
	}
	
	@Override
	protected void errorEvent(String _error)
	{
		EventDispatcher.rewardedVideoError(_error);
	}
	
	@Override
	protected void closedEvent()
	{
		EventDispatcher.rewardedVideoClosed();
	}
}
