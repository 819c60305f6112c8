package com.seltevel.ane.AirSelteVel.ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/*Runs each test against the stand-in ad server with TutoAds emptied of what earlier tests left, and an app
 * listener that keeps the events*/
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase
{
	protected Application app;
	/**
	 * Synchronized because the listener adds from SDK threads while waitForEvent reads.
	 */
	protected final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());
	/**
	 * Requests before this index belong to earlier tests.
	 */
	private int first_request;
	
	@Before
	public void setUpTutoAds() throws Exception
	{
		AdServer.start();
		AdServer.setFill(true);
		AdServer.setServeCreatives(true);
		// Taken before Init, so the requests of this test's Init are counted.
		first_request = AdServer.requests().size();
		
		/*TutoAds is static: wait for the loads of earlier tests, then drop their ads and settings*/
		for(String _flag : new String[] {"is_loading_interstitial", "is_loading_rewarded_video", "is_loading_playable"})
			while((Boolean) ReflectionHelpers.getStaticField(TutoAds.class, _flag))
				Thread.sleep(20);
		for(String _list : new String[] {"Interstitial_Models", "RewardedVideo_Models", "Playable_Models", "RewardedVideo_Intents"})
			((List<?>) ReflectionHelpers.getStaticField(TutoAds.class, _list)).clear();
		app = RuntimeEnvironment.getApplication();
		// With auto preload off and pre-cache paused, only the loads a test asks for reach the
		// server.
		TutoAds.autoPreLoadInterstitials(app, false);
		TutoAds.autoPreLoadRewardedVideo(app, false);
		TutoAds.autoPreLoadPlayable(app, false);
		TutoAds.pauseAdPreCache();
		TutoAds.setConnectionLimit(200);
		
		/*The app: its production_id meta-data, its listener, Init*/
		Bundle _meta_data = new Bundle();
		// getProductionID reads this int back as "777".
		_meta_data.putInt("production_id", 777);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = _meta_data;
		EventDispatcher.setListener(new EventDispatcher.Listener()
		{
			public void onEvent(String _event, String _data)
			{
				events.add(new String[] {_event, _data});
			}
		});
		TutoAds.Init(app, "client-1", "UA-1");
	}
	
	/*The data of the first event of that name, waiting up to 10 s for it*/
	protected String waitForEvent(String _event) throws InterruptedException
	{
		// 200 tries of 50 ms make the 10 s. Each try scans all events, so one received earlier in
		// this test matches.
		for(int _try = 0; _try < 200; _try++)
		{
			// Iterating a synchronizedList needs its lock held, or a concurrent add can break the
			// loop.
			synchronized(events)
			{
				for(String[] _received : events)
					if(_received[0].equals(_event))
						return _received[1];
			}
			Thread.sleep(50);
		}
		// fail throws, so the return is never reached.
		fail("No " + _event + " in " + events.size() + " events");
		return null;
	}
	
	/*The first request of this test that holds all the parts*/
	protected AdServer.Request waitForRequest(String... _parts) throws InterruptedException
	{
		AdServer.Request _request = AdServer.waitForRequest(first_request, _parts);
		assertNotNull("No request with " + String.join(" ", _parts), _request);
		return _request;
	}
	
	/*The ad id of the first request of this test that holds all the parts*/
	protected String waitForAd(String... _parts) throws InterruptedException
	{
		// A URL ending in "?ad=42&e=x" gives "42". Without an ad= the whole URL comes back.
		return waitForRequest(_parts).url().replaceAll(".*ad=(\\d+).*", "$1");
	}
	
	protected void install(String _package_name, String _version)
	{
		PackageInfo _package = new PackageInfo();
		_package.packageName = _package_name;
		_package.versionName = _version;
		// Installed in the shadow package manager, so GetTutoApps sees the package.
		shadowOf(app.getPackageManager()).installPackage(_package);
	}
	
	/*Requests of this test that hold the part*/
	protected int countRequests(String _part)
	{
		int _count = 0;
		List<AdServer.Request> _requests = AdServer.requests();
		// Matches a substring of the whole request, so a part also counts inside longer names.
		for(AdServer.Request _request : _requests.subList(first_request, _requests.size()))
			if(_request.toString().contains(_part))
				_count++;
		return _count;
	}
}
