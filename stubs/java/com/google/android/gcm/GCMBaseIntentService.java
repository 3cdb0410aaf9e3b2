/*
 * Passes registration and message intents to the callbacks; unlike Google's library, it never
 * calls onUnregistered and retries no errors.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GCM client library (GCMBaseIntentService): hands the intents that
 * GCMBroadcastReceiver passes on to the app's callbacks by action.
 */
public abstract class GCMBaseIntentService extends IntentService
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + String.join(",", senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			if (regId != null)
				onRegistered(context, regId);
			else
				onError(context, intent.getStringExtra("error"));
		}
		else if (ACTION_RECEIVE.equals(action))
		{
			onMessage(context, intent);
		}
	}
}
