package com.seltevel.ane.AirSelteVel.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seltevel.ane.AirSelteVel.events.EventDispatcher;

/*The interstitial screen: the image full screen with a Close button*/
public class TutoAdsInterstitial extends Activity
{
	/**
	 * The intent extras hold the cached image path, the click links and the tracking links by
	 * event name.
	 */
	@Override
	protected void onCreate(Bundle _saved_instance_state)
	{
		super.onCreate(_saved_instance_state);
		
		showAd();
	}
	
	/*Show the image and track the impression*/
	protected void showAd()
	{
		// The impression is tracked only when the image was shown.
		if(showImage() == true)
			track("event_impression");
	}
	
	/*****************
	 * The image with the Close button, false when it can't be decoded
	 ****************/
	protected boolean showImage()
	{
		Bitmap _bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("link_to_image"));
		
		if(_bitmap == null)
		{
			adError("Image can't be decoded");
			return false;
		}
		
		FrameLayout _layout = new FrameLayout(this);
		_layout.setBackgroundColor(Color.BLACK);
		
		ImageView _image = new ImageView(this);
		_image.setImageBitmap(_bitmap);
		_image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View _view)
			{
				clickThrough();
			}
		});
		_layout.addView(_image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		Button _close = new Button(this);
		_close.setText("Close");
		_close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View _view)
			{
				adClosed();
			}
		});
		// Added after the image so it draws on top and takes its own clicks; it is child 1 of the
		// layout.
		_layout.addView(_close, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		
		setContentView(_layout);
		
		return true;
	}
	
	/*****************
	 * Open the click through link, or its alternative when no app takes it
	 ****************/
	protected void clickThrough()
	{
		// The click is tracked before leaving, even when no app opens the link.
		track("event_click");
		
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("click_through"))));
		}
		catch(ActivityNotFoundException e)
		{
			// If no app takes the alternative either, the exception propagates.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("click_through_alternative"))));
		}
	}
	
	/*Send the tracking link held in this intent extra*/
	protected void track(String _extra)
	{
		TrackEvent.dispatchEvent(getIntent().getStringExtra(_extra));
	}
	
	/*Report the error to the ad's error link, dispatch it and close*/
	protected void adError(String _error)
	{
		// The error goes to the ad's error link before the app event; then the screen closes.
		TrackEvent.dispatchEventError(getIntent().getStringExtra("event_error"), TrackEvent.buildErrorMessage(getClass().getSimpleName(), "adError", _error, null, null, null));
		errorEvent(_error);
		finish();
	}
	
	protected void adClosed()
	{
		// The app hears of the close only after the screen is finishing.
		finish();
		closedEvent();
	}
	
	/*The events of this screen*/
	protected void errorEvent(String _error)
	{
		EventDispatcher.interstitialError(_error);
	}
	
	protected void closedEvent()
	{
		EventDispatcher.interstitialClosed();
	}
}
