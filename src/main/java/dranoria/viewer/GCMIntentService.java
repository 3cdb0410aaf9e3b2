/*
 * Receives GCM callbacks for registration and incoming push messages. onRegistered stores the
 * registration id in the static AnViewer.regId. onMessage copies the message extras into one
 * JSONObject and appends it as a line to the alarm file, rotating the file once it holds 100
 * lines. It then opens the PushAlarmMsg popup, posts a notification and, if the alarm list screen
 * is open, tells it to reload. The popup and notification go out even when saving fails.
 */
package dranoria.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Takes what GCM delivers: the registration id, and the push alarms. Each alarm is kept as one
 * JSON line in PushAlarm.lst (100 at most; a full file becomes PushAlarm2.lst), shown in the
 * PushAlarmMsg popup and posted as a notification that opens the alarm list.
 */
public class GCMIntentService extends GCMBaseIntentService
{
	// The message extras, named as PushAlarmList reads them
	static final String[] keys = { "Message", "MacAddress", "Channel", "DateTime", "BlkIndex", "HddId", "GopIndex" };

	public GCMIntentService()
	{
		// The sender id handed to the base class is the one the app registers with.
		super(AnViewer.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.d("GCM", "Registered : " + registrationId);
		AnViewer.regId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.d("GCM", "Unregistered : " + registrationId);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.d("GCM", "Error : " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// A missing "Message" extra leaves msg null, and the null still reaches the log, popup and
		// notification.
		String msg = intent.getStringExtra("Message");
		Log.d("GCM", "Message : " + msg);
		try
		{
			// A missing extra is left out of the JSON line, because put with a null value stores
			// nothing.
			JSONObject json = new JSONObject();
			for(int i = 0; i < keys.length; i++)
				json.put(keys[i], intent.getStringExtra(keys[i]));

			// A file that does not exist yet throws in openFileInput; the empty catch below leaves
			// cnt at 0.
			int cnt = 0;
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput("PushAlarm.lst")));
				while(in.readLine() != null)
					cnt++;
				in.close();
			}
			catch(Exception e){}
			// The current file is capped at 100 lines: with 100 lines already present it is
			// renamed, and the append below creates a new PushAlarm.lst holding this alarm as its
			// first line.
			if(cnt >= 100)
				context.getFileStreamPath("PushAlarm.lst").renameTo(context.getFileStreamPath("PushAlarm2.lst"));

			// MODE_APPEND creates the file if it is absent and otherwise adds to its end.
			FileOutputStream fo = context.openFileOutput("PushAlarm.lst", Context.MODE_APPEND);
			// One alarm per CRLF-ended UTF-8 line, so the line count above equals the alarm count.
			fo.write((json.toString() + "\r\n").getBytes("utf-8"));
			fo.close();
		}
		catch(Exception e)
		{
			Log.d("GCM", "Save Fail : " + e.getMessage());
		}

		Intent popup = new Intent(context, PushAlarmMsg.class);
		popup.putExtra("push", msg);
		// The context is a service, not an activity, so the activity needs a new task to start.
		popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(popup);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and notify id 0 means
		// each alarm replaces the previous notification.
		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, PushRunActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification noti = new Notification.Builder(context)
			.setSmallIcon(R.drawable.viewer_icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(msg)
			.setContentIntent(pi)
			.setAutoCancel(true)
			.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, noti);

		// AnViewer.pushalarmlist is null unless the list screen is open, so the refresh happens
		// only while it is shown.
		if(AnViewer.pushalarmlist != null)
			AnViewer.pushalarmlist.RefreshList();
	}
}
