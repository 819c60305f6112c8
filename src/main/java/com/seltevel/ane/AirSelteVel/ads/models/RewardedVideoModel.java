package com.seltevel.ane.AirSelteVel.ads.models;

import android.content.Context;

import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;

/*A video with the interstitial's image as its end card*/
public class RewardedVideoModel extends InterstitialModel
{
	private String video_link;
	private int video_duration;
	
	public RewardedVideoModel(Context _context, VASTModel _vast_model, int _connection_speed_limit)
	{
		// The end-card image is downloaded before the video.
		super(_context, _vast_model, _connection_speed_limit);
		
		video_link = downloadFile(_vast_model.getElementValue("MediaFile"));
		
		/*Duration as HH:MM:SS(.mmm)*/
		String[] _duration = _vast_model.getElementValue("Duration").split(":");
		// "00:01:30.500" gives 0 + 60 + 30.5 = 90.5, which the cast turns into 90 s. A Duration
		// without three parts throws.
		video_duration = (int) (Integer.parseInt(_duration[0]) * 3600 + Integer.parseInt(_duration[1]) * 60 + Double.parseDouble(_duration[2]));
	}
	
	/*The video's path in the cache*/
	public String getVideoLink()
	{
		return video_link;
	}
	
	/*In seconds*/
	public int getVideoDuration()
	{
		return video_duration;
	}
}
