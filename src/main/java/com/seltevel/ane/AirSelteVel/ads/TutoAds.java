/*
 * Loads, queues and shows three kinds of ads: interstitials, rewarded videos and playables. All
 * state is static and shared by every caller. Init must run before any load: it stores the client
 * and analytics ids, builds the error-report link, wipes the "Adolf" folder in the external cache,
 * starts a foreground poll on the shared Handler, and builds the app lists sent with every
 * request. Each Load method fetches a VAST document on its own thread, wraps it in a model, checks
 * the model's files and links, then queues it and fires a loaded, no-fill or error event. Show
 * methods take the head of a queue and launch an Activity for it, and optional self-rescheduling
 * runnables keep each queue filled up to its limit.
 */
package com.seltevel.ane.AirSelteVel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.seltevel.ane.AirSelteVel.GoogleAnalytics;
import com.seltevel.ane.AirSelteVel.NativeCalls;
import com.seltevel.ane.AirSelteVel.ads.models.AdBaseModel;
import com.seltevel.ane.AirSelteVel.ads.models.InterstitialModel;
import com.seltevel.ane.AirSelteVel.ads.models.PlayableModel;
import com.seltevel.ane.AirSelteVel.ads.models.RewardedVideoModel;
import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;
import com.seltevel.ane.AirSelteVel.events.EventDispatcher;
import com.seltevel.ane.AirSelteVel.utils.Data;
import com.seltevel.ane.AirSelteVel.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Every field and method shown here is static, so the class is used as a static entry point rather
 * than as a running Activity. Callers never need an instance.
 */
public class TutoAds extends Activity
{
	/*Constants*/
	public static final String TUTO_ADS_TAG = "TutoAds";
	
	/**
	 * Sent as sdk_major_v and sdk_minor_v in both the ad load URL and the error-report link.
	 */
	public static final int ADOLF_MAJOR_VERSION = 1;
	public static final int ADOLF_MINOR_VERSION = 5;
	
	/**
	 * Type codes read by getAdLoadURL to choose the path segment. Any other value adds no segment
	 * and no '?' before the parameters.
	 */
	public static final int AD_TYPE_INTERSTITIAL = 1;
	public static final int AD_TYPE_VIDEO = 2;
	public static final int AD_TYPE_PLAYABLE = 3; 
		
	/**
	 * Package names of the apps returned by NativeCalls.GetTutoApps, joined with ';' (two apps a.b
	 * and c.d give "a.b;c.d"). Init rebuilds it, and getURLParameters sends it unencoded as
	 * bundle_ids.
	 */
	private static String game_list = "";
	/**
	 * Version strings in the same order as game_list, so entry i here belongs to entry i there.
	 * Sent as bundle_ids_versions.
	 */
	private static String game_version_list = "";
	
	/*Error link*/
	public static final String BASE_ERROR_EVENT = "https://ads-tracking.example/v1/error";
	/**
	 * Stays null until Init calls generateErrorLink. Until then getErrorEventLink returns the bare
	 * base link without query parameters.
	 */
	private static String error_event_link;
	
	/*Client id*/
	private static String client_ID;
	
	/*Google Analytics*/
	private static String ga_ID;

	/*Delivery*/
	private static Handler mHandler = new Handler();
	
	/*Models*/
	private static List<InterstitialModel> Interstitial_Models = Collections.synchronizedList(new ArrayList<InterstitialModel>());
	/**
	 * The queues are synchronized wrappers because loader threads add to them while the caller's
	 * thread reads and removes. Each single call is atomic, but a size check followed by get(0) is
	 * two separate calls.
	 */
	private static List<RewardedVideoModel> RewardedVideo_Models = Collections.synchronizedList(new ArrayList<RewardedVideoModel>());
	private static List<PlayableModel> Playable_Models = Collections.synchronizedList(new ArrayList<PlayableModel>());
	/**
	 * Kept parallel to RewardedVideo_Models, so index i of both lists describes the same ad. The
	 * loader adds to both under the TutoAds.class lock, and ShowRewardedVideo removes index 0 of
	 * both while holding that same lock.
	 */
	private static List<Intent> RewardedVideo_Intents = Collections.synchronizedList(new ArrayList<Intent>());
	private static ArrayList<Intent> Interstitial_Intents = new ArrayList<Intent>();
	
	/*****************
	 * Status flags
	 ****************/
	
	/*Initialization flag*/
	private static boolean initialized = false;
	
	/*Loading States flags*/
	private static volatile boolean is_loading_interstitial = false;
	/**
	 * True while a request of that type is in flight, which stops canLoad* from starting a second
	 * one. These flags are volatile because the caller's thread sets them and the loader thread
	 * clears them.
	 */
	private static volatile boolean is_loading_rewarded_video = false;
	private static volatile boolean is_loading_playable = false;
	
	/*Pre_catch flags*/
	private static boolean auto_pre_cache_interstitial = false;
	/**
	 * The auto_pre_cache_* flags record what the caller asked for. The *_pre_cache_running flags
	 * record whether a pre-load runnable is scheduled, and pauseAdPreCache clears them so
	 * resumeAdPreCache can start the runnables again.
	 */
	private static boolean auto_pre_cache_rewarded_video = false;
	private static boolean auto_pre_cache_playable = false;
	private static boolean interstitial_pre_cache_running = false;
	private static boolean rewarded_video_pre_cache_running = false;
	private static boolean playable_pre_cache_running = false;
	/**
	 * Result of the most recent finished load of each type, including no-fill. The pre-load
	 * runnables read it to choose their next delay. A load the runnable has just started may still
	 * be running at that moment, so the flag can still hold the previous attempt's result.
	 */
	private static volatile boolean failed_to_load_interstitial = false;
	private static volatile boolean failed_to_load_rewarded_video = false;
	private static volatile boolean failed_to_load_playable = false;
	
	/*Caching limits*/
	private static int cache_interstitial_limit = 2;
	/**
	 * Most ads of each type kept queued at once (default 2). A load starts only while the queue is
	 * smaller than the limit, so a limit of 0 or below stops all loads of that type.
	 */
	private static int cache_rewarded_video_limit = 2;
	private static int cache_playable_limit = 2;
	
