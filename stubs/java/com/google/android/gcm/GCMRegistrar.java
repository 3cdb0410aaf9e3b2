/*
 * register() stores the id in private preferences that getRegistrationId() reads, which give an
 * empty string before any registration.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client library (GCMRegistrar). register() also stands for Google's
 * service: it makes the registration id, stores it and answers with the REGISTRATION broadcast.
 */
public final class GCMRegistrar
{
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar()
	{
	}

	public static void checkDevice(Context context)
	{
		// Only the API level is checked here; the library also requires the Google services
		// framework to be installed.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	public static void checkManifest(Context context)
	{
		String permissionName = context.getPackageName() + ".permission.C2D_MESSAGE";
		PackageInfo info;
		try
		{
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new IllegalStateException("Could not get permissions for " + context.getPackageName());
		}
		if (info.permissions != null)
		{
			for (PermissionInfo permission : info.permissions)
			{
				if (permissionName.equals(permission.name))
					return;
			}
		}
		throw new IllegalStateException("Application does not define permission " + permissionName);
	}

	public static String getRegistrationId(Context context)
	{
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds)
	{
		String regId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();

		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", regId);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
