/*
 * Drives the push-alarm path end to end under Robolectric: a broadcast carrying the alarm extras
 * reaches the app, the service it starts is run by hand, and the tests then check the saved alarm
 * file, the popup, the notification and the alarm list. A stub push server receives the
 * registration JSON, and a stub recorder answers the live and playback requests that the list's
 * buttons send. Tests that need either stub create it before `host.launch()`. tearDown closes
 * whatever was opened and resets AnViewer's static push fields so that no test sees another's
 * state.
 */
package dranoria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.PushServer;
import stubs.Recorder;
import stubs.RecordingPlan;

@RunWith(RobolectricTestRunner.class)
public class PushAlarmTest
{
	/**
	 * The push MAC of the "Shop" site that connectRecorder writes, so alarms sent with it resolve
	 * to that site; SiteListTest expects the stub recorder to report the same value.
	 */
	static final String MAC = "00:1C:2D:3E:4F:50";
	/**
	 * The alarm time; RecordingPlan.position turns it into the HDD, block and GOP indices, and the
	 * "DateTime" text sent in alarm() and alarmLine() spells out the same moment.
	 */
	static final LocalDateTime AT = LocalDateTime.of(2024, 5, 6, 7, 8, 9);

	Start host = new Start();
	Application app = RuntimeEnvironment.getApplication();
	PushServer push;
	Recorder rec;

	@After
	public void tearDown() throws Exception
	{
		host.close();
		if(push != null)
			push.close();
		if(rec != null)
			rec.close();
		// a new process would start with these cleared
		AnViewer.from_flag = 0;
		AnViewer.b_push_live = false;
		AnViewer.b_push_play = false;
		AnViewer.pushalarmlist = null;
	}

	void write(String file, String... lines) throws Exception
	{
		// Mode 0 is private and overwrites, so each call replaces the whole file. Each line gets a
		// CRLF, the separator the app's files use.
		FileOutputStream out = app.openFileOutput(file, 0);
		for(String s : lines)
			out.write((s + "\r\n").getBytes());
		out.close();
	}

	String read(String file) throws Exception
	{
		// The "\\A" delimiter makes the whole file one token, so next() returns all of it; on an
		// empty file next() throws instead of returning "".
		try(Scanner s = new Scanner(app.openFileInput(file)).useDelimiter("\\A"))
		{
			return s.next();
		}
	}

