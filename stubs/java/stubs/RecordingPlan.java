/*
 * Stand-in for the recorder's recordings: which channels recorded which minutes of which days,
 * normal (1) or event (2). Plugged into Recorder (rec.extensions.add(plan)), it answers the
 * app's searches and plays the recordings back:
 * - PT_SEARCH_CAL (43: century, year, month) and PT_SEARCH_TIME (14: century, year, month, day,
 *   hour or 0xff) get a 0x32 packet as dranoria.viewer.Search reads it: [0] request type, [1..3]
 *   century, year, month, [4] day, [5] hour, [6] rows, [7] columns, then rows x columns kinds:
 *   1 x 31 days, 32 channels x 24 hours (0xff) or 32 channels x 60 minutes.
 * - Playing: PT_PLAY (7) with PLAY_TIME (2, then the 7-byte time) or 0x37 / 0x75 (a position)
 *   set where to play; PT_PLAY with PLAY_PLAY (30) and 0x3F (play, speed, -, direction) start,
 *   pause, speed up and reverse it; 0x52 byte 1 = 1 sends key frames only. It streams one 0x31
 *   GOP per recorded channel per recorded second, one second per 1000 / speed ms, as
 *   PlayView.CMyRunnable reads it, and answers a new position with 0x3d before its data.
 *   These count in play mode (PT_MODE 1) only; mode 0 (back to live) stops it.
 * A position is hdd = year - 2000, block = day of year * 24 + hour, GOP = minute * 60 + second.
 */
