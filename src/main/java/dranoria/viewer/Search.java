/*
 * Runs a drill-down search of a remote recorder's recordings. Every step sends an asynchronous
 * request through AnViewer.SendPkt and shows the progress bar. The answer comes back through
 * SetCalData on the instance published in AnViewer.Search. SetCalData fills m_day_data,
 * m_hour_data or m_ch_data and redraws with ShowCalendar or ShowLevel. Clicks set the static year,
 * month, day, hour and min fields; an answer whose date does not match those fields is discarded.
 * A click at the last level starts PlayView, and its result decides whether the search closes.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Searches the recordings step by step and plays the chosen time: m_Level 0 is the month calendar,
 * 1 the hours of a day, 2 the minutes of an hour, 3 the channels of a minute.
 * The recorder answers PT_SEARCH_CAL and PT_SEARCH_TIME with a type 0x32 packet (SetCalData, the
 * packet without its 8-byte header): [0] the request type, [1] century, [2] year in the century,
 * [3] month, [4] day, [5] hour (0xff: the whole day), [6] rows, [7] columns, then rows x columns
 * bytes, 0 none, 1 normal, 2 event recording. PT_SEARCH_CAL gets 1 row of 31 days; PT_SEARCH_TIME
 * gets 32 channel rows of 24 hours (whole day) or of 60 minutes (one hour).
 */
public class Search extends Activity
{
	/**
	 * These fields are static, so they carry over to the next Search instance. They also say which
	 * answer is current.
	 */
	static int year, month, day, hour, min;
	/**
	 * Recording marks for 32 channels by 60 minutes of the chosen hour.
	 */
	static int[][] m_ch_data = new int[32][60];
	static int m_Level;

	/**
	 * One mark per day of the shown month: 0 none, 1 normal, 2 event.
	 */
	int[] m_day_data = new int[31];
	int[] m_hour_data = new int[24];
	/**
	 * Calendar cells: 7 week-day headers, blanks up to the first day, then the days.
	 */
	ArrayList<DayInfo> m_DayList = new ArrayList<DayInfo>();
	ArrayList<TimeInfo> m_TimeList = new ArrayList<TimeInfo>();
	CalendarAdapter m_CalAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AnViewer.actList.add(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.search_wh);

		AnViewer.Search = this;

		((TextView) findViewById(R.id.text_title_search_client)).setText(AnViewer.connect_name);

