/*
 * Gathers facts about the app and device: package name, platform, version and production id,
 * screen size and density, and whether the process is in the foreground. init caches the package
 * info in static state that getProductionID and getAppVersion read, so init must succeed before
 * either is called.
 */
package com.seltevel.ane.AirSelteVel.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.List;

public class Data
{
	public static final String PLATFORM_NAME = "android";
	
	/*The app's package info with its meta-data*/
	private static PackageInfo package_info;
	
	/*init
	 * Reads the app's package info once
	 */
	public static void init(Context _context)
	{
		try
		{
			package_info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			// On failure package_info keeps its previous value, which is null if init has never
			// succeeded.
			Logger.d("Data", "Package info not found: " + e.getMessage());
		}
	}
	
	public static String getBundleID(Context _context)
	{
		return _context.getPackageName();
	}
	
	public static String getPlatformName()
	{
		return PLATFORM_NAME;
	}
	
	/*The production_id meta-data of the app's manifest*/
	public static String getProductionID(Context _context)
	{
		if(package_info.applicationInfo.metaData == null)
			return null;
		
		// metaData.get returns the stored object, so an integer meta-data value such as 777 comes
		// back as the string 777.
		return String.valueOf(package_info.applicationInfo.metaData.get("production_id"));
	}
	
	public static String getAppVersion(Context _context)
	{
		return package_info.versionName;
	}
	
	public static int getScreenHeight(Context _context)
	{
		// Sizes are in pixels, not dp.
		return _context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static int getScreenWidth(Context _context)
	{
		return _context.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenDPI(Context _context)
	{
		return _context.getResources().getDisplayMetrics().densityDpi;
	}
	
	/*Is this process in the foreground*/
	public static boolean inForeground(Context _context)
	{
		ActivityManager _activity_manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> _processes = _activity_manager.getRunningAppProcesses();
		
		if(_processes != null)
		{
			for(RunningAppProcessInfo _process : _processes)
			{
				if(_process.pid == Process.myPid())
					return _process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