package stubs;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class RecordingPlan implements Recorder.Extension, Runnable
{
	static final int MODE = 5, PT_PLAY = 7, PT_SEARCH_TIME = 14, PT_SEARCH_CAL = 43, CALENDAR = 0x32,
			GOP = 0x31, PLAY_POS = 0x37, NEW_DATA = 0x3d, PLAY_CTRL = 0x3f, I_ONLY = 0x52, NEW_POS = 0x75;
	static final int PLAY_TIME = 2, PLAY_PLAY = 30, FRAME_SIZE = 16;

	/** yyyymmdd to [channel 0..31][minute of the day]: 0 none, 1 normal, 2 event. */
	final TreeMap<Integer, byte[][]> days = new TreeMap<>();

	Recorder rec;
	Thread thread;
	boolean playing, backward, newData;
	volatile boolean playMode, iOnly;
	int fast;
	LocalDateTime pos;

	/** Channel ch (1-based) records the given minutes from the given time; kind 1 normal, 2 event. */
	public synchronized RecordingPlan record(int ch, LocalDateTime from, int minutes, int kind)
	{
		for (int i = 0; i < minutes; i++)
		{
			LocalDateTime t = from.plusMinutes(i);
			days.computeIfAbsent(key(t.toLocalDate()), k -> new byte[32][1440])[ch - 1][t.getHour() * 60 + t.getMinute()] = (byte) kind;
		}
		return this;
	}

	/** {hdd, block, GOP} of a time, as the GOP header and a push alarm carry it. */
	public static int[] position(LocalDateTime t)
	{
		return new int[] { t.getYear() - 2000, t.getDayOfYear() * 24 + t.getHour(), t.getMinute() * 60 + t.getSecond() };
	}

	static LocalDateTime at(int hdd, long block, int gop)
	{
		return LocalDate.ofYearDay(2000 + hdd, (int) (block / 24)).atTime((int) (block % 24), gop / 60, gop % 60);
	}

	public boolean onPacket(Recorder rec, int type, byte[] p) throws IOException
	{
		synchronized (this)
		{
			this.rec = rec;
			if (thread == null)
			{
				thread = new Thread(this, "recording-plan");
				thread.setDaemon(true);
				thread.start();
			}
		}
		if (type == PT_SEARCH_CAL)
			rec.send(CALENDAR, calendar(p[0] * 100 + p[1], p[2]));
		else if (type == PT_SEARCH_TIME)
			rec.send(CALENDAR, times(LocalDate.of(p[0] * 100 + p[1], p[2], p[3]), p[4] & 0xff));
		else if (playMode && type == PT_PLAY && p[0] == PLAY_TIME)
			seek(LocalDateTime.of(p[1] * 100 + p[2], p[3], p[4], p[5], p[6], p[7]));
		else if (playMode && type == PT_PLAY && p[0] == PLAY_PLAY)
			control(p[1] == 1, p[2] & 0xff, p[4] == 1);
		else if (playMode && type == PLAY_CTRL)
			control(p[0] == 1, p[1] & 0xff, p[3] == 1);
		else if (playMode && type == PLAY_POS)
			seek(at(p[1] & 0xff, le(p, 2, 2), (int) le(p, 4, 2)));
		else if (playMode && type == NEW_POS)
			seek(at(p[2] & 0xff, le(p, 3, 4), (int) le(p, 7, 2)));
		else
		{
			// Live mode's packets (0x75 is also its stream setting) are the recorder's.
			if (type == I_ONLY)
				iOnly = p[1] == 1;
			if (type == MODE)
			{
				synchronized (this)
				{
					playMode = p[0] == 1;
					playing = false;
				}
			}
			return false;
		}
		return true;
	}

	synchronized void seek(LocalDateTime t)
	{
		pos = t;
		newData = true;
		notifyAll();
	}

	synchronized void control(boolean play, int speed, boolean back)
	{
		playing = play;
		fast = speed;
		backward = back;
		notifyAll();
	}

	synchronized byte[] calendar(int year, int month)
	{
		byte[] b = header(PT_SEARCH_CAL, LocalDate.of(year, month, 1), 0, 1, 31);
		for (int d = 1; d <= LocalDate.of(year, month, 1).lengthOfMonth(); d++)
		{
			byte[][] day = days.get(key(LocalDate.of(year, month, d)));
			for (int ch = 0; day != null && ch < 32; ch++)
				for (int m = 0; m < 1440; m++)
					b[8 + d - 1] = (byte) Math.max(b[8 + d - 1], day[ch][m]);
		}
		return b;
	}

	synchronized byte[] times(LocalDate date, int hour)
	{
		int cols = (hour == 0xff) ? 24 : 60;
		byte[] b = header(PT_SEARCH_TIME, date, hour, 32, cols);
		byte[][] day = days.get(key(date));
		for (int ch = 0; day != null && ch < 32; ch++)
			for (int m = 0; m < 1440; m++)
			{
				if (hour == 0xff)
					b[8 + ch * 24 + m / 60] = (byte) Math.max(b[8 + ch * 24 + m / 60], day[ch][m]);
				else if (m / 60 == hour)
					b[8 + ch * 60 + m % 60] = day[ch][m];
			}
		return b;
	}

	static byte[] header(int type, LocalDate date, int hour, int rows, int cols)
	{
		byte[] b = new byte[8 + rows * cols];
		b[0] = (byte) type;
		b[1] = (byte) (date.getYear() / 100);
		b[2] = (byte) (date.getYear() % 100);
		b[3] = (byte) date.getMonthValue();
		b[4] = (byte) (type == PT_SEARCH_CAL ? 0 : date.getDayOfMonth());
		b[5] = (byte) hour;
		b[6] = (byte) rows;
		b[7] = (byte) cols;
		return b;
	}

	/** Streams while playing: each turn sends the next recorded second's GOPs and moves on. */
	public void run()
	{
		try
		{
			while (true)
			{
				LocalDateTime t;
				boolean restart;
				int frames;
				long ms;
				List<Integer> chs = new ArrayList<>();
				synchronized (this)
				{
					while (!playMode || !playing || pos == null)
						wait();
					t = next(pos);
					if (t == null)
					{
						playing = false;
						continue;
					}
					for (int ch = 0; ch < 32; ch++)
						if (days.get(key(t.toLocalDate()))[ch][t.getHour() * 60 + t.getMinute()] != 0)
							chs.add(ch);
					pos = backward ? t.minusSeconds(1) : t.plusSeconds(1);
					restart = newData;
					newData = false;
					frames = iOnly ? 1 : Math.max(1, rec.fps);
					ms = 1000 / Math.max(1, fast);
				}
				if (restart)
					rec.send(NEW_DATA, new byte[4]);
				for (int ch : chs)
					rec.send(GOP, gop(ch, t, frames));
				synchronized (this)
				{
					wait(ms);
				}
			}
		}
		catch (InterruptedException | IOException e)
		{
		}
	}

	/** The first recorded second from t on in the play direction, or null. */
	LocalDateTime next(LocalDateTime t)
	{
		while (true)
		{
			Integer k = backward ? days.floorKey(key(t.toLocalDate())) : days.ceilingKey(key(t.toLocalDate()));
			if (k == null)
				return null;
			if (k != key(t.toLocalDate()))
				t = backward ? date(k).atTime(23, 59, 59) : date(k).atStartOfDay();
			for (byte[] ch : days.get(k))
				if (ch[t.getHour() * 60 + t.getMinute()] != 0)
					return t;
			t = backward ? t.withSecond(0).minusSeconds(1) : t.withSecond(0).plusMinutes(1);
		}
	}

	/** 512-byte header, then frames of a 20-byte header and FRAME_SIZE bytes led by the colour. */
	byte[] gop(int ch, LocalDateTime t, int frames)
	{
		byte[] b = new byte[512 + frames * (20 + FRAME_SIZE)];
		int[] p = position(t);
		int c = Recorder.colour(ch);
		b[8] = (byte) (ch + 1);
		b[9] = (byte) (t.getYear() / 100);
		b[10] = (byte) (t.getYear() % 100);
		b[11] = (byte) t.getMonthValue();
		b[12] = (byte) t.getDayOfMonth();
		b[13] = (byte) t.getHour();
		b[14] = (byte) t.getMinute();
		b[15] = (byte) t.getSecond();
		b[379] = (byte) frames;
		b[498] = (byte) p[0];
		put(b, 499, p[1], 4);
		put(b, 503, p[2], 2);
		for (int f = 0; f < frames; f++)
		{
			int o = 512 + f * (20 + FRAME_SIZE);
			b[o] = (byte) ch;
			b[o + 1] = (byte) (f == 0 ? 0 : 1);
			put(b, o + 4, rec.width, 2);
			put(b, o + 6, rec.height, 2);
			put(b, o + 8, FRAME_SIZE, 4);
			put(b, o + 12, key(t.toLocalDate()), 4);
			put(b, o + 16, t.toLocalTime().toSecondOfDay() * 1000 + f * 1000 / frames, 4);
			put(b, o + 20, c, 2);
		}
		return b;
	}

	static int key(LocalDate d)
	{
		return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
	}

	static LocalDate date(int key)
	{
		return LocalDate.of(key / 10000, key / 100 % 100, key % 100);
	}

	static void put(byte[] b, int off, int v, int n)
	{
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	static long le(byte[] b, int off, int n)
	{
		long v = 0;
		for (int i = 0; i < n; i++)
			v |= (long) (b[off + i] & 0xff) << (8 * i);
		return v;
	}
}
