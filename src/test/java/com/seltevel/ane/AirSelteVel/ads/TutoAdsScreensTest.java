/*
 * Shows loaded ads on screens built by Robolectric and drives them by hand. TutoAds starts an
 * activity from its intent, the test builds that activity, and then it taps views and feeds
 * VideoView callbacks while checking the hits AdServer records and the events TutoAds sends.
 * layout expects the screen's root to be the first child of the content view, with the creative at
 * index 0 and the close control at index 1. A show with nothing loaded only reports an error.
 */
package com.seltevel.ane.AirSelteVel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class TutoAdsScreensTest extends AdTestBase
{
	/*The screen that TutoAds started, built from its intent*/
	private <T extends Activity> T startedScreen(Class<T> _class)
	{
		// Takes and consumes the next intent the app started, so it must come after the matching
		// show and be called only once per show.
		return Robolectric.buildActivity(_class, shadowOf(app).getNextStartedActivity()).setup().get();
	}
	
	private ViewGroup layout(Activity _screen)
	{
		// Returns the screen's own root layout, which is the first child of the content frame.
		return (ViewGroup) ((ViewGroup) _screen.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	@Test
	public void showInterstitial() throws Exception
	{
		TutoAds.LoadInterstitial(app);
		waitForEvent(EventDispatcher.INTERSTITIAL_LOADED);
		TutoAds.ShowInterstitial(app);
		waitForEvent(EventDispatcher.INTERSTITIAL_OPENED);
		TutoAdsInterstitial _screen = startedScreen(TutoAdsInterstitial.class);
		String _ad = waitForAd("&event=impression");
		
		/*Tap: the click hit and the click through*/
		ImageView _image = (ImageView) layout(_screen).getChildAt(0);
		// A tap fires the click tracking hit and opens the click-through link in a view intent.
		_image.performClick();
		waitForRequest("ad=" + _ad + "&event=click");
		assertEquals("https://ads-server.example/click?ad=" + _ad, shadowOf(_screen).getNextStartedActivity().getDataString());
		
		/*No app for the click through: its alternative*/
		String _alternative = "https://ads-server.example/store?ad=" + _ad;
		ResolveInfo _store = new ResolveInfo();
		_store.activityInfo = new ActivityInfo();
		_store.activityInfo.packageName = "com.example.store";
		_store.activityInfo.name = "Store";
		// Only the alternative store link resolves to an activity, while the click-through link
		// still has none.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(_alternative)), _store);
		// With activity checks on, starting an intent that nothing resolves throws, so the tap
		// falls back to the alternative link.
		shadowOf(app).checkActivities(true);
		_image.performClick();
		assertEquals(_alternative, shadowOf(_screen).getNextStartedActivity().getDataString());
		
		Button _close = (Button) layout(_screen).getChildAt(1);
		assertEquals("Close", _close.getText().toString());
		_close.performClick();
		// Closing finishes the screen and sends INTERSTITIAL_CLOSED.
		assertTrue(_screen.isFinishing());
		waitForEvent(EventDispatcher.INTERSTITIAL_CLOSED);
	}
	
	@Test
	public void showRewardedVideo() throws Exception
	{
		TutoAds.LoadRewardedVideo(app);
		waitForEvent(EventDispatcher.REWARDED_VIDEO_LOADED);
		TutoAds.ShowRewardedVideo(app);
		waitForEvent(EventDispatcher.REWARDED_VIDEO_OPENED);
		TutoAdsRewardedVideo _screen = startedScreen(TutoAdsRewardedVideo.class);
		VideoView _video = (VideoView) layout(_screen).getChildAt(0);
		ShadowVideoView _player = shadowOf(_video);
		
		// The test plays the player's part: calling onPrepared starts playback and leads to the
		// start, impression and fullscreen hits.
		_player.getOnPreparedListener().onPrepared(null);
		assertTrue(_video.isPlaying());
		String _ad = waitForAd("&event=start");
		waitForRequest("ad=" + _ad + "&event=impression");
		waitForRequest("ad=" + _ad + "&event=fullscreen");
		
		/*Quartiles of the 4 s video as play passes them*/
		_video.seekTo(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		waitForRequest("ad=" + _ad + "&event=firstQuartile");
		Thread.sleep(200);
		// The midpoint at 2000 ms is not reached yet, and the 200 ms of real time gives a stray
		// hit the chance to arrive.
		assertEquals(0, countRequests("&event=midpoint"));
		// Jumping to 3000 ms, or 75%, passes both the midpoint and the third quartile at once, so
		// both hits are sent.
		_video.seekTo(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		waitForRequest("ad=" + _ad + "&event=midpoint");
		waitForRequest("ad=" + _ad + "&event=thirdQuartile");
		
		/*Completion: the reward and the end card*/
		_player.getOnCompletionListener().onCompletion(null);
		waitForEvent(EventDispatcher.REWARDED_VIDEO_COMPLETED);
		waitForRequest("ad=" + _ad + "&event=complete");
		// On completion the video is replaced by the end card image at the same index.
		assertTrue(layout(_screen).getChildAt(0) instanceof ImageView);
		
		layout(_screen).getChildAt(1).performClick();
		assertTrue(_screen.isFinishing());
		waitForEvent(EventDispatcher.REWARDED_VIDEO_CLOSED);
	}
	
	@Test
	public void showWithNothingLoaded() throws Exception
	{
		TutoAds.ShowInterstitial(app);
		TutoAds.ShowRewardedVideo(app);
		
		assertEquals("Interstitial not loaded", waitForEvent(EventDispatcher.INTERSTITIAL_ERROR));
		assertEquals("Rewarded video not loaded", waitForEvent(EventDispatcher.REWARDED_VIDEO_ERROR));
		// Neither failed show starts an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
