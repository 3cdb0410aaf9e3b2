/*
 * Main Android activity of a recorder live viewer: it builds a single-channel view and a split
 * view, owns the connection client in the static client_wh, and turns button clicks into byte
 * packets sent through SendPkt. Static callbacks such as JniSendPktProc and JniClientStatus reach
 * the running instance through the static viewer field, which onCreate sets, and they hand UI work
 * to runOnUiThread. Per-site stream settings are read from and written back to the private file
 * AnViewer.lst, one comma-separated line per site. On each orientation change, the PTZ panel,
 * network config panel, toolbar and config popup move between single_layout, multi_layout and
 * ctrl_layout, and gLandScape records which arrangement is current. Speaker audio goes out through
 * an AudioRecord thread, and incoming audio is written to an AudioTrack that starts playing once
 * enough bytes are buffered.
 */
package dranoria.viewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the gesture listener without consuming anything: each callback below returns false or
 * only logs.
 */
public class AnViewer extends Activity implements GestureDetector.OnGestureListener {
					  
	public static ArrayList<Activity> actList = new ArrayList<Activity>();	

	/**
	 * The running instance, assigned in onCreate; the static callbacks and SendPkt users reach the
	 * activity through it, so it is null until onCreate has run.
	 */
	static AnViewer	viewer;
	/**
	 * Set true by do_disconnect_list when it starts switching sites, and set to the passed flag by
	 * refresh_live_list.
	 */
	static boolean	b_list_connecting = false;
	/**
	 * When this is 1 at onCreate, the push alarm list opens (request code 10) instead of the
	 * splash screen.
	 */
	static int from_flag = 0;
	/**
	 * A value of 2 selects the seek-bar network panel and NET_STREAM_CONFIG packets; any other
	 * value uses the main/sub stream check boxes and NET_STREAM_CONFIG2.
	 */
	static int m_DvrSubModel = 0;
	/**
	 * When 1, switching to single view in SetPage also sends NET_STREAM_CONFIG4 with bytes {1,1}.
	 */
	static int g_h4_model = 0;
	static boolean b_push_List_move = false;
	static boolean b_push_show = false;
	static String model_type = "";
	static String app_name = "";
	static int m_Model;
	/**
	 * Multi split size (4, 9 or 16) to return to when leaving single view; SetSplitMode,
	 * SetLandscapeInit and the Change_*_Multi handlers read and set it.
	 */
	static int m_old_split_mode;
	static int nPbCh;
	static short play_blk_index;
	static short play_gop_index;
	static int play_hdd_id;

	/**
	 * Display labels for the live site list, filled by get_live_dvr_list in step with
	 * dvr_list_buf, which keeps the raw file line at the same index.
	 */
	private ArrayList<live_list_item> mLiveList = null;
	LiveListBaseAdapter lv_adt;
	static ListView lv_list;
	ArrayList<String> dvr_list_buf;

    /**
     * Checked row of the live list; stays -1 until get_live_dvr_list finds at least one site, then
     * becomes 0.
     */
    int		dvr_list_idx = -1;
	/**
	 * Stream settings kept separately for single view (used while m_SplitMode is 1) and for multi
	 * view; SaveListForHQ writes them as fields 9 to 12 of the site line.
	 */
	int		n_cur_single_qual = 0;
	int		n_cur_single_res = 0;
	int		n_cur_multi_qual = 0;
	int		n_cur_multi_res = 0;
	/**
	 * User-chosen settings that SetScreenHq restores when HQ is switched off: [0],[1] single
	 * res/quality, [2],[3] multi res/quality. They are all 0 until a config handler stores values.
	 */
	int[]	temp_cfg = new int[4];	
	
	/**
	 * Last value given to SendCmd_IFrame; 0 means the I-frame toggle is checked, 1 unchecked.
	 */
	int 		n_cur_i_frame = 0;
	/**
	 * Sent as the second byte of the I-frame packet; starts at 1 and is set to 0 after the live
	 * I-frame command in SetChNum and on return from playback.
	 */
	int 		n_cur_i_frame_pb = 1;
	
	static	PtzControl	PtzCtrl;
	static	Search	Search;			
	static	NetConfig	NetConfig;
	static	PushAlarmList	pushalarmlist;
	static	PushAlarmMsg	pushalarm_msg;
	static PlayView	m_PlayView;
	static live_conf_popup vConfPopup;	
	static LiveToolBar vLiveTool;
	
	static SingleView	m_SingleView;
	static SplitView		m_SplitView;
	
	static	SiteList		m_siteList;
	RelativeLayout	single_layout, multi_layout;
	ChFrame 		m_chfame;
	ChFrame 		m_chfame2;
	RelativeLayout.LayoutParams ctrl_params, ctrl_params_single, ctrl_params_multi, ctrl_sub_params;
	RelativeLayout.LayoutParams single_params;
	RelativeLayout.LayoutParams multi_params_v;
	RelativeLayout.LayoutParams multi_params_h;
	RelativeLayout 	ctrl_layout;
	/**
	 * get_diplay_ratio replaces both values with the screen sides divided by their common divisor,
	 * in the current orientation.
	 */
	int war = 9; // 가로 비율
	int har = 16; // 세로 비율
	int deviceWidth;
	int deviceHeight;
	char[] dd;
	float xAtDown;
	float xAtUp;
	
	/**
	 * Packet type codes and play sub-commands passed to SendPkt or placed in the first payload
	 * byte; the numbers are sent as they are.
	 */
	static final byte	MODE_LIVE = 0, MODE_PLAY = 1;
	static final byte	NET_CALENDAR = 50;
	static final byte	NET_GOP_DATA = 31;
	static final byte	NET_LIVE_AUDIO = 32;
	static final byte	NET_LIVE_AUDIO_CH = 64;
	static final byte	NET_LIVE_CH = 74;
	static final byte	NET_NEW_DATA = 61;
	static final byte	NET_PLAY_CTRL = 63;
	static final byte	NET_PLAY_POS = 55;
	static final byte	NET_PLAY_TIME = 23;
	static final byte	NET_PTZ = 65;
	static final byte	NET_STREAM_CONFIG = 66;
	static final byte	NET_STREAM_CONFIG2 = 107;
	static final byte	NET_STREAM_CONFIG4 = 117;
	static final byte	PLAY_DIR_BW = 1;
	static final byte	PLAY_DIR_FW = 0;
	static final byte	PLAY_PLAY = 30;
	static final byte	PLAY_TIME = 2;
	static final byte	PT_MODE = 5;
	static final byte	PT_PLAY = 7;
	static final byte	PT_PTZ = 24;
	static final byte	PT_SEARCH_CAL = 43;
	static final byte	PT_SEARCH_TIME = 14;
	/**
	 * Becomes 0 when the PTZ panel is opened and 1 when the network panel is opened;
	 * SetMainLiearInit resets it to 0.
	 */
	int		m_PtztoNet = 0;
	
	/**
	 * Set by onTrimMemory when the UI is hidden, so the next onResume clears the split view once;
	 * ExitClick resets it.
	 */
	boolean b_home_key_to_resume = false;

	/**
	 * Written from timer threads with the result of client_wh.Connect, set true by JniSendPktProc
	 * on a type-3 login packet, and cleared on disconnect. LiveNetButtonClick and
	 * LiveSearchButtonClick do nothing while it is false.
	 */
	boolean	m_connected = false;

	/**
	 * m_SplitMode 1 means single view; 4, 9 and 16 are multi grids. m_TopMargin is -1 until
	 * ResizeAll first measures the bars.
	 */
	int		m_SplitMode=4, m_TopMargin=-1;
	int		m_ChNum = 4;
	/**
	 * 0 while idle and 1 once a connection has been started; SiteListButtonClick opens the list in
	 * mode 0 and disconnects in mode 1.
	 */
	int		m_MainMode = 0;

	/**
	 * MODE_LIVE or MODE_PLAY; SetDvrMode tells the device only when this changes.
	 */
	int		m_DvrMode = 0;
	/**
	 * ShowImageWh renders playback frames only while this is 1.
	 */
	int		m_Active = 1;
	/**
	 * m_CurCh is the 1-based channel given to SelectChannel, 0 in multi view, and -1 after a
	 * disconnect from single view or 16-split paging. m_LastCh saves m_CurCh when playback starts.
	 */
	int		m_CurCh = 0, m_LastCh = 0;

	long	waiti = 0xFFFF;
	int		m_start_ch = 0;
	
	ArrayList<String> ListForMainStr;

	int		m_End = 0;
	int		draw_image_wait = 0;
	/**
	 * onCreate fills all 32 slots with 20x20 RGB_565 bitmaps.
	 */
	Bitmap[] bmp = new Bitmap[32];
	/**
	 * Last resolution and quality reported through SetStreamConfig; both start at 2.
	 */
	int		m_res = 2;
	int		m_quality = 2;
	
	/**
	 * Sends a 2-byte PT_MODE packet (byte 0 is the mode) only when the mode differs, so repeated
	 * calls with the same mode send nothing.
	 */
	public void SetDvrMode(int mode)
	{
		if (m_DvrMode != mode)
		{
			m_DvrMode = mode;
			byte[] buf = new byte[2];
			buf[0] = (byte) mode;
			SendPkt(PT_MODE, buf, 2);
		}
	}
	
	/**
	 * Runs on the UI thread after a login packet gives the channel count. It rebuilds the control
	 * layout, picks the grid size, enables split buttons in SetMainInit, then resends the stream
	 * and I-frame settings so the device matches the stored per-site values.
	 */
	public void SetChNum(int num)
	{
		Log.d("CH", "SetChNum >>>>>>>>>>>> " + num );	
		SetMainLiearInit();
		// Worked cases: 4 channels give a 4 grid, 8 give a 9 grid, 16 give a 16 grid, and 32 take
		// the else branch and also get a 16 grid.
		if(num < 32)
		{
			m_ChNum = num;
			m_SplitView.DoSplit(num == 8 ? 9 : num);
		}
		else //nvr 32 channel
		{
			m_ChNum = num;
			m_SplitView.DoSplit(16);
		}
		SetMainInit();
		
		// nPushCh is 1-based while the single view index is 0-based, so a push for channel 3
		// selects index 2. The flag is cleared so only the first SetChNum after a push jumps to
		// that channel.
		if(b_push_live)
		{
			m_Sel_Cur_Ch = nPushCh - 1;
			m_SingleView.SetChannel(nPushCh - 1);
			b_push_live = false;
		}		
		
		Log.d("BOOT Data", "SPLIT : " + m_SplitMode + " List : " + cur_idx);
		
		DoNetConfig();
		
		// The I-frame packet still carries the previous n_cur_i_frame_pb; the flag drops to 0 for
		// the commands after it.
		SendCmd_IFrame(n_cur_i_frame);
		n_cur_i_frame_pb = 0;
	}
	
	/**
	 * Copies the stored single or multi settings into the config panel widgets and sends them,
	 * choosing the panel and packet type by m_DvrSubModel.
	 */
	public void DoNetConfig()
	{
		byte[] 		buf = new byte[10];
		if(m_DvrSubModel == 2)
		{
			SeekBar		s1 = (SeekBar) NetConfig.findViewById(R.id.seekBar1);
			SeekBar		s2 = (SeekBar) NetConfig.findViewById(R.id.seekBar2);

			
			if( m_SplitMode == 1)
			{
				// setProgress clamps to the bar's range, and the packet is built from getProgress,
				// so a stored value above the bar's max goes out as the max.
				s1.setProgress(n_cur_single_res);
				s2.setProgress(n_cur_single_qual);
			}
			else
			{
				s1.setProgress(n_cur_multi_res);
				s2.setProgress(n_cur_multi_qual);
			}							
			
			buf[0] = (byte) s1.getProgress();
			buf[1] = (byte) s2.getProgress();
			SendPkt(NET_STREAM_CONFIG, buf, 10);	
			Log.d("DVR NET CONFIG", "SPLIT : " + m_SplitMode + " Data : " + buf[0] + "," + buf[1]);			
		}
		else
		{
			// Only zero versus non-zero matters here: a resolution of 0 selects the sub stream and
			// sends 0, any other value selects the main stream and sends 1.
			if( m_SplitMode == 1)
			{
				((CheckBox) NetConfig.findViewById(R.id.ck_sub_stream)).setChecked((n_cur_single_res == 0)?true:false);
				((CheckBox) NetConfig.findViewById(R.id.ck_main_stream)).setChecked((n_cur_single_res != 0)?true:false);
				buf[0] = (byte) ((n_cur_single_res == 0 )? 0 : 1);
			}
			else
			{
				((CheckBox) NetConfig.findViewById(R.id.ck_sub_stream)).setChecked((n_cur_multi_res == 0)?true:false);
				((CheckBox) NetConfig.findViewById(R.id.ck_main_stream)).setChecked((n_cur_multi_res != 0)?true:false);
				buf[0] = (byte) ((n_cur_multi_res == 0 )? 0 : 1);
			}
			SendPkt(NET_STREAM_CONFIG2, buf, 10);			
			
		}
	}
	