	/** Android's part after a GCM broadcast: runs the service intent that GCMBroadcastReceiver started. */
	void runServices() throws Exception
	{
		// The settle lets the broadcast reach the receiver, which starts the service. The loop
		// then drains every started intent, asserts that it targets GCMIntentService, and runs
		// onHandleIntent synchronously, so the alarm is saved and shown before this returns.
		host.settle(100);
		Intent intent;
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
			Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		}
	}

	/** GCM's part: delivers an alarm as the message's extras. */
	void alarm(String msg, String mac, int ch) throws Exception
	{
		int[] pos = RecordingPlan.position(AT);
		// The action, category and package address the app's GCM receiver. Every extra is a
		// string, including the numeric channel and the position indices.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("Message", msg).putExtra("MacAddress", mac)
				.putExtra("Channel", "" + ch).putExtra("DateTime", "2024-05-06 07:08:09").putExtra("HddId", "" + pos[0])
				.putExtra("BlkIndex", "" + pos[1]).putExtra("GopIndex", "" + pos[2]);
		app.sendBroadcast(intent);
		runServices();
	}

	/** An alarm as the service stores it (see alarmIsSaved...). */
	String alarmLine(String msg, String mac, int ch)
	{
		int[] pos = RecordingPlan.position(AT);
		// Keys come in the order the service writes them, because alarmListKeepsTheNewestHundred
		// compares a saved line with this string character for character.
		return "{\"Message\":\"" + msg + "\",\"MacAddress\":\"" + mac + "\",\"Channel\":\"" + ch
				+ "\",\"DateTime\":\"2024-05-06 07:08:09\",\"BlkIndex\":\"" + pos[1] + "\",\"HddId\":\"" + pos[0] + "\",\"GopIndex\":\"" + pos[2] + "\"}";
	}

	Activity until(Class<?> c, long ms) throws Exception
	{
		// Polls every 100 ms until the top activity is an instance of c or the deadline passes.
		// The final assert needs the exact class, so it fails on a timeout and also fails if the
		// top is a subclass.
		long end = System.currentTimeMillis() + ms;
		while(!c.isInstance(host.top()) && System.currentTimeMillis() < end)
			host.settle(100);
		assertEquals(c, host.top().getClass());
		return host.top();
	}

	/** The site list's Push tab. */
	Activity openList() throws Exception
	{
		until(SiteList.class, 5000).findViewById(R.id.Edit_dvr_push).performClick();
		return until(PushAlarmList.class, 3000);
	}

	/** The next packet of this type whose first byte is first, while the app runs. */
	Recorder.Packet packet(int type, int first) throws Exception
	{
		// Waits up to 20 ms at a time for a packet and drops any whose first payload byte differs,
		// settling between waits so the app's main thread can send. Returns null after 8 s, which
		// is why callers assert not-null.
		long end = System.currentTimeMillis() + 8000;
		while(System.currentTimeMillis() < end)
		{
			Recorder.Packet p = rec.await(type, 20);
			if(p != null && p.payload[0] == first)
				return p;
			host.settle(20);
		}
		return null;
	}

	void touch(Activity msg)
	{
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN at (10, 10) is sent; the popup reacts to the down event alone.
		msg.findViewById(R.id.LayoutPushAlarm).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	ListView rows(Activity a)
	{
		return a.findViewById(R.id.pushalarmList);
	}

	void connectRecorder(int channels) throws Exception
	{
		rec = new Recorder(0, channels, "admin", "1234");
		// The site has the push flag set and carries MAC, so an alarm from MAC connects to the
		// stub recorder on its port.
		write("AnViewer.lst", "Shop,127.0.0.1," + rec.getPort() + ",admin,1234,80,true," + MAC + ",false");
	}

	@Test
	public void registrationSendsTokenAndPushSitesWhenTheSiteListIsSaved() throws Exception
	{
		write("AnViewer.lst", "Shop,127.0.0.1,9000,admin,1234,80,true," + MAC + ",false",
				"Home,127.0.0.1,9100,guest,pw,8080,false,null,false",
				"Gate,127.0.0.1,9200,admin,1234,80,true,00:11:22:33:44:55,false",
				"Old,127.0.0.1,9300,admin,1234,80,true,00:99:88:77:66:55,false");
		// The app sends this device id as the registration's "MacAddress".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		// The app's registration is expected on this port.
		push = new PushServer(6602);
		push.start();
		Activity sites = host.launch();

		// Runs the registration callback, which stores the token both in the GCM preferences and
		// in AnViewer.regId.
		runServices();
		String token = app.getSharedPreferences("com.google.android.gcm", 0).getString("regId", "");
		assertFalse(token.isEmpty());
		assertEquals(token, AnViewer.regId);

		ListView lv = sites.findViewById(android.R.id.list);
		// Checks and deletes "Old". After the save, the registration lists only the remaining
		// push-flagged sites, Shop and Gate; Home's flag is false, so DVRCount is 2.
		lv.setItemChecked(3, true);
		sites.findViewById(R.id.site_buttonDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(100);
		host.until("the registration", () -> push.received.stream().anyMatch(s -> s.contains(token)), 5000);

		JSONObject json = null;
		// When several messages carry the token, the last one received is the one checked.
		for(String s : push.received)
			if(s.contains(token))
				json = new JSONObject(s);
		assertNotNull(json);
		assertEquals(token, json.getString("Token"));
		assertEquals(token.length(), json.getInt("TokenSize"));
		assertEquals("358240051111110", json.getString("MacAddress"));
		assertEquals(2, json.getInt("DVRCount"));
		JSONArray dvr = json.getJSONArray("DVRInfoList");
		assertEquals("Shop", dvr.getJSONObject(0).getString("DVRName"));
		assertEquals(MAC, dvr.getJSONObject(0).getString("DVRMacAddress"));
		assertEquals("Gate", dvr.getJSONObject(1).getString("DVRName"));
		assertEquals("00:11:22:33:44:55", dvr.getJSONObject(1).getString("DVRMacAddress"));
	}

	@Test
	public void alarmIsSavedShownAndItsNotificationOpensTheAlarmList() throws Exception
	{
		host.launch();
		Activity viewer = AnViewer.viewer;
		alarm("Motion CH3", MAC, 3);

		JSONObject line = new JSONObject(read("PushAlarm.lst").trim());
		assertEquals("Motion CH3", line.getString("Message"));
		assertEquals(MAC, line.getString("MacAddress"));
		assertEquals("3", line.getString("Channel"));
		assertEquals("2024-05-06 07:08:09", line.getString("DateTime"));
		assertEquals("" + RecordingPlan.position(AT)[1], line.getString("BlkIndex"));

		long shown = System.currentTimeMillis();
		Activity msg = until(PushAlarmMsg.class, 2000);
		assertEquals("Motion CH3", ((TextView) msg.findViewById(R.id.textViewPushAlarm)).getText().toString());
		RoboMenu menu = new RoboMenu(msg);
		msg.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));

		until(SiteList.class, 10000);
		assertTrue(System.currentTimeMillis() - shown >= 4500);

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Motion CH3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(PushRunActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Fires the notification. PushRunActivity is expected to start a new AnViewer, which shows
		// the alarm list directly.
		n.contentIntent.send();
		Activity list = until(PushAlarmList.class, 3000);
		// PushRunActivity opened a new AnViewer, which opened the list instead of the splash.
		assertTrue(AnViewer.viewer != viewer && host.stack.get(host.stack.size() - 2).ctl.get() == AnViewer.viewer);
		assertEquals("Motion CH3", rows(list).getItemAtPosition(0));
		menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
	}

	@Test
	public void alarmListKeepsTheNewestHundredAndItsButtonsWork() throws Exception
	{
		// One hundred stored alarms fill the list, so one more alarm makes the app roll the file
		// over.
		String[] full = new String[100];
		for(int i = 0; i < 100; i++)
			full[i] = alarmLine("old" + i, MAC, 1);
		write("PushAlarm.lst", full);
		host.launch();
		alarm("new", MAC, 1);
		// The whole old file moved to PushAlarm2.lst unchanged, and PushAlarm.lst restarts with
		// the new alarm alone.
		assertEquals(alarmLine("old99", MAC, 1), read("PushAlarm2.lst").split("\r\n")[99]);
		assertEquals("new", new JSONObject(read("PushAlarm.lst").trim()).getString("Message"));

		// A touch on the popup opens the list.
		touch(until(PushAlarmMsg.class, 2000));
		Activity list = until(PushAlarmList.class, 3000);
		ListView lv = rows(list);
		// Rows run newest first across both files: "new", then old99 down to old1. That keeps 100
		// rows and drops old0.
		assertEquals(100, lv.getCount());
		assertEquals("new", lv.getItemAtPosition(0));
		assertEquals("old99", lv.getItemAtPosition(1));
		assertEquals("old1", lv.getItemAtPosition(99));
		// The first row is checked by default, so Connect and Play act on the newest alarm.
		assertEquals(0, lv.getCheckedItemPosition());

		// An alarm refreshes the open list.
		alarm("newer", MAC, 1);
		assertEquals("newer", lv.getItemAtPosition(0));
		// The popup is dismissed with Back so that the list is on top again for the button clicks.
		until(PushAlarmMsg.class, 2000).onBackPressed();
		host.settle(100);

		// Delete empties the list and removes both files.
		list.findViewById(R.id.site_buttonDelete).performClick();
		assertEquals(0, lv.getCount());
		assertFalse(app.getFileStreamPath("PushAlarm.lst").exists());
		assertFalse(app.getFileStreamPath("PushAlarm2.lst").exists());

		// Walks the tab buttons: QuickConnect, back to the push list, the site list, then the push
		// list again.
		list.findViewById(R.id.push_buttonConnect).performClick();
		until(QuickConnect.class, 3000).findViewById(R.id.quick_PushAlarm).performClick();
		list = until(PushAlarmList.class, 3000);
		list.findViewById(R.id.push_buttonList).performClick();
		list = openList();
		list.findViewById(R.id.push_buttonClose).performClick();
		assertTrue(list.isFinishing());
		// Close finishes the list and kills the process. The record is cleared so that later tests
		// do not inherit it.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void liveAndPlayDoNothingAfterClear() throws Exception
	{
		write("PushAlarm.lst", alarmLine("Motion CH3", MAC, 3));
		host.launch();
		Activity list = openList();
		// Once the list is empty, Connect and Play must leave the list on top and keep the
		// progress view hidden.
		list.findViewById(R.id.site_buttonDelete).performClick();
		list.findViewById(R.id.pushalarm_buttonConnect).performClick();
		list.findViewById(R.id.pushalarm_buttonplay).performClick();
		assertEquals(list, host.settle(300));
		assertFalse(list.findViewById(R.id.push_progress).isShown());
	}

	@Test
	public void liveFromTheListThatAPopupOpenedOverTheSiteListConnects() throws Exception
	{
		connectRecorder(4);
		host.launch();
		alarm("Motion CH3", MAC, 3);
		touch(until(PushAlarmMsg.class, 2000));
		until(PushAlarmList.class, 3000).findViewById(R.id.pushalarm_buttonConnect).performClick();
		until(AnViewer.class, 3000);
		// The recorder gets a live-channel request whose first byte is the alarm's channel, 3.
		assertNotNull(packet(Recorder.LIVE_CH, 3));
	}

	@Test
	public void connectFromAnAlarmShowsItsChannelInSingleView() throws Exception
	{
		connectRecorder(4);
		// Rows show newest first, so "Unknown", whose MAC matches no site, is row 0 and checked,
		// and Connect reports it.
		write("PushAlarm.lst", alarmLine("Motion CH3", MAC, 3), alarmLine("Unknown", "AA:BB:CC:DD:EE:FF", 2));
		host.launch();
		Activity list = openList();

		list.findViewById(R.id.pushalarm_buttonConnect).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No DVR List - MacAddres(AA:BB:CC:DD:EE:FF)", shadowOf(d).getMessage().toString());
		d.dismiss();

		// Row 1 is the Motion CH3 alarm from the file's first line.
		rows(list).setItemChecked(1, true);
		list.findViewById(R.id.pushalarm_buttonConnect).performClick();
		until(AnViewer.class, 3000);
		assertNotNull(packet(Recorder.LIVE_CH, 3));
		host.settle(300);
		assertTrue(AnViewer.viewer.m_connected);
		// Split mode 1 is the single view. For alarm channel 3, its channel field holds 2, one
		// less.
		assertEquals(1, AnViewer.viewer.m_SplitMode);
		assertEquals(2, AnViewer.m_SingleView.m_channel);

		// A touch on the next alarm's popup disconnects first, then opens the list.
		alarm("Motion CH1", MAC, 1);
		touch(until(PushAlarmMsg.class, 2000));
		list = until(PushAlarmList.class, 3000);
		assertFalse(AnViewer.viewer.m_connected);
		assertEquals("Motion CH1", rows(list).getItemAtPosition(0));
	}

	@Test
	public void playFromAnAlarmOpensSearchAtTheAlarmsPosition() throws Exception
	{
		connectRecorder(4);
		// Gives the stub a recording on channel 3 that starts five minutes before AT, so the
		// alarm's position has video behind it.
		rec.extensions.add(new RecordingPlan().record(3, AT.minusMinutes(5), 10, 2));
		write("PushAlarm.lst", alarmLine("Motion CH3", MAC, 3));
		host.launch();
		Activity list = openList();

		list.findViewById(R.id.pushalarm_buttonplay).performClick();
		// A play-position packet whose first byte is 1.
		Recorder.Packet p = packet(AnViewer.NET_PLAY_POS, 1);
		assertNotNull(p);
		until(PlayView.class, 3000);
		// The player sits on top of Search, which sent the position.
		assertTrue(host.stack.get(host.stack.size() - 2).ctl.get() instanceof Search);
		int[] pos = RecordingPlan.position(AT);
		assertEquals(pos[0], p.payload[1]);
		// Bytes 2 and 3 are the block index, low byte first. For example, block 300 (0x12C) is
		// sent as 0x2C, 0x01. Bytes 4 and 5 hold the GOP index the same way.
		assertEquals(pos[1], (p.payload[2] & 0xff) | (p.payload[3] & 0xff) << 8);
		assertEquals(pos[2], (p.payload[4] & 0xff) | (p.payload[5] & 0xff) << 8);
	}
}
