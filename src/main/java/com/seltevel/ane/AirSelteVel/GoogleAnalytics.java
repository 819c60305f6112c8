/*
 * Builds a Measurement Protocol collect URL from one hit's fields and passes it to TrackEvent,
 * which sends it as a GET on its own thread.
 */
package com.seltevel.ane.AirSelteVel;

import com.seltevel.ane.AirSelteVel.ads.TrackEvent;

public class GoogleAnalytics
{
	public static final String COLLECT_URL = "https://www.google-analytics.com/collect";
	
	/*TrackEvent
	 * Sends one Measurement Protocol hit; the values come URL-encoded
	 */
	public static void TrackEvent(String _version, String _tracking_id, String _client_id, String _type, String _category, String _action, String _label, String _value)
	{
		String _hit = COLLECT_URL;
		
		_hit = _hit + "?v=" + _version;
		_hit = _hit + "&tid=" + _tracking_id;
		_hit = _hit + "&cid=" + _client_id;
		_hit = _hit + "&t=" + _type;
		_hit = _hit + "&ec=" + _category;
		_hit = _hit + "&ea=" + _action;
		_hit = _hit + "&el=" + _label;
		_hit = _hit + "&ev=" + _value;
		
		// The call returns at once, and the response code or failure of the request is only
		// logged.
		TrackEvent.dispatchEvent(_hit);
	}
}
