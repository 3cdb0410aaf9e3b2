/*
 * Runs Robolectric tests of the live view against a stubs.Recorder server on the loopback address.
 * The host object launches the app, runs its looper with settle and until, and reports the top
 * activity. connect writes site lines, taps Connect and drains the packets sent during setup. Each
 * test then drives views and checks either the UI state or the packets the recorder received,
 * taken by type in arrival order through next and sent.
 */
package dranoria.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.Recorder;

@RunWith(RobolectricTestRunner.class)
public class LiveControlTest
{
	/**
	 * Drives the app's activities through launch, settle, top, until and close.
	 */
	Start host = new Start();
	Recorder rec;
	AnViewer v;

	@Before
	public void setUp() throws Exception
	{
		// as a fresh start has it
		PtzControl.m_FileName = "";
		// Its login matches the admin/1234 that connect writes into each site line.
		rec = new Recorder(0, 4, "admin", "1234");
	}

	@After
	public void tearDown()
	{
		host.close();
		rec.close();
		// Removes any microphone source a test installed.
		ShadowAudioRecord.clearSource();
	}

	/** Saves the sites, launches the app and connects to site idx from the site list. */
	void connect(int idx, String... fields) throws Exception
	{
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("AnViewer.lst", 0);
		// Each extra-field string is appended after the nine fixed fields. Example: ",1,2,3,1,0"
		// gives a line ending "false,1,2,3,1,0". Every site points at the same recorder port.
		for(int i = 0; i < fields.length; i++)
			out.write(("Site" + i + ",127.0.0.1," + rec.getPort() + ",admin,1234,80,false,null,false" + fields[i] + "\r\n").getBytes());
		out.close();
		Activity list = host.launch();
		ListView lv = list.findViewById(android.R.id.list);
		// Selects row idx before Connect is pressed.
		lv.performItemClick(lv.getChildAt(idx), idx, idx);
		list.findViewById(R.id.site_buttonConnect).performClick();
		host.settle(100);
		v = (AnViewer) host.top();
		// Packet 82 arriving marks the end of connection setup.
		assertNotNull(next(82));
		// Drains the 66, 107 and 117 packets sent on connect, so that tests see only their own.
		// await(t, 0) returns null once none are left.
		for(int t : new int[] { 66, 107, 117 })
			while(rec.await(t, 0) != null);
	}

	/** The oldest packet of this type not taken yet, running the app's looper while waiting. */
	Recorder.Packet next(int type) throws Exception
	{
		// Returns null after 10 seconds; callers assert on the result.
		long end = System.currentTimeMillis() + 10000;
		Recorder.Packet p;
		// settle keeps the app's looper running, so the app can send while this waits.
		while((p = rec.await(type, 0)) == null && System.currentTimeMillis() < end)
			host.settle(30);
		return p;
	}

	byte[] sent(int type, int n) throws Exception
	{
		Recorder.Packet p = next(type);
		assertNotNull("no packet " + type, p);
		// Keeps only the first n bytes; a shorter payload makes arraycopy throw.
		byte[] b = new byte[n];
		System.arraycopy(p.payload, 0, b, 0, n);
		return b;
	}

	void until(BooleanSupplier c) throws Exception
	{
		host.until("a condition", c, 10000);
	}

	int count(int type)
	{
		int n = 0;
		// Counts while holding the list's own lock.
		synchronized(rec.received)
		{
			for(Recorder.Packet p : rec.received)
				n += p.type == type ? 1 : 0;
		}
		return n;
	}

	static void touch(View b, int action, float x)
	{
		long t = SystemClock.uptimeMillis();
		// A one-pointer event with equal down and event times, at the fixed y 5.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5, 0));
	}

	void turn(String q) throws Exception
	{
		// The new qualifiers are passed straight to onConfigurationChanged, as the activity would
		// receive them without being recreated.
		RuntimeEnvironment.setQualifiers(q);
		v.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		host.settle(100);
	}

