/*
 * Reports whether the device can use mobile data. The result is true at once if the package
 * manager declares the telephony feature; otherwise it is true only when some mobile, mobile DUN
 * or WiMAX network reports itself available. Available does not mean connected.
 */
package com.syvalio.discovery.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvalio.discovery.NimApplication;

public class CellularUtil
{
	public static boolean hasCellularNetwork()
	{
		NimApplication ripApp = NimApplication.getInstance();
		if (ripApp.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			return true;
		}
		
		ConnectivityManager cm = (ConnectivityManager) ripApp
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		for (NetworkInfo nwi : cm.getAllNetworkInfo())
		{
			int type = nwi.getType();
			if ((type == ConnectivityManager.TYPE_MOBILE
					|| type == ConnectivityManager.TYPE_MOBILE_DUN || type == ConnectivityManager.TYPE_WIMAX)
					&& nwi.isAvailable())
			{
				return true;
			}
		}
		
		return false;
	}
}
