package com.seltevel.ane.AirSelteVel;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCalls
{
	/*GetTutoApps
	 * The installed apps of this publisher: those that share the app's package prefix
	 */
	public static JSONArray GetTutoApps(Context _context)
	{
		JSONArray _apps = new JSONArray();
		
		String _package_name = _context.getPackageName();
		// The prefix keeps the trailing dot: "com.a.game" gives "com.a.", so the app itself is
		// listed too.
		String _prefix = _package_name.substring(0, _package_name.lastIndexOf('.') + 1);
		
		// Flags 0: the name and version are all that is read.
		for(PackageInfo _package : _context.getPackageManager().getInstalledPackages(0))
		{
			if(_package.packageName.startsWith(_prefix))
			{
				try
				{
					JSONObject _app = new JSONObject();
					_app.put("packageName", _package.packageName);
					_app.put("version", _package.versionName);
					_apps.put(_app);
				}
				catch(JSONException e)
				{
					/*Only thrown for a null name, which a package never has*/
				}
			}
		}
		return _apps;
	}
}
