/*
 * Drives TutoAds' background work against AdServer and checks the hits it records: playable
 * callbacks and release, auto pre-caching up to per-type limits, error reports, and an analytics
 * hit. The main Robolectric looper only moves when a test advances it, so idle and the 10 s
 * idleFor calls are what let timed work run. setForeground replaces the process list that
 * Robolectric's ActivityManager reports. Request texts follow AdServer.Request's form: method,
 * host, path and query, then a space and the body if there is one.
 */
package com.seltevel.ane.AirSelteVel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.seltevel.ane.AirSelteVel.GoogleAnalytics;
import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class TutoAdsJobsTest extends AdTestBase
{
	@Test
	public void playableCallbacks() throws Exception
	{
		TutoAds.setPlayableCacheLimit(1);
		TutoAds.LoadPlayable(app);
		// The event payload is the playable's JSON model, and its id is the AdServer ad number
		// that the tracking links carry as ad=.
		JSONObject _model = new JSONObject(waitForEvent(EventDispatcher.PLAYABLE_LOADED));
		String _ad = _model.getString("id");
		JSONObject _message = new JSONObject().put("id", _ad).put("msg", "page failed");
		
		// Each callback takes a message that names the ad by id and fires that ad's tracking link:
		// completion sends the impression hit and a click sends the click hit.
		TutoAds.PlayableCompleted(_message);
		waitForRequest("GET ads-tracking.example/v1/track?ad=" + _ad + "&event=impression");
		TutoAds.PlayableClicked(_message);
		waitForRequest("GET ads-tracking.example/v1/track?ad=" + _ad + "&event=click");
		TutoAds.PlayableReportError(_message);
		// An error report is a POST to the ad's error link, and its body is the message's msg
		// text, here "page failed".
		assertEquals("page failed", waitForRequest("POST ads-tracking.example/v1/track?ad=" + _ad + "&event=error").body());
		
		/*A message without an id*/
		TutoAds.PlayableClicked(new JSONObject());
		// A message without an id gives a JSONException, which is posted as a JSON report to the
		// error link; the second part matches the method name in the body.
		JSONObject _report = new JSONObject(waitForRequest("POST ads-tracking.example/v1/error?", "PlayableClicked").body());
		assertEquals("JSONException", _report.getString("error"));
		
		/*Release: the zip is deleted and the ad dropped, so the next load is a new ad*/
		TutoAds.PlayableRelease(_message);
		// Deletion may finish after the call returns, so the file is polled for up to 100 tries of
		// 20 ms, about 2 s.
		for(int _try = 0; _try < 100 && new File(_model.getString("playable")).exists(); _try++)
			Thread.sleep(20);
		assertFalse(new File(_model.getString("playable")).exists());
		// Clears the recorded events so that the wait below cannot return the first
		// PLAYABLE_LOADED again.
		events.clear();
		TutoAds.LoadPlayable(app);
		// AdServer gives every load a new id, so a different id shows that the released ad was not
		// served again.
		assertNotEquals(_ad, new JSONObject(waitForEvent(EventDispatcher.PLAYABLE_LOADED)).getString("id"));
	}
	
	/*Idles the main looper for a while of its time and of real time, for the loads*/
	private void idle(int _times) throws InterruptedException
	{
		// Each round advances the main looper by 100 ms of its own clock and then sleeps 50 ms so
		// that network threads can finish; idle(60) gives 6 s of looper time and about 3 s of real
		// time.
		for(int i=0; i<_times; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
	
	private void setForeground(boolean _foreground)
	{
		RunningAppProcessInfo _process = new RunningAppProcessInfo();
		_process.pid = Process.myPid();
		_process.importance = _foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		// Robolectric's ActivityManager then lists only this process, at the chosen importance.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(_process));
	}
	
	@Test
	public void autoPreCacheFillsToTheLimitsAndPausesInTheBackground() throws Exception
	{
		TutoAds.setAutoCacheDelaySuccess(100);
		TutoAds.setAutoCacheDelayIdle(100);
		TutoAds.setAutoCacheDelayFailed(100);
		TutoAds.setInterstitialCacheLimit(2);
		TutoAds.setRewardedVideoCacheLimit(1);
		TutoAds.setPlayableCacheLimit(1);
		TutoAds.autoPreLoadInterstitials(app, true);
		TutoAds.autoPreLoadRewardedVideo(app, true);
		TutoAds.autoPreLoadPlayable(app, true);
		
		// With 100 ms delays, each type stops exactly at its limit: 2 interstitial loads, 1 video
		// load and 1 playable load.
		idle(60);
		assertEquals(2, countRequests("/v1/load/interstitial"));
		assertEquals(1, countRequests("/v1/load/video"));
		assertEquals(1, countRequests("/v1/load/playable"));
		
		/*In the background the foreground checker pauses pre-caching*/
		setForeground(false);
		// Ten seconds of looper time let the foreground check see the cached importance before the
		// limit is raised.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TutoAds.setInterstitialCacheLimit(3);
		idle(20);
		// Even with room for a third interstitial, no new load goes out while the process is in
		// the background.
		assertEquals(2, countRequests("/v1/load/interstitial"));
		
		/*Back in the foreground it resumes*/
		setForeground(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		idle(20);
		// Back in the foreground, the raised limit of 3 is filled by one more interstitial load.
		assertEquals(3, countRequests("/v1/load/interstitial"));
	}
	
	@Test
	public void errorReportsReachTheErrorLink() throws Exception
	{
		/*An app of the publisher without a version fails Init's list*/
		install("com.seltevel.ane.NoVersion", null);
		TutoAds.Init(app, "client-1", "UA-1");
		
		// The trailing space ends the match right after sdk_minor_v=5, because Request.toString
		// puts a space before a non-empty body.
		JSONObject _report = new JSONObject(waitForRequest("POST ads-tracking.example/v1/error?production_app_id=777&app_version=1.5&platform=android&sdk_major_v=1&sdk_minor_v=5 ").body());
		assertEquals("TutoAds", _report.getString("tag"));
		assertEquals("getURLParameters", _report.getString("method"));
		assertEquals("JSONException", _report.getString("error"));
		// The report has no vast field here because no ad was involved, but its stack trace is
		// filled in.
		assertFalse(_report.has("vast"));
		assertFalse(_report.getString("stacktrace").isEmpty());
	}
	
	@Test
	public void preloadTimeAnalyticsHit() throws Exception
	{
		GoogleAnalytics.TrackEvent("1", "UA-1", "client-1", "event", "Ads", "Ad%20Preloaded", "Video", "42");
		
		// The arguments appear in order as v, tid, cid, t, ec, ea, el and ev, and the already
		// encoded Ad%20Preloaded is passed through unchanged.
		waitForRequest("GET www.google-analytics.com/collect?v=1&tid=UA-1&cid=client-1&t=event&ec=Ads&ea=Ad%20Preloaded&el=Video&ev=42");
	}
}
