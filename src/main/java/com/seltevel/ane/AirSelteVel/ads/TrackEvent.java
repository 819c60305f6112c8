package com.seltevel.ane.AirSelteVel.ads;

import com.seltevel.ane.AirSelteVel.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hits are fire-and-forget: each call starts a new thread, and the outcome is only logged.
 */
public class TrackEvent
{
	public static final String TRACK_EVENT_TAG = "TrackEvent";
	
	/*dispatchEvent
	 * GETs the tracking link on its own thread
	 */
	public static void dispatchEvent(String _link)
	{
		send(_link, null);
	}
	
	/*dispatchEventError
	 * POSTs the error message to the error link on its own thread
	 */
	public static void dispatchEventError(String _link, String _message)
	{
		send(_link, _message);
	}
	
	/*buildErrorMessage
	 * A JSON object of the values that are not null
	 */
	public static String buildErrorMessage(String _tag, String _method, String _error, String _vast, String _extra, String _stacktrace)
	{
		// putOpt skips null values, so absent fields are left out rather than written as null.
		JSONObject _message = new JSONObject();
		
		try
		{
			_message.putOpt("tag", _tag);
			_message.putOpt("method", _method);
			_message.putOpt("error", _error);
			_message.putOpt("vast", _vast);
			_message.putOpt("extra", _extra);
			_message.putOpt("stacktrace", _stacktrace);
		}
		catch(JSONException e)
		{
			/*Only thrown for a null name*/
		}
		return _message.toString();
	}
	
	private static void send(final String _link, final String _body)
	{
		// A VAST without this tracking link gives null; nothing is sent.
		if(_link == null)
			return;
		
		Thread _thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					HttpURLConnection _connection = (HttpURLConnection) new URL(_link).openConnection();
					
					if(_body != null)
					{
						_connection.setRequestMethod("POST");
						// Must be set before getOutputStream is called.
						_connection.setDoOutput(true);
						
						OutputStream _output = _connection.getOutputStream();
						_output.write(_body.getBytes(StandardCharsets.UTF_8));
						_output.close();
					}
					
					// getResponseCode sends the request and waits for the reply; a GET is not sent
					// without it.
					Logger.d(TRACK_EVENT_TAG, _link + " " + _connection.getResponseCode());
					_connection.disconnect();
				}
				catch(IOException e)
				{
					// Failed hits are not retried.
					Logger.d(TRACK_EVENT_TAG, _link + " " + e);
				}
			}
		});
		
		_thread.start();
	}
}
