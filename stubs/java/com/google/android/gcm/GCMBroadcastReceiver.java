package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GCM client library (GCMBroadcastReceiver): hands each GCM intent to the
 * app's <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Unlike the library's receiver, this one holds no wake lock.
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