	public int GetChNum() { return m_ChNum; }
	public int GetCurCh() { return m_CurCh; }
	/**
	 * Takes a 0-based channel and stores and sends it 1-based; Change_16_Multi passes -1, which
	 * becomes 0, the same channel value the multi paths send.
	 */
	public void SetCurChannel(int ch)
	{	
		Log.d("CH", "SetCurChannel >>>>>>>>>>>> " + ch);
		m_CurCh = ch+1;
		client_wh.SelectChannel(ch+1);
		waiti = 0xFFFF;
	}
	
	/**
	 * Hands this activity to the client; it does nothing until onCreate has created client_wh.
	 */
	public void cc()
	{
		if(client_wh != null)
		{
			client_wh.cc(this);
		}
	}	

	/**
	 * Acts only when the split size really changes, so calling it with the current mode leaves the
	 * layouts and the selected channel alone.
	 */
	public void SetSplitMode(int split)
	{	 
		Log.d("Main", "Dev Split Before " + m_SplitMode);
		
		// Controls are moved between the single and multi layouts only in landscape (gLandScape 0).
		// In portrait SetLandscapeInit has taken them out of both.
		if( split != m_SplitMode )
		{
			m_SplitMode = split;
			if(gLandScape == 0)
			{
				single_layout.removeView(vLiveTool);
				single_layout.removeView(vConfPopup);
				single_layout.removeView(PtzCtrl);
				single_layout.removeView(NetConfig);			
				multi_layout.removeView(vConfPopup);
				multi_layout.removeView(vLiveTool);
				multi_layout.removeView(PtzCtrl);
				multi_layout.removeView(NetConfig);
			}
			
			// Going to single view takes the split view's current 0-based channel, shows it and
			// selects it on the device as ch+1; for example, split channel 5 becomes m_CurCh 6.
			if( split == 1 )
			{
				SetSplitIconState(1);
				if(gLandScape == 0)
				{
					single_layout.addView(vLiveTool);
					single_layout.addView(vConfPopup);
					single_layout.addView(PtzCtrl);
					single_layout.addView(NetConfig);
				}
				int ch = m_SplitView.GetCurCh();
				m_SingleView.SetChannel( ch );
				m_SingleView.Clear();
				m_CurCh = ch+1;
				client_wh.SelectChannel(m_CurCh);
				
			}
			else
			{
				// Going back to multi view selects channel 0 on the device and highlights the
				// remembered grid size.
				SetSplitIconState(m_old_split_mode);
				if(gLandScape == 0)
				{
					multi_layout.addView(vLiveTool);
					multi_layout.addView(vConfPopup);
					multi_layout.addView(PtzCtrl);
					multi_layout.addView(NetConfig);
				}
				m_CurCh = 0;
				client_wh.SelectChannel(0);
			}

			// waiti is reset on each split change, as SetCurChannel and the playback exits also
			// do.
			waiti = 0xFFFF;
		}
		Log.d("Main", "Dev Split after " + m_SplitMode + " , " + m_CurCh + " , " + m_Sel_Cur_Ch);
	}
	
	@Override
	public boolean onDown(MotionEvent e) { return false; }

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { Log.d("long", "long");}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	
	/**
	 * Portrait maps to SetLandscapeInit(1) and landscape to SetLandscapeInit(0); any other
	 * orientation value leaves the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			Log.d("conf", "=== Configuration.ORIENTATION_PORTRAIT !!! ===");
			
			SetLandscapeInit(1);
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			Log.d("conf", "=== Configuration.ORIENTATION_LANDSCAPE !!! ===");
			
			SetLandscapeInit(0);	

		}

	}
	/**
	 * Playback state for DoAudio: overallBytes counts bytes written so far, and started flips once
	 * when play() is first called.
	 */
	AudioTrack player;
	int minBufferSize;
	int overallBytes = 0;
	boolean started;
	
	
	static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	
	/**
	 * Writes the low 32 bits of l into b[0..3], most significant byte first; 300 becomes 00 00 01
	 * 2C. b must hold at least 4 bytes.
	 */
	void net_long_to_byte(long l, byte[] b)
	{    
		b[0] = (byte) ((l >> 24) & 0xFF); 
		b[1] = (byte) ((l >> 16) & 0xFF);    
		b[2] = (byte) ((l >> 8 ) & 0xFF);    
		b[3] = (byte) ((l >> 0 ) & 0xFF);    
	}

	/**
	 * The same 32 bits, least significant byte first; 300 becomes 2C 01 00 00.
	 */
	void long_to_byte(long l, byte[] b)
	{    
		b[3] = (byte) ((l >> 24) & 0xFF); 
		b[2] = (byte) ((l >> 16) & 0xFF);    
		b[1] = (byte) ((l >> 8 ) & 0xFF);    
		b[0] = (byte) ((l >> 0 ) & 0xFF);    
	}