	String site(int i) throws Exception
	{
		// Returns line i of the saved site file, split on CRLF.
		return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("AnViewer.lst").toPath())).split("\r\n")[i];
	}

	/** True when the middle pixel shows channel ch's colour from the recorder (within JPEG error). */
	static boolean shows(Bitmap b, int ch)
	{
		int c = Recorder.colour(ch), p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// The recorder colour is RGB565. Each 5-, 6- or 5-bit part is scaled to 0 to 255 and
		// compared with the pixel's red, green and blue bytes, allowing a difference of up to 11.
		// Example: 0xF800 gives red 255, green 0, blue 0.
		return Math.abs((c >> 11) * 255 / 31 - (p >> 16 & 0xff)) < 12 && Math.abs((c >> 5 & 0x3f) * 255 / 63 - (p >> 8 & 0xff)) < 12
				&& Math.abs((c & 0x1f) * 255 / 31 - (p & 0xff)) < 12;
	}

	View tool(int id)
	{
		return AnViewer.vLiveTool.findViewById(id);
	}

	View net(int id)
	{
		return AnViewer.NetConfig.findViewById(id);
	}

	int bar(int id)
	{
		return ((SeekBar) net(id)).getProgress();
	}

	@Test
	public void audioPlaysOnlyWhileUnmuted() throws Exception
	{
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every buffer the app writes to an AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		connect(0, "");
		// Audio starts muted (audio_on_off selected), so nothing is played even though the
		// recorder is streaming.
		host.settle(600);
		assertEquals(0, played.size());
		assertTrue(v.findViewById(R.id.audio_on_off).isSelected());

		// the recorder streams channel 1's tone (32) since login; 46 is sent here
		v.findViewById(R.id.audio_on_off).performClick();
		assertFalse(tool(R.id.tool_btn_mute).isSelected());
		rec.send(Recorder.LIVE_AUDIO_PCM, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		// Waits until enough audio has played and the pushed bytes appear in it.
		until(() -> played.size() > 4000 && new String(played.toByteArray(), StandardCharsets.ISO_8859_1).contains("\1\2\3\4\5\6\7\10"));

		tool(R.id.tool_btn_mute).performClick();
		assertTrue(v.findViewById(R.id.audio_on_off).isSelected());
		// The first settle lets in-flight buffers finish; after that, 600 ms of muting must add
		// nothing.
		host.settle(100);
		int n = played.size();
		host.settle(600);
		assertEquals(n, played.size());
		ShadowAudioTrack.removeAudioDataListener(l);
	}

	@Test
	public void micSendsSamplesUntilTurnedOff() throws Exception
	{
		// Microphone source: each read waits 20 ms and fills n samples with 0x100 + i, or returns
		// 0 if interrupted.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInShortArray(short[] a, int off, int n, boolean blocking)
			{
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException e)
				{
					return 0;
				}
				for(int i = 0; i < n; i++)
					a[off + i] = (short) (0x100 + i);
				return n;
			}
		});
		connect(0, "");
		v.findViewById(R.id.live_mic).performClick();
		assertTrue(tool(R.id.tool_btn_mic).isSelected());
		// Samples go out little-endian: 0x100, 0x101 and 0x102 become 00 01, 01 01 and 02 01.
		byte[] pcm = sent(32, 2048);
		// Each packet holds 1024 samples, so the next one is 2048 bytes as well.
		assertEquals(2048, rec.await(32, 5000).payload.length);
		assertArrayEquals(new byte[] { 0, 1, 1, 1, 2, 1 }, Arrays.copyOf(pcm, 6));
		// The last sample is 0x100 + 1023 = 0x4FF, so the pattern restarts in each packet.
		assertEquals(0x04ff, (pcm[2046] & 0xff) | pcm[2047] << 8);

		tool(R.id.tool_btn_mic).performClick();
		assertFalse(v.findViewById(R.id.live_mic).isSelected());
		// Allows 200 ms for the recorder to stop; after that, the count must stay flat for 300 ms.
		host.settle(200);
		int n = count(32);
		host.settle(300);
		assertEquals(n, count(32));
	}

	@Test
	public void hqForcesTopLevelsAndRestoresTheSettingsInUse() throws Exception
	{
		connect(0, ",1,2,3,1,0");
		v.findViewById(R.id.live_hq).performClick();
		assertTrue(tool(R.id.tool_btn_hq).isSelected());
		// HQ on sends 117 {1,1} and 66 {4,4}; HQ off sends the site's stored 3 and 1 back in 66.
		assertArrayEquals(new byte[] { 1, 1 }, sent(117, 2));
		assertArrayEquals(new byte[] { 4, 4 }, sent(66, 2));

		tool(R.id.tool_btn_hq).performClick();
		assertFalse(v.findViewById(R.id.live_hq).isSelected());
		assertArrayEquals(new byte[] { 1, 0 }, sent(117, 2));
		assertArrayEquals(new byte[] { 3, 1 }, sent(66, 2));
	}

	@Test
	public void streamBarsSendTheirValues() throws Exception
	{
		connect(0, ",1,2,3,1,0");
		View tab = v.findViewById(R.id.tab_btn_net);
		tab.performClick();
		assertTrue(AnViewer.NetConfig.isShown());
		assertTrue(net(R.id.Relayout_Normal).isShown());
		assertEquals(3, bar(R.id.seekBar1));
		assertEquals(1, bar(R.id.seekBar2));
		// Each button steps one bar from (3,1): button1 raises the first to 4, minus_2 lowers the
		// second to 0, button2 lowers the first to 3, and plus_2 raises the second to 1.
		int[] ids = { R.id.button1, R.id.btn_minus_2, R.id.button2, R.id.btn_plus_2 };
		byte[][] want = { { 4, 1 }, { 4, 0 }, { 3, 0 }, { 3, 1 } };
		for(int i = 0; i < ids.length; i++)
		{
			net(ids[i]).performClick();
			assertArrayEquals(want[i], sent(66, 2));
		}
		net(R.id.toggle_iFrame_net1).performClick();
		assertArrayEquals(new byte[] { 1, 0 }, sent(82, 2));

		// A stream config from the recorder moves the bars to 2 and 4.
		rec.send(Recorder.STREAM_CONFIG, new byte[] { 2, 4, 0, 0, 0, 0, 0, 0, 0, 0 });
		until(() -> bar(R.id.seekBar1) == 2 && bar(R.id.seekBar2) == 4);

		turn("+land");
		tool(R.id.tool_btn_config).performClick();
		AnViewer.vConfPopup.findViewById(R.id.tool_btn_net).performClick();
		assertTrue(AnViewer.NetConfig.isShown());
		// The sideways panel holds changes back: nothing is sent until Set, which then sends the
		// first bar lowered to 1 with the second at 4.
		net(R.id.button2).performClick();
		host.settle(300);
		assertNull(rec.await(66, 0));
		ArrayList<View> set = new ArrayList<View>();
		AnViewer.NetConfig.findViewsWithText(set, v.getString(R.string.set), View.FIND_VIEWS_WITH_TEXT);
		for(View b : set)
			if(b instanceof Button)
				b.performClick();
		assertArrayEquals(new byte[] { 1, 4 }, sent(66, 2));
		net(R.id.ImgNetExit).performClick();
		assertFalse(AnViewer.NetConfig.isShown());
		turn("+port");

		// Back in portrait, the tab opens the panel again; after the tab, close, tab sequence it
		// ends hidden.
		tab.performClick();
		assertTrue(AnViewer.NetConfig.isShown());
		tab.performClick();
		v.findViewById(R.id.buttonClose).performClick();
		tab.performClick();
		assertFalse(AnViewer.NetConfig.isShown());
	}

	@Test
	public void streamBoxesSendMainOrSub() throws Exception
	{
		// With subModel 1 the panel shows the main/sub boxes instead of the bars.
		rec.subModel = 1;
		connect(0, ",0,0,0,0,0");
		v.findViewById(R.id.tab_btn_net).performClick();
		assertTrue(net(R.id.ReLayout_nvr).isShown());
		assertFalse(net(R.id.Relayout_Normal).isShown());
		net(R.id.ck_main_stream).performClick();
		assertArrayEquals(new byte[] { 1 }, sent(107, 1));
		assertFalse(((CheckBox) net(R.id.ck_sub_stream)).isChecked());
		// The main-stream pick is saved as 1 in the site's third added field, followed by a
		// trailing false.
		assertTrue(site(0).endsWith(",false,0,0,1,0,0,false"));
		net(R.id.ck_sub_stream).performClick();
		assertArrayEquals(new byte[] { 0 }, sent(107, 1));
		assertFalse(((CheckBox) net(R.id.ck_main_stream)).isChecked());
		net(R.id.toggle_iFrame_net2).performClick();
		assertArrayEquals(new byte[] { 1, 0 }, sent(82, 2));
	}

	@Test
	public void picksAreKeptForTheSiteAndUsedOnItsNextConnect() throws Exception
	{
		// Two sites; the second, with added fields ",1,0,1,0,0", is the one connected.
		connect(1, ",0,0,0,0,0", ",1,0,1,0,0");
		v.findViewById(R.id.tab_btn_net).performClick();
		net(R.id.button1).performClick();
		assertArrayEquals(new byte[] { 2, 0 }, sent(66, 2));
		net(R.id.toggle_iFrame_net1).performClick();
		assertArrayEquals(new byte[] { 1, 0 }, sent(82, 2));
		assertEquals("Site0,127.0.0.1," + rec.getPort() + ",admin,1234,80,false,null,false,0,0,0,0,0", site(0));
		// Only the connected site's line changes: its third field goes from 1 to 2 and its fifth
		// becomes 1 for the iFrame toggle.
		assertEquals("Site1,127.0.0.1," + rec.getPort() + ",admin,1234,80,false,null,false,1,0,2,0,1,false", site(1));

		// After the drain, the reconnect must send the stored picks: 66 {2,0} and 82 with 1.
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity list = host.settle(300);
		for(int t : new int[] { 66, 82 })
			while(rec.await(t, 0) != null);
		list.findViewById(R.id.site_buttonConnect).performClick();
		assertArrayEquals(new byte[] { 2, 0 }, sent(66, 2));
		assertEquals(1, sent(82, 1)[0]);
	}

	@Test
	public void ptzButtonsSendTheirCodesForTheShownChannel() throws Exception
	{
		connect(0, "");
		View tile = AnViewer.m_SplitView.m_ch[2].m_MyView;
		// A tap on tile 2 switches to single view (split mode 1).
		touch(tile, MotionEvent.ACTION_DOWN, 5);
		touch(tile, MotionEvent.ACTION_UP, 5);
		host.settle(100);
		assertEquals(1, v.m_SplitMode);
		v.findViewById(R.id.tab_btn_ptz).performClick();
		assertTrue(AnViewer.PtzCtrl.isShown());
		int[] ids = { R.id.ImageButtonPtzUp, R.id.ImageButtonPtzLeftUp, R.id.ImageButtonPtzLeft, R.id.ImageButtonPtzLeftDown,
				R.id.ImageButtonPtzDown, R.id.ImageButtonPtzRightDown, R.id.ImageButtonPtzRight, R.id.ImageButtonPtzRightUp,
				R.id.ImageButtonPtzZoomPlus, R.id.ImageButtonPtzZoomMinus, R.id.ImageButtonPtzFocusPlus,
				R.id.ImageButtonPtzFocusMinus, R.id.ImageButtonPtzLight, R.id.ImageButtonPtzPower };
		for(int i = 0; i < ids.length; i++)
		{
			View b = AnViewer.PtzCtrl.findViewById(ids[i]);
			touch(b, MotionEvent.ACTION_DOWN, 5);
			// Button i sends code i + 1 on press and 0 on release; byte 0 is 2, the index of the
			// tile tapped above.
			assertArrayEquals(new byte[] { 2, (byte) (i + 1), 0, 0 }, sent(0x41, 4));
			touch(b, MotionEvent.ACTION_UP, 5);
			assertArrayEquals(new byte[] { 2, 0, 0, 0 }, sent(0x41, 4));
		}
		View up = AnViewer.PtzCtrl.findViewById(R.id.ImageButtonPtzUp);
		touch(up, MotionEvent.ACTION_DOWN, 5);
		assertArrayEquals(new byte[] { 2, 1, 0, 0 }, sent(0x41, 4));
		// A cancel stops the motion the same way a release does.
		touch(up, MotionEvent.ACTION_CANCEL, 5);
		assertArrayEquals(new byte[] { 2, 0, 0, 0 }, sent(0x41, 4));
		TextView preset = AnViewer.PtzCtrl.findViewById(R.id.textPreset);
		AnViewer.PtzCtrl.findViewById(R.id.buttonPresetDown).performClick();
		// The preset wraps: down from 000 gives 255, and up twice from 255 gives 000 and then 001.
		assertEquals("255", preset.getText().toString());
		AnViewer.PtzCtrl.findViewById(R.id.buttonPresetUp).performClick();
		AnViewer.PtzCtrl.findViewById(R.id.buttonPresetUp).performClick();
		assertEquals("001", preset.getText().toString());
		AnViewer.PtzCtrl.findViewById(R.id.buttonSet).performClick();
		// Set sends code 0x0f and Move sends 0x10, each carrying preset 1.
		assertArrayEquals(new byte[] { 2, 0x0f, 1, 0 }, sent(0x41, 4));
		AnViewer.PtzCtrl.findViewById(R.id.buttonMove).performClick();
		assertArrayEquals(new byte[] { 2, 0x10, 1, 0 }, sent(0x41, 4));
	}

	@Test
	public void captureSavesTheSelectedTileAsJpeg() throws Exception
	{
		// With live video off there is no frame yet, so capture reports that there is no image.
		rec.liveEnabled = false;
		// The recorder clock fixes the timestamp in the file name checked below.
		rec.clock = LocalDateTime.of(2024, 5, 6, 7, 8, 9);
		connect(0, "");
		v.findViewById(R.id.tab_btn_ptz).performClick();
		View capture = AnViewer.PtzCtrl.findViewById(R.id.ImageButtonPtzCapture);
		capture.performClick();
		assertEquals(v.getString(R.string.fail) + ": " + v.getString(R.string.no_img),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		ChFrame tile = AnViewer.m_SplitView.m_ch[1];
		// A drag instead of a tap leaves split mode 4 in place.
		touch(tile.m_MyView, MotionEvent.ACTION_DOWN, 5);
		touch(tile.m_MyView, MotionEvent.ACTION_MOVE, 100);
		touch(tile.m_MyView, MotionEvent.ACTION_UP, 100);
		assertEquals(4, v.m_SplitMode);
		rec.liveEnabled = true;
		// Tile index 1 is captured as CAM2, and its frame must already show channel 1's colour.
		until(() -> PtzControl.m_FileName.startsWith("CAM2_") && shows(((BitmapDrawable) tile.m_MyView.getDrawable()).getBitmap(), 1));
		capture.performClick();
		File jpg = new File(Environment.getExternalStorageDirectory(), "PocketViewer/CAM2_20240506_070809.jpg");
		assertEquals("Success : " + jpg.getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		byte[] data = Files.readAllBytes(jpg.toPath());
		// The saved JPEG must decode to the same colour.
		assertTrue(shows(BitmapFactory.decodeByteArray(data, 0, data.length), 1));
	}

	@Test
	public void sidewaysControlsComeBackAfterSearchAndAfterAConnect() throws Exception
	{
		connect(0, "");
		turn("+land");
		tool(R.id.tool_btn_config).performClick();
		AnViewer.vConfPopup.findViewById(R.id.tool_btn_search).performClick();
		Activity search = host.settle(300);
		assertEquals(Search.class, search.getClass());
		search.findViewById(R.id.btn_search_pre).performClick();
		assertEquals(v, host.settle(300));
		assertTrue(tool(R.id.tool_btn_spread).isShown());

		// Back to the site list and Connect again: a second later the panels must still be there
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Activity list = host.settle(300);
		while(rec.await(82, 0) != null);
		list.findViewById(R.id.site_buttonConnect).performClick();
		assertNotNull(next(82));
		// The panels are checked 1.5 s after the reconnect.
		host.settle(1500);
		tool(R.id.tool_btn_spread).performClick();
		tool(R.id.tool_btn_config).performClick();
		AnViewer.vConfPopup.findViewById(R.id.tool_btn_ptz).performClick();
		assertTrue(AnViewer.PtzCtrl.isShown());
		AnViewer.PtzCtrl.findViewById(R.id.ImgPtzClose).performClick();
		assertFalse(AnViewer.PtzCtrl.isShown());
		tool(R.id.tool_btn_config).performClick();
		AnViewer.vConfPopup.findViewById(R.id.tool_btn_net).performClick();
		assertTrue(AnViewer.NetConfig.isShown());
		net(R.id.ImgNetClose).performClick();
		assertFalse(AnViewer.NetConfig.isShown());
	}

	@Test
	public void turningMovesToolbarAndPanels() throws Exception
	{
		connect(0, "");
		turn("+land");
		// Landscape hides the portrait split and control rows and shows the collapsed sideways
		// toolbar.
		assertEquals(View.GONE, v.findViewById(R.id.linear_splite).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.Linear_ctrl_pop).getVisibility());
		assertTrue(tool(R.id.tool_btn_spread).isShown());
		assertFalse(tool(R.id.linear_toolbar).isShown());
		tool(R.id.tool_btn_spread).performClick();
		assertTrue(tool(R.id.linear_toolbar).isShown());
		assertFalse(tool(R.id.tool_btn_spread).isShown());

		tool(R.id.tool_btn_scale).performClick();
		assertTrue(tool(R.id.tool_btn_scale).isSelected());
		tool(R.id.tool_btn_scale).performClick();
		assertFalse(tool(R.id.tool_btn_scale).isSelected());

		tool(R.id.tool_btn_config).performClick();
		assertTrue(AnViewer.vConfPopup.isShown());
		AnViewer.vConfPopup.findViewById(R.id.tool_btn_ptz).performClick();
		assertFalse(AnViewer.vConfPopup.isShown());
		assertTrue(AnViewer.PtzCtrl.isShown());
		AnViewer.PtzCtrl.findViewById(R.id.ImgPtzClose).performClick();
		assertFalse(AnViewer.PtzCtrl.isShown());
		tool(R.id.tool_btn_return).performClick();
		assertFalse(tool(R.id.linear_toolbar).isShown());
		assertTrue(tool(R.id.tool_btn_spread).isShown());

		turn("+port");
		assertTrue(v.findViewById(R.id.linear_splite).isShown());
		// Back in portrait, the portrait rows return and the sideways toolbar is hidden.
		assertTrue(v.findViewById(R.id.Linear_ctrl_pop).isShown());
		assertFalse(AnViewer.vLiveTool.isShown());
	}
}