	/*Connection speed limit*/
	private static int connection_speed_limit = 200;
	
	/*Cache delays*/
	private static int auto_cache_delay_success = 5000;
	/**
	 * Delays in milliseconds for Handler.postDelayed: 5 s after starting a load that followed a
	 * success, 20 s when the queue is already full, and 60 s whenever the last load failed.
	 */
	private static int auto_cache_delay_idle = 20000;
	private static int auto_cache_delay_failed = 60000;
	
	/*Init
	 * Initializes the sdk
	 */
	public static void Init(Context _context, String _clientID, String _ga_id)
	{
		/*Init clientID*/
		client_ID = _clientID;
		// client_ID and ga_ID are used only by trackPreLoadTime, for the analytics hit.
		ga_ID = _ga_id;
		
		/*Init data helper*/
		Data.init(_context);
		
		/*Generate error log link*/
		generateErrorLink(_context);
		
		/*Clean the temp files*/
        File file = new File(_context.getExternalCacheDir(), "Adolf");
        // Children are deleted before their parent folder, so nothing from an earlier run remains
        // in the folder.
        DeleteFileRecursive(file);
        
        /*Start app in foreground checker*/
        appInForegroundRunable(_context);
        
        /*Get list of the publisher's installed apps*/
        JSONArray app_list = NativeCalls.GetTutoApps(_context);
        
        /*Generate the game list string and game version list string*/
        game_list = "";
        // Cleared first so that a second Init rebuilds both lists instead of appending to the old
        // ones.
        game_version_list = "";
        for(int i=0; i<app_list.length(); i++)
		{	
			// The try sits inside the loop, so a bad entry is reported and the loop moves on to
			// the next app. The report is labelled getURLParameters.
			try 
			{
				/*Add package name*/
				game_list = game_list + app_list.getJSONObject(i).getString("packageName");
				
				/*Add package version*/
				game_version_list = game_version_list + app_list.getJSONObject(i).getString("version");
			
			    /*Add Semicolon*/
				if((i+1) < app_list.length())
				{
					// A separator is added only when another entry follows, so three apps give
					// "a;b;c" with no trailing ';'.
					game_list = game_list + ";";
					game_version_list = game_version_list + ";";
				}
			}
			catch (JSONException e) 
			{
				String _stacktrace = Log.getStackTraceString(e);
				
				String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "getURLParameters", "JSONException", null, null, _stacktrace);
				TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
			}
		}
        
        
        /*Set init flag*/
        initialized = true;
	}
	
	/*****************
	 * Load Interstitial
	 ****************/
	public static void LoadInterstitial(final Context _context)
	{
		// If a load is already running, the queue is full, or Init has not run, no request is
		// made. The check at the end of this method still runs either way.
		if(canLoadInterstitial() == true)
		{
			/*Set loading state*/
			is_loading_interstitial = true;
			
			/*Handle loading in new thread*/
			final String _interstitial_url = getAdLoadURL(_context, AD_TYPE_INTERSTITIAL);
			// Blocking network and XML work runs off the caller's thread. The outcome reaches the
			// caller only through EventDispatcher events and the failure flag. The URL is built on
			// the caller's thread before this thread starts.
			Thread _thread = new Thread(new Runnable()
			{
				public void run() 
				{
					VASTModel _vast_model = null;
					
					try 
					{	
						/*Load and parse the url*/
						URL url = new URL(_interstitial_url);
						URLConnection connection = url.openConnection();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						// The default DocumentBuilderFactory parses the response stream.
						// normalize() merges adjacent text nodes so VASTModel sees each text value
						// as a single node.
						Document document = builder.parse(connection.getInputStream());
						document.getDocumentElement().normalize();
						
						/*Generate VAST Model for this ad*/
						_vast_model = new VASTModel(document);
						
						/*Get Interstitial and dispatch the load event*/
						if(_vast_model.failedToFill() == false)
						{
							// Only the model constructor is timed, and the connection speed limit
							// is passed into it. trackPreLoadTime reports about one in ten of
							// these timings.
							long _start_time = System.currentTimeMillis();
							
							InterstitialModel _interstitial_model = new InterstitialModel(_context, _vast_model, connection_speed_limit);
							trackPreLoadTime("Interstitial", String.valueOf(System.currentTimeMillis() - _start_time));
							_interstitial_model.load_link = _interstitial_url;
							
							// On failure, the validator has already sent its own tracker report
							// and error event, so the else branch only records the failure.
							if(isInterstitialModelValid(_interstitial_model) == true)
							{
								Interstitial_Models.add(_interstitial_model);
								TrackEvent.dispatchEvent(_interstitial_model.tracker.getEventLink("ad_loaded"));
								EventDispatcher.interstitialLoaded();
								
								failed_to_load_interstitial = false;
							}
							else
							{
								failed_to_load_interstitial = true;
							}
						}
						else
						{
							EventDispatcher.interstitialNoFill();
							
							// No-fill also counts as a failure, so the pre-load runnable waits the
							// longer failed delay before trying again.
							failed_to_load_interstitial = true;
						}
						
						/*Reset loading state*/
						is_loading_interstitial = false;
					}
					catch(IOException e)
					{
						// _vast_model is non-null only when the failure happened after the VAST
						// document was parsed. Only then is the raw VAST attached to the report.
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadInterstitial", "Interstitial Failed to parse VAST", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch Error*/
						EventDispatcher.interstitialError("Interstitial Failed to parse VAST");
						
						/*Reset loading state*/
						is_loading_interstitial = false;
						
						failed_to_load_interstitial = true;
					}
					catch(Exception e)
					{
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadInterstitial", "Interstitial Error while loading", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch Error*/
						EventDispatcher.interstitialError("Interstitial Error while loading");
						
						/*Reset loading state*/
						is_loading_interstitial = false;
						
						failed_to_load_interstitial = true;
					}
				}
			});
			
			// Runs on the caller's thread right after the loader starts. If a load was just
			// started, is_loading is true and this is skipped, because the new ad will announce
			// itself. If no load could start, for example with limit 2 and two ads queued, and ads
			// are queued, interstitialLoaded fires at once.
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.start();
		}
		
		if(is_loading_interstitial == false && Interstitial_Models.size()>0)
		{
			EventDispatcher.interstitialLoaded();
		}
	}
	
	/*****************
	 * Load Rewarded Video
	 ****************/
	public static void LoadRewardedVideo(final Context _context)
	{
		// Same gate as interstitials: Init must have run, no load may be in flight, and the queue
		// must be below its limit.
		if(canLoadRewardedVideo() == true)
		{
			/*Set loading state*/
			is_loading_rewarded_video = true;
			
			/*Handle loading in new thread*/
			final String _rewarded_video_url = getAdLoadURL(_context, AD_TYPE_VIDEO);
			Thread _thread = new Thread(new Runnable()
			{
				public void run() 
				{
					VASTModel _vast_model = null;
					
					try 
					{
						/*Load and parse the url*/
						URL url = new URL(_rewarded_video_url);
						URLConnection connection = url.openConnection();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document document = builder.parse(connection.getInputStream());
						document.getDocumentElement().normalize();
						
						/*Generate VAST Model for this ad*/
						_vast_model = new VASTModel(document);
						
						if(_vast_model.failedToFill() == false)
						{
							long _start_time = System.currentTimeMillis();
							
							// Only the model constructor is timed, and the sample is reported with
							// type "Video".
							RewardedVideoModel _rewarded_video_model = new RewardedVideoModel(_context, _vast_model, connection_speed_limit);
							trackPreLoadTime("Video", String.valueOf(System.currentTimeMillis() - _start_time));
							_rewarded_video_model.load_link = _rewarded_video_url;
							
							/*Generate Rewarded Video Intent*/
							if(isRewardedVideoModelValid(_rewarded_video_model) == true)
							{
								// Unlike interstitials, the launch intent is built when the ad
								// loads and kept alongside the model. FLAG_ACTIVITY_NEW_TASK is
								// needed because the context passed in may not be an Activity.
								Intent _rewarded_video = new Intent(_context, TutoAdsRewardedVideo.class);
								_rewarded_video.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								
								/*Fill the extras for the open ad intent*/
								_rewarded_video.putExtra("link_to_video", _rewarded_video_model.getVideoLink());
								_rewarded_video.putExtra("link_to_image", _rewarded_video_model.getImageLink());
								_rewarded_video.putExtra("video_duration", _rewarded_video_model.getVideoDuration());
								_rewarded_video.putExtra("click_through", _rewarded_video_model.getClickThroughLink());
								_rewarded_video.putExtra("click_through_alternative", _rewarded_video_model.getClickThroughAlternativeLink());

								/*Base Impression*/
								_rewarded_video.putExtra("event_impression", _rewarded_video_model.tracker.getEventLink("base_ad_impression"));
			
								/*Base Click*/
								_rewarded_video.putExtra("event_click", _rewarded_video_model.tracker.getEventLink("base_ad_click"));
								
								/*Base Error*/
								_rewarded_video.putExtra("event_error", _rewarded_video_model.tracker.getEventLink("base_ad_error"));
								
								/*Video Tracking Events*/
								_rewarded_video.putExtra("event_video_start", _rewarded_video_model.tracker.getEventLink("start"));
								// VAST tracking event names (firstQuartile, midpoint and so on)
								// are copied from the tracker into named extras. These extra keys
								// are the contract with the activity that receives the intent.
								_rewarded_video.putExtra("event_video_first_quartile", _rewarded_video_model.tracker.getEventLink("firstQuartile"));
								_rewarded_video.putExtra("event_video_midpoint", _rewarded_video_model.tracker.getEventLink("midpoint"));
								_rewarded_video.putExtra("event_video_third_quartile", _rewarded_video_model.tracker.getEventLink("thirdQuartile"));
								_rewarded_video.putExtra("event_video_completed", _rewarded_video_model.tracker.getEventLink("complete"));	
								_rewarded_video.putExtra("event_video_pause", _rewarded_video_model.tracker.getEventLink("pause"));
								_rewarded_video.putExtra("event_video_mute", _rewarded_video_model.tracker.getEventLink("mute"));
								_rewarded_video.putExtra("event_video_fullscreen", _rewarded_video_model.tracker.getEventLink("fullscreen"));
								
								// The intent and the model are added under one lock so the two
								// lists can never be seen out of step. ShowRewardedVideo is static
								// synchronized and holds the same class lock.
								synchronized(TutoAds.class)
								{
									/*Insert the intent*/
									RewardedVideo_Intents.add(_rewarded_video);
									
									/*Insert the Ad to the set*/
									RewardedVideo_Models.add(_rewarded_video_model);
								}

								/*Dispatch Loaded event*/
								TrackEvent.dispatchEvent(_rewarded_video_model.tracker.getEventLink("ad_loaded"));
								EventDispatcher.rewardedVideoLoaded();
								
								failed_to_load_rewarded_video = false;
							}
							else
							{
								failed_to_load_rewarded_video = true;
							}
						}
						else
						{
							EventDispatcher.rewardedVideoNoFill();
							
							failed_to_load_rewarded_video = true;
						}
						
						/*Reset loading state*/
						is_loading_rewarded_video = false;
					}
					catch(IOException e)
					{
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						// This branch also writes the stack trace to the local log through Logger
						// before reporting it.
						Logger.d(TUTO_ADS_TAG, _stacktrace);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadRewardedVideo", "Rewarded Video Failed to parse VAST", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch error*/
						EventDispatcher.rewardedVideoError("Rewarded Video Failed to parse VAST");
						
						/*Reset loading state*/
						is_loading_rewarded_video = false;
						
						failed_to_load_rewarded_video = true;
					}
					catch(Exception e)
					{
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						Logger.d(TUTO_ADS_TAG, _stacktrace);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadRewardedVideo", "Rewarded Video Error while loading", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch error*/
						EventDispatcher.rewardedVideoError("Rewarded Video Error while loading");
						
						/*Reset loading state*/
						is_loading_rewarded_video = false;
						
						failed_to_load_rewarded_video = true;
					}
				}
			});
			
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.start();
		}
		
		// Same re-announce rule as interstitials: if no load is running and at least one video is
		// queued, the caller is told a video is ready.
		if(is_loading_rewarded_video == false && RewardedVideo_Models.size()>0)
		{
			EventDispatcher.rewardedVideoLoaded();
		}
	}
	
	/*****************
	 * Load Playable Ad
	 ****************/
	public static void LoadPlayable(final Context _context)
	{
		if(canLoadPlayable() == true)
		{
			/*Set loading state*/
			is_loading_playable = true;
			
			/*Handle loading in new thread*/
			final String _playable_url = getAdLoadURL(_context, AD_TYPE_PLAYABLE);
			Thread _thread = new Thread(new Runnable()
			{
				public void run() 
				{
					VASTModel _vast_model = null;
					
					try 
					{
						/*Load and parse the url*/
						URL url = new URL(_playable_url);
						URLConnection connection = url.openConnection();
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document document = builder.parse(connection.getInputStream());
						document.getDocumentElement().normalize();
						
						/*Generate VAST Model for this ad*/
						_vast_model = new VASTModel(document);
						
						if(_vast_model.failedToFill() == false)
						{
							long _start_time = System.currentTimeMillis();
							
							PlayableModel _playable_model = new PlayableModel(_context, _vast_model, connection_speed_limit);
							trackPreLoadTime("Playable", String.valueOf(System.currentTimeMillis() - _start_time));
							_playable_model.load_link = _playable_url;

							if(isPlayableModelValid(_playable_model) == true)
							{
								// A null JSON is treated as a load failure. It is reported to the
								// ad's own base_ad_error link rather than the shared error link,
								// and the model is not queued.
								String _model_json = _playable_model.generateModelJSON();
								
								if(_model_json != null)
								{
									/*Insert the Ad to the set*/
									Playable_Models.add(_playable_model);
	
									/*Dispatch Loaded event*/
									TrackEvent.dispatchEvent(_playable_model.tracker.getEventLink("ad_loaded"));
									// The model JSON goes to the caller together with the loaded
									// event.
									EventDispatcher.playableLoaded(_model_json);
									
									failed_to_load_playable = false;
								}
								else
								{
									String _vast = null;
									
									if(_vast_model != null)
										_vast = _vast_model.getVastString();
									
									String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadPlayable", "Playable model JSONException", _vast, null, null);
									TrackEvent.dispatchEventError(_playable_model.tracker.getEventLink("base_ad_error"), _err_msg);
									EventDispatcher.playableError("Playable model JSONException");
									
									failed_to_load_playable = true;
								}
							}
							else
							{
								failed_to_load_playable = true;
							}
						}
						else
						{
							// No-fill marks a failure, so the next pre-load attempt waits the
							// failed delay.
							EventDispatcher.playableNofill();
							
							failed_to_load_playable = true;
						}
						
						/*Reset loading state*/
						is_loading_playable = false;
					}
					catch(IOException e)
					{
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadPlayable", "Playable Failed to parse VAST", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch Error*/
						EventDispatcher.playableError("Playable Failed to parse VAST");
						
						/*Reset loading state*/
						is_loading_playable = false;
						
						failed_to_load_playable = true;
					}
					catch(Exception e)
					{
						String _vast = null;
						
						if(_vast_model != null)
							_vast = _vast_model.getVastString();
						
						String _stacktrace = Log.getStackTraceString(e);
						
						/*Report the error*/
						String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "LoadPlayable", "Playable Error while loading", _vast, null, _stacktrace);
						TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
						
						/*Dispatch Error*/
						EventDispatcher.playableError("Playable Error while loading");
						
						/*Reset loading state*/
						is_loading_playable = false;
						
						failed_to_load_playable = true;
					}
				}
			});
			
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.start();
		}
		
		// Re-announces using the head of the queue, the playable a caller would get next, and
		// regenerates its JSON for the event.
		if(is_loading_playable == false && Playable_Models.size()>0)
		{
			String _model_json = Playable_Models.get(0).generateModelJSON();
			
			EventDispatcher.playableLoaded(_model_json);
		}
	}
	
	/*****************
	 * Show Interstitial
	 ****************/
	public static void ShowInterstitial(final Context _context)
	{		
		// canShowInterstitial checks the head ad again. If it is invalid, it is dropped and
		// nothing opens, so the caller has to call again to try the next one.
		if(canShowInterstitial() == true)
		{
			/*Generate Interstitial Intent*/
			Intent _interstitial = new Intent(_context, TutoAdsInterstitial.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the context passed in may not be an
			// Activity.
			_interstitial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			/*Fill the extras for the open ad intent*/
			_interstitial.putExtra("link_to_image", Interstitial_Models.get(0).getImageLink());
			// Every extra is read from index 0 before that ad is removed below. Removing it
			// earlier would mix in data from the next ad.
			_interstitial.putExtra("click_through", Interstitial_Models.get(0).getClickThroughLink());
			_interstitial.putExtra("click_through_alternative", Interstitial_Models.get(0).getClickThroughAlternativeLink());

			/*Base Impression*/
			_interstitial.putExtra("event_impression", Interstitial_Models.get(0).tracker.getEventLink("base_ad_impression"));

			/*Base Click*/
			_interstitial.putExtra("event_click", Interstitial_Models.get(0).tracker.getEventLink("base_ad_click"));
			
			 /*Base Error*/
			_interstitial.putExtra("event_error", Interstitial_Models.get(0).tracker.getEventLink("base_ad_error"));
			
			/*Remove used ad*/
			Interstitial_Models.remove(0);
			
			/*Open the interstitial*/
			_context.startActivity(_interstitial);
			
			/*Dispatch Opened Event*/
			EventDispatcher.interstitialOpened();
			
			// Refills the queue straight after a show, but only when auto pre-cache is on.
			if(auto_pre_cache_interstitial == true)
				preLoadInterstitial(_context);
		}	
	}
	
	/*****************
	 * Show Rewarded Video
	 ****************/
	public static synchronized void ShowRewardedVideo(final Context _context)
	{
		// Holds the class lock, which the loader also uses, so the head intent and head model are
		// used and removed as a pair.
		if(canShowRewardedVideo() == true)
		{			
			/*Open the Rewarded Video intent*/
			_context.startActivity(RewardedVideo_Intents.get(0));
			
			/*Dispatch rewarded_video opened*/
			EventDispatcher.rewardedVideoOpened();
			
			preLoadRewardedVideo(_context);
			
			/*Remove used ad and intent*/
			RewardedVideo_Intents.remove(0);
			// Index 0 is removed from both lists so the intent list and the model list stay
			// aligned.
			RewardedVideo_Models.remove(0);
		
			if(auto_pre_cache_rewarded_video == true)
				preLoadRewardedVideo(_context);
		}
	}
	
	/*****************
	 * Auto pre-load ads
	 ****************/
	public static void autoPreLoadInterstitials(final Context _context, boolean _state)
	{
		// Passing false only stores the flag. A runnable that is already scheduled sees the flag
		// at its next run and stops rescheduling itself.
		auto_pre_cache_interstitial = _state;

		if(auto_pre_cache_interstitial == true)
		{	
			interstitial_pre_cache_running = true;
			
			// Each run reschedules itself. For example, with limit 2, one ad queued and the last
			// load fine, it starts a load and runs again after 5000 ms. With two ads queued it
			// waits 20000 ms. After any failure it waits 60000 ms.
			Runnable _interstitial_pre_loader = new Runnable() 
			{		
				public void run() 
				{
					if(auto_pre_cache_interstitial == true)
					{
						if(Interstitial_Models.size() < cache_interstitial_limit)
						{	
							preLoadInterstitial(_context);
							
							if(failed_to_load_interstitial == false)
								mHandler.postDelayed(this, auto_cache_delay_success);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}
						else
						{
							if(failed_to_load_interstitial == false)
								mHandler.postDelayed(this, auto_cache_delay_idle);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}
					}
				}
			};
			
			// Each call with true posts another runnable. For that reason, resumeAdPreCache checks
			// the running flag before calling this method.
			mHandler.post(_interstitial_pre_loader);		
		}
	}
	
	/**
	 * Same self-rescheduling loop as interstitials, driven by the rewarded video queue size, limit
	 * and failure flag.
	 */
	public static void autoPreLoadRewardedVideo(final Context _context, boolean _state)
	{
		auto_pre_cache_rewarded_video = _state;

		if(auto_pre_cache_rewarded_video == true)
		{
			rewarded_video_pre_cache_running = true;
			
			Runnable rewarded_video_pre_loader = new Runnable() 
			{		
				public void run() 
				{
					if(auto_pre_cache_rewarded_video == true)
					{
						if(RewardedVideo_Models.size() < cache_rewarded_video_limit)
						{			
							preLoadRewardedVideo(_context);
							
							if(failed_to_load_rewarded_video == false)
								mHandler.postDelayed(this, auto_cache_delay_success);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}
						else
						{
							if(failed_to_load_rewarded_video == false)
								mHandler.postDelayed(this, auto_cache_delay_idle);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}
					}
				}
			};
			
			mHandler.post(rewarded_video_pre_loader);		
		}
	}
	
	/**
	 * Same self-rescheduling loop, driven by the playable queue size, limit and failure flag.
	 */
	public static void autoPreLoadPlayable(final Context _context, boolean _state)
	{
		auto_pre_cache_playable = _state;

		if(auto_pre_cache_playable == true)
		{
			playable_pre_cache_running = true;
				
			Runnable playable_pre_loader = new Runnable() 
			{		
				public void run() 
				{
					if(auto_pre_cache_playable == true)
					{
						if(Playable_Models.size() < cache_playable_limit)
						{
							preLoadPlayable(_context);
							
							if(failed_to_load_playable == false)
								mHandler.postDelayed(this, auto_cache_delay_success);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}
						else
						{
							if(failed_to_load_playable == false)
								mHandler.postDelayed(this, auto_cache_delay_idle);
							else
								mHandler.postDelayed(this, auto_cache_delay_failed);
						}		
					}		
				}
			};
			
			mHandler.post(playable_pre_loader);		
		}
	}
	
	/*****************
	 * Call pause and resume based on the in foreground
	 ****************/
	public static void appInForegroundRunable(final Context _context)
	{
		// Polls every 10 s on the shared Handler. It stops the pre-load loops while the app is in
		// the background and restarts them once it returns to the foreground.
		Runnable appInForeground = new Runnable() 
		{		
			public void run() 
			{
				if(Data.inForeground(_context) == true)
					resumeAdPreCache(_context);
				else
					pauseAdPreCache();
				
				// Posted after the pause/resume call because pauseAdPreCache clears every callback
				// on mHandler. Posting this first would let the pause wipe out the next poll.
				mHandler.postDelayed(this, 10000);
			}
		};
		
		mHandler.post(appInForeground);
	}
	
	public static void pauseAdPreCache()
	{
		// A null token removes all pending callbacks and messages of this Handler, which stops all
		// three pre-load loops at once.
		mHandler.removeCallbacksAndMessages(null);
		
		// The running flags are cleared so resumeAdPreCache knows the loops are stopped and may
		// restart them.
		interstitial_pre_cache_running = false;
		rewarded_video_pre_cache_running = false;
		playable_pre_cache_running = false;
	}
	
	public static void resumeAdPreCache(Context _context)
	{
		// Restarts only the loops the caller turned on that are not already running. After a
		// pause, the next foreground poll finds auto on and running off, and starts that loop
		// again.
		if(auto_pre_cache_interstitial == true && interstitial_pre_cache_running == false)
			autoPreLoadInterstitials(_context, auto_pre_cache_interstitial);
		
		if(auto_pre_cache_rewarded_video == true && rewarded_video_pre_cache_running == false)
			autoPreLoadRewardedVideo(_context, auto_pre_cache_rewarded_video);
		
		if(auto_pre_cache_playable == true && playable_pre_cache_running == false)
			autoPreLoadPlayable(_context, auto_pre_cache_playable);
	}
	
	/*****************
	 * Set the connection speed limit
	 ****************/
	public static void setConnectionLimit(int _limit)
	{
		// Read when each new model is built, so ads already queued are not affected.
		connection_speed_limit = _limit;
	}
	
	/*****************
	 * Pre Load the next Ad when auto pre-cache is on
	 ****************/
	private static void preLoadInterstitial(Context _context)
	{
		// These helpers load only while auto pre-cache of that type is on, so a show with auto off
		// never triggers a load.
		if(auto_pre_cache_interstitial == true)
			LoadInterstitial(_context);
	}
	private static void preLoadRewardedVideo(Context _context)
	{
		if(auto_pre_cache_rewarded_video == true)
			LoadRewardedVideo(_context);
	}
	private static void preLoadPlayable(Context _context)
	{
		if(auto_pre_cache_playable == true)
			LoadPlayable(_context);
	}
	
	/*****************
	 * Set pre_catch delays (delay between successive checks for new ads)
	 * success => delay between each successful ad load
	 * idle => delay between each unnecessary ad-load check (when ad queue is full)
	 * failed => delay between each unsuccessful ad load (fill/error ...)
	 ****************/
	public static void setAutoCacheDelaySuccess(int _delay)
	{
		// Each new delay takes effect the next time a pre-load runnable reschedules itself.
		auto_cache_delay_success = _delay;
	}
	
	public static void setAutoCacheDelayIdle(int _delay)
	{
		auto_cache_delay_idle = _delay;
	}
	
	public static void setAutoCacheDelayFailed(int _delay)
	{
		auto_cache_delay_failed = _delay;
	}
	
	/*****************
	 * Set Cache limits
	 ****************/
	public static void setInterstitialCacheLimit(int _limit)
	{
		// Lowering a limit does not drop ads already queued. Loads just stop until the queue falls
		// below the new limit.
		cache_interstitial_limit = _limit;
	}
	
	public static void setRewardedVideoCacheLimit(int _limit)
	{
		cache_rewarded_video_limit = _limit;
	}
	
	public static void setPlayableCacheLimit(int _limit)
	{
		cache_playable_limit = _limit;
	}
	
	/*****************
	 * Chaeck if can load Interstitial
	 ****************/
	private static boolean canLoadInterstitial()
	{
		// A load is allowed only if Init has run, no load of this type is in flight, and the queue
		// is below its limit.
		if(initialized == true && is_loading_interstitial == false && cache_interstitial_limit > Interstitial_Models.size())
			return true;
		else
			return false;
	}
	
	/*****************
	 * Chaeck if can load Rewarded Video Ad
	 ****************/
	private static boolean canLoadRewardedVideo()
	{
		if(initialized == true && is_loading_rewarded_video == false && cache_rewarded_video_limit > RewardedVideo_Models.size())
			return true;
		else
			return false;
	}
	
	/*****************
	 * Chaeck if can load Playable Ad
	 ****************/
	private static boolean canLoadPlayable()
	{
		if(initialized == true && is_loading_playable == false && cache_playable_limit > Playable_Models.size())
			return true;
		else
			return false;
	}
	
	/*****************
	 * Interstitial Can be opened
	 ****************/
	private static boolean canShowInterstitial()
	{
		// The head ad is checked again because its image file must still exist on disk. An invalid
		// head is removed, and the validator has already sent an error. An empty queue sends
		// "Interstitial not loaded" instead.
		if(Interstitial_Models.size() > 0 && isInterstitialModelValid(Interstitial_Models.get(0)) == true)
			return true;
		else
		{
			if (Interstitial_Models.size() > 0) 
			{
				Interstitial_Models.remove(0);
			}
			else
			{
				EventDispatcher.interstitialError("Interstitial not loaded");
			}
			
			return false;
		}
	}
	
	/*****************
	 * RewardedVideo Can be opened
	 ****************/
	private static boolean canShowRewardedVideo()
	{
		// When the head is invalid or missing, one model and one intent are dropped together.
		// "Rewarded video not loaded" is sent in both cases, after any error the validator has
		// already sent.
		if(RewardedVideo_Models.size() > 0 && isRewardedVideoModelValid(RewardedVideo_Models.get(0)) == true)
			return true;
		else
		{
			if(RewardedVideo_Models.size() > 0)
				RewardedVideo_Models.remove(0);
				
			if(RewardedVideo_Intents.size() > 0)
				RewardedVideo_Intents.remove(0);	
			
			EventDispatcher.rewardedVideoError("Rewarded video not loaded");
			
			return false;
		}
	}
	
	/*****************
	 * Build the ad load URL for the given ad type
	 ****************/
	private static String getAdLoadURL(Context _context, int _ad_type)
	{
		// The path segment depends on the ad type. For example, type 2 gives the base path plus
		// "video?" followed by the query parameters.
		String _url = "https://ads-server.example/v1/load/";
		switch(_ad_type)
		{
		case AD_TYPE_INTERSTITIAL:
			_url = _url + "interstitial?";
			break;
			
		case AD_TYPE_VIDEO:
			_url = _url + "video?";
			break;
			
		case AD_TYPE_PLAYABLE:
			_url = _url + "playable?";
			break;
			
		default:
			break;
		}
		// The parameters are appended before the length cap below. Because bundle_ids and its
		// versions come last, a long app list is what the 2000-character cut trims first, possibly
		// in the middle of a value.
		_url = _url + getURLParameters(_context);
		
		/*Truncate the URL to 2000 characters*/
		if(_url.length() > 2000)
			_url = _url.substring(0, 2000);
		
		// Logs the final, possibly truncated, URL that the loader thread will request.
		Logger.d(TUTO_ADS_TAG, _url);
		
		return _url;
	}
	
	private static String getURLParameters(Context _context)
	{
		String parameters = "";
		
		/*Generate the URL*/
		parameters = parameters + "bundle_id=" + Data.getBundleID(_context);
		parameters = parameters + "&platform=" + Data.getPlatformName();
		parameters = parameters + "&app_id=" + Data.getProductionID(_context);
		parameters = parameters + "&app_version=" + Uri.encode(Data.getAppVersion(_context));
		parameters = parameters + "&sdk_major_v=" + ADOLF_MAJOR_VERSION;
		parameters = parameters + "&sdk_minor_v=" + ADOLF_MINOR_VERSION;
		parameters = parameters + "&screen_h=" + Data.getScreenHeight(_context);
		parameters = parameters + "&screen_w=" + Data.getScreenWidth(_context);
		parameters = parameters + "&screen_dpi=" + Data.getScreenDPI(_context);
		parameters = parameters + "&bundle_ids=" + game_list;
		// In Uri.encode, ';' is passed as an allowed character so the separators stay literal. For
		// example, "1.0 beta;2" becomes "1.0%20beta;2".
		parameters = parameters + "&bundle_ids_versions=" + Uri.encode(game_version_list, ";");
		
		return parameters;
	}
	
	/*****************
	 * Checks if the model is valid for the interstitial
	 ****************/
	private static boolean isInterstitialModelValid(InterstitialModel _model)
	{
		// The checks run in order: the image link is non-null, it names an existing file that is
		// not a directory, and the click link is non-empty. The first check that fails sends a
		// report to the ad's own error tracker and an interstitial error event, and the method
		// returns false.
		boolean _valid = false;
		
		if(_model.getImageLink() != null)
		{
			File _image = new File(_model.getImageLink());
			if(_image.exists() && !_image.isDirectory())
			{
				if(_model.getClickThroughLink() != null && !_model.getClickThroughLink().equals(""))
				{
					_valid = true;
				}
				else
				{
					invalidVastModelError(_model, "isInterstitialModelValid", "Interstitial click link is null or empty");
					EventDispatcher.interstitialError("Interstitial click link is null or empty");
				}
			}
			else
			{
				invalidVastModelError(_model, "isInterstitialModelValid","Interstitial Image does not exist");
				EventDispatcher.interstitialError("Interstitial Image does not exist");
			}
		}
		else
		{
			invalidVastModelError(_model, "isInterstitialModelValid","Interstitial Image link is null");
			EventDispatcher.interstitialError("Interstitial Image link is null");
		}
		
		return _valid;
	}
	
	/*****************
	 * Checks if the model is valid for the Rewarded Video
	 ****************/
	private static boolean isRewardedVideoModelValid(RewardedVideoModel _model)
	{
		// The checks run in order: video file, then image file, then click link. Each must be
		// present. The first one that fails is reported and sent as a rewarded video error, and
		// false is returned.
		boolean _valid = false;
		
		if(_model.getVideoLink() != null)
		{
			File _video = new File(_model.getVideoLink());
			if(_video.exists() && !_video.isDirectory())
			{
				if(_model.getImageLink() != null)
				{
					File _image = new File(_model.getImageLink());
					if(_image.exists() && !_image.isDirectory())
					{
						if(_model.getClickThroughLink() != null && !_model.getClickThroughLink().equals(""))
						{
							_valid = true;
						}
						else
						{
							invalidVastModelError(_model, "isRewardedVideoModelValid", "Rewarded Video click link is null or empty");
							EventDispatcher.rewardedVideoError("Rewarded Video click link is null or empty");
						}
					}
					else
					{
						invalidVastModelError(_model, "isRewardedVideoModelValid", "Rewarded Video image file does not exist");
						EventDispatcher.rewardedVideoError("Rewarded Video image file does not exist");
					}	
				}
				else
				{
					invalidVastModelError(_model, "isRewardedVideoModelValid", "Rewarded Video image link is null");
					EventDispatcher.rewardedVideoError("Rewarded Video image link is null");
				}
			}
			else
			{
				invalidVastModelError(_model, "isRewardedVideoModelValid", "Rewarded Video file does not exist");
				EventDispatcher.rewardedVideoError("Rewarded Video file does not exist");
			}	
		}
		else
		{
			invalidVastModelError(_model, "isRewardedVideoModelValid", "Rewarded Video link is null");
			EventDispatcher.rewardedVideoError("Rewarded Video link is null");
		}
		
		return _valid;
	}
	
	/*****************
	 * Checks if the model is valid for the playable
	 ****************/
	private static boolean isPlayableModelValid(PlayableModel _model)
	{
		// A playable needs an existing zip file plus both a click link and an alternative click
		// link that are non-empty. The first missing one is reported and sent as a playable error.
		boolean _valid = false;
		
		if(_model.getPlayableLink() != null)
		{
			File _playable_zip = new File(_model.getPlayableLink());
			if(_playable_zip.exists() && !_playable_zip.isDirectory())
			{	
				if(_model.getClickThroughLink() != null && !_model.getClickThroughLink().equals(""))
				{
					if(_model.getClickThroughAlternativeLink() != null && !_model.getClickThroughAlternativeLink().equals(""))
					{
						_valid = true;
					}
					else
					{
						invalidVastModelError(_model, "isPlayableModelValid", "Click Alternative Link is null or empty");
						EventDispatcher.playableError("Click Alternative Link is null or empty");
					}
				}
				else
				{
					invalidVastModelError(_model, "isPlayableModelValid", "Click Link is null or empty");
					EventDispatcher.playableError("Click Link is null or empty");
				}
			}
			else
			{
				invalidVastModelError(_model, "isPlayableModelValid", "Playable file does not exist");
				EventDispatcher.playableError("Playable file does not exist");
			}	
		}
		else
		{
			invalidVastModelError(_model, "isPlayableModelValid", "Playable File link is null");
			EventDispatcher.playableError("Playable File link is null");
		}
		
		return _valid;
	}
	
	/*****************
	 * Delete all files Recursively
	 ****************/
    private static void DeleteFileRecursive(File file)
    {
        // Children are deleted first because File.delete cannot remove a non-empty directory. For
        // a path that does not exist, isDirectory is false and delete just returns false.
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
                DeleteFileRecursive(child);
        }
        // The boolean result is ignored, so a file that cannot be deleted is left in place without
        // any report.
        file.delete();
    }
    
	/*****************
	 * Playable Events
	 ****************/
    public static void PlayableCompleted(JSONObject _message)
    {
    	// Finds queued playables by the "id" in the message and sends their impression ping when
    	// the playable completes. Every queued model with a matching id is pinged.
    	try 
    	{
    		for(int i=0; i<Playable_Models.size(); i++)
    		{
    			// The id is read inside the loop, so with an empty queue a message without "id"
    			// goes unnoticed. Otherwise the JSONException is reported to the shared error
    			// link.
    			String _id = _message.getString("id");
    			
    			if(Playable_Models.get(i).getID().equals(_id))
    		    	TrackEvent.dispatchEvent(Playable_Models.get(i).tracker.getEventLink("base_ad_impression"));	
    		}
		} 
    	catch (JSONException e) 
    	{
			String _stacktrace = Log.getStackTraceString(e);
			
			String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "PlayableCompleted", "JSONException", null, null, _stacktrace);
			TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
		}
    }
    
    /**
     * Releases a finished playable: its zip file is deleted on a low-priority thread and its model
     * is removed from the queue.
     */
    public static void PlayableRelease(JSONObject _message)
    {
    	try 
    	{
    		for(int i=0; i<Playable_Models.size(); i++)
    		{
    			String _id = _message.getString("id");
    			
    			if(Playable_Models.get(i).getID().equals(_id))
    			{
    				/*Delete Playable file*/
    				final String _file_link = Playable_Models.get(i).getPlayableLink();
    				// The file path is captured before the model is removed, so the delete thread
    				// does not need the model.
    				Thread _thread = new Thread(new Runnable()
    				{
    					public void run() 
    					{
    						File _playable_zip = new File(_file_link);
    						_playable_zip.delete();
    					}
    				});
    				
    				_thread.setPriority(Thread.MIN_PRIORITY);
    				_thread.start();
    				
    		    	Playable_Models.remove(i);
    			}
    		}
		} 
    	catch (JSONException e) 
    	{
			String _stacktrace = Log.getStackTraceString(e);
			
			String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "PlayableRelease", "JSONException", null, null, _stacktrace);
			TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
		}
    }
    
    /**
     * Forwards the message's "msg" text as the error body to the matching ad's own base_ad_error
     * link.
     */
    public static void PlayableReportError(JSONObject _message)
    {
    	try 
    	{
    		for(int i=0; i<Playable_Models.size(); i++)
    		{
    			String _id = _message.getString("id");
    			
    			if(Playable_Models.get(i).getID().equals(_id))
    			{
			    	// If "msg" is missing, getString throws and the catch below reports the
			    	// problem to the shared error link instead.
			    	TrackEvent.dispatchEventError(Playable_Models.get(i).tracker.getEventLink("base_ad_error"), _message.getString("msg"));
    			}
    		}
		} 
    	catch (JSONException e) 
    	{
			String _stacktrace = Log.getStackTraceString(e);
			
			String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "PlayableReportError", "JSONException", null, null, _stacktrace);
			TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
		}
    }
    
    /**
     * Sends the base_ad_click ping for every queued playable whose id matches the message.
     */
    public static void PlayableClicked(JSONObject _message)
    {
    	try 
    	{
    		for(int i=0; i<Playable_Models.size(); i++)
    		{	
    			String _id = _message.getString("id");
    			
    			if(Playable_Models.get(i).getID().equals(_id))
    		    	TrackEvent.dispatchEvent(Playable_Models.get(i).tracker.getEventLink("base_ad_click"));
    		}
		} 
    	catch (JSONException e) 
    	{
    		String _stacktrace = Log.getStackTraceString(e);
			
			String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, "PlayableClicked", "JSONException", null, null, _stacktrace);
			TrackEvent.dispatchEventError(getErrorEventLink(), _err_msg);
		}
    }
    
    /*****************
	 * Error Link
	 ****************/
    public static String getErrorEventLink()
    {
    	 // Before Init runs, this falls back to the bare base link, so reports still go out
    	 // without app parameters.
    	 if(error_event_link != null)
    		 return error_event_link;
    	 else
    		 return BASE_ERROR_EVENT;
    }
    
    /**
     * Adds production_app_id, the encoded app_version, platform and the two SDK version numbers as
     * query parameters to the base error link.
     */
    private static void generateErrorLink(Context _context)
    {
    	 error_event_link = BASE_ERROR_EVENT;
    	
    	 // The first parameter starts with '?' and every later one with '&', so the order of these
    	 // lines matters.
    	 error_event_link = error_event_link + "?production_app_id=" + Data.getProductionID(_context);
    	 error_event_link = error_event_link + "&app_version=" + Uri.encode(Data.getAppVersion(_context));
    	 error_event_link = error_event_link + "&platform=" + Data.getPlatformName();
    	 error_event_link = error_event_link + "&sdk_major_v=" + ADOLF_MAJOR_VERSION;
    	 error_event_link = error_event_link + "&sdk_minor_v=" + ADOLF_MINOR_VERSION;
    }
    
    /*****************
	 * Model Error
	 ****************/
    private static void invalidVastModelError(AdBaseModel _model, String _method, String _error)
    {
    	// Attaches the raw VAST text when the model still holds its VAST model, then reports to
    	// that ad's own base_ad_error tracker rather than the shared link.
    	String _vast = null;
		
		if(_model != null && _model.VAST_Model != null)
			_vast = _model.VAST_Model.getVastString();
    	
    	String _err_msg = TrackEvent.buildErrorMessage(TUTO_ADS_TAG, _method, _error, _vast, null, null);
		TrackEvent.dispatchEventError(_model.tracker.getEventLink("base_ad_error"), _err_msg);
    }
    
    /*****************
	 * Track Preload time
	 ****************/
    private static void trackPreLoadTime(String _ad_type, String _time)
    {
    	/*Send only 10% of the requests*/
    	double track_percent = 0.1;
    	// Math.random returns a value in [0, 1), so the method returns early for any value of 0.1
    	// or more and about 10% of calls are sent. A draw of 0.05 is sent and 0.42 is dropped.
    	if(Math.random() >= track_percent)
    		return;
    	
		String _type = "event";
		String _version = "1";
		String _category = "Ads";
		// The event action already has its space percent-encoded as %20.
		String _ev_action = "Ad%20Preloaded";
		
		// The arguments are passed in the order version, ga id, client id, hit type, category,
		// action, ad type as label, and elapsed milliseconds as value.
		GoogleAnalytics.TrackEvent(_version, ga_ID, client_ID, _type, _category, _ev_action, _ad_type, _time);
    }
}
