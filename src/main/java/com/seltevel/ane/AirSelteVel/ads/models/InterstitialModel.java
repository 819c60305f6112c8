/*
 * Adds the ad's companion image to the base model: the first StaticResource link is downloaded
 * into the cache while the model is built.
 */
package com.seltevel.ane.AirSelteVel.ads.models;

import android.content.Context;

import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;

public class InterstitialModel extends AdBaseModel
{
	private String image_link;
	
	public InterstitialModel(Context _context, VASTModel _vast_model, int _connection_speed_limit)
	{
		super(_context, _vast_model, _connection_speed_limit);
		
		/*The companion image*/
		image_link = downloadFile(_vast_model.getElementValue("StaticResource"));
	}
	
	/*The image's path in the cache*/
	public String getImageLink()
	{
		// This is null when the VAST has no StaticResource.
		return image_link;
	}
}