		m_CalAdapter = new CalendarAdapter();
		GridView gv = (GridView) findViewById(R.id.gv_calendar_activity_gv_calendar);
		gv.setAdapter(m_CalAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				DayClick(position);
			}
		});

		((GridView) findViewById(R.id.gv_time_activity)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TimeClick(position);
			}
		});

		// A push alarm's playback asks for its month, day and hour; the hour's answer starts playing
		// (SetCalData). Otherwise the search starts at this month.
		if (AnViewer.b_push_play)
		{
			// All three requests go out before any answer arrives. The calendar drawn below starts
			// empty and fills in when the PT_SEARCH_CAL answer comes.
			year = AnViewer.nPushtime[0];
			month = AnViewer.nPushtime[1];
			day = AnViewer.nPushtime[2];
			hour = AnViewer.nPushtime[3];
			min = AnViewer.nPushtime[4];
			RequestCal();
			RequestTime(0xff);
			RequestTime(hour);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, while the protocol and the month-name array use 1 to
			// 12.
			month = cal.get(Calendar.MONTH) + 1;
			RequestCal();
		}
		ShowCalendar();
		ShowLevel(0);
	}

	void RequestCal()
	{
		// Clears the previous month's marks, so the month shows no recordings until its own answer
		// arrives.
		m_day_data = new int[31];
		byte[] buf = new byte[8];
		// The year goes out split in two: 2024 becomes 20 and 24, and SetCalData joins them back
		// as buf[1] * 100 + buf[2].
		buf[0] = (byte) (year / 100);
		buf[1] = (byte) (year % 100);
		buf[2] = (byte) month;
		AnViewer.SendPkt(AnViewer.PT_SEARCH_CAL, buf, 8);
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}

	/**
	 * nHour 0xff asks for the whole day by hours; 0 to 23 asks for that hour by minutes.
	 */
	void RequestTime(int nHour)
	{
		byte[] buf = new byte[8];
		buf[0] = (byte) (year / 100);
		buf[1] = (byte) (year % 100);
		buf[2] = (byte) month;
		buf[3] = (byte) day;
		buf[4] = (byte) nHour;
		AnViewer.SendPkt(AnViewer.PT_SEARCH_TIME, buf, 8);
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
	}

	public void SetCalData(byte[] buf, int len)
	{
		// Row length of the table: 31, 24 or 60. It serves as the stride between channel rows.
		int cols = buf[7] & 0xff;
		Log.d("SEARCH", "CAL DATA " + buf[0] + " " + len);

		// An answer for another month, day or hour than the one shown is dropped.
		if (buf[1] * 100 + buf[2] != year || buf[3] != month)
			return;
		((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.GONE);

		if (buf[0] == AnViewer.PT_SEARCH_CAL)
		{
			// All 31 bytes are copied; ShowCalendar reads only up to the month's real length.
			for (int i = 0; i < 31; i++)
				m_day_data[i] = buf[8 + i];
			ShowCalendar();
			// The calendar title changes only if the calendar is the level shown, so an hour or
			// minute table stays in place.
			if (m_Level == 0)
				ShowLevel(0);
		}
		else if (buf[0] == AnViewer.PT_SEARCH_TIME && buf[4] == day)
		{
			if (buf[5] == (byte) 0xff)
			{
				// An hour is marked with the highest value over all channels, so an event
				// recording (2) outranks a normal one (1). Channel 1, hour 3 is read at 8 + 1 * 24
				// + 3 = 35.
				for (int h = 0; h < 24; h++)
				{
					m_hour_data[h] = 0;
					for (int ch = 0; ch < 32; ch++)
						m_hour_data[h] = Math.max(m_hour_data[h], buf[8 + ch * cols + h]);
				}
				ShowLevel(1);
			}
			else if (buf[5] == hour)
			{
				// With 60 columns, channel 2 minute 10 is read at 8 + 2 * 60 + 10 = 138.
				for (int ch = 0; ch < 32; ch++)
					for (int m = 0; m < 60; m++)
						m_ch_data[ch][m] = buf[8 + ch * cols + m];
				ShowLevel(2);
				// A push playback starts only once its hour table has arrived.
				if (AnViewer.b_push_play)
					PushPlay();
			}
		}
	}

	void ShowCalendar()
	{
		String[] week = getResources().getStringArray(R.array.day_of_week);
		((TextView) findViewById(R.id.gv_calendar_activity_tv_title)).setText(getResources().getStringArray(R.array.name_of_month)[month - 1] + " " + year);

		m_DayList.clear();
		for (int i = 0; i < 7; i++)
		{
			DayInfo info = new DayInfo();
			info.setDay(week[i]);
			m_DayList.add(info);
		}

		Calendar cal = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the blanks number DAY_OF_WEEK - 1: a month
		// that starts on a Wednesday (4) gets 3. The grid therefore starts its weeks on Sunday.
		cal.set(year, month - 1, 1);
		for (int i = 1; i < cal.get(Calendar.DAY_OF_WEEK); i++)
		{
			DayInfo info = new DayInfo();
			info.setDay("");
			m_DayList.add(info);
		}
		// getActualMaximum gives the month's real length, 28 to 31.
		for (int d = 1; d <= cal.getActualMaximum(Calendar.DAY_OF_MONTH); d++)
		{
			DayInfo info = new DayInfo();
			info.setDay(Integer.toString(d));
			info.setInMonth(true);
			info.setRecData(m_day_data[d - 1] != 0);
			info.set_day_type(m_day_data[d - 1]);
			m_DayList.add(info);
		}
		m_CalAdapter.notifyDataSetChanged();
	}

	void ShowLevel(int level)
	{
		// Two-digit fields: 7 prints as "07".
		DecimalFormat df = new DecimalFormat("00");
		// Set first, because TimeClick and the back button branch on it.
		m_Level = level;

		((View) findViewById(R.id.gv_calendar_activity_gv_calendar).getParent()).setVisibility(level == 0 ? View.VISIBLE : View.GONE);
		((LinearLayout) findViewById(R.id.table_layout)).setVisibility(level == 0 ? View.GONE : View.VISIBLE);

		TextView title = (TextView) findViewById(R.id.text_title_search);
		if (level == 0)
		{
			// A month without recordings asks for another month.
			boolean rec = false;
			for (int i = 0; i < 31; i++)
				rec |= m_day_data[i] != 0;
			title.setText(rec ? R.string.sel_date : R.string.sel_mon_year);
			return;
		}
		title.setText(level == 1 ? R.string.sel_hour : level == 2 ? R.string.sel_min : R.string.sel_channel);

		((TextView) findViewById(R.id.table_title_1)).setText(getString(R.string.date) + " " + year + "/" + df.format(month) + "/" + df.format(day));
		((TextView) findViewById(R.id.table_title_2)).setText(level >= 2 ? getString(R.string.hour) + " " + df.format(hour) : "");
		((TextView) findViewById(R.id.table_title_3)).setText(level == 3 ? getString(R.string.min) + " " + df.format(min) : "");

		m_TimeList.clear();
		// Cell count per level: 24 hours, 60 minutes, or the viewer's channel count.
		int count = (level == 1) ? 24 : (level == 2) ? 60 : AnViewer.viewer.m_ChNum;
		for (int i = 0; i < count; i++)
		{
			// At level 3, cell i is channel i at the chosen minute. At level 2, a minute takes the
			// highest mark over all channels.
			int type = 0;
			if (level == 1)
				type = m_hour_data[i];
			else if (level == 2)
			{
				for (int ch = 0; ch < 32; ch++)
					type = Math.max(type, m_ch_data[ch][i]);
			}
			else
				type = m_ch_data[i][min];

			TimeInfo info = new TimeInfo();
			// Channel cells are labelled from 1, while hours and minutes start at 00.
			info.setTime(level == 3 ? Integer.toString(i + 1) : df.format(i));
			info.setRecData(type != 0);
			info.set_day_type(type);
			m_TimeList.add(info);
		}

		GridView gv = (GridView) findViewById(R.id.gv_time_activity);
		// 10 columns lay out the 60 minutes in 6 rows; 8 columns lay out 24 hours in 3 rows.
		gv.setNumColumns(level == 2 ? 10 : 8);
		gv.setAdapter(new TimeTableAdapter(this, R.layout.day, m_TimeList, level));
	}

	void DayClick(int position)
	{
		// Only day cells are given setInMonth(true); header and blank cells are never given it.
		DayInfo info = m_DayList.get(position);
		if (!info.isInMonth())
			return;
		if (!info.isInRecord())
		{
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		// The day number is read back from the cell's text.
		day = Integer.parseInt(info.getDay());
		RequestTime(0xff);
	}

	void TimeClick(int position)
	{
		if (!m_TimeList.get(position).isInRecord())
		{
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		// At level 1 the position is the hour, and the answer moves the view to level 2. At level
		// 2 the minutes are already in m_ch_data, so no request is needed. At level 3 the position
		// is the 0-based channel.
		if (m_Level == 1)
		{
			hour = position;
			RequestTime(hour);
		}
		else if (m_Level == 2)
		{
			min = position;
			ShowLevel(3);
		}
		else
			Play(position);
	}

	void Play(int ch)
	{
		AnViewer.nPbCh = ch;
		// Layout: play mode, century, year in century, month, day, hour, minute, 0.
		byte[] buf = { AnViewer.PLAY_TIME, (byte) (year / 100), (byte) (year % 100), (byte) month, (byte) day, (byte) hour, (byte) min, 0 };
		AnViewer.SendPkt(AnViewer.PT_PLAY, buf, 8);
		AnViewer.viewer.SetPlayActive((byte) 1, (byte) 0, (byte) 0, AnViewer.PLAY_DIR_FW);

		// The request code is 1; PlayView's close_type is read in onActivityResult.
		startActivityForResult(new Intent(this, PlayView.class), 1);
	}

	/**
	 * Plays from the push alarm's position, in the layout that PlayView.play_new gives 0x37: [0] 1,
	 * [1] hdd id, [2..3] block index, [4..5] GOP index (little-endian).
	 */
	void PushPlay()
	{
		// nPushCh counts from 1, while nPbCh counts from 0 like the position Play receives.
		AnViewer.nPbCh = AnViewer.nPushCh - 1;
		byte[] buf = new byte[32];
		buf[0] = 1;
		buf[1] = (byte) AnViewer.play_hdd_id;
		// Example: block index 0x1234 goes out as 0x34, then 0x12.
		buf[2] = (byte) (AnViewer.play_blk_index & 0xff);
		buf[3] = (byte) ((AnViewer.play_blk_index >> 8) & 0xff);
		buf[4] = (byte) (AnViewer.play_gop_index & 0xff);
		buf[5] = (byte) ((AnViewer.play_gop_index >> 8) & 0xff);
		AnViewer.SendPkt(AnViewer.NET_PLAY_POS, buf, 32);
		AnViewer.viewer.SetPlayActive((byte) 1, (byte) 0, (byte) 0, AnViewer.PLAY_DIR_FW);

		startActivityForResult(new Intent(this, PlayView.class), 1);
	}

	/**
	 * PlayView's close_type: 1 back to the search, 2 close to the live view, 3 the home key while
	 * playing (ends playback and disconnects).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// A result without an intent keeps the search open.
		if (intent == null)
			return;

		// A missing extra defaults to 1, which keeps the search open.
		int close_type = intent.getIntExtra("close_type", 1);
		Log.d("SEARCH", "PLAY CLOSE " + close_type);
		if (close_type != 1)
			Exit((close_type == 3) ? "pb_exit" : "search_exit");
	}

	/** Ends the search with the command that AnViewer.onActivityResult takes. */
	void Exit(String cmd)
	{
		Intent i = new Intent();
		i.putExtra("cmd", cmd);
		setResult(RESULT_OK, i);
		finish();
	}

	public void search_buttonPreClick(View v)
	{
		// Back moves up one level; at the calendar it leaves the search.
		if (m_Level > 0)
		{
			ShowLevel(m_Level - 1);
			return;
		}
		Exit("search_exit");
	}

	public void search_buttonCalClick(View v)
	{
		ShowLevel(0);
	}

	public void search_PrevMonthClick(View v)
	{
		// Going back from January gives December of the previous year.
		if (--month < 1)
		{
			month = 12;
			year--;
		}
		// RequestCal clears the marks first, so the new month is drawn empty and filled in when
		// SetCalData gets its answer.
		RequestCal();
		ShowCalendar();
		ShowLevel(0);
	}

	public void search_NextMonthClick(View v)
	{
		if (++month > 12)
		{
			month = 1;
			year++;
		}
		RequestCal();
		ShowCalendar();
		ShowLevel(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware back key follows the same path as the on-screen back button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			search_buttonPreClick(findViewById(R.id.btn_search_pre));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The calendar's cells: the week day names, blanks before the 1st, then the days, recorded
	 * days on bg_rec_day.
	 */
	class CalendarAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return m_DayList.size();
		}

		public Object getItem(int position)
		{
			return m_DayList.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled cells are reused; only the text and background are reset.
			if (convertView == null)
				convertView = LayoutInflater.from(Search.this).inflate(R.layout.day, parent, false);

			DayInfo info = m_DayList.get(position);
			((TextView) convertView.findViewById(R.id.day_cell_tv_day)).setText(info.getDay());
			// The first 7 positions are always the week-day headers.
			convertView.findViewById(R.id.day_cell_ll_background).setBackgroundResource(
					(position < 7) ? R.drawable.bg_week_day : info.isInRecord() ? R.drawable.bg_rec_day : R.drawable.bg_day);
			return convertView;
		}
	}
}
