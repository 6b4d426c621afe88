/*
 * Locks an Activity's requested orientation to whatever the screen shows now, or releases the
 * lock. Both lock methods read the current display rotation and configuration orientation. They
 * use isNaturalRotation to tell whether the device's ROTATION_0 position is landscape, then pick
 * the matching fixed or sensor-driven orientation. unlockOrientation hands control back to the
 * system.
 */
package com.syvalio.discovery.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class ActivityUtil
{
	/**
	 * Pins the exact current orientation, reversed ones included. Example: a phone at ROTATION_90
	 * showing landscape is not natural-landscape, so it gets LANDSCAPE; at ROTATION_270 it gets
	 * REVERSE_LANDSCAPE.
	 */
	public static void lockOrientation(Activity activity)
	{
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Search for the natural position of the device
		if (isNaturalRotation(configuration, rotation))
		{
			// Landscape is the natural position
			switch (rotation)
			{
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;

			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
		}
		else
		{
			switch (rotation)
			{
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		}
	}

	/**
	 * True for landscape at 0 or 180 degrees, or portrait at 90 or 270, which means the device's
	 * natural position is landscape. Any other orientation value, such as undefined, gives false,
	 * and the portrait-natural table is used.
	 */
	private static boolean isNaturalRotation(Configuration configuration,
	                                         int rotation)
	{
		return (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
				(configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
	}

	/**
	 * Locks only the axis, using sensor landscape or sensor portrait, so the system may still flip
	 * 180 degrees within it. Example: a landscape-natural tablet at ROTATION_90 shows portrait and
	 * gets SENSOR_PORTRAIT.
	 */
	public static void lockOrientationReverse(Activity activity)
	{
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Search for the natural position of the device
		if (isNaturalRotation(configuration, rotation))
		{
			// Landscape is the natural position
			switch (rotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;

			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			}
		}
		else
		{
			switch (rotation)
			{
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;

			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			}
		}
	}

	/**
	 * UNSPECIFIED lets the system choose again, undoing either lock method.
	 */
	public static void unlockOrientation(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
