/*
 * Holds a playable ad: its id from the first Ad element and its MediaFile downloaded into the
 * cache. generateModelJSON packs these with the click-through links into the JSON the app
 * receives.
 */
package com.seltevel.ane.AirSelteVel.ads.models;

import android.content.Context;

import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class PlayableModel extends AdBaseModel
{
	private String id;
	private String playable_link;
	
	public PlayableModel(Context _context, VASTModel _vast_model, int _connection_speed_limit)
	{
		super(_context, _vast_model, _connection_speed_limit);
		
		// This is the id attribute of the first Ad; getAttribute gives an empty string when that
		// attribute is absent.
		id = ((Element) _vast_model.getElements("Ad").item(0)).getAttribute("id");
		
		/*The playable zip*/
		playable_link = downloadFile(_vast_model.getElementValue("MediaFile"));
	}
	
	public String getID()
	{
		return id;
	}
	
	/*The zip's path in the cache*/
	public String getPlayableLink()
	{
		return playable_link;
	}
	
	/*The model for the app's playable player, null on JSONException*/
	public String generateModelJSON()
	{
		try
		{
			JSONObject _model = new JSONObject();
			_model.put("id", id);
			// With org.json, putting a null value removes the key, so a missing link leaves its
			// key out instead of writing null.
			_model.put("playable", playable_link);
			_model.put("click_through", getClickThroughLink());
			_model.put("click_through_alternative", getClickThroughAlternativeLink());
			return _model.toString();
		}
		catch(JSONException e)
		{
			return null;
		}
	}
}