	public static String encode(String unicode) throws Exception {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < unicode.length(); i++) {
			if (unicode.charAt(i) == ' ') {
				str.append(" ");
			} else {
				str.append("\\u"); // 접두문자
				str.append(Integer.toHexString(unicode.charAt(i)));
			}
		}
		return str.toString();
	}
	/**
	 * Gathers the push-enabled sites from AnViewer.lst into JSON with this device's push token and
	 * sends it to the push server. It returns 1 only when a reply with data arrives; otherwise it
	 * returns 0. It blocks the calling thread for the connect (up to 3 s) and the reply polling
	 * (about 2 s).
	 */
	public char SendPushAlarmInfo() {
		char ok = 0;			
		

		if(regId == "")
			return ok;
		try
		{
			JSONObject	json = new JSONObject();
			JSONArray	jsona = new JSONArray();			

			FileInputStream 	fi;							
			fi = 	openFileInput("AnViewer.lst");
			FileReader 		fr = new FileReader(fi.getFD());
			BufferedReader	in = new BufferedReader(fr);		
			String s;					
			int cnt = 0;
			while (true) 
			{
				s = in.readLine();
				if (s == null)
					break;
				// Site line fields used here: 0 is the name, 6 the push flag ("true" to include)
				// and 7 the recorder address sent as DVRMacAddress. A line with fewer than 8
				// fields throws an index exception, which escapes the inner JSONException catch
				// and ends the whole method with 0.
				String[] str = s.split(",");    			

				Log.d("file", s);
				Log.d("PUSH FLAG : ", str[6] );
				
				try 
				{
					if(str[6].equals("true") && (str[7].length() > 0 || str[7].equals("null") ) )
					{
						JSONObject obj = new JSONObject();
						obj.put("DVRMacAddress", str[7]);					
						obj.put("DVRName", str[0]);		
						jsona.put(obj);
						cnt++;
					}					
				} catch (JSONException e) {
				}		

			} 
			in.close();
			fr.close();
			fi.close();
			
			if(cnt >= 0 )
			{
				Log.d("PUSH SAVE START", "============== ");
				
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String deviceid = tm.getDeviceId();
				
				Log.d("Device ID", "" + deviceid );
				json.put("Opcode", 0x10000);
				json.put("DeviceType", 3);
				// Localization is 1 only for the exact locale string ko_KR and 2 for any other
				// locale, including plain "ko".
				if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
					json.put("Localization", 1);
				else
					json.put("Localization", 2);
						
				json.put("TokenSize", regId.length());	
				json.put("Token", regId);
				json.put("MacAddress", deviceid);			
				json.put("DVRCount", cnt);
				json.put("DVRInfoList", jsona);			
				
				Log.d("=============", "DVRCount : " + cnt);
				
				String host = "push.server.example";
				int port = 6602;
				
				InetSocketAddress endpoint = new InetSocketAddress(host, port);
				Socket sock = new Socket();
								
				try 
				{	
					sock.connect(endpoint, 3 * 1000);						
					if(sock.isConnected())
					{
						String ss = json.toString();					
						
						int ss_len  = ss.getBytes("utf-8").length;
						Log.d("tt", "Send : " + ss_len);
						
						// 4-byte big-endian length prefix followed by the JSON body
						byte[] s_buf = new byte[4]; 		
						net_long_to_byte(ss_len, s_buf);

						sock.getOutputStream().write(s_buf);
						sock.getOutputStream().write(ss.getBytes("utf-8"));	
						
						int len = 0;
						byte[] r_buf = new byte[100];					
						int i;
						// Polls up to 10 times, 200 ms apart, and takes a single read of at most
						// 100 bytes as soon as any data is available.
						for(i = 0; i < 10; i++)
						{
							if(sock.getInputStream().available() > 0)
							{
								Log.d("tt", "recv");
								len = sock.getInputStream().read(r_buf);
								break;
							}
							else
							{
								Log.d("tt", "waiting..." + sock.isConnected());
								try { Thread.sleep(200, 0); } catch(Exception e) {}
							}
						}			
						Log.d("tt", "recv : " + len + " - " + String.format("%02X %02X %02X %02X %02X %02X", r_buf[0], r_buf[1], r_buf[2], r_buf[3], r_buf[4], r_buf[5]));
						// The first 4 reply bytes are skipped and the rest decoded with the
						// default charset; a reply of 1 to 3 bytes gives a negative array size,
						// whose exception the outer catch turns into a return of 0.
						if(len > 0)
						{
							byte[] dst = new byte[len - 4];					
							System.arraycopy(r_buf, 4, dst, 0, len - 4);
														
							String str = new String(dst);		
							Log.d("tt", str);
							ok = 1;	
						}
					}
					else
					{
						Log.d("tt", "Connect Fail : DVRCount " + cnt);
					}
					
					sock.shutdownInput();
					sock.shutdownOutput();
					sock.close();
					
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					Log.d("tt", "recv err : " + e.getMessage());
					try { sock.close(); } catch (IOException e2) {}
				}
				
			}

		} catch (Exception e) {
		}
		return ok;
	}

	public void get_system_info() {

		int version = Build.VERSION.SDK_INT;
		
		if(version >= Build.VERSION_CODES.LOLLIPOP)
		{
			b_hw_gpu_use = true;
			// get_ram_size truncates to whole gigabytes, so a device under 1 GB reports 0 here.
			if(get_ram_size() < 1)
				b_hw_gpu_use = false;							
		}
		else
			b_hw_gpu_use = false;
		b_hw_gpu_use = true;
		
		Log.e("SYS INFO", "Ver: " + version + ", Ram: " + get_ram_size() + ", Flag: " + b_hw_gpu_use);
		
	}

	/**
	 * Reduces the screen size to its simplest width:height ratio, in the current orientation.
	 */
	public void get_diplay_ratio() {

		DisplayMetrics disp = new DisplayMetrics();

		int w, h;
		
		getWindowManager().getDefaultDisplay().getMetrics(disp);
		int rwidth = disp.widthPixels;
		int rheight = disp.heightPixels;

		if(rwidth < rheight)
		{
			w = rwidth;
			h = rheight;
		}
		else
		{
			w = rheight;
			h = rwidth;
		}

		// greatest common divisor of the screen sides
		int temp;
		// Worked example for 1080x1920: the remainders run 1080, 840, 240, 120, 0, giving a
		// divisor of 120, so war = 9 and har = 16 in portrait (16 and 9 in landscape).
		while(w % h != 0 ) 
		{
			temp = w % h;
			w = h;
			h = temp;
		}
		int gcd = h;

		war = rwidth / gcd;
		har = rheight / gcd;
		Log.e("DIPLAY", "Ratio" + har + " x " + war);
	}

	// total RAM in GB, read from the first line of /proc/meminfo
	private static int get_ram_size()
	{
		double totRam = 0;
		RandomAccessFile reader = null;
		String load = null;
		try 
		{
			reader = new RandomAccessFile("/proc/meminfo","r");
			load = reader.readLine();

			// The last digit run on the line is kept and read as kilobytes, then divided by
			// 1048576; 3,900,000 kB gives 3.72, returned as 3. An IOException returns 0.
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);
			}
			reader.close();
			totRam = Double.parseDouble(value);
			double gb = totRam / 1048576.0;

			return (int)gb;
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Push registration token; it stays empty until GCMRegistrar has a stored registration.
	 */
	static String regId = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		get_system_info();
		Log.d("LOC", Locale.getDefault().toString());
		get_diplay_ratio();
		Log.d("==============", "11");
		
		
		GCMRegistrar.checkDevice(this);
		Log.d("==============", "22");
		GCMRegistrar.checkManifest(this);
		Log.d("==============", "33");
		regId = GCMRegistrar.getRegistrationId(this);

		// With no stored registration id, a registration request is started with SENDER_ID; regId
		// stays empty for the rest of this call.
		if ("".equals(regId)) {
			GCMRegistrar.register(this, SENDER_ID);
		}

		Log.d("==============", "regId length : " + regId.length()); 
		
		viewer = this;
		model_type = getString(R.string.model_type);
		app_name = getString(R.string.app_name);
		
		if(from_flag == 1)
		{
			Intent intent = new Intent(this, PushAlarmList.class);
			startActivityForResult(intent, 10);					
		}
		else
		{	
			startActivity(new Intent(this, SplashActivity.class));
			// startActivity returns at once; the sleep then pauses this thread for 1 s before the
			// main layout is built.
			try {Thread.sleep(1000, 0); } catch(Exception e){}			
		}

		for (int i = 0; i < 32; i++) {
			bmp[i] = Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		deviceWidth = displayMetrics.widthPixels;
		deviceHeight = displayMetrics.heightPixels;
		Log.d("res", deviceWidth + "," + deviceHeight + "," + displayMetrics.densityDpi);

		// requestWindowFeature has to be called before setContentView, or the platform throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {Thread.sleep(300); } catch(Exception e) {	}

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Package", e.getMessage());
		}
		String appVersion = pi.versionName;

		((TextView) this.findViewById(R.id.text_version)).setText("V" + appVersion);

		NetConfig	=	new NetConfig(this);
		PtzCtrl	=	new PtzControl(this);
		vLiveTool = new LiveToolBar(this);
		vConfPopup = new live_conf_popup(this);

		overallBytes = 0;
		started = false;

		// Playback is 8 kHz mono 16-bit PCM with a buffer six times the platform minimum; DoAudio
		// begins playing after more than minBufferSize bytes have been written.
		minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,	AudioFormat.ENCODING_PCM_16BIT);

		player = new AudioTrack(
				AudioManager.STREAM_MUSIC, 8000, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
				minBufferSize * 6,
				AudioTrack.MODE_STREAM);
		

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The recorder uses the same 8 kHz mono 16-bit format, with a 10240-byte buffer
		// (BUFFER_SIZE).
		createAudioRecord();
		

		float vol = AudioTrack.getMaxVolume();
		player.setStereoVolume(vol, vol);
		Log.d("Volume", "volume : " + vol);

		
		m_SplitView = new SplitView(this);
		m_SingleView = new SingleView(this);

		// The client is created with this activity and registered through cc before any layout
		// code can send packets through it.
		client_wh	=	new MyClientWh(this);
		cc();

		Log.d("START", "RESOLUTION : " + deviceWidth + " x " + deviceHeight);

		
		// Single view starts hidden (GONE); the multi layout starts with a 16 grid until SetChNum
		// picks the real size.
		single_layout		=	(RelativeLayout) findViewById(R.id.linearLayout11);
		single_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);		
		single_layout.addView(m_SingleView, single_params);
		single_layout.setVisibility(View.GONE);
		
		multi_layout =(RelativeLayout) findViewById(R.id.linearLayout12);
		multi_params_v = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		multi_params_h = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		m_CurCh = 0;
		multi_split_seq = 1;
		multi_layout.addView(m_SplitView, multi_params_h);
		m_SplitView.DoSplit(16);
		
		// Heights read before the first layout pass can be 0, so ResizeAll runs again in the
		// runnable posted 500 ms later.
		ResizeAll();
		SetMainMode(0);
		
		Log.d("START", "Multi : "
				+ multi_layout.getWidth()  + " x " + multi_layout.getHeight());

		new Handler().postDelayed(new Runnable() 
				{

			@Override
			public void run() 
			{
				// onDestroy sets m_End to 1, so a runnable that fires after the activity is
				// destroyed does nothing.
				if(m_End == 0)
				{
					Log.d("SYS", "resize");
					ResizeAll();
					if(getIntent().getExtras() != null)
					{
						// The launching intent may carry a site line as "data": field 1 is the
						// host, 2 the port, 3 the user, 4 the password, and 8 the p2p flag when
						// present. Connect runs 600 ms later on a Timer thread instead of the UI
						// thread.
						String data_str = getIntent().getExtras().getString("data");
						if(data_str != null && data_str.length() > 0)
						{
							final String[] str = data_str.split(",");
							nP2p = 0;
							if(str.length >= 9)
								nP2p =  str[8].equals("true") ? 1 : 0;
							SetMainMode(1);
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									Log.d("tt", "connecting.....");
									m_connected = client_wh.Connect(str[1], Integer.parseInt(str[2]),str[3], str[4], nP2p);
								}
							}
							, 600);															
						}
					}
					SetMainLiearInit();					
				}
			}
		}, 500);

		// Live List
		mLiveList = new ArrayList<live_list_item>();
		dvr_list_buf = new ArrayList<String>();
	    lv_list = (ListView) findViewById(R.id.list_live);
	    // The adapter shares mLiveList, so rows rebuilt by get_live_dvr_list show after the
	    // adapter is notified in refresh_live_list.
	    lv_adt = new LiveListBaseAdapter(this, mLiveList);
	    lv_list.setAdapter(lv_adt);
	    
	    Log.d("Normal Connect : ", "Dev Test connect In List " + m_ChNum + m_SplitMode + m_DvrMode);
	    

	}

	/**
	 * In live mode, page 0 shows the single view and any other page shows the multi view with the
	 * remembered grid; the new view's stream settings then go out through DoNetConfig. In play
	 * mode the page number is passed to PlayView as its split size.
	 */
	public void SetPage(int page) 
	{

		if(m_DvrMode == MODE_LIVE)
		{
			ResizeAll();
			if (page == 0) 
			{
				((RelativeLayout) findViewById(R.id.linearLayout11)).setVisibility(View.VISIBLE);					
				((RelativeLayout) findViewById(R.id.linearLayout12)).setVisibility(View.GONE);					
				SetSplitMode(1);		
				
				// 하나 클릭 했을때 화질을 High Stream으로 변경
				if (g_h4_model == 1)
				{
					byte[] 		buf = new byte[10];
					buf[0] = 1;
					buf[1] = 1;
					SendPkt(NET_STREAM_CONFIG4, buf, 10);
				}
				

			} 
			else 
			{
				((RelativeLayout) findViewById(R.id.linearLayout11)).setVisibility(View.GONE);					
				((RelativeLayout) findViewById(R.id.linearLayout12)).setVisibility(View.VISIBLE);					
				SetSplitMode( m_old_split_mode);
			}
			
			DoNetConfig();
		}
		else
		{				
			Log.d("SetPage", "Split " + m_SplitMode );
			m_PlayView.setPlaySplitMode(page);
		}
	}

	/**
	 * Splits the screen between the bars and the video in portrait; in landscape the bars are
	 * hidden and the views get the full height.
	 */
	public void ResizeAll() {

		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		deviceWidth = displayMetrics.widthPixels;
		deviceHeight = displayMetrics.heightPixels;

		
		// The first call caches the bar heights; the portrait branch measures them again on every
		// call.
		if( m_TopMargin == -1)
		{
			int nBottom = ((LinearLayout) findViewById(R.id.linearLayout1)).getHeight() + ((LinearLayout) findViewById(R.id.Linear_tap_line)).getHeight();
			m_TopMargin = ((LinearLayout) findViewById(R.id.linear_splite)).getHeight() + nBottom;
		}
		
		// 가로 분활 주기
		if(deviceWidth > deviceHeight)
		{	
			((LinearLayout) findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.Linear_tap_line)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.linear_splite)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.linear_botton)).setVisibility(View.GONE);
			main_mg = 0;
			
		}
		// 세로 분활 주기
		else
		{
			((LinearLayout) findViewById(R.id.linearLayout1)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.Linear_tap_line)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.linear_splite)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.linear_botton)).setVisibility(View.VISIBLE);
			
			int nBottom = ((LinearLayout) findViewById(R.id.linearLayout1)).getHeight() + ((LinearLayout) findViewById(R.id.Linear_tap_line)).getHeight();
			m_TopMargin = ((LinearLayout) findViewById(R.id.linear_splite)).getHeight() + nBottom;
			int nSplit_Bar = m_TopMargin + ((LinearLayout) findViewById(R.id.linear_botton)).getHeight();
			// Worked example: height 1920 with bars totalling 400 gives main_mg = (1920-400)/2 +
			// 400 = 1160, leaving 760 px for the views.
			main_mg = (deviceHeight - nSplit_Bar)/ 2 + nSplit_Bar;
					
		}
		
		m_SingleView.ResizeAll(deviceWidth, deviceHeight - main_mg );
		m_SplitView.ResizeAll(deviceWidth, deviceHeight - main_mg);
		
		Log.d("MainInit", "Multi Size : " + multi_layout.getWidth() + " + " + multi_layout.getHeight());
	}
	
	// type == 0 => Landscape
	// type == 1 => Portrait
	
	void SetLandscapeInit(int type)
	{				
		
		NetConfig.setVisibility(View.INVISIBLE);
		PtzCtrl.setVisibility(View.INVISIBLE);				
		vLiveTool.setVisibility(View.INVISIBLE);
		vConfPopup.setVisibility(View.INVISIBLE);		
		
		
		ctrl_layout.removeView(PtzCtrl);
		ctrl_layout.removeView(NetConfig);
		single_layout.removeView(vLiveTool);
		single_layout.removeView(vConfPopup);
		
		single_layout.removeView(PtzCtrl);
		single_layout.removeView(NetConfig);
		multi_layout.removeView(vLiveTool);
		multi_layout.removeView(PtzCtrl);
		multi_layout.removeView(NetConfig);
		multi_layout.removeView(vConfPopup);

		// The split view comes back with orientation-specific params: multi_params_h fills the
		// parent in landscape, and multi_params_v wraps its height in portrait.
		multi_layout.removeView(m_SplitView);
		
		((LinearLayout)vLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.INVISIBLE);
		((ImageButton) vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.INVISIBLE);

		if(m_DvrSubModel == 2)
		{
			((TextView)NetConfig.findViewById(R.id.net_config_title)).setVisibility((type == 0) ? View.VISIBLE : View.INVISIBLE);
			((ImageButton) NetConfig.findViewById(R.id.ImgNetExit)).setVisibility( (type == 0) ? View.VISIBLE : View.INVISIBLE );
		}
		
		((ImageButton) NetConfig.findViewById(R.id.ImgNetClose)).setVisibility( (type == 0) ? View.VISIBLE : View.INVISIBLE );
		((TextView)PtzCtrl.findViewById(R.id.TextView04)).setVisibility( (type == 0) ? View.VISIBLE : View.INVISIBLE );
		((ImageButton) PtzCtrl.findViewById(R.id.ImgPtzClose)).setVisibility( (type == 0) ? View.VISIBLE : View.INVISIBLE );
		
		// In landscape the panels join whichever layout shows the current split and ctrl_layout is
		// hidden. In portrait ctrl_layout is shown, and PTZ and NetConfig are added to it only
		// when LivePtzButtonClick or LiveNetButtonClick opens them.
		if(type == 0)
		{
			
			multi_layout.addView(m_SplitView, multi_params_h);
			ctrl_layout.setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
			((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);
			
			ctrl_sub_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ctrl_sub_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			ctrl_sub_params.addRule(RelativeLayout.CENTER_VERTICAL);
					
			if(m_SplitMode != 1)
			{
				multi_layout.addView(vLiveTool);
				multi_layout.addView(PtzCtrl);
				multi_layout.addView(NetConfig);
				multi_layout.addView(vConfPopup);
				m_SplitView.Clear();
			}
			else
			{
				single_layout.addView(vLiveTool);
				single_layout.addView(PtzCtrl);
				single_layout.addView(NetConfig);
				single_layout.addView(vConfPopup);
				m_SingleView.Clear();
			}						
				
			Log.d("MAIN", "LIVE TOOL ICON VIEW >> " + type);	
			
			vLiveTool.setVisibility(View.VISIBLE);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.VISIBLE);
			NetConfig.setLayoutParams(ctrl_sub_params);
			PtzCtrl.setLayoutParams(ctrl_sub_params);						
			
		}
		else
		{
			multi_layout.addView(m_SplitView, multi_params_v);
			ctrl_layout.setVisibility(View.VISIBLE);			
		}	
		
		// SetSplitMode and onKeyDown read gLandScape to decide where the panels live and whether
		// back closes them.
		gLandScape = type;		
		ResizeAll();
		m_SplitView.DoSplit(m_old_split_mode); 
	}
		
	
	
	/**
	 * Rebuilds the portrait control area at the bottom and takes PTZ and NetConfig out of every
	 * layout, so a later portrait open re-adds them to ctrl_layout.
	 */
	public void SetMainLiearInit()
	{
		// The panel area is half the screen minus the bottom bar and 40 px; with 1920 px and a 150
		// px bar that is 960 - 190 = 770.
		ctr_height = (deviceHeight / 2) - ((((LinearLayout) findViewById(R.id.linear_botton)).getHeight()) + 40) ;				

		ctrl_layout	=	(RelativeLayout) findViewById(R.id.Linear_ctrl_pop);									
		ctrl_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, ctr_height );				
		ctrl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ctrl_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		ctrl_layout.setLayoutParams(ctrl_params);			
		ctrl_layout.setGravity(Gravity.CENTER);
		multi_layout.removeView(PtzCtrl);
		multi_layout.removeView(NetConfig);

		single_layout.removeView(PtzCtrl);
		single_layout.removeView(NetConfig);
		ctrl_layout		.removeView(PtzCtrl);		
		ctrl_layout		.removeView(NetConfig);
		m_PtztoNet = 0;
				
		// The toolbar gets a 300 px wide, full-height slot centred vertically.
		ctrl_params_multi = new RelativeLayout.LayoutParams(300, RelativeLayout.LayoutParams.FILL_PARENT);
		ctrl_params_multi.addRule(RelativeLayout.CENTER_VERTICAL);		
		vLiveTool.setLayoutParams(ctrl_params_multi);
				
		((TextView)PtzCtrl.findViewById(R.id.TextView04)).setVisibility(View.INVISIBLE);
		((ImageButton) PtzCtrl.findViewById(R.id.ImgPtzClose)).setVisibility(View.INVISIBLE);
		
		if(m_DvrSubModel == 2)
		{
		((TextView)NetConfig.findViewById(R.id.net_config_title)).setVisibility(View.INVISIBLE);
		((ImageButton) NetConfig.findViewById(R.id.ImgNetExit)).setVisibility(View.INVISIBLE);
		}
		
		((ImageButton) NetConfig.findViewById(R.id.ImgNetClose)).setVisibility(View.INVISIBLE);

		Log.d("MainInit", "Ctrl Size : " + ctrl_layout.getWidth() + " + " + ctrl_layout.getHeight());
		// Sideways, the controls go back where a turn puts them, as this took the panels. It also
		// runs from a connect and from the call that DisconnectClick posts for a second later.
		if(gLandScape == 0)
			SetLandscapeInit(0);
	}
	
	public void AddPopup(int type, int split)
	{
	}

	/**
	 * Chooses the NetConfig sub-panel for the model and enables the split buttons by channel
	 * count: 4 allows neither 9 nor 16, 8 allows 9 only, and 16 or more allows both. Any other
	 * count leaves the buttons as they were.
	 */
	void SetMainInit() {

		
		ListForMainStr = new ArrayList<String>();
		
		if(m_DvrSubModel == 2)
		{
			((RelativeLayout)NetConfig.findViewById(R.id.Relayout_Normal)).setVisibility(View.VISIBLE);
			((RelativeLayout)NetConfig.findViewById(R.id.ReLayout_nvr)).setVisibility(View.INVISIBLE);
		}
		else
		{
			((RelativeLayout)NetConfig.findViewById(R.id.Relayout_Normal)).setVisibility(View.INVISIBLE);
			((RelativeLayout)NetConfig.findViewById(R.id.ReLayout_nvr)).setVisibility(View.VISIBLE);
		}
		
		if(m_ChNum == 4)
		{
			((ImageButton)findViewById(R.id.split_16)).setEnabled(false);
			((ImageButton)findViewById(R.id.split_9)).setEnabled(false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_16)).setEnabled(false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_9)).setEnabled(false);
		}
		else if(m_ChNum == 8)
		{
			((ImageButton)findViewById(R.id.split_16)).setEnabled(false);
			((ImageButton)findViewById(R.id.split_9)).setEnabled(true);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_16)).setEnabled(false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_9)).setEnabled(true);
		}
		else if(m_ChNum >= 16)
		{
			((ImageButton)findViewById(R.id.split_9)).setEnabled(true);
			((ImageButton)findViewById(R.id.split_16)).setEnabled(true);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_16)).setEnabled(true);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_9)).setEnabled(true);
		}
		
		// These reset mute on, HQ off and mic off; the HQ call also sends NET_STREAM_CONFIG4, so
		// client_wh must already exist.
		setLivefunc(0, true); // mute
		setLivefunc(1, false);// hq
		setLivefunc(2, false);// mic	
	}

	@Override
	public void onDestroy()
	{
		// m_End is set first so the delayed startup runnable skips its work.
		m_End = 1;
		Log.d("SYS", "end1");
		super.onDestroy();
		client_wh.Disconnect();
		Log.d("SYS", "end2");
		DecodeFunc(0, 0, 0, null, null, 0, 0, 0, 0);
		player.flush();
		player.stop();
		player.release();
		player = null;
		// Clearing b_audio_mic ends the recording thread's loop at its next check before the
		// recorder is released.
		b_audio_mic = false;
		audioRecord.release();
		try {
			Log.d("SYS", "end3");
		} catch (Exception e) {}
	}

	public void Clear()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Posts to the UI thread so status callbacks and timer threads can call it.
	 */
	public void SetText(final String str)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.textViewMsg)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				TextView v = (TextView) findViewById(R.id.textViewMsg);
				v.setText(str);
			}
		});
	}

	public void SetText2(final String str)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.textViewMsg2)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				TextView v = (TextView) findViewById(R.id.textViewMsg2);
				v.setText(str);
			}
		});
	}

	/**
	 * visibility is a View constant; the call has an effect only when hardware decoding is on.
	 */
	public void hw_single_cover(final int visibility)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(b_hw_gpu_use)
				{
					Log.d("PB", "Single Cover " + visibility);
					m_SingleView.m_ch_hw.m_ImgCover.setVisibility(visibility);
				}
			}
		});
	}

	public void send_single_title(final int ch, final int[] dt)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(b_hw_gpu_use)
				{
					m_SingleView.m_ch_hw.single_title_info(ch, dt);
				}
			}
		});
	}

	/**
	 * Frames go to the single view while m_SplitMode is 1 and to the split view otherwise.
	 */
	public void draw_image(Bitmap bitmap, int ch, int[] dt)
	{
		if(m_SplitMode == 1)
			m_SingleView.draw_image(bitmap, ch, dt);
		else
			m_SplitView.draw_image(bitmap, ch, dt);
	}

	/**
	 * Titles come from the static connect_* fields, which do_disconnect_list fills; the mode is
	 * kept for SiteListButtonClick.
	 */
	public void SetMainMode(int mode)
	{
		m_MainMode = mode;
		((TextView) findViewById(R.id.text_title_main)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		((TextView) findViewById(R.id.text_title_main)).setText("\t" + connect_name);
		((TextView) findViewById(R.id.text_title_sub)).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		((TextView) findViewById(R.id.text_title_sub)).setText("\t" + connect_user + "," + connect_web_port);
	}

	/**
	 * Sends a 5-byte PT_PLAY packet: PLAY_PLAY, the active flag, then three zero bytes;
	 * SetPlayActive fills those with fast, slow and direction.
	 */
	public void SetLiveActive(int active)
	{
		byte[] buf = new byte[5];
		buf[0] = PLAY_PLAY;
		buf[1] = (byte) active;
		SendPkt(PT_PLAY, buf, 5);
		m_Active = active;
	}

	/**
	 * Only the local flag changes; no packet is sent.
	 */
	public void SetActive(int active)
	{
		m_Active = active;
	}

	public void SetPlayActive(byte active, byte fast, byte slow, byte dir)
	{
		byte[] buf = {PLAY_PLAY, active, fast, slow, dir};
		SendPkt(PT_PLAY, buf, 5);
		m_Active = active;
	}

	/**
	 * Dispatches on the "cmd" extra that the started screens return; the request code is not used
	 * to choose a branch. A null intent returns without any change.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent == null)
		{
			Log.d("Main", "Intent null");
			return;
		}

		String cmd = intent.getExtras().getString("cmd");
		if(cmd.equals("connect"))
		{
			// Site line fields: 1 host, 2 port, 3 user, 4 password, 5 web port, 8 p2p flag.
			// Connect runs 100 ms later on a Timer thread and stores its result in m_connected.
			final String[] str = intent.getExtras().getString("data").split(",");
			nP2p = 0;
			if(str.length >= 9)
				nP2p = str[8].equals("true") ? 1 : 0;
			SetMainMode(1);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("tt", "connecting....." + nP2p);
					m_connected = client_wh.Connect(str[1], Integer.parseInt(str[2]), str[3], str[4], nP2p);
				}
			}, 100);
		}
		else if(cmd.equals("menu"))
		{
			String[] str = intent.getExtras().getString("data").split(",");
			nP2p = 0;
			if(str.length >= 9)
				nP2p = str[8].equals("true") ? 1 : 0;
			int http_port = Integer.parseInt(str[5]);
			String url = "http://" + str[1] + ":" + http_port;
			Intent clsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(clsIntent);
		}
		else if(cmd.equals("quick"))
		{
			Log.d("Main", "Quick Connection");
			Log.d("tt", "connecting");
			// The seven slots line up with the site line layout, so str[1] to str[4] feed Connect
			// exactly as in the other branches.
			final String[] str = new String[7];
			str[1] = intent.getExtras().getString("HostName");
			str[2] = intent.getExtras().getString("PortNum");
			str[3] = intent.getExtras().getString("UserId");
			str[4] = intent.getExtras().getString("Password");
			str[5] = intent.getExtras().getString("IpServer");
			intent.getExtras().getInt("ConnectType", 0);
			nP2p = 0;
			SetMainMode(1);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("tt", "connecting.....");
					Log.d("MAIN CONNECT 11 ", "DATA : " + str[1] + " , " + str[2] + " , " + str[3] + " , " + nP2p);
					m_connected = client_wh.Connect(str[1], Integer.parseInt(str[2]), str[3], str[4], nP2p);
					Log.d("MAIN CONNECT 22", "DATA : " + str[1] + " , " + str[2] + " , " + str[3] + " , " + nP2p);
				}
			}, 100);
		}
		else if(cmd.equals("push_live"))
		{
			final String[] str = intent.getExtras().getString("data").split(",");
			nP2p = 0;
			if(str.length >= 9)
				nP2p = str[8].equals("true") ? 1 : 0;
			Log.d("Main", "PUSH LIVE");
			SetMainMode(1);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Log.d("tt", "connecting.....");
					m_connected = client_wh.Connect(str[1], Integer.parseInt(str[2]), str[3], str[4], nP2p);
				}
			}, 100);
		}
		else if(cmd.equals("pushpb"))
		{
			nP2p = 0;
			Log.d("Main", "PUSH PLAY");
			SetMainMode(1);
			PushAlarmPlay();
		}
		else if(cmd.equals("pb_exit"))
		{
			SetDvrMode(MODE_LIVE);
			SetLiveActive(1);
			SetMainMode(1);
			int split = m_SplitMode;
			n_cur_i_frame_pb = 0;
			if(split == 1)
			{
				if(m_ChNum == 4)
					m_old_split_mode = 4;
				else if(m_ChNum == 8)
					m_old_split_mode = 9;
				else if(m_ChNum >= 16)
					m_old_split_mode = 16;
				SetPage(1);
			}
			else
			{
				m_CurCh = 0;
				client_wh.SelectChannel(0);
			}
			SendCmd_IFrame(n_cur_i_frame);
			n_cur_i_frame_pb = 0;
			waiti = 0xFFFF;
			DisconnectClick(findViewById(R.id.buttonClose));
		}
		else
		{
			SetDvrMode(MODE_LIVE);
			SetLiveActive(1);
			SetMainMode(1);
			int split = m_SplitMode;
			if(m_ChNum == 4)
				m_old_split_mode = 4;
			else if(m_ChNum == 8)
				m_old_split_mode = 9;
			else if(m_ChNum >= 16)
				m_old_split_mode = 16;
			if(split == 1)
			{
				SetPage(1);
			}
			else
			{
				m_CurCh = 0;
				multi_split_seq = 1;
				if(m_ChNum < 32)
					m_SplitView.DoSplit(m_ChNum == 8 ? 9 : m_ChNum);
				else
					m_SplitView.DoSplit(16);
				client_wh.SelectChannel(0);
			}
			SendCmd_IFrame(n_cur_i_frame);
			n_cur_i_frame_pb = 0;
			waiti = 0xFFFF;
			// Sideways, the controls that LiveSearchButtonClick took away go back as after a turn.
			if(gLandScape == 0)
				SetLandscapeInit(0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("KEY DOWN ", "CODE : " + keyCode);
		// Back closes one thing per press, in this order: the config popup, then PTZ or NetConfig
		// (in landscape only), and otherwise leaves through ExitClick.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(vConfPopup.isShown())
				vConfPopup.setVisibility(View.INVISIBLE);
			else if(PtzCtrl.isShown() && gLandScape == 0)
				PtzCtrl.setVisibility(View.INVISIBLE);
			else if(NetConfig.isShown() && gLandScape == 0)
				NetConfig.setVisibility(View.INVISIBLE);
			else
				ExitClick(findViewById(R.id.buttonClose));
		}
		else if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		// Back and home are both consumed; other keys go to the default handling.
		return true;
	}

	@Override
	public void onPause()
	{
		Log.d("APP", "PAUSE");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		Log.d("APP", "RESUME");
		super.onResume();
		if(b_home_key_to_resume)
		{
			Log.d("APP", "RESUME Clear 1");
			m_SplitView.Clear();
			b_home_key_to_resume = false;
		}
	}

	/**
	 * TRIM_MEMORY_UI_HIDDEN arrives when none of the app's UI is visible; the session is dropped
	 * then, and onResume clears the split view.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		if(level == TRIM_MEMORY_UI_HIDDEN)
		{
			Log.d("APP", "BACKGROUND >>>");
			b_home_key_to_resume = true;
			DisconnectClick(findViewById(R.id.buttonClose));
		}
	}

	/**
	 * Looks at the single top running task and returns true when its top activity belongs to
	 * another package; an empty task list gives false.
	 */
	public boolean isApplicationSentToBackground(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			if(!topActivity.getPackageName().equals(context.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * Every branch does the same thing: open the site list with request code 1 and disconnect.
	 */
	public void ExitClick(View v)
	{
		if(b_hw_gpu_use)
		{
			if(m_SplitMode == 1)
			{
				Intent intent = new Intent(this, SiteList.class);
				startActivityForResult(intent, 1);
				DisconnectClick(v);
			}
			else
			{
				Intent intent = new Intent(this, SiteList.class);
				startActivityForResult(intent, 1);
				DisconnectClick(v);
			}
		}
		else
		{
			Intent intent = new Intent(this, SiteList.class);
			startActivityForResult(intent, 1);
			DisconnectClick(v);
		}
		b_home_key_to_resume = false;
	}

	/**
	 * P2P sessions not joined over TCP are closed through the native p2pDisconnect and p2pTerm,
	 * with p2p_step passed as the result; other sessions use client_wh.Disconnect. The local reset
	 * that follows is repeated in do_disconnect_list.
	 */
	public void DisconnectClick(View view)
	{
		if(nP2p == 1 && !p2p_Tcp_join )
		{
			Log.d("NET ", "P2P DSICONNECTING >>>>>>>>>>>>");
			p2pDisconnect(10, (char)p2p_step);
			p2pTerm(10);
			client_wh.Active = false;
			viewer.SetText(viewer.getString(R.string.Disconnect));
		}
		else
		{
			Log.d("NET ", "DSICONNECTING >>>>>>>>>>>>");
			client_wh.Disconnect();
		}

		client_wh.b_connect_clear = false;
		m_connected =  false;
		m_Sel_Cur_Ch = 0;
		m_SingleView.Clear();
		m_SplitView.Clear();

		LiveSetInit();

		multi_split_seq = 1;
		if( m_SplitMode == 1)
		{
			// m_SplitMode is forced to 4 before SetPage(1), so SetSplitMode there compares the
			// remembered grid against 4.
			m_SplitMode = 4;
			m_CurCh = -1;
			SetPage(1);
		}
		setLivefunc(2, false);
		SetText(viewer.getString(R.string.Disconnect));
		// cur_idx -1 makes SaveListForHQ write nothing until a site index is set again.
		cur_idx = -1;
		m_SplitView.SelectChannel(0);

		// The control layout is rebuilt one second later on the Handler of the thread that called
		// this method.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SetMainLiearInit();
				Log.d("Disconnected Post", "END");
			}
		}, 1000);
	}

	public void GotoQuickView(int mode)
	{
		Intent intent = new Intent(this, QuickConnect.class);
		startActivityForResult(intent, 1);
	}

	public void GotoSiteListView(int mode)
	{
		Intent intent = new Intent(this, SiteList.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * The result comes back through onActivityResult and is handled by its "cmd" extra.
	 */
	public void PushAlarmButtonClick(int mode)
	{
		Intent intent = new Intent(this, PushAlarmList.class);
		startActivityForResult(intent, 10);
	}

	/**
	 * Mode 0 opens the site list and mode 1 disconnects and returns to mode 0; any other mode does
	 * nothing.
	 */
	public void SiteListButtonClick(View v)
	{
		if(m_MainMode == 0)
		{
			Intent intent = new Intent(this, SiteList.class);
			startActivityForResult(intent, 2);
		}
		else if(m_MainMode == 1)
		{
			DisconnectClick(v);
			SetMainMode(0);
		}
	}

	/**
	 * An overload with a View argument rather than an override; it forwards only the event to
	 * Activity.onTouchEvent.
	 */
	public boolean onTouchEvent(View v, MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	public void SelectChannel(int ch)
	{
		m_SplitView.SelectChannel(ch);
	}

	/**
	 * Device commands from this class go through client_wh here; it needs client_wh to have been
	 * created in onCreate.
	 */
	public static void SendPkt(byte type, byte[] buf, int len)
	{
		client_wh.SendPkt(type, buf, len);
	}

	static boolean b_hw_gpu_use = true;
	static boolean b_hw_exit_check = false;
	static boolean b_hw_single_init = false;
	static String connect_ip = "";
	static String connect_name = "";
	static String connect_port = "";
	static String connect_user = "";
	static String connect_web_port = "";
	static String connect_p2p = "";
	static String connect_push = "";
	static String connect_1_hq = "";
	static String connect_32_hq = "";
	
	/**
	 * Index of the connected site's line in AnViewer.lst, or -1 when none is known.
	 */
	static int cur_idx = -1;
	

	public static MyClientWh client_wh = null;

	static int nPushtime[] = new int[6];
	static int nPushCh = 0;
	static boolean b_push_live = false;
	static boolean b_push_play = false;
	
	
	/**
	 * First channel (1-based) of the multi page being shown; the Change_*_Multi handlers step it
	 * to page through channels.
	 */
	static int multi_split_seq = 1;
	static int m_Sel_Cur_Ch = 0;
	static int m_NtPal = 0;
	static int PlayStop = 1;
	static int Playing = 0;
	static int pb_enable_ch = 0;

	static byte m_wait_new_data = 0;
	static byte m_play_pos_exist = 0;
	static byte[] m_play_pos_data = new byte[7];

	/**
	 * 1920*1080*9/2 = 9,331,200 bytes, 4.5 bytes per pixel of a 1080p frame; get_rgb_data hands
	 * out this one shared buffer.
	 */
	static byte[] m_rgb_data = new byte[1920 * 1080 * 9 / 2];
	static int nP2p = 0;
	static boolean p2p_Tcp_join = false;
	/**
	 * Reset to 0 on each client status and set to 1 after a route status (2 to 5); it is passed to
	 * p2pDisconnect.
	 */
	static int p2p_step = 0;
	
	static int main_mg = 0;
	/**
	 * 1 (portrait) until SetLandscapeInit records the real orientation.
	 */
	static int gLandScape = 1;
	static int ctr_height = 0;
	static boolean b_audio_mute = true;
	static boolean b_HqEnable = false;
	static boolean b_fullScale = false;
	/**
	 * volatile because setLivefunc writes it on the UI thread while NetSendAudioData's loop reads
	 * it on the recording thread.
	 */
	static volatile boolean b_audio_mic = false;

	public byte[] get_rgb_data() 	{	return m_rgb_data;	}

	/**
	 * Frames are rendered only in play mode, while live output is active and playback is not
	 * stopped; Playing is 1 for the duration of the render.
	 */
	public void ShowImageWh(byte[] buf, int size) {
		if (m_Active == 1 && m_DvrMode == MODE_PLAY && PlayStop == 0) {
			Playing = 1;
			m_PlayView.ShowImageWh(buf, size);
			Playing = 0;
		}
	}
	
	private static int BUFFER_SIZE  = 10240;
	public void ShowImage(byte[] gop_hdr, byte[] data, int m_buflen) {
	}

	/**
	 * Muted audio is dropped. Playback starts once the written bytes exceed minBufferSize: if the
	 * minimum were 1280, two 1024-byte writes give 2048 and play() is called.
	 */
	public void DoAudio(byte[] buffer, int size) {
		if (!b_audio_mute)
		{
			overallBytes += player.write(buffer, 0, size);
			if (!started && overallBytes > minBufferSize) {
				player.play();
				started = true;
			}
		}
	}

	/**
	 * Stores the values the device reports and shows them on the bars without sending anything
	 * back.
	 */
	public void SetStreamConfig(byte res, byte quality) {
		m_res = res;
		m_quality = quality;

		SeekBar s1 = (SeekBar)  NetConfig.findViewById(R.id.seekBar1);
		SeekBar s2 = (SeekBar)  NetConfig.findViewById(R.id.seekBar2);

		s1.setProgress(m_res);
		s2.setProgress(m_quality);
		
		Log.d("STREAM", "GET CMD >>>>>>>>>>>>>> ");
	}

	public void SetClick(View view) {
		SetNetCofnigData();
	}

	/**
	 * Sends the bar values, stores them as the current view's settings and HQ restore values, and
	 * saves them into the connected site's line.
	 */
	public void SetNetCofnigData()
	{
		SeekBar		s1 = (SeekBar) NetConfig.findViewById(R.id.seekBar1);
		SeekBar		s2 = (SeekBar) NetConfig.findViewById(R.id.seekBar2);

		byte[] 		buf = new byte[10];
		buf[0] = (byte) s1.getProgress();
		buf[1] = (byte) s2.getProgress();
		SendPkt(NET_STREAM_CONFIG, buf, 10);		
		
		Log.d("NetConfig Changed", ">" + buf[0] + " " + buf[1]);
				

		if( m_SplitMode == 1)
		{
			n_cur_single_res = buf[0];
			n_cur_single_qual = buf[1];
			temp_cfg[0] = buf[0];
			temp_cfg[1] = buf[1];
		}
		else
		{
			n_cur_multi_res = buf[0];
			n_cur_multi_qual = buf[1];
			temp_cfg[2] = buf[0];
			temp_cfg[3] = buf[1];
		}
		SaveListForHQ(cur_idx, 0);
	}

	/**
	 * In portrait, closing the network panel shows the PTZ panel again.
	 */
	public void CloseClick(View view) {
		NetConfig.setVisibility(View.GONE);
		
		if(deviceWidth < deviceHeight)
			PtzCtrl.setVisibility(View.VISIBLE);
	}

	/**
	 * The bar clamps the step to its range; in portrait the change is sent at once, and in
	 * landscape it goes out only when SetClick runs.
	 */
	public void PlusClick1(View view) {
		SeekBar s1 = (SeekBar)  NetConfig.findViewById(R.id.seekBar1);
		s1.setProgress(s1.getProgress() + 1);
		if(deviceWidth < deviceHeight)
			SetNetCofnigData();
	}

	public void PlusClick2(View view) {
		SeekBar s2 = (SeekBar)  NetConfig.findViewById(R.id.seekBar2);
		s2.setProgress(s2.getProgress() + 1);
		if(deviceWidth < deviceHeight)
			SetNetCofnigData();
	}

	public void MinusClick1(View view) {
		SeekBar s1 = (SeekBar)  NetConfig.findViewById(R.id.seekBar1);
		s1.setProgress(s1.getProgress() - 1);
		if(deviceWidth < deviceHeight)
			SetNetCofnigData();
	}

	public void MinusClick2(View view) {
		SeekBar s2 = (SeekBar)  NetConfig.findViewById(R.id.seekBar2);
		s2.setProgress(s2.getProgress() - 1);
		if(deviceWidth < deviceHeight)
			SetNetCofnigData();
	}
	
	
	/**
	 * The two check boxes act as a radio pair: the tapped one selects 0 (sub) or 1 (main), and
	 * quality is stored as 0 for this model.
	 */
	public void SetNvrNetConfig(View view) {
		
		byte[] 		buf = new byte[10];
		
		if(view.getId() == R.id.ck_sub_stream)
		{
			((CheckBox) NetConfig.findViewById(R.id.ck_sub_stream)).setChecked(true);	
			((CheckBox) NetConfig.findViewById(R.id.ck_main_stream)).setChecked(false);
			buf[0] = 0;
		}
		else
		{
			((CheckBox) NetConfig.findViewById(R.id.ck_sub_stream)).setChecked(false);	
			((CheckBox) NetConfig.findViewById(R.id.ck_main_stream)).setChecked(true);
			buf[0] = 1;			
		}
		
		SendPkt(NET_STREAM_CONFIG2, buf, 10);
		
		if( m_SplitMode == 1)
		{
			n_cur_single_res = buf[0];
			n_cur_single_qual = 0;	
			temp_cfg[0] = buf[0];
		}
		else
		{
			n_cur_multi_res = buf[0];
			n_cur_multi_qual = 0;	
			temp_cfg[2] = buf[0];
		}		
		SaveListForHQ(cur_idx, 0);
	}
	
	/**
	 * A checked toggle sends 0 and an unchecked one sends 1; SendCmd_IFrame then sets the toggle
	 * to match, and the choice is saved to the site line.
	 */
	public void SetLiveNetIFrame(View view) 
	{			
		int send_var;
		
		if(m_DvrSubModel == 2)
		{
			send_var = (((ToggleButton)NetConfig.findViewById(R.id.toggle_iFrame_net1)).isChecked())? 0 : 1;			
		}
		else
		{
			send_var = (((ToggleButton)NetConfig.findViewById(R.id.toggle_iFrame_net2)).isChecked())? 0 : 1;				
		}
		SendCmd_IFrame(send_var);
		SaveListForHQ(cur_idx, 0);
	}
	
	/**
	 * Sends a 20-byte NET_I_ONLY packet with the value and the playback flag. The toggle is
	 * checked for any value other than 1.
	 */
	public void SendCmd_IFrame(int var){
		
		if(m_DvrSubModel == 2)
		{
			((ToggleButton)NetConfig.findViewById(R.id.toggle_iFrame_net1)).setChecked(var==1 ? false : true);			
		}
		else
		{
			((ToggleButton)NetConfig.findViewById(R.id.toggle_iFrame_net2)).setChecked(var==1 ? false : true);
		}
		
		
		byte[] 		tt = new byte[ 20];
		tt[0] = (byte) var;
    	tt[1] = (byte) n_cur_i_frame_pb;
    	SendPkt(client_wh.NET_I_ONLY, tt, 20);
    	
    	n_cur_i_frame = var;
    	Log.d("Send Cmd", "I-Frame" + (byte)var);
	}
	
	/**
	 * Highlights the matching button in both the main bar and the toolbar; during a push-live
	 * session only the single-view buttons are highlighted, whatever split is passed.
	 */
	public void SetSplitIconState(int split)
	{
		Log.d("LIVE ICON", "SPLIT : " + split);
		
		if(b_push_live == true)
		{
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_9)).setSelected(false);
			((ImageButton)findViewById(R.id.split_9)).setSelected(false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_4)).setSelected(false);
			((ImageButton)findViewById(R.id.split_4)).setSelected(false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_1)).setSelected(false);
			((ImageButton)findViewById(R.id.split_single)).setSelected(false);
			
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_1)).setSelected(true);
			((ImageButton)findViewById(R.id.split_single)).setSelected(true);
		}
		else
		{
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_16)).setSelected(split==16 ? true : false);
			((ImageButton)findViewById(R.id.split_16)).setSelected(split==16 ? true : false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_9)).setSelected(split==9 ? true : false);
			((ImageButton)findViewById(R.id.split_9)).setSelected(split==9 ? true : false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_4)).setSelected(split==4 ? true : false);
			((ImageButton)findViewById(R.id.split_4)).setSelected(split==4 ? true : false);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_1)).setSelected(split==1 ? true : false);
			((ImageButton)findViewById(R.id.split_single)).setSelected(split==1 ? true : false);
		}
		
	}
	
	/**
	 * From a grid, it opens single view on the selected channel. In single view, it steps to the
	 * next channel and wraps: with 4 channels, index 3 goes to 0.
	 */
	public void Change_1_Multi(View view)
	{
		Log.d("Live Multi to Single", "Value " + m_SplitMode);

		if( m_SplitMode != 1)
		{
			m_CurCh = m_Sel_Cur_Ch + 1;
			if(b_hw_gpu_use)
			{
				m_SplitView.SelectChannel(m_Sel_Cur_Ch);
			}
			SetPage(0);
		}
		else
		{			
			if(m_Sel_Cur_Ch < m_ChNum -1) 
				m_Sel_Cur_Ch++;
			else 
				m_Sel_Cur_Ch = 0;
			m_CurCh = m_Sel_Cur_Ch + 1;
			m_SingleView.SetChannel( m_Sel_Cur_Ch );
			m_SingleView.Clear();
		}
	}
	
	/**
	 * Repeated taps in a 4 grid page through channels: with 16 channels the first channel runs 1,
	 * 5, 9, 13, then 13+4 exceeds 16 and it wraps to 1; with 4 channels it stays at 1.
	 */
	public void Change_4_Multi(View view)
	{
		if(m_SplitMode == 1 && m_old_split_mode == 4 )
		{								
			m_old_split_mode = 4;
			SetPage(1);
			multi_split_seq = 1;
		}
		else if(m_old_split_mode != 4 && m_SplitMode == 1)
		{
			m_old_split_mode = 4;
			m_CurCh = 0;
			SetPage(1);
			multi_split_seq = 1;

			m_SplitView.DoSplit(4);
		}
		else if(m_old_split_mode != 4  && m_SplitMode >  1)
		{
			m_old_split_mode = 4;
			m_CurCh = 0;
			multi_split_seq = 1;
			
			m_SplitView.DoSplit(4);
		}
		else
		{
			m_CurCh = 0;
			if(multi_split_seq + 4 > m_ChNum)
				multi_split_seq = 1;
			else
				multi_split_seq += 4;					
			m_SplitView.DoSplit(4);
		}
		
	}
	
	/**
	 * Needs more than 4 channels. Repeated taps in a 9 grid toggle the first channel between 1 and
	 * 8, except on 8-channel recorders, which stay at 1.
	 */
	public void Change_9_Multi(View view)
	{
		if(m_ChNum > 4)
		{
			if(m_SplitMode == 1 && m_old_split_mode == 9 )
			{								
				m_old_split_mode = 9;
				SetPage(1);
				multi_split_seq = 1;
			}
			else if(m_old_split_mode != 9 && m_SplitMode == 1)
			{
				m_old_split_mode = 9;
				m_CurCh = 0;
				SetPage(1);
				multi_split_seq = 1;	
				m_SplitView.DoSplit(9);
			}
			else if(m_old_split_mode != 9)
			{
				if(m_ChNum != 4)
				{
					m_old_split_mode = 9;
					m_CurCh = 0;
					multi_split_seq = 1;
					m_SplitView.DoSplit(9);
				}
				
			}
			else if(m_old_split_mode == 9)
			{
				m_CurCh = 0;
				if(m_ChNum == 8)
					multi_split_seq = 1;
				else
					multi_split_seq = (multi_split_seq != 1) ?  1 :8;
				m_SplitView.DoSplit(9);
			}
		}	
	}
	
	/**
	 * Needs 16 or more channels. In a grid, the first channel toggles between 1 and 17 when there
	 * are more than 16 channels, and SetCurChannel(-1) then selects channel 0 on the device.
	 */
	public void Change_16_Multi(View view)
	{
		if(m_ChNum >= 16)
		{
			if(m_SplitMode == 1 && m_old_split_mode == 16 )
			{								
				m_old_split_mode = 16;
				
				Log.d("TOOL", "Split 16 -1 >> ");
				SetPage(1);
				Log.d("TOOL", "Split 16 Value >> " + m_SplitMode);
			}
			else if(m_old_split_mode != 16 && m_SplitMode == 1)
			{
				m_old_split_mode = 16;
				m_CurCh = 0;
				SetPage(1);
				multi_split_seq = 1;			
				m_SplitView.DoSplit(16);
			}
			else
			{
				if(m_old_split_mode != 16 && m_SplitMode == 4)
					Log.d("TOOL", "Split 16 -2 >> ");
				
				
				m_old_split_mode = 16;				
				m_CurCh = -1;
				
				if(m_ChNum <= 16)
					multi_split_seq = 1;
				else
					multi_split_seq = (multi_split_seq == 1) ? 17 : 1;

				m_SplitView.DoSplit(16);
				SetCurChannel(m_CurCh);
			}
		}	
	}
	
	
	
	public void SetAudioMute(View v)
	{
		b_audio_mute = !b_audio_mute;		
		setLivefunc(0, b_audio_mute);
	}
	
	/**
	 * HQ on forces resolution to 4 (and quality to 4 on sub-model 2); HQ off restores temp_cfg.
	 * For example, single view with temp_cfg {2,3} goes to 4,4 and back to 2,3. setLivefunc also
	 * sends NET_STREAM_CONFIG4 before DoNetConfig resends the stream config.
	 */
	public void SetScreenHq(View v)
	{
		b_HqEnable = !b_HqEnable;
		setLivefunc(1, b_HqEnable);
		
		if(m_DvrSubModel == 2)
		{
			if( m_SplitMode == 1)
			{			
				n_cur_single_res = (b_HqEnable)? 4 : temp_cfg[0];	
				n_cur_single_qual = (!b_HqEnable)? temp_cfg[1] : 4;								
			}						
			else
			{
				n_cur_multi_res = (b_HqEnable)?	4 : temp_cfg[2];												
				n_cur_multi_qual = (!b_HqEnable)? temp_cfg[3] : 4;
			}
		}		
		else
		{
			if( m_SplitMode == 1)
			{			
				n_cur_single_res = (!b_HqEnable)? temp_cfg[0] : 4;
				n_cur_single_qual = 0;
			}
			else
			{
				n_cur_multi_res = (!b_HqEnable)? temp_cfg[2] : 4;
				n_cur_multi_qual = 0;					
			}
		}
		
		DoNetConfig();
	}
	
	/**
	 * Rewrites the line at idx in AnViewer.lst: fields 0 to 7 are kept, field 8 defaults to
	 * "false", fields 9 to 13 take the current single, multi and I-frame settings, and field 14 is
	 * kept or defaults to "false". Lines are written back with CRLF endings.
	 */
	public void SaveListForHQ(int idx, int var)
	{
		if(idx != -1)
		{
			ListForMainStr.clear();
			try{

				FileInputStream 	fi;							
				fi = 	openFileInput("AnViewer.lst");
				FileReader 		fr = new FileReader(fi.getFD());
				BufferedReader	in = new BufferedReader(fr);

				String s;		
				
				while (true) 
				{
					s = in.readLine();
					if (s == null)
						break;
						ListForMainStr.add(s);
						Log.d("file", s);
				}

				in.close();
				fr.close();
				fi.close();	
			} 
			catch (Exception e) 
				{}
						
				// Nothing is rewritten when idx is at or beyond the number of lines read.
				if(idx >= ListForMainStr.size())
					return;
				String[] str = ListForMainStr.get(idx).toString().split(","); 
	
				String s2 = "";
			
				// An 8-field line "Home,h,9000,u,p,80,true,m" becomes that line plus ",false" and
				// then the five setting values and ",false".
				s2 = (str[0] + "," + str[1] + "," + str[2] + "," + str[3] + "," + str[4] + "," + str[5] + "," + str[6] + "," + str[7]);
				if(str.length < 9)
					s2 += ",false";
				else 
					s2 += "," + str[8];
				
				s2 += "," + n_cur_single_res;			
				s2 += "," + n_cur_single_qual;			
				s2 += "," + n_cur_multi_res;			
				s2 += "," + n_cur_multi_qual;			
				s2 += "," + n_cur_i_frame;		
				if(str.length < 15)
					s2 += ",false";
				else					
					s2 += "," + str[14];					
								
				ListForMainStr.set(idx, s2);
				
				Log.d("SAVE DATA : ", "INDEX : " + idx + " DATA : " + s2 + " Count : " + ListForMainStr.size());
				
				try {
					FileOutputStream fo = openFileOutput("AnViewer.lst", MODE_PRIVATE);
					FileWriter 		fw = new FileWriter(fo.getFD());

					for(int i = 0; i < ListForMainStr.size(); i++)
					{
						fw.write(ListForMainStr.get(i) + "\r\n");
					}

					fw.close();
					fo.close();
				} catch (Exception e) {}
				
 				ListForMainStr.clear();

		}
	}
	public void SetScreenMic(View v)
	{
		Log.d("MAIN", "Screen Live Audio Send");
		
		b_audio_mic = !b_audio_mic;

		setLivefunc(2, b_audio_mic);
	}

	public AudioRecord audioRecord = null;
	private Thread recordingThread = null;
	/**
	 * The recorder captures 8 kHz mono 16-bit audio from the microphone into a 10240-byte buffer.
	 */
	private void createAudioRecord() {

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
		Log.d("AudioRec", "Success - Size : " + minBufferSize);
	}

	/**
	 * Each mic-on starts a new thread; the thread runs until b_audio_mic becomes false.
	 */
	public void startRecord() {

		recordingThread = new Thread(new Runnable() {
			public void run() {
				NetSendAudioData();
			}
		}, "AudioRecorder Thread");


		recordingThread.start();		
	}

	/**
	 * The recorder is stopped only if it initialised. The loop in NetSendAudioData ends on
	 * b_audio_mic, which setLivefunc clears before calling this.
	 */
	public void stopRecord() {

		if (null != audioRecord) 
		{
				if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED ) 
				{
					Log.d("Audio","Status" + audioRecord.getState());
				}
				else
				{
					audioRecord.stop();
				}
		
				if ( recordingThread != null )
				{
						recordingThread.interrupt();
						recordingThread = null;
				}
		}
	}

	/**
	 * Each read asks for up to 1024 samples, and the whole 1024-sample array is converted, so
	 * every packet is 2048 bytes. short2byte zeroes the array, so samples a short read did not
	 * fill go out as silence.
	 */
	private void NetSendAudioData()
	{
		int num;			
		short lin[] = new short[1024];		
		byte[] bData;
		int len = 0;

		audioRecord.startRecording();

		while (b_audio_mic) 
		{
			num = audioRecord.read(lin, 0, 1024);
			if (num != AudioRecord.ERROR_BAD_VALUE && num != AudioRecord.ERROR_INVALID_OPERATION )
			{
				bData = short2byte(lin);
				len = bData.length;

				if(len > 0)
					SendPkt(NET_LIVE_AUDIO, bData, len);
			}
		}
	}

	// little-endian PCM bytes; clears the source samples
	public byte[] short2byte(short[] sData)
	{
		// Example: the sample 0x1234 gives bytes 34 12, and -1 gives FF FF.
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) 
		{
			bytes[i * 2 + 0] = (byte) (sData[i] >> 0 & 0xff);
			bytes[i * 2 + 1] = (byte) (sData[i] >> 8 & 0xff);

			sData[i] = 0;
		}

		return bytes;
	}
	
	/**
	 * Type 1 sets HQ and sends NET_STREAM_CONFIG4 {1, 0 or 1}; type 2 starts or stops mic capture;
	 * any other type sets mute, which only changes the icons and what DoAudio drops.
	 */
	public void setLivefunc(int type, boolean enable)
	{
		if(type == 1)
		{	
			b_HqEnable = enable;
			byte[] 		buf = new byte[ 10];
			((ImageButton)findViewById(R.id.live_hq)).setSelected(b_HqEnable);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_hq)).setSelected(b_HqEnable);

			buf[0] = 1;
			if(b_HqEnable == true)
				buf[1] = 1;
			else
				buf[1] = 0;
			SendPkt(NET_STREAM_CONFIG4, buf, 10);			
		}
		else if(type == 2)
		{
			b_audio_mic = enable;			
			((ImageButton)findViewById(R.id.live_mic)).setSelected(b_audio_mic);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_mic)).setSelected(b_audio_mic);
			
			if(b_audio_mic == true)
			{
				startRecord();
			}				
			else
			{
				stopRecord();
			}
		}
		else
		{
			b_audio_mute = enable;	
			
			((ImageButton)findViewById(R.id.audio_on_off)).setSelected(b_audio_mute);
			((ImageButton)vLiveTool.findViewById(R.id.tool_btn_mute)).setSelected(b_audio_mute);
		}
		
	}
	
	/**
	 * Both views are resized to the full screen size, without the portrait margin that ResizeAll
	 * subtracts.
	 */
	public void SetScreenFull(View v)
	{
		b_fullScale = !b_fullScale;
		((ImageButton)vLiveTool.findViewById(R.id.tool_btn_scale)).setSelected(b_fullScale);
		
		m_SplitView.ResizeAll(deviceWidth, deviceHeight);
		m_SingleView.ResizeAll(deviceWidth, deviceHeight);
	}
	
	/**
	 * Resets the mute and HQ flags and icons locally; unlike setLivefunc, no packet is sent.
	 */
	public void LiveSetInit()
	{
		b_audio_mute = true;
		b_HqEnable = false;
		
		((ImageButton)findViewById(R.id.live_hq)).setSelected(b_HqEnable);
		((ImageButton)vLiveTool.findViewById(R.id.tool_btn_hq)).setSelected(b_HqEnable);
		((ImageButton)vLiveTool.findViewById(R.id.tool_btn_mute)).setSelected(b_audio_mute);
		((ImageButton)findViewById(R.id.audio_on_off)).setSelected(b_audio_mute);		
	}

	public void LivetoolConf(View v)
	{
		vConfPopup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * In landscape the PTZ panel is shown over the others. In portrait it toggles; PTZ and
	 * NetConfig are added to ctrl_layout only while it holds exactly 2 children, that is, when
	 * neither panel has been added since SetMainLiearInit removed them.
	 */
	public void LivePtzButtonClick(View view)
	{
		
		if(deviceWidth > deviceHeight)
		{
			NetConfig.setVisibility(View.INVISIBLE);
			
			PtzCtrl.setVisibility(View.VISIBLE);
			vConfPopup.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
			((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);
		}
		else 
		{
			if( PtzCtrl.isShown()) 
			{
				PtzCtrl.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
				((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);				
			}
			else 
			{
				if(ctrl_layout.getChildCount() == 2)
				{
					ctrl_layout.addView(PtzCtrl);
					ctrl_layout.addView(NetConfig);
					
					ctrl_sub_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					ctrl_sub_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					ctrl_sub_params.addRule(RelativeLayout.CENTER_VERTICAL);
					NetConfig.setLayoutParams(ctrl_sub_params);
					PtzCtrl.setLayoutParams(ctrl_sub_params);	
				}

				NetConfig.setVisibility(View.INVISIBLE);				
				PtzCtrl.setVisibility(View.VISIBLE);	
				((TextView) findViewById(R.id.textDvrList)).setVisibility(View.INVISIBLE);
				((ListView) findViewById(R.id.list_live)).setVisibility(View.INVISIBLE);
			}
		}
		m_PtztoNet = 0;
	}
	
	/**
	 * Same arrangement as LivePtzButtonClick for the network panel, but only while connected.
	 */
	public void LiveNetButtonClick(View view) 
	{
		if(m_connected == true)
		{			
			if(deviceWidth > deviceHeight)
			{
				NetConfig.setVisibility(View.VISIBLE);			
				PtzCtrl.setVisibility(View.INVISIBLE);
				vConfPopup.setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
				((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);
			}
			else 
			{
				if( NetConfig.isShown()) 
				{				
					NetConfig.setVisibility(View.INVISIBLE);
					((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
					((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);
				}
				else 
				{
					if(ctrl_layout.getChildCount() == 2)
					{
						ctrl_layout.addView(PtzCtrl);
						ctrl_layout.addView(NetConfig);
						
						ctrl_sub_params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						ctrl_sub_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						ctrl_sub_params.addRule(RelativeLayout.CENTER_VERTICAL);
						NetConfig.setLayoutParams(ctrl_sub_params);
						PtzCtrl.setLayoutParams(ctrl_sub_params);	
					}

					PtzCtrl.setVisibility(View.INVISIBLE);
					NetConfig.setVisibility(View.VISIBLE);			
					((TextView) findViewById(R.id.textDvrList)).setVisibility(View.INVISIBLE);
					((ListView) findViewById(R.id.list_live)).setVisibility(View.INVISIBLE);
				}
			}
			m_PtztoNet = 1;
		}
	}
	

	
	/**
	 * Switches the device to play mode, stops live output and opens the search screen with request
	 * code 3.
	 */
	public void PushAlarmPlay() 
	{
		Log.d("PUSH PLAY", "SHOW PLAYVIEW");
		viewer.SetDvrMode(MODE_PLAY);
		SetLiveActive(0);

		m_LastCh = m_CurCh;
	
		Intent intent = new Intent(this, Search.class);
		startActivityForResult(intent, 3);
		
		if(deviceWidth > deviceHeight)
		{
			((LinearLayout)vLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.INVISIBLE);
			((ImageButton) vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.INVISIBLE);
			vConfPopup.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Takes the floating panels out of both layouts before the search screen opens; the return
	 * path in onActivityResult puts them back.
	 */
	public void LiveSearchButtonClick(View view) 
	{
		if(m_connected == true)
		{
			viewer.SetDvrMode(MODE_PLAY);
			SetMainMode(0);			
		
			single_layout.removeView(vLiveTool);
			single_layout.removeView(vConfPopup);			
			single_layout.removeView(PtzCtrl);
			single_layout.removeView(NetConfig);
			multi_layout.removeView(vConfPopup);
			multi_layout.removeView(vLiveTool);
			multi_layout.removeView(PtzCtrl);
			multi_layout.removeView(NetConfig);
			
			SetLiveActive(0);
			m_LastCh = m_CurCh;		
			
			Intent intent = new Intent(this, Search.class);
			startActivityForResult(intent, 3);			
			
			if(deviceWidth > deviceHeight)
			{				
				((LinearLayout)vLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.INVISIBLE);
				((ImageButton) vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.INVISIBLE);
				vConfPopup.setVisibility(View.INVISIBLE);
			}		
		}				
	}
	
	/**
	 * Asks the media scanner to index the file at path.
	 */
	public void RefreshFolder(String path) 
	{
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
						+ path));
		sendBroadcast(intent);
	}

	/**
	 * In play mode this shows the PlayView control box; in live mode it shows the toolbar and
	 * hides the spread button, which HideToolBar shows again.
	 */
	public void ShowToolBar(View v)
	{
		Log.d("PLAY VIEW", "CONTROL BOX CHECK >>>");
		if(m_DvrMode == MODE_PLAY)		
		{
			Log.d("PLAY VIEW", "CONTROL BOX SHOW >>>");
			PlayView.pPlayCtrl.setVisibility(View.VISIBLE);			
		}
		else
		{
			((LinearLayout)vLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.VISIBLE);
			((ImageButton) vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.INVISIBLE);
		}
		
	}
	
	
	public void HideToolBar(View v)
	{
		((LinearLayout)vLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.INVISIBLE);
		((ImageButton) vLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.VISIBLE);
	}

	/**
	 * Static entry point for incoming packets. A type-3 packet whose first byte is 1 or 2 marks
	 * the session connected and passes data[3] as the channel count to SetChNum on the UI thread.
	 * Every non-null packet, type 3 included, then goes to client_wh.pkt_proc.
	 */
	public static void JniSendPktProc(int pkt_type, byte[] data, int len) {
		
		if(pkt_type == 3)
		{
			viewer.m_connected = true;
			if(data[0] == 1 || data[0] == 2)
			{
				Log.d("P2P LOGIN ", "START SPLIT " + data[3]);
				client_wh.b_connect_clear = true;
				viewer.runOnUiThread(new Runnable() {		
					@Override						
					public void run() 
					{
						viewer.SetChNum(data[3]);
					}
				});
			}
		}
		
		if (data != null)
		{
			Log.d("P2P", "> pkt_proc : " + pkt_type + ", len:" + len);
			client_wh.pkt_proc(pkt_type, data, len);
		}
		else
		{
			Log.d("P2P Buffer ", "Null Data >>>>>>>> ");
		}
	}

	/**
	 * The host bytes are decoded with the default charset and kept on the client for the
	 * connecting message.
	 */
	public static void JniTcpConnect(byte[] j_host, int j_port) {
		String str = new String(j_host);
		Log.d("TCP CONNECT ", "Host " + str + " Port : " + j_port);
		client_wh.m_host = str;
		client_wh.m_port = j_port;
	}

	/**
	 * Status 0 shows disconnected and 1 shows connecting with host:port; 2 to 5 show the route in
	 * the second line and set p2p_step to 1; 6 shows connected; other values appear as a number.
	 * Status 6 and the other values also refresh the live list.
	 */
	public static void JniClientStatus(int n)
	{
		p2p_step = 0;
		if (n == 0) {
			viewer.SetText(viewer.getString(R.string.Disconnect));
		} else if (n == 1) {
			viewer.SetText(viewer.getString(R.string.connecting) + "\n"
					+ client_wh.m_host + ":" + client_wh.m_port);
		} else if (n == 2) {
			viewer.SetText2("LAN");
			p2p_step = 1;
		} else if (n == 3) {
			viewer.SetText2("INTERNET");
			p2p_step = 1;
		} else if (n == 4) {
			viewer.SetText2("P2P");
			p2p_step = 1;
		} else if (n == 5) {
			viewer.SetText2("RELAY");
			p2p_step = 1;
		} else if (n == 6) {
			viewer.SetText(viewer.getString(R.string.connected));			
			viewer.refresh_live_list(false);
		} else {
			viewer.SetText(Integer.toString(n));
			viewer.refresh_live_list(false);
		}
	}

	public native String unimplementedDecodeFunc();

	public native void DecodeFunc3(int ssrc, byte[] buf, byte[] out_buf,
			int vx, int vy, int vrotate, int pal);

	public native byte[] DecodeFunc(int ssrc, int pos, int isSPS, byte[] buf,
			byte[] out_buf, int len, int vx, int vy, int vrotate);

	public native long CalcFcs(long handle, byte[] source, int size);

	public native long p2pInit(long handle);
	public native void p2pTerm(long handle);
	public native int p2pConnect(long handle, String host, int port, int log_type, String local_ip, String regid);
	public native void p2pDisconnect(long handle, char result);
	public native char p2pIsConnected(long handle);
	public native char p2pSendPacket(long handle, int c_type, byte[] packet, int p_len);
	public native int PktProc(byte[] buffer, int p_len, byte[] s_buffer);

	static {
		// The native library loads when the class initialises; a missing library makes class
		// loading fail, so no native method here can be reached.
		System.loadLibrary("myfunc");
	}

	/**
	 * Rebuilds the live list labels and raw lines from AnViewer.lst. A file that cannot be opened
	 * leaves both lists as they were, because they are cleared only after the open succeeds.
	 */
	public void get_live_dvr_list()
	{

		try 
		{
			FileInputStream 	fi;							
			fi = 	openFileInput("AnViewer.lst");
			FileReader 		fr = new FileReader(fi.getFD());
			BufferedReader	in = new BufferedReader(fr);			
						
			String s;					
			mLiveList.clear();
			dvr_list_buf.clear();
			while (true) 
			{
				s = in.readLine();
				if (s == null)
					break;
				
				String[] str = s.split(",");
				
				String sName;
				
				// Names longer than 20 characters are cut to 19: a 21-character name keeps its
				// first 19, while one of exactly 20 is kept whole. The label reads name(host).
				if(str[0].length() > 20)
				{
					sName = str[0].substring(0, 19);
				}
				else
				{
					sName = str[0];
				}
				
				String st_list = String.format("%s(%s)",sName, str[1]);	
				
				mLiveList.add(new live_list_item( st_list ));
				dvr_list_buf.add(s);
				
				Log.d("Live dvr file", s);

			}

			in.close();
			fr.close();
			fi.close();						
			
			if(mLiveList.size() > 0)
			{
				if( dvr_list_idx < 0)
					dvr_list_idx = 0;
				lv_list.setItemChecked(dvr_list_idx, true);
			}
			
			
		} catch (Exception e) {}		
				
	}
	
	/**
	 * Performs the same teardown as DisconnectClick, then fills connect_* from the chosen site
	 * line and connects to it after a 1 s delay plus a 100 ms timer. The password, field 4, is
	 * passed only to Connect.
	 */
	public void do_disconnect_list(int idx)
	{
		if(dvr_list_buf.get(idx) == null)
		{
			Log.d("LIVE", "LISTRECONNECTING FAIL >>>> " + idx);
			return;
		}
		
		Log.d("LIVE", "LISTRECONNECTING START >>>> " + idx);
		b_list_connecting = true;
										
		if(nP2p == 1 && !p2p_Tcp_join )
		{
			Log.d("NET ", "P2P DSICONNECTING >>>>>>>>>>>>");
			p2pDisconnect(10, (char)p2p_step);
			p2pTerm(10);
			client_wh.Active = false;
			viewer.SetText(viewer.getString(R.string.Disconnect));
		}					
		else
		{
			Log.d("NET ", "DSICONNECTING >>>>>>>>>>>>");
			client_wh.Disconnect();
		}
		
		
		client_wh.b_connect_clear = false;							
		m_connected =  false;
		m_Sel_Cur_Ch = 0;
		m_SingleView.Clear();
		m_SplitView.Clear();								

		LiveSetInit();								
		
		multi_split_seq = 1;
		if( m_SplitMode == 1)
		{
			m_SplitMode = 4;
			m_CurCh = -1;
			SetPage(1);
		}						
		setLivefunc(2, false);
		SetText(viewer.getString(R.string.Disconnect));
		cur_idx = -1;
		m_SplitView.SelectChannel(0);		
		
		final String[] select_str = dvr_list_buf.get(idx).toString().split(",");

		connect_ip = select_str[1];
		connect_name = select_str[0];	
		connect_port = select_str[2];
		connect_user = select_str[3];
		connect_web_port = select_str[5];			

		nP2p = 0;
		if(select_str.length >= 9)
			nP2p =  select_str[8].equals("true") ? 1 : 0;

		((TextView) this.findViewById(R.id.text_title_main)).setText("\t" + connect_name);
		((TextView) this.findViewById(R.id.text_title_sub)).setText("\t" + connect_user + "," + connect_web_port);		
		
		new Handler().postDelayed(new Runnable() { 
			
			@Override 
			public void run() {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
									Log.d("tt", "connecting.....in Live List");
									m_connected = client_wh.Connect(select_str[1], Integer.parseInt(select_str[2]),
											select_str[3], select_str[4], nP2p);
								}
									}
									, 100);															
					} 
				}
				, 1000); 	

	}
	/**
	 * The flag is set at once on the calling thread; the list refresh and visibility changes are
	 * posted to the UI thread.
	 */
	public void refresh_live_list(boolean flag)
	{
		b_list_connecting = flag;
		runOnUiThread(new Runnable() {		
			
			@Override						
			public void run() 
			{
				lv_adt.notifyDataSetInvalidated();						
				((TextView) findViewById(R.id.textDvrList)).setVisibility(View.VISIBLE);
				((ListView) findViewById(R.id.list_live)).setVisibility(View.VISIBLE);
			}
		});
	}
	
	
	/**
	 * Maps each play control to a setplaybutton code: pause 0, play 1, back 2, fast forward 3,
	 * fast back 4, close 5, I-frame 6, HQ 7.
	 */
	public void play_buttonPlayAction(View view) {

			if (view.getId() == R.id.play_buttonPause) 
			{
				m_PlayView.setplaybutton(0);
			}
			else if (view.getId() == R.id.play_buttonPlay) 
			{
				m_PlayView.setplaybutton(1);								
			}
			else if (view.getId() == R.id.play_buttonBack)
			{
				m_PlayView.setplaybutton(2);								
			} 
			else if (view.getId() == R.id.play_buttonPlayFast) 
			{
				m_PlayView.setplaybutton(3);								
			} 
			else if (view.getId() == R.id.play_buttonBackFast) 
			{     
				m_PlayView.setplaybutton(4);								
			} 
			else if (view.getId() == R.id.play_buttonBackFast) 
			{     
				m_PlayView.setplaybutton(4);								
			} 
			else if (view.getId() == R.id.ImgBtnPlayClose) 
			{
				m_PlayView.setplaybutton(5);
			}
			else if(view.getId() == R.id.toggle_iFrame)
			{
				m_PlayView.setplaybutton(6);
			}
			else if (view.getId() == R.id.play_hq)
			{
				m_PlayView.setplaybutton(7);
			}
		}	
	
	public void play_split_change(View view) 
	{		
		if(view.getId() == R.id.split_pb_single)
		{	
			m_PlayView.Change_pb_Multi(1);
		}
		else if(view.getId() == R.id.split_pb_4)
		{			
			m_PlayView.Change_pb_Multi(4);
		}
		else if(view.getId() == R.id.split_pb_9)
		{			
			m_PlayView.Change_pb_Multi(9);
		}
		else if(view.getId() == R.id.split_pb_16)
		{			
			m_PlayView.Change_pb_Multi(16);
		}		
	}
	
	/**
	 * Forces single view first when a grid is shown; button n selects playback channel index n-1.
	 */
	public void play_buttonCh(View view) 
	{
		if(m_SplitMode != 1)
			SetPage(0);
		
		if (view.getId() == R.id.play_ch_btn_1) 
		{				
			m_PlayView.SetPlayChChange(0);			
		}
		else if (view.getId() == R.id.play_ch_btn_2) 
		{
			m_PlayView.SetPlayChChange(1);
		}
		else if (view.getId() == R.id.play_ch_btn_3) 
		{
			m_PlayView.SetPlayChChange(2);
		} 
		else if (view.getId() == R.id.play_ch_btn_4) {     
			m_PlayView.SetPlayChChange(3);
		} 
		else if (view.getId() == R.id.play_ch_btn_5) {     
			m_PlayView.SetPlayChChange(4);
		} 
		else if (view.getId() == R.id.play_ch_btn_6) {
			m_PlayView.SetPlayChChange(5);
		}
		else if (view.getId() == R.id.play_ch_btn_7) {
			m_PlayView.SetPlayChChange(6);
		}
		else if (view.getId() == R.id.play_ch_btn_8) {     
			m_PlayView.SetPlayChChange(7);
		} 
		else if (view.getId() == R.id.play_ch_btn_9) {     
			m_PlayView.SetPlayChChange(8);
		} 
		else if (view.getId() == R.id.play_ch_btn_10) {
			m_PlayView.SetPlayChChange(9);
		}
		else if (view.getId() == R.id.play_ch_btn_11) {
			m_PlayView.SetPlayChChange(10);
		}
		else if (view.getId() == R.id.play_ch_btn_12) {     
			m_PlayView.SetPlayChChange(11);
		} 
		else if (view.getId() == R.id.play_ch_btn_13) {     
			m_PlayView.SetPlayChChange(12);
		} 
		else if (view.getId() == R.id.play_ch_btn_14) {
			m_PlayView.SetPlayChChange(13);
		}
		else if (view.getId() == R.id.play_ch_btn_15) {
			m_PlayView.SetPlayChChange(14);
		}
		else if (view.getId() == R.id.play_ch_btn_16) {     
			m_PlayView.SetPlayChChange(15);
		} 
	}	
	
	/**
	 * Toggles the channel shift between 0 and 16; the button label shows the page to switch to, so
	 * after shifting to 16 it reads "◀ 1 ~ 16".
	 */
	public void play_ChShiftClick(View view) 
	{
		if(PlayView.n_play_ch_shift == 0)
		{
				((Button) (PlayView.pPlayCtrl.findViewById(R.id.Ch_Shift_32))).setText( "◀ 1 ~ 16");
				PlayView.n_play_ch_shift = 16;
		}
		else
		{
			((Button) (PlayView.pPlayCtrl.findViewById(R.id.Ch_Shift_32))).setText("17 ~ 32 ▶");
			PlayView.n_play_ch_shift = 0;
		}
		
		m_PlayView.Set32ChShift();
	}

	/**
	 * Passed to GCMRegistrar.register in onCreate when no registration id is stored yet.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
