/*
 * Exercises TutoAds' loading path. Init clears the ad cache and gathers the publisher's installed
 * apps. A successful load fetches a VAST ad from AdServer, downloads its creatives into the cache
 * and fires its ad_loaded hit, and the result shows up as an event, an intent or a playable model.
 * The failure cases switch AdServer to empty answers or to 404 creatives. The last test parses a
 * VAST document directly to show which elements become tracker and click links.
 */
package com.seltevel.ane.AirSelteVel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seltevel.ane.AirSelteVel.ads.models.AdBaseModel;
import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;
import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;

public class TutoAdsLoadTest extends AdTestBase
{
	private File cacheFile(String _name)
	{
		// Returns the first cached file whose name ends with the suffix, or null; the Adolf
		// directory must exist, because listFiles gives null otherwise and the loop would throw.
		for(File _file : new File(app.getExternalCacheDir(), "Adolf").listFiles())
			if(_file.getName().endsWith(_name))
				return _file;
		return null;
	}
	
	@Test
	public void initEmptiesTheCacheAndSendsThePublishersApps() throws Exception
	{
		File _stale = new File(app.getExternalCacheDir(), "Adolf/stale/old.png");
		_stale.getParentFile().mkdirs();
		assertTrue(_stale.createNewFile());
		install("com.seltevel.ane.Game1", "2.1");
		install("org.other.App", "3.0");
		
		TutoAds.Init(app, "client-1", "UA-1");
		// Init removes the whole Adolf directory and not just the files in it, since the stale
		// file's grandparent is gone.
		assertFalse(_stale.getParentFile().getParentFile().exists());
		
		TutoAds.LoadInterstitial(app);
		// Of the two installed apps only Game1 is listed, after the app itself, and org.other.App
		// is left out; the versions 1.5;2.1 follow the same order, joined by semicolons.
		assertTrue(waitForRequest("/v1/load/interstitial").url().endsWith("&bundle_ids=com.seltevel.ane.AirSelteVel;com.seltevel.ane.Game1&bundle_ids_versions=1.5;2.1"));
		waitForEvent(EventDispatcher.INTERSTITIAL_LOADED);
	}
	
	@Test
	public void loadInterstitial() throws Exception
	{
		TutoAds.LoadInterstitial(app);
		
		waitForEvent(EventDispatcher.INTERSTITIAL_LOADED);
		// An interstitial has no Linear creative, so AdServer puts its ad_loaded tracking on the
		// companion instead.
		waitForRequest("GET ads-tracking.example/v1/track?ad=", "&event=ad_loaded");
		// The companion's image.png is stored under a name ending in _image.png and must not be
		// empty.
		assertTrue(cacheFile("_image.png").length() > 0);
	}
	
