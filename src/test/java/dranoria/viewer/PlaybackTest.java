package dranoria.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Recorder;
import stubs.RecordingPlan;

/** Searching the recordings by calendar and playing them back, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Packet types as they appear in rec.received.
	 */
	static final int CAL = 43, TIME = 14, PT_PLAY = 7, MODE = 5, CTRL = 0x3F, IFRAME = 0x52;
	/** A recorded day of this month. */
	final LocalDate day = LocalDate.now().withDayOfMonth(3);
	final RecordingPlan plan = new RecordingPlan();
	Start host = new Start();
	Recorder rec;

	@After
	public void tearDown()
	{
		host.close();
		if(rec != null)
			rec.close();
		// This static flag would otherwise make later tests start playback from a push alarm.
		AnViewer.b_push_play = false;
	}

	/** Launches the app and connects to a recorder with the plan through the site list; returns the live view. */
	Activity connect(int channels) throws Exception
	{
		rec = new Recorder(0, channels, "admin", "pw");
		rec.extensions.add(plan);
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("AnViewer.lst", 0);
		out.write(("Dvr,127.0.0.1," + rec.getPort() + ",admin,pw,80,false,null,false\r\n").getBytes());
		out.close();
		// The only site is on row 0, which is the one Connect uses.
		Activity live = click(host.launch(), R.id.site_buttonConnect);
		// the login's channel count is applied (SetChNum) when it sends the I-frame setting
		host.until("connected", () -> last(IFRAME) != null && AnViewer.viewer.m_connected && AnViewer.viewer.m_ChNum == channels, 10000);
		return live;
	}

	Activity click(Activity a, int id) throws Exception
	{
		a.findViewById(id).performClick();
		return host.settle(200);
	}

	interface Act
	{
		void run() throws Exception;
	}

	/** The payload of the first packet of this type that the app sends on the action. */
	byte[] sent(int type, Act action) throws Exception
	{
		// Packets are counted first, so only one sent by the action can satisfy the wait. Index n
		// is the first new one.
		int n = all(type).size();
		action.run();
		host.until("packet " + type, () -> all(type).size() > n, 3000);
		return all(type).get(n);
	}

	/** The payloads of the packets of this type that the app sent, in order. */
	List<byte[]> all(int type)
	{
		List<byte[]> l = new ArrayList<byte[]>();
		// Read under the list's lock, as the packets arrive while the test reads them.
		synchronized(rec.received)
		{
			for(Recorder.Packet p : rec.received)
				if(p.type == type)
					l.add(p.payload);
		}
		return l;
	}

	byte[] last(int type)
	{
		List<byte[]> l = all(type);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for(int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/** A search request: the century, year and month of d, then the rest, in 8 bytes. */
	static byte[] request(LocalDate d, int... rest)
	{
		// Zero-padded to 8 bytes. For May 2024, request(d, 3, 0xff) is 20, 24, 5, 3, 0xff, 0, 0,
		// 0. At most five rest values fit.
		byte[] b = Arrays.copyOf(bytes(d.getYear() / 100, d.getYear() % 100, d.getMonthValue()), 8);
		for(int i = 0; i < rest.length; i++)
			b[3 + i] = (byte) rest[i];
		return b;
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a cell of a grid of Search and waits for the recorder's answer it asked for, if any. */
	Activity tap(Activity s, int grid, int pos) throws Exception
	{
		((GridView) s.findViewById(grid)).performItemClick(null, pos, 0);
		// The progress bar goes away when the answer has come; a tap that asks nothing passes at
		// once.
		host.until("answer", () -> s.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE, 3000);
		return host.settle(100);
	}

	/** Taps day d of the calendar. */
	Activity tapDay(Activity s, int d) throws Exception
	{
		return tap(s, R.id.gv_calendar_activity_gv_calendar, cell(s, d));
	}

	static int cell(Activity s, int d)
	{
		GridView g = s.findViewById(R.id.gv_calendar_activity_gv_calendar);
		// The loop has no bound, so day d must be in the grid.
		for(int i = 7; ; i++)
			if(((DayInfo) g.getItemAtPosition(i)).getDay().equals("" + d))
				return i;
	}

	/** Whether day d's cell is drawn as a recorded day. */
	static boolean marked(Activity s, int d)
	{
		GridView g = s.findViewById(R.id.gv_calendar_activity_gv_calendar);
		View v = g.getAdapter().getView(cell(s, d), null, g).findViewById(R.id.day_cell_ll_background);
		// Compares the drawable resource the cell was built from, not its look.
		return shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.bg_rec_day;
	}

	/** The colour TimeTableAdapter gives cell pos of the time grid. */
	static int colour(Activity s, int pos)
	{
		GridView g = s.findViewById(R.id.gv_time_activity);
		View v = g.getAdapter().getView(pos, null, g);
		return ((ColorDrawable) v.findViewById(R.id.day_cell_tv_day).getBackground()).getColor();
	}

	/** From the live view: the search, the day of this month, its hour and minute, then channel ch (0-based). */
	Activity play(Activity live, int d, int hour, int min, int ch) throws Exception
	{
		Activity s = click(live, R.id.tab_btn_search);
		host.until("calendar", () -> s.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE, 3000);
		tapDay(s, d);
		tap(s, R.id.gv_time_activity, hour);
		tap(s, R.id.gv_time_activity, min);
		return tap(s, R.id.gv_time_activity, ch);
	}

	static TextView caption(Activity play)
	{
		return ((PlayView) play).m_SingleView.m_ch_hw.m_TextView;
	}

	/** The recorded time that the single view's caption shows, or null before the first frame. */
	static LocalDateTime shown(Activity play)
	{
		String c = caption(play).getText().toString();
		if(!c.matches("CAM-\\d+  \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"))
			return null;
		// "CAM-2  2024/05/06 10:05:00" becomes "2024-05-06T10:05:00". Only one space is left after
		// the two-space cut, and it turns into 'T'.
		return LocalDateTime.parse(c.substring(c.indexOf("  ") + 2).replace('/', '-').replace(' ', 'T'));
	}

	boolean shownAfter(Activity play, LocalDateTime t)
	{
		LocalDateTime s = shown(play);
		return s != null && s.isAfter(t);
	}

	boolean shownBefore(Activity play, LocalDateTime t)
	{
		LocalDateTime s = shown(play);
		return s != null && s.isBefore(t);
	}

	static String date(LocalDate d)
	{
		return String.format("%04d/%02d/%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
	}

	/**
	 * The background resources of a channel button with no recording, a normal one and an event.
	 */
	static final int NONE = R.layout.ptz_imgbtn_style, NORMAL = R.layout.pb_normal_btn, EVENT = R.layout.pb_event_btn;

	/** The backgrounds of channel buttons 1 to 4. */
	static int[] leds()
	{
		int[] ids = { R.id.play_ch_btn_1, R.id.play_ch_btn_2, R.id.play_ch_btn_3, R.id.play_ch_btn_4 }, led = new int[4];
		for(int i = 0; i < 4; i++)
			led[i] = shadowOf(PlayView.pPlayCtrl.findViewById(ids[i]).getBackground()).getCreatedFromResId();
		return led;
	}

	/** The middle pixel of split tile ch, or 0 before its first picture. */
	static int tile(PlayView play, int ch)
	{
		BitmapDrawable d = (BitmapDrawable) play.m_SplitView.m_ch[ch].m_MyView.getDrawable();
		Bitmap b = d == null ? null : d.getBitmap();
		// A 0 return means no picture yet; a real pixel from an RGB_565 bitmap is opaque, so it is
		// never 0.
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** An RGB565 colour as a bitmap of that format shows it. */
	static int argb(int rgb565)
	{
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// The low byte goes first. 0xF800 is written as 0x00, 0xF8 and read back the way a tile's
		// RGB_565 bitmap shows it.
		b.copyPixelsFromBuffer(ByteBuffer.wrap(bytes(rgb565, rgb565 >> 8)));
		return b.getPixel(0, 0);
	}

	@Test
	public void calendarMarksRecordedDaysAndTimeTablesStepDown() throws Exception
	{
		LocalDate prev = day.minusMonths(1).withDayOfMonth(20);
		plan.record(1, day.atTime(10, 5), 3, 1).record(2, day.atTime(10, 7), 1, 2).record(3, day.atTime(12, 0), 60, 1)
				.record(1, prev.atTime(8, 0), 1, 1);
		Activity live = connect(4);
		Activity s = click(live, R.id.tab_btn_search);
		assertEquals(Search.class, s.getClass());
		// Opening the search asks for the current month and stops live frames.
		assertArrayEquals(request(day), rec.await(CAL, 3000).payload);
		assertFalse(rec.liveEnabled);
		host.until("calendar", () -> s.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE, 3000);
		String[] months = s.getResources().getStringArray(R.array.name_of_month);
		assertEquals(months[day.getMonthValue() - 1] + " " + day.getYear(), text(s, R.id.gv_calendar_activity_tv_title));
		assertEquals(s.getString(R.string.sel_date), text(s, R.id.text_title_search));
		assertTrue(marked(s, 3));
		assertFalse(marked(s, 4));
		tapDay(s, 4);
		assertEquals(s.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

		assertArrayEquals(request(prev),
				sent(CAL, () -> s.findViewById(R.id.gv_calendar_activity_b_last).performClick()));
		host.until("previous month", () -> marked(s, 20), 3000);
		assertEquals(months[prev.getMonthValue() - 1] + " " + prev.getYear(), text(s, R.id.gv_calendar_activity_tv_title));
		assertFalse(marked(s, 3));
		// The first press only returns to this month. The second asks for next month, where the
		// title turns to sel_mon_year.
		click(s, R.id.gv_calendar_activity_b_next);
		LocalDate next = day.plusMonths(1);
		assertArrayEquals(request(next),
				sent(CAL, () -> s.findViewById(R.id.gv_calendar_activity_b_next).performClick()));
		host.settle(300);
		assertEquals(months[next.getMonthValue() - 1] + " " + next.getYear(), text(s, R.id.gv_calendar_activity_tv_title));
		assertEquals(s.getString(R.string.sel_mon_year), text(s, R.id.text_title_search));
		click(s, R.id.gv_calendar_activity_b_last);
		host.until("this month", () -> marked(s, 3), 3000);

		// the recorded day's hours: 12 normal (blue), 10 with an event (red), the rest none
		assertArrayEquals(request(day, 3, 0xff), sent(TIME, () -> tapDay(s, 3)));
		assertEquals(s.getString(R.string.sel_hour), text(s, R.id.text_title_search));
		assertEquals("Date " + date(day), text(s, R.id.table_title_1));
		assertEquals(24, ((GridView) s.findViewById(R.id.gv_time_activity)).getCount());
		assertEquals(Color.RED, colour(s, 10));
		assertEquals(Color.parseColor("#4B96EB"), colour(s, 12));
		assertEquals(Color.BLACK, colour(s, 9));
		tap(s, R.id.gv_time_activity, 9);
		assertEquals(s.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

		// hour 10's minutes: 5 and 6 normal, 7 event as well, on the 10-column grid
		tap(s, R.id.gv_time_activity, 10);
		assertEquals(s.getString(R.string.sel_min), text(s, R.id.text_title_search));
		assertEquals("Hour 10", text(s, R.id.table_title_2));
		GridView g = s.findViewById(R.id.gv_time_activity);
		assertEquals(60, g.getCount());
		// Sixty minutes in ten columns give six rows.
		assertEquals(10, g.getNumColumns());
		assertEquals(Color.parseColor("#4B96EB"), colour(s, 5));
		assertEquals(Color.RED, colour(s, 7));
		assertEquals(Color.BLACK, colour(s, 8));

		// minute 7's channels
		tap(s, R.id.gv_time_activity, 7);
		assertEquals(s.getString(R.string.sel_channel), text(s, R.id.text_title_search));
		assertEquals("Min 07", text(s, R.id.table_title_3));
		assertEquals(4, g.getCount());
		assertEquals(Color.parseColor("#4B96EB"), colour(s, 0));
		assertEquals(Color.RED, colour(s, 1));
		assertEquals(Color.BLACK, colour(s, 2));

		// back goes up one step at a time, then from the calendar to the live view
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(s.getString(R.string.sel_min), text(s, R.id.text_title_search));
		click(s, R.id.btn_table_pre);
		assertEquals(s.getString(R.string.sel_hour), text(s, R.id.text_title_search));
		click(s, R.id.btn_search_pre);
		assertEquals(s.getString(R.string.sel_date), text(s, R.id.text_title_search));
		assertEquals(View.GONE, s.findViewById(R.id.table_layout).getVisibility());
		// Leaving the search sends mode 0, 0, and live is switched back on with PT_PLAY 30, 1.
		assertArrayEquals(bytes(0, 0), sent(MODE, () -> s.findViewById(R.id.btn_search_pre).performClick()));
		assertEquals(live, host.top());
		assertEquals(0, AnViewer.viewer.m_DvrMode);
		assertArrayEquals(bytes(30, 1, 0, 0, 0), last(PT_PLAY));
		host.until("live frames", () -> rec.liveEnabled, 3000);
	}

	@Test
	public void playsChosenTimeAndChannelUnderTheControls() throws Exception
	{
		// Channels 1 to 3 start at 10:00; channel 4 starts only at 10:06, so its button is dark in
		// minute 5.
		plan.record(1, day.atTime(10, 0), 30, 1).record(2, day.atTime(10, 0), 30, 2).record(3, day.atTime(10, 0), 30, 1)
				.record(4, day.atTime(10, 6), 24, 1);
		PlayView play = (PlayView) play(connect(32), 3, 10, 5, 1);
		// live stops as the search opens; then the play request and play on
		assertArrayEquals(bytes(30, 0, 0, 0, 0), rec.await(PT_PLAY, 3000).payload);
		assertArrayEquals(bytes(2, day.getYear() / 100, day.getYear() % 100, day.getMonthValue(), 3, 10, 5, 0), rec.await(PT_PLAY, 3000).payload);
		assertArrayEquals(bytes(30, 1, 0, 0, 0), rec.await(PT_PLAY, 3000).payload);
		assertEquals("\tDvr (127.0.0.1:" + rec.getPort() + ")", text(play, R.id.text_title_play_client));
		assertEquals(date(day) + "  10:05:00", text(play, R.id.play_dateView));
		host.until("first frame", () -> shown(play) != null, 5000);
		assertTrue(caption(play).getText().toString().startsWith("CAM-2  " + date(day) + " 10:05:0"));
		// Channel index 1, shown as CAM-2.
		assertEquals(1, AnViewer.m_Sel_Cur_Ch);
		// channel buttons by minute 5's recordings: 1 normal, 2 event, 3 normal, 4 none
		assertArrayEquals(new int[] { NORMAL, EVENT, NORMAL, NONE }, leds());

		assertArrayEquals(bytes(0, 0, 0, 0), sent(CTRL, () -> click(play, R.id.play_buttonPause)));
		assertEquals("Pause", text(play, R.id.play_cur_info));
		// The first wait lets frames already sent arrive; then the caption must hold still for 1.5
		// s.
		host.settle(500);
		LocalDateTime held = shown(play);
		host.settle(1500);
		assertEquals(held, shown(play));
		// Step sends the same bytes as play and differs only in the label.
		assertArrayEquals(bytes(1, 0, 0, 0), sent(CTRL, () -> click(play, R.id.play_buttonPlayFast)));
		assertEquals("Step", text(play, R.id.play_cur_info));
		host.settle(1500);
		// Stepping for 1.5 s may advance the picture by at most two seconds.
		assertFalse(shown(play).isAfter(held.plusSeconds(2)));
		assertArrayEquals(bytes(1, 0, 0, 0), sent(CTRL, () -> click(play, R.id.play_buttonPlay)));
		assertEquals("Play", text(play, R.id.play_cur_info));
		host.until("playing on", () -> shownAfter(play, held.plusSeconds(2)), 5000);

		// fast forward doubles the speed; channel 4 lights from minute 6
		for(int speed = 2; speed <= 8; speed *= 2)
		{
			// The second byte carries the speed: 2, 4, then 8.
			assertArrayEquals(bytes(1, speed, 0, 0), sent(CTRL, () -> click(play, R.id.play_buttonPlayFast)));
			assertEquals("x " + speed, text(play, R.id.play_cur_info));
		}
		LocalDateTime fast = shown(play).plusSeconds(8);
		host.until("x 8", () -> shownAfter(play, fast), 3000);
		host.until("minute 6", () -> shownAfter(play, day.atTime(10, 6)) && leds()[3] == NORMAL, 10000);
		// fast reverse keeps the speed on turning, then doubles it; back in minute 5 channel 4 goes dark
		assertArrayEquals(bytes(1, 8, 0, 1), sent(CTRL, () -> click(play, R.id.play_buttonBackFast)));
		assertEquals("x 8", text(play, R.id.play_cur_info));
		assertArrayEquals(bytes(1, 16, 0, 1), sent(CTRL, () -> click(play, R.id.play_buttonBackFast)));
		assertEquals("x 16", text(play, R.id.play_cur_info));
		host.until("minute 5", () -> shownBefore(play, day.atTime(10, 6)) && leds()[3] == NONE, 10000);
		assertArrayEquals(bytes(1, 0, 0, 1), sent(CTRL, () -> click(play, R.id.play_buttonBack)));
		assertEquals("Play", text(play, R.id.play_cur_info));
		LocalDateTime back = shown(play);
		host.until("reverse", () -> shownBefore(play, back), 3000);

		// I-frames only, and back
		assertArrayEquals(bytes(0, 1), Arrays.copyOf(sent(IFRAME, () -> click(play, R.id.toggle_iFrame)), 2));
		assertArrayEquals(bytes(1, 0), Arrays.copyOf(sent(IFRAME, () -> click(play, R.id.toggle_iFrame)), 2));

		// the network button asks again from the position shown
		sent(CTRL, () -> click(play, R.id.play_buttonPause));
		host.settle(300);
		LocalDateTime at = shown(play);
		// Copied, so the expected bytes stay as they were at the pause even if the array is
		// written again.
		byte[] pos = AnViewer.m_play_pos_data.clone();
		byte[] again = sent(0x75, () -> click(play, R.id.play_hq));
		assertEquals(20, again.length);
		assertArrayEquals(bytes(0, 0), Arrays.copyOf(again, 2));
		// The 20-byte request starts with 0, 0 and carries the seven position bytes at indexes 2
		// to 8.
		assertArrayEquals(pos, Arrays.copyOfRange(again, 2, 9));
		assertEquals(1, AnViewer.m_wait_new_data);
		click(play, R.id.play_buttonPlay);
		// Showing a time within four seconds after the pause proves playback restarted from the
		// shown position.
		host.until("new data", () -> AnViewer.m_wait_new_data == 0 && shownAfter(play, at) && shownBefore(play, at.plusSeconds(4)), 5000);

		// channel buttons switch the channel
		click(play, R.id.play_ch_btn_3);
		// Button 3 selects channel index 2.
		assertEquals(2, AnViewer.m_Sel_Cur_Ch);
		host.until("channel 3", () -> caption(play).getText().toString().startsWith("CAM-3  "), 5000);

		// split 4 asks again from the position and shows channels 1 to 4, each tile its colour
		byte[] split = sent(0x37, () -> click(play, R.id.split_pb_4));
		assertEquals(32, split.length);
		// The second byte is the year less 2000; for 2024 that is 24.
		assertArrayEquals(bytes(1, day.getYear() - 2000), Arrays.copyOf(split, 2));
		assertEquals(View.VISIBLE, play.m_SplitView.getVisibility());
		assertEquals(4, play.m_SplitView.m_Split);
		for(int ch = 0; ch < 3; ch++)
		{
			int c = ch;
			// The expected colour goes through argb(), as the tiles are RGB_565 bitmaps.
			host.until("tile " + ch, () -> tile(play, c) == argb(Recorder.colour(c)), 5000);
		}
		click(play, R.id.split_pb_9);
		assertEquals(9, play.m_SplitView.m_Split);
		click(play, R.id.split_pb_16);
		assertEquals(16, play.m_SplitView.m_Split);
		click(play, R.id.split_pb_single);
		assertEquals(View.VISIBLE, play.m_SingleView.getVisibility());
		assertEquals(View.INVISIBLE, play.m_SplitView.getVisibility());

		// a 32-channel recorder's shift moves the buttons to 17 to 32 and back
		assertEquals(View.VISIBLE, play.findViewById(R.id.Ch_Shift_32).getVisibility());
		click(play, R.id.Ch_Shift_32);
		assertEquals("\u25C0 1 ~ 16", text(play, R.id.Ch_Shift_32));
		assertEquals("17", text(play, R.id.play_ch_btn_1));
		assertEquals("32", text(play, R.id.play_ch_btn_16));
		click(play, R.id.Ch_Shift_32);
		assertEquals("17 ~ 32 \u25B6", text(play, R.id.Ch_Shift_32));
		assertEquals("1", text(play, R.id.play_ch_btn_1));
		assertEquals("16", text(play, R.id.play_ch_btn_16));
	}

	@Test
	public void leavingPlaybackBackCloseAndHome() throws Exception
	{
		plan.record(1, day.atTime(10, 0), 30, 1);
		Activity live = connect(4);
		Activity play = play(live, 3, 10, 5, 0);
		Activity search = AnViewer.Search;
		host.until("playing", () -> shown(play) != null, 5000);

		// back: playback stops and the search shows the channels again
		assertArrayEquals(bytes(0, 0, 0, 0), sent(CTRL, () -> click(play, R.id.btn_play_pre)));
		assertEquals(search, host.settle(700));
		assertEquals(search.getString(R.string.sel_channel), text(search, R.id.text_title_search));
		assertFalse(rec.liveEnabled);

		// close: back to the live view
		Activity again = tap(search, R.id.gv_time_activity, 0);
		assertEquals(PlayView.class, again.getClass());
		host.until("playing again", () -> shown(again) != null, 5000);
		assertArrayEquals(bytes(0, 0), sent(MODE, () -> click(again, R.id.btn_play_exit)));
		assertEquals(live, host.settle(700));
		assertEquals(0, Search.m_Level);
		assertEquals(0, AnViewer.viewer.m_DvrMode);
		assertArrayEquals(bytes(30, 1, 0, 0, 0), last(PT_PLAY));
		host.until("live frames", () -> rec.liveEnabled, 3000);

		// the home key while playing: playback ends and the recorder is disconnected
		Activity third = play(live, 3, 10, 5, 0);
		host.until("playing a third time", () -> shown(third) != null, 5000);
		// TRIM_MEMORY_UI_HIDDEN is what the app receives when the home key hides it.
		third.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		host.until("disconnected", () -> host.top() == live && rec.clients() == 0, 5000);
		assertFalse(AnViewer.viewer.m_connected);
		assertEquals(0, AnViewer.viewer.m_DvrMode);
		assertEquals(live.getString(R.string.Disconnect), text(live, R.id.textViewMsg));
	}

	@Test
	public void pushAlarmPlaysFromTheAlarmsPosition() throws Exception
	{
		plan.record(2, day.atTime(10, 0), 30, 2);
		Activity live = connect(4);
		// as PushAlarmList leaves them for an alarm of channel 2 at 10:12:30, then its "pushpb" result
		LocalDateTime alarm = day.atTime(10, 12, 30);
		// Holds hdd, block and GOP, in that order.
		int[] pos = RecordingPlan.position(alarm);
		AnViewer.nPushCh = 2;
		AnViewer.nPushtime = new int[] { day.getYear(), day.getMonthValue(), 3, 10, 12, 30 };
		AnViewer.play_hdd_id = pos[0];
		AnViewer.play_blk_index = (short) pos[1];
		AnViewer.play_gop_index = (short) pos[2];
		AnViewer.b_push_play = true;
		// Request code 10 with "pushpb" is the path PushAlarmList leaves for.
		shadowOf(live).callOnActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("cmd", "pushpb"));
		host.until("playback", () -> host.top() instanceof PlayView, 5000);
		Activity play = host.top();
		assertArrayEquals(request(day), rec.await(CAL, 3000).payload);
		assertArrayEquals(request(day, 3, 0xff), rec.await(TIME, 3000).payload);
		// The minute table is asked for hour 10, where the hour table used 0xff.
		assertArrayEquals(request(day, 3, 10), rec.await(TIME, 3000).payload);
		byte[] at = rec.await(0x37, 3000).payload;
		assertEquals(32, at.length);
		// Blocks and GOPs are 16-bit values sent low byte first; pos[1] >> 8 is the high byte.
		assertArrayEquals(bytes(1, pos[0], pos[1], pos[1] >> 8, pos[2], pos[2] >> 8), Arrays.copyOf(at, 6));
		host.until("the alarm's pictures", () -> shown(play) != null, 5000);
		assertEquals(1, AnViewer.m_Sel_Cur_Ch);
		assertTrue(caption(play).getText().toString().startsWith("CAM-2  " + date(day) + " 10:12:3"));
	}
}
