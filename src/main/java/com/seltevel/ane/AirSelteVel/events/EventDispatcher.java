/*
 * Forwards the SDK's ad events to one listener that the app registers, each as a name and a data
 * string. Each public method fixes the event name and its data: an error text, a playable's model
 * JSON, or an empty string for the rest. dispatch then logs the event and calls the listener
 * synchronously on the caller's thread.
 */
package com.seltevel.ane.AirSelteVel.events;

import com.seltevel.ane.AirSelteVel.utils.Logger;

public class EventDispatcher
{
	/*The app's listener for the sdk events*/
	public interface Listener
	{
		/**
		 * This runs on whichever thread raised the event, before the SDK's call returns.
		 */
		void onEvent(String _event, String _data);
	}
	
	/*Events*/
	public static final String INTERSTITIAL_LOADED = "interstitial_loaded";
	public static final String INTERSTITIAL_NO_FILL = "interstitial_no_fill";
	public static final String INTERSTITIAL_ERROR = "interstitial_error";
	public static final String INTERSTITIAL_OPENED = "interstitial_opened";
	public static final String INTERSTITIAL_CLOSED = "interstitial_closed";
	public static final String REWARDED_VIDEO_LOADED = "rewarded_video_loaded";
	public static final String REWARDED_VIDEO_NO_FILL = "rewarded_video_no_fill";
	public static final String REWARDED_VIDEO_ERROR = "rewarded_video_error";
	public static final String REWARDED_VIDEO_OPENED = "rewarded_video_opened";
	public static final String REWARDED_VIDEO_COMPLETED = "rewarded_video_completed";
	public static final String REWARDED_VIDEO_CLOSED = "rewarded_video_closed";
	public static final String PLAYABLE_LOADED = "playable_loaded";
	public static final String PLAYABLE_NO_FILL = "playable_no_fill";
	public static final String PLAYABLE_ERROR = "playable_error";
	
	/**
	 * The field is static, so one listener serves the whole process. A later setListener replaces
	 * it, and null stops delivery.
	 */
	private static Listener listener;
	
	public static void setListener(Listener _listener)
	{
		listener = _listener;
	}
	
	/*Interstitial*/
	public static void interstitialLoaded()
	{
		dispatch(INTERSTITIAL_LOADED, "");
	}
	
	public static void interstitialNoFill()
	{
		dispatch(INTERSTITIAL_NO_FILL, "");
	}
	
	public static void interstitialError(String _error)
	{
		dispatch(INTERSTITIAL_ERROR, _error);
	}
	
	public static void interstitialOpened()
	{
		dispatch(INTERSTITIAL_OPENED, "");
	}
	
	public static void interstitialClosed()
	{
		dispatch(INTERSTITIAL_CLOSED, "");
	}
	
	/*Rewarded Video*/
	public static void rewardedVideoLoaded()
	{
		dispatch(REWARDED_VIDEO_LOADED, "");
	}
	
	public static void rewardedVideoNoFill()
	{
		dispatch(REWARDED_VIDEO_NO_FILL, "");
	}
	
	public static void rewardedVideoError(String _error)
	{
		dispatch(REWARDED_VIDEO_ERROR, _error);
	}
	
	public static void rewardedVideoOpened()
	{
		dispatch(REWARDED_VIDEO_OPENED, "");
	}
	
	/*The reward*/
	public static void rewardedVideoCompleted()
	{
		// The rewarded video screen sends this when the video completes, before it shows its end
		// card.
		dispatch(REWARDED_VIDEO_COMPLETED, "");
	}
	
	public static void rewardedVideoClosed()
	{
		dispatch(REWARDED_VIDEO_CLOSED, "");
	}
	
	/*Playable*/
	public static void playableLoaded(String _model_json)
	{
		dispatch(PLAYABLE_LOADED, _model_json);
	}
	
	public static void playableNofill()
	{
		dispatch(PLAYABLE_NO_FILL, "");
	}
	
	public static void playableError(String _error)
	{
		dispatch(PLAYABLE_ERROR, _error);
	}
	
	private static void dispatch(String _event, String _data)
	{
		Logger.d("EventDispatcher", _event + " " + _data);
		
		// Without a listener the event is only logged, not queued, so events raised before
		// setListener are lost.
		if(listener != null)
			listener.onEvent(_event, _data);
	}
}
