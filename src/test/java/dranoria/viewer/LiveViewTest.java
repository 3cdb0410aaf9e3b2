/*
 * Robolectric tests that start the viewer app, connect it to local Recorder servers on loopback
 * ports, and check the tiles, captions, buttons and the packets the recorders receive. connect
 * writes the site list file before launch, then presses Connect through host, which also settles,
 * returns the top activity and waits on conditions. grid() and grid(first, side) turn the shown
 * and expected split layouts into comparable strings. live() compares each tile's centre pixel and
 * caption with the recorder's colour and clock, and selected() reads the last live selection the
 * recorder received. setUp resets AnViewer's static channel, and tearDown closes host and every
 * recorder made through recorder().
 */
package dranoria.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Recorder;

/** Connect, log in, split and single views, recorder list, P2P and disconnect, against stubs.Recorder. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest
{
	/**
	 * Drives the app for every test: launch, settle, top, until and stack are all reached through
	 * it, and tearDown closes it.
	 */
	Start host = new Start();
	/**
	 * Holds every recorder a test makes, so tearDown closes each one even when an assertion fails
	 * partway.
	 */
	ArrayList<Recorder> recorders = new ArrayList<Recorder>();

	/** App statics outlive a test; a new process starts with the first channel selected. */
	@Before
	public void setUp()
	{
		AnViewer.m_Sel_Cur_Ch = 0;
	}

	@After
	public void tearDown()
	{
		host.close();
		for(Recorder r : recorders)
			r.close();
		// Only the P2P test sets this property; clearing it keeps the relay from reaching later
		// tests in the same JVM.
		System.clearProperty("p2p.relay");
	}

	/** A recorder with user admin whose clock holds at 2024/05/06 hour:08:09. */
	Recorder recorder(int channels, String password, int hour) throws Exception
	{
		Recorder r = new Recorder(0, channels, "admin", password);
		// A fixed clock makes captions predictable; hour 7 gives "CAM-1  07:08:09" in the split
		// view.
		r.clock = LocalDateTime.of(2024, 5, 6, hour, 8, 9);
		recorders.add(r);
		return r;
	}

	static String site(String name, String address, int port, String user, String password, boolean p2p)
	{
		return name + "," + address + "," + port + "," + user + "," + password + ",80,false,null," + p2p + "\r\n";
	}

	/** Saves the sites, starts the app and presses Connect on the site list's first row. */
	AnViewer connect(String... sites) throws Exception
	{
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file, so the app lists only
		// these sites.
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("AnViewer.lst", 0);
		for(String s : sites)
			out.write(s.getBytes());
		out.close();
		// Connect acts on the first row, so the first site passed is the one connected.
		host.launch().findViewById(R.id.site_buttonConnect).performClick();
		host.settle(100);
		// The cast relies on Connect having opened AnViewer on top; any other activity fails here
		// with ClassCastException.
		return (AnViewer) host.top();
	}

	void waitFor(String what, BooleanSupplier cond) throws Exception
	{
		host.until(what, cond, 15000);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The split view's tiles as 1-based channel numbers, rows split by "/". */
	static String grid()
	{
		StringBuilder b = new StringBuilder();
		// Each row is a TableRow of ChFrame tiles whose m_channel is 0-based, hence the +1; a 2x2
		// split of channels 0 to 3 reads "1 2/3 4".
		for(int r = 0; r < AnViewer.m_SplitView.getChildCount(); r++)
		{
			TableRow row = (TableRow) AnViewer.m_SplitView.getChildAt(r);
			for(int i = 0; i < row.getChildCount(); i++)
				b.append(i == 0 ? (r == 0 ? "" : "/") : " ").append(((ChFrame) row.getChildAt(i)).m_channel + 1);
		}
		return b.toString();
	}

	static String grid(int first, int side)
	{
		StringBuilder b = new StringBuilder();
		// Example grid(5, 2): i=0 gives "5", i=1 " 6", i=2 "/7", i=3 " 8", so "5 6/7 8".
		for(int i = 0; i < side * side; i++)
			b.append(i == 0 ? "" : i % side == 0 ? "/" : " ").append(first + i);
		return b.toString();
	}

	/** Centre pixel of a tile's picture as RGB565, or -1 without a picture. */
	static int colour(ChFrame f)
	{
		Drawable d = f.m_MyView.getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		if(b == null)
			return -1;
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Keeps the top 5 red bits (19 to 23), top 6 green bits (10 to 15) and top 5 blue bits (3
		// to 7) of the ARGB pixel; opaque red 0xFFFF0000 gives 0xF800.
		return ((p >> 19 & 0x1f) << 11) | ((p >> 10 & 0x3f) << 5) | (p >> 3 & 0x1f);
	}

	/** Every shown tile of a channel the recorder has shows that channel's colour under "CAM-n  hh:08:09". */
	static boolean live(Recorder rec)
	{
		for(int r = 0; r < AnViewer.m_SplitView.getChildCount(); r++)
		{
			TableRow row = (TableRow) AnViewer.m_SplitView.getChildAt(r);
			for(int i = 0; i < row.getChildCount(); i++)
			{
				ChFrame f = (ChFrame) row.getChildAt(i);
				String caption = String.format("CAM-%d  %02d:08:09", f.m_channel + 1, rec.clock.getHour());
				// Tiles past the recorder's channel count are skipped, such as the ninth tile of a
				// 3x3 split on an 8-channel recorder.
				if(f.m_channel < rec.channels && (colour(f) != Recorder.colour(f.m_channel)
						|| !f.m_TextView.getText().toString().equals(caption)))
					return false;
			}
		}
		return true;
	}

	/** Pictures flow from the first login reply, so the wait also takes the channel count that the second one brings. */
	void showsLive(String grid, Recorder rec) throws Exception
	{
		// Layout, channel count and pictures must all hold at once before the wait ends.
		waitFor(grid + " live from " + rec.channels + " channels",
				() -> grid().equals(grid) && AnViewer.viewer.GetChNum() == rec.channels && live(rec));
	}

	/** The channel of the recorder's last live selection (74): 0 all, else 1-based. */
	static int selected(Recorder rec)
	{
		// Stays -1 until a LIVE_CH packet arrives, a value that none of the waits in these tests
		// accepts.
		int ch = -1;
		// Iterates under received's monitor, so the scan does not interleave with any writer that
		// synchronizes on the same list.
		synchronized(rec.received)
		{
			// Later packets overwrite earlier ones, so the most recent selection wins.
			for(Recorder.Packet p : rec.received)
				if(p.type == Recorder.LIVE_CH)
					ch = p.payload[0];
		}
		return ch;
	}

	static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a short touch at (10, 10).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void connectShowsEachChannelInItsColourUnderTheRecorderClock() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		AnViewer a = connect(site("Shop", "127.0.0.1", rec.getPort(), "admin", "1234", false));

		showsLive("1 2/3 4", rec);
		assertEquals("Connected", text(a, R.id.textViewMsg));
		assertEquals("\tShop", text(a, R.id.text_title_main));
		assertTrue(a.findViewById(R.id.split_4).isSelected());
		// With 4 channels the 9 and 16 layouts stay disabled, while single view remains available.
		assertFalse(a.findViewById(R.id.split_16).isEnabled());
		assertFalse(a.findViewById(R.id.split_9).isEnabled());
		assertFalse(AnViewer.vLiveTool.findViewById(R.id.tool_btn_9).isEnabled());
		assertTrue(a.findViewById(R.id.split_single).isEnabled());
	}

	@Test
	public void receiveThreadsEndWhenTheRecorderHangsUp() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		connect(site("Shop", "127.0.0.1", rec.getPort(), "admin", "1234", false));
		showsLive("1 2/3 4", rec);
		// The threads are read before hanging up so that the joins check exactly the threads of
		// this connection.
		Thread control = AnViewer.client_wh.main_thread, data = AnViewer.client_wh.data_thread;
		rec.close();
		// Bounded joins make the test fail instead of hanging if a thread keeps running.
		control.join(5000);
		data.join(5000);
		assertFalse(control.isAlive() || data.isAlive());
	}

	@Test
	public void quickConnectLogsInWithItsFields() throws Exception
	{
		Recorder rec = recorder(4, "pw", 9);
		host.launch().findViewById(R.id.Edit_quick_Connect).performClick();
		Activity q = host.settle(300);
		assertEquals(QuickConnect.class, q.getClass());
		((EditText) q.findViewById(R.id.EditTextHostName)).setText("127.0.0.1");
		((EditText) q.findViewById(R.id.EditTextPortNum)).setText("" + rec.getPort());
		((EditText) q.findViewById(R.id.EditTextUserId)).setText("admin");
		((EditText) q.findViewById(R.id.EditTextPassword)).setText("pw");
		q.findViewById(R.id.Button02).performClick();
		host.settle(100);

		showsLive("1 2/3 4", rec);
		assertEquals("\tQuick", text(host.top(), R.id.text_title_main));
	}

	@Test
	public void refusalsShowTheirTextAndTheAppStaysUsable() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		// Binding port 0 and closing the socket yields a free port with no listener, so site C's
		// connection is refused.
		ServerSocket s = new ServerSocket(0);
		int dead = s.getLocalPort();
		s.close();
		AnViewer a = connect(site("A", "127.0.0.1", rec.getPort(), "admin", "bad", false),
				site("B", "127.0.0.1", rec.getPort(), "nobody", "1234", false),
				site("C", "127.0.0.1", dead, "admin", "1234", false),
				site("D", "127.0.0.1", rec.getPort(), "admin", "1234", false));
		ListView list = a.findViewById(R.id.list_live);

		// Site A has a wrong password and fails first; the loop then tries B (unknown user), C
		// (refused port) and D, which connects.
		waitFor("pass_fail", () -> text(a, R.id.textViewMsg).equals(a.getString(R.string.pass_fail)));
		for(int row = 1; row < 4; row++)
		{
			final int r = row;
			// The row is awaited because list children exist only after the adapter has laid them
			// out.
			waitFor("row " + row, () -> list.getChildCount() > r);
			list.getChildAt(row).findViewById(R.id.live_btn_goto).performClick();
			if(row == 1)
				waitFor("no_user", () -> text(a, R.id.textViewMsg).equals(a.getString(R.string.no_user)));
			else if(row == 2)
				waitFor("fail", () -> text(a, R.id.textViewMsg).equals(a.getString(R.string.fail)));
		}
		showsLive("1 2/3 4", rec);
	}

	@Test
	public void splitButtonsSwitchAndPage() throws Exception
	{
		Recorder rec = recorder(16, "1234", 7);
		AnViewer a = connect(site("S", "127.0.0.1", rec.getPort(), "admin", "1234", false));
		showsLive(grid(1, 4), rec);
		assertTrue(a.findViewById(R.id.split_16).isEnabled() && a.findViewById(R.id.split_9).isEnabled());
		assertTrue(a.findViewById(R.id.split_16).isSelected());

		a.findViewById(R.id.split_4).performClick();
		assertEquals("1 2/3 4", grid());
		assertTrue(a.findViewById(R.id.split_4).isSelected() && !a.findViewById(R.id.split_16).isSelected());
		// With 16 channels each further 4-split click moves on by four tiles and wraps: 5, 9, 13,
		// then 1.
		for(int first : new int[] { 5, 9, 13, 1 })
		{
			a.findViewById(R.id.split_4).performClick();
			assertEquals(grid(first, 2), grid());
		}
		AnViewer.vLiveTool.findViewById(R.id.tool_btn_9).performClick();
		showsLive(grid(1, 3), rec);
		AnViewer.vLiveTool.findViewById(R.id.tool_btn_9).performClick();
		// A second 9-split click moves to the page 8 to 16.
		assertEquals(grid(8, 3), grid());
		assertTrue(AnViewer.vLiveTool.findViewById(R.id.tool_btn_9).isSelected());

		a.findViewById(R.id.split_single).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout11).getVisibility());
		waitFor("single channel 1", () -> selected(rec) == 1);
		AnViewer.vLiveTool.findViewById(R.id.tool_btn_1).performClick();
		waitFor("single channel 2", () -> selected(rec) == 2);
		// Tapping the single picture returns to the split view at the page it left, 8 to 16.
		tap(AnViewer.m_SingleView.m_ch_hw.m_texture);
		showsLive(grid(8, 3), rec);

		a.findViewById(R.id.split_single).performClick();
		waitFor("single channel 2 again", () -> selected(rec) == 2);
		// From single view, the 16 tool hides the single panel and the recorder is asked for all
		// channels, which selected() reads as 0.
		AnViewer.vLiveTool.findViewById(R.id.tool_btn_16).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout11).getVisibility());
		waitFor("all channels", () -> selected(rec) == 0);
		showsLive(grid(1, 4), rec);
	}

	@Test
	public void tileTapOpensSingleViewWhoseArrowsStepAndWrap() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		AnViewer a = connect(site("S", "127.0.0.1", rec.getPort(), "admin", "1234", false));
		showsLive("1 2/3 4", rec);
		TextView caption = AnViewer.m_SingleView.m_ch_hw.m_TextView;

		// m_ch[1] is the second tile, so the recorder's selection becomes channel 2.
		tap(AnViewer.m_SplitView.m_ch[1].m_MyView);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout11).getVisibility());
		waitFor("channel 2 alone", () -> selected(rec) == 2);
		waitFor("single caption", () -> caption.getText().toString().equals("CAM-2  2024/05/06 07:08:09"));

		View right = AnViewer.m_SingleView.m_ch_hw.findViewById(R.id.single_ch_right);
		View left = AnViewer.m_SingleView.m_ch_hw.findViewById(R.id.single_ch_left);
		// From channel 2 two right steps reach 4, a third wraps to 1, and left wraps back to 4.
		right.performClick();
		right.performClick();
		waitFor("channel 4", () -> selected(rec) == 4);
		right.performClick();
		waitFor("wrap to 1", () -> selected(rec) == 1);
		left.performClick();
		waitFor("wrap to 4", () -> selected(rec) == 4);
		waitFor("single caption 4", () -> caption.getText().toString().equals("CAM-4  2024/05/06 07:08:09"));

		tap(AnViewer.m_SingleView.m_ch_hw.m_texture);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayout12).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.linearLayout11).getVisibility());
		waitFor("all channels", () -> selected(rec) == 0);
		showsLive("1 2/3 4", rec);
	}

	@Test
	public void recorderListSwitchesRecordersAndTilesFollowChannelCount() throws Exception
	{
		// The hours 8, 16 and 20 give each recorder distinct captions, so showsLive can tell which
		// one is streaming.
		Recorder r8 = recorder(8, "1234", 8), r16 = recorder(16, "1234", 16), r32 = recorder(32, "1234", 20);
		AnViewer a = connect(site("Eight", "127.0.0.1", r8.getPort(), "admin", "1234", false),
				site("Sixteen", "127.0.0.1", r16.getPort(), "admin", "1234", false),
				site("ThirtyTwo", "127.0.0.1", r32.getPort(), "admin", "1234", false));
		// Eight channels give a 3x3 split, enabling the 9 layout but not the 16 layout.
		showsLive(grid(1, 3), r8);
		assertTrue(a.findViewById(R.id.split_9).isEnabled() && !a.findViewById(R.id.split_16).isEnabled());
		assertEquals("CAM-9 No video", AnViewer.m_SplitView.m_ch[8].m_TextView.getText().toString());

		ListView list = a.findViewById(R.id.list_live);
		waitFor("3 rows", () -> list.getChildCount() == 3);
		assertEquals("Sixteen(127.0.0.1)", ((TextView) list.getChildAt(1).findViewById(R.id.live_go_addr)).getText());
		list.getChildAt(1).findViewById(R.id.live_btn_goto).performClick();
		// Switching recorders drops the connection to the previous one.
		waitFor("8-channel recorder left", () -> r8.clients() == 0);
		showsLive(grid(1, 4), r16);
		assertEquals("\tSixteen", text(a, R.id.text_title_main));

		list.getChildAt(2).findViewById(R.id.live_btn_goto).performClick();
		showsLive(grid(1, 4), r32);
		waitFor("16-channel recorder left", () -> r16.clients() == 0);
		a.findViewById(R.id.split_16).performClick();
		// On 32 channels the 16-split pages to 17 to 32, and a second click returns to 1 to 16.
		showsLive(grid(17, 4), r32);
		a.findViewById(R.id.split_16).performClick();
		assertEquals(grid(1, 4), grid());
	}

	@Test
	public void p2pSiteConnectsThroughTheRelay() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		// The site's own address and port 9000 lead to no listener, so the live pictures can only
		// come through the relay address set here.
		System.setProperty("p2p.relay", "127.0.0.1:" + rec.getPort());
		AnViewer a = connect(site("Far", "001C2D3E4F50", 9000, "admin", "1234", true));
		showsLive("1 2/3 4", rec);
		assertEquals("RELAY", text(a, R.id.textViewMsg2));
	}

	@Test
	public void closeButtonDisconnectsAndBackClosesPanelThenGoesToSiteList() throws Exception
	{
		Recorder rec = recorder(4, "1234", 7);
		AnViewer a = connect(site("S", "127.0.0.1", rec.getPort(), "admin", "1234", false));
		showsLive("1 2/3 4", rec);

		a.findViewById(R.id.buttonClose).performClick();
		// The Disconnect text appears at once, and the recorder sees the client leave shortly
		// after.
		assertEquals(a.getString(R.string.Disconnect), text(a, R.id.textViewMsg));
		waitFor("recorder left", () -> rec.clients() == 0);
		assertEquals("CAM-1 No video", AnViewer.m_SplitView.m_ch[0].m_TextView.getText().toString());

		((ListView) a.findViewById(R.id.list_live)).getChildAt(0).findViewById(R.id.live_btn_goto).performClick();
		showsLive("1 2/3 4", rec);
		// The PTZ tab is pressed after the switch to landscape has been delivered to the first
		// activity in host's stack.
		RuntimeEnvironment.setQualifiers("+land");
		host.stack.get(0).ctl.configurationChange();
		a.findViewById(R.id.tab_btn_ptz).performClick();
		assertTrue(AnViewer.PtzCtrl.isShown());
		// The first back closes only the PTZ panel and the connection stays (one client); the
		// second back opens the site list and disconnects.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(AnViewer.PtzCtrl.isShown());
		assertEquals(1, rec.clients());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SiteList.class, host.settle(300).getClass());
		waitFor("recorder left again", () -> rec.clients() == 0);
	}
}
