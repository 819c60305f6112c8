/*
 * Holds the parts shared by every VAST ad model and downloads creatives into the app's external
 * cache. The constructor keeps the VAST model, builds its tracker and picks the click-through
 * links. Subclasses call downloadFile from their own constructors, so building any model performs
 * its downloads synchronously, on the calling thread.
 */
package com.seltevel.ane.AirSelteVel.ads.models;

import android.content.Context;

import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTModel;
import com.seltevel.ane.AirSelteVel.ads.models.VAST.VASTTracker;
import com.seltevel.ane.AirSelteVel.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdBaseModel
{
	public static final String AD_MODEL_TAG = "AdBaseModel";
	
	/*The cache folder in the external cache*/
	public static final String CACHE_FOLDER = "Adolf";
	
	public VASTModel VAST_Model;
	public VASTTracker tracker;
	public String load_link;
	
	private Context context;
	
	/*Connection speed limit in KB/s*/
	private int connection_speed_limit;
	
	private String click_through;
	private String click_through_alternative;
	
	public AdBaseModel(Context _context, VASTModel _vast_model, int _connection_speed_limit)
	{
		context = _context;
		connection_speed_limit = _connection_speed_limit;
		
		VAST_Model = _vast_model;
		tracker = new VASTTracker(_vast_model);
		
		// The ClickThrough element is used first, and CompanionClickThrough is used only when the
		// VAST has no ClickThrough.
		click_through = _vast_model.getElementValue("ClickThrough");
		if(click_through == null)
			click_through = _vast_model.getElementValue("CompanionClickThrough");
		
		NodeList _extensions = _vast_model.getElements("Extension");
		// The loop ends at the first Extension whose type is click_through_alternative. A missing
		// type attribute reads as an empty string, so it never matches.
		for(int i=0; i<_extensions.getLength() && click_through_alternative == null; i++)
		{
			Element _extension = (Element) _extensions.item(i);
			if(_extension.getAttribute("type").equals("click_through_alternative"))
				click_through_alternative = _extension.getTextContent().trim();
		}
	}
	
	public String getClickThroughLink()
	{
		return click_through;
	}
	
	public String getClickThroughAlternativeLink()
	{
		return click_through_alternative;
	}
	
	/*downloadFile
	 * Downloads a creative into the cache folder and returns its path.
	 * A download that fails or is slower than the connection speed limit leaves no file there.
	 */
	protected String downloadFile(String _link)
	{
		if(_link == null)
			return null;
		
		File _file = null;
		
		try
		{
			File _folder = new File(context.getExternalCacheDir(), CACHE_FOLDER);
			_folder.mkdirs();
			// createTempFile needs a prefix of at least three characters and adds a unique part.
			// So a link ending in /clip.mp4 gives a name like ad_123_clip.mp4, and two downloads
			// of the same link don't overwrite each other.
			_file = File.createTempFile("ad_", "_" + new File(new URL(_link).getPath()).getName(), _folder);
			
			long _bytes = 0;
			long _start_time;
			try(InputStream _input = new URL(_link).openStream(); OutputStream _output = new FileOutputStream(_file))
			{
				// The clock starts only after the connection is open, so only the transfer of the
				// body counts toward the speed.
				_start_time = System.nanoTime();
				byte[] _buffer = new byte[8192];
				for(int _read = _input.read(_buffer); _read != -1; _read = _input.read(_buffer))
				{
					_output.write(_buffer, 0, _read);
					_bytes += _read;
				}
			}
			// The speed is in KB/s: 512 KB read in 2 s gives 256, which passes a limit of 200 but
			// fails a limit of 300.
			double _speed = (_bytes / 1024.0) / ((System.nanoTime() - _start_time) / 1000000000.0);
			
			if(_speed < connection_speed_limit)
			{
				Logger.d(AD_MODEL_TAG, _link + " too slow: " + _speed + " KB/s");
				_file.delete();
			}
		}
		catch(IOException e)
		{
			Logger.d(AD_MODEL_TAG, _link + " " + e);
			
			if(_file != null)
				_file.delete();
		}
		
		return _file != null ? _file.getPath() : null;
	}
}