	@Test
	public void loadRewardedVideoPreparesItsIntent() throws Exception
	{
		TutoAds.LoadRewardedVideo(app);
		waitForEvent(EventDispatcher.REWARDED_VIDEO_LOADED);
		String _ad = waitForAd("&event=ad_loaded");
		
		TutoAds.ShowRewardedVideo(app);
		Intent _intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TutoAdsRewardedVideo.class.getName(), _intent.getComponent().getClassName());
		assertEquals(cacheFile("_video.mp4").getPath(), _intent.getStringExtra("link_to_video"));
		assertEquals(cacheFile("_image.png").getPath(), _intent.getStringExtra("link_to_image"));
		// The VAST Duration of 00:00:04 reaches the intent as 4 seconds.
		assertEquals(4, _intent.getIntExtra("video_duration", 0));
		// The click-through comes from the Linear VideoClicks, the alternative from the
		// click_through_alternative extension, and the tracking extras from that same ad's
		// Tracking elements.
		assertEquals("https://ads-server.example/click?ad=" + _ad, _intent.getStringExtra("click_through"));
		assertEquals("https://ads-server.example/store?ad=" + _ad, _intent.getStringExtra("click_through_alternative"));
		assertEquals("https://ads-tracking.example/v1/track?ad=" + _ad + "&event=midpoint", _intent.getStringExtra("event_video_midpoint"));
		assertEquals("https://ads-tracking.example/v1/track?ad=" + _ad + "&event=click", _intent.getStringExtra("event_click"));
	}
	
	@Test
	public void loadPlayableGivesItsModel() throws Exception
	{
		TutoAds.LoadPlayable(app);
		
		JSONObject _model = new JSONObject(waitForEvent(EventDispatcher.PLAYABLE_LOADED));
		String _ad = _model.getString("id");
		waitForRequest("ad=" + _ad + "&event=ad_loaded");
		// The model's playable field is the full path of the cached zip.
		assertEquals(cacheFile("_playable.zip").getPath(), _model.getString("playable"));
		// A playable ad has no companion, so these links can only come from its Linear creative
		// and its extension.
		assertEquals("https://ads-server.example/click?ad=" + _ad, _model.getString("click_through"));
		assertEquals("https://ads-server.example/store?ad=" + _ad, _model.getString("click_through_alternative"));
	}
	
	@Test
	public void noFill() throws Exception
	{
		// The server now answers each load with an empty VAST, and each ad type reports this as
		// its own NO_FILL event.
		adserver.AdServer.setFill(false);
		TutoAds.LoadInterstitial(app);
		TutoAds.LoadRewardedVideo(app);
		TutoAds.LoadPlayable(app);
		
		waitForEvent(EventDispatcher.INTERSTITIAL_NO_FILL);
		waitForEvent(EventDispatcher.REWARDED_VIDEO_NO_FILL);
		waitForEvent(EventDispatcher.PLAYABLE_NO_FILL);
	}
	
	@Test
	public void creativesThatDidNotReachTheCacheAreReportedToTheAdsErrorLink() throws Exception
	{
		/*Not served*/
		adserver.AdServer.setServeCreatives(false);
		TutoAds.LoadInterstitial(app);
		TutoAds.LoadRewardedVideo(app);
		TutoAds.LoadPlayable(app);
		
		assertEquals("Interstitial Image does not exist", waitForEvent(EventDispatcher.INTERSTITIAL_ERROR));
		assertEquals("Rewarded Video file does not exist", waitForEvent(EventDispatcher.REWARDED_VIDEO_ERROR));
		assertEquals("Playable file does not exist", waitForEvent(EventDispatcher.PLAYABLE_ERROR));
		// The playable's failure is also posted as JSON to that ad's tracking error link; the
		// third part matches text in the body.
		JSONObject _report = new JSONObject(waitForRequest("POST ads-tracking.example/v1/track?ad=", "&event=error", "Playable file does not exist").body());
		assertEquals("isPlayableModelValid", _report.getString("method"));
		// The report's vast field carries the ad's VAST text, so the media URL of the missing zip
		// appears in it.
		assertTrue(_report.getString("vast").contains("playable.zip"));
		
		/*Slower than the connection speed limit*/
		adserver.AdServer.setServeCreatives(true);
		events.clear();
		// With the limit at Integer.MAX_VALUE no download counts as fast enough, so the image is
		// served but still rejected as missing.
		TutoAds.setConnectionLimit(Integer.MAX_VALUE);
		TutoAds.LoadInterstitial(app);
		assertEquals("Interstitial Image does not exist", waitForEvent(EventDispatcher.INTERSTITIAL_ERROR));
	}
	
	@Test
	public void vastMapsToLinks() throws Exception
	{
		String _vast = "<VAST version=\"3.0\"><Ad id=\"9\"><InLine><Error>e</Error><Impression> i </Impression><Creatives>"
			+ "<Creative><Linear><TrackingEvents><Tracking event=\"start\">s</Tracking><Tracking event=\"start\">s2</Tracking></TrackingEvents></Linear></Creative>"
			+ "<Creative><CompanionAds><Companion><CompanionClickThrough>ct</CompanionClickThrough><CompanionClickTracking>cc</CompanionClickTracking></Companion></CompanionAds></Creative>"
			+ "</Creatives><Extensions><Extension type=\"other\">x</Extension><Extension type=\"click_through_alternative\">alt</Extension></Extensions></InLine></Ad></VAST>";
		VASTModel _vast_model = new VASTModel(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(_vast.getBytes(StandardCharsets.UTF_8))));
		AdBaseModel _model = new AdBaseModel(app, _vast_model, 200);
		
		assertFalse(_vast_model.failedToFill());
		// Spaces around the Impression text are trimmed, so " i " becomes "i".
		assertEquals("i", _model.tracker.getEventLink("base_ad_impression"));
		// The click link comes from the companion's CompanionClickTracking, and the Error element
		// becomes base_ad_error.
		assertEquals("cc", _model.tracker.getEventLink("base_ad_click"));
		assertEquals("e", _model.tracker.getEventLink("base_ad_error"));
		// Of the two Tracking elements for start, the first one, s, is kept.
		assertEquals("s", _model.tracker.getEventLink("start"));
		// An event without any Tracking element has no link, so the lookup gives null.
		assertNull(_model.tracker.getEventLink("complete"));
		assertEquals("ct", _model.getClickThroughLink());
		// Only the extension of type click_through_alternative is used, and the "other" one is
		// ignored.
		assertEquals("alt", _model.getClickThroughAlternativeLink());
	}
}
