/*
 * Writes each debug message to the Android log under the given tag.
 */
package com.seltevel.ane.AirSelteVel.utils;

import android.util.Log;

public class Logger
{
	/*Debug log*/
	public static void d(String _tag, String _message)
	{
		Log.d(_tag, _message);
	}
}
