/*
 * Runs the playback screen for recorded channels: it lays out a single-channel view, a split view
 * and a control panel, turns button presses into control packets sent through AnViewer.SendPkt,
 * and decodes the frame buffers passed to ShowImageWh. Received buffers go into per-channel ring
 * queues inside CMyRunnable, and a background thread started through CDecThread takes the channels
 * that are due and feeds each frame either to a MediaCodec decoder that renders to the single
 * view's surface or to AnViewer.viewer.DecodeFunc and a scaled bitmap. Playback state (m_Play,
 * m_PlayDir, m_PlayFast, m_PlayStep, g_need_clear) is written on the UI thread and read by the
 * decoder thread. Setting AnViewer.PlayStop to 1 ends both the queue-filling loop and the decode
 * loop. The three close paths stop playback, release the codec and finish the activity half a
 * second later with a close_type extra of 1, 2 or 3.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;

public class PlayView extends Activity {
	/**
	 * Set by SendCmd_Iframe_pb (true when the flag sent is 0). While it is false and playback is
	 * forward at normal speed, the decoder shows only one frame per queued buffer and waits a full
	 * second before the next one.
	 */
	static boolean b_iFrame_skip  = false;
	/**
	 * Chooses byte 1 of the position packet built by play_new and by button 7: 0 while true, 1
	 * while false. It is also mirrored as the selected state of the play_hq button.
	 */
	static boolean b_network_pb = false;
	/**
	 * Background resources indexed by the values in Search.m_ch_data inside channel_button_led, so
	 * those values must lie in 0..2. Index 0 is also the reset look used when the hour changes.
	 */
	static int[] btn_led = { R.layout.ptz_imgbtn_style, R.layout.pb_normal_btn, R.layout.pb_event_btn};
	
	/**
	 * Static because the static channel_button_led reaches the channel buttons through it.
	 */
	static PlayConfig pPlayCtrl;
	SingleView m_SingleView;
	SplitView m_SplitView;
	
	/**
	 * 1 while playing and 0 while paused. The decoder thread reads it without locking to decide
	 * whether to advance.
	 */
	int m_Play = 1;
	/**
	 * Set to 1 when a fast button is pressed while paused, which lets the decoder release exactly
	 * one frame. The decoder resets it to 0 after that frame.
	 */
	int m_PlayStep = 0;
	
	int m_PlayDir = AnViewer.PLAY_DIR_FW;
	/**
	 * The decoder's last seen direction. A mismatch with m_PlayDir marks a reversal, and the frame
	 * at which a reversal is noticed is held back for one pass.
	 */
	int m_OldDir = AnViewer.PLAY_DIR_FW;
	
	/**
	 * Speed multiplier: 0 means normal speed, otherwise 2, 4, ... up to 128, as doubled by buttons
	 * 3 and 4.
	 */
	int m_PlayFast = 0;
	int m_SkipCnt = 0;


	RelativeLayout play_layout;
	RelativeLayout.LayoutParams play_params;

	RelativeLayout.LayoutParams ctrl_params;
	

	static boolean b_btn_led_check;
	/**
	 * Last date array seen by channel_button_led. Only index 4 is compared, and onCreate sets it
	 * to -1 so the first call always repaints.
	 */
	static int[] old_pb = new int[7];
	/**
	 * Offset added to the channel button labels and to the channel indexes in SetPlayChChange and
	 * channel_button_led. For example, 16 makes the buttons read 17..32.
	 */
	static int n_play_ch_shift = 0;
	/**
	 * Sizes the decoder queues and bounds the channel byte accepted by Add (1..MAX_CH).
	 */
	static int MAX_CH;
	
	/**
	 * Receives a copy of the first six date fields when the decoder notices a direction change.
	 */
	int[] m_dt = new int[7];
	
	/**
	 * The most recent scaled software-decoded frame handed to draw_image. It is replaced on every
	 * software decode.
	 */
	static Bitmap bmp;
		
	public static Context mContext;	
	
	static int deviceWidth;
	static int deviceHeight;
	
	RelativeLayout pb_ctrl_layout;
	
	LiveToolBar pLiveTool;
	
	/**
	 * Output surface for the hardware decoder, taken from m_SingleView.m_ch_hw.m_Surface whenever
	 * a codec is created. It is cleared when configuring fails.
	 */
	Surface surface;
		
	MediaFormat format = null;
	MediaCodec codec = null;
	boolean is_cover_loading = false;
	
	/**
	 * Width, height and channel of the current codec configuration. A difference in any of them
	 * forces the codec to be rebuilt.
	 */
	int old_w = 0;
	int old_h = 0;
	int old_ch;
	
	Search m_search;
	
	/**
	 * Created lazily by ShowImageWh and set back to null by the close paths. Its thread keeps
	 * running until AnViewer.PlayStop leaves 0.
	 */
	public CDecThread dec_thread = null;
	
	/**
	 * Raised by SetPlayChChange in single mode. The decoder empties every channel queue on its
	 * next active pass and lowers it again.
	 */
	char g_need_clear = 0;
	
	/**
	 * -1 until the first ResizeAll_Play measures the title, tab line and control row heights. The
	 * sum is then cached for every later resize.
	 */
	int m_TopMargin = -1;
	int playWidth;
	int playHeight;
	
	/**
	 * Unscaled per-channel bitmaps for split mode, with slot 32 reserved for the single view. Each
	 * is allocated once at the size of the first frame drawn into it.
	 */
	final Bitmap bmp2[] = new Bitmap[33];
	
	int wait_decode = 0;

	static {
		// Runs at class load, so MAX_CH is 16 before any CMyRunnable sizes its arrays from it. The
		// 1920x1080 RGB_565 bitmap is only a starting value that the first software decode
		// replaces.
		MAX_CH = 16;
		bmp = Bitmap.createBitmap(1920, 1080, Bitmap.Config.RGB_565);
	}
	
	/**
	 * Builds the views, hides the channel arrows and PTZ on the single view, shows the channel
	 * rows that fit m_ChNum, and labels the channel buttons. Two 100 ms delayed runnables then
	 * pick the start channel and enter single mode, and set the HQ state and resend the I-frame
	 * setting. Both run on the UI thread after onCreate returns.
	 */
	public void onCreate(Bundle savedInstanceState) {
		AnViewer.actList.add(this); 
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.play_view);
		
		AnViewer.m_PlayView = this;		
		
		m_SingleView = new SingleView(AnViewer.viewer);
		m_SplitView = new SplitView(AnViewer.viewer);		
		
		pLiveTool = new LiveToolBar(AnViewer.viewer);

		pPlayCtrl = new PlayConfig(AnViewer.viewer);
		
		((RelativeLayout) findViewById(R.id.play_view_linearLayout2)).addView(m_SingleView);
		((RelativeLayout) findViewById(R.id.play_view_linearLayout2)).addView(m_SplitView);
		((RelativeLayout) findViewById(R.id.play_view_linearLayout2)).addView(pLiveTool);
		
		// The split view starts hidden. setPlaySplitMode(0) in the delayed runnable confirms
		// single mode.
		m_SplitView.setVisibility(View.INVISIBLE);
		((LinearLayout) pLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.GONE);
		((ImageButton) pLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.GONE);
		
    	Log.d("PLAY START", "BEGIN >>>>>>>>>>>>> " );

    	// Centres the control panel in the lower (portrait) area. ShowCtrlPopup later moves it
    	// between the two containers.
    	ctrl_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	ctrl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	ctrl_params.addRule(RelativeLayout.CENTER_VERTICAL);
    	((RelativeLayout)findViewById(R.id.play_view_loading)).addView(pPlayCtrl, ctrl_params);
		
		// The close button is only needed when the panel sits over the video. ShowCtrlPopup(0)
		// shows it then.
		pPlayCtrl.findViewById(R.id.ImgBtnPlayClose).setVisibility(View.INVISIBLE);
		
		// Only the active single-channel variant (hardware or software) has its arrows hidden.
		// Each close path makes the same variant's arrows visible again.
		if (AnViewer.b_hw_gpu_use) {
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_left)).setVisibility(View.INVISIBLE);
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_right)).setVisibility(View.INVISIBLE);
			m_SingleView.m_ch_hw.SetPtzFlag(0);
		} else {
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_left)).setVisibility(View.INVISIBLE);
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_right)).setVisibility(View.INVISIBLE);
			m_SingleView.m_ch_sw.SetPtzFlag(0);
		}
		// Playback starts in the play state, so SetPlayText shows the forward play icon and label.
		m_Play = 1;
		SetPlayText();
		
		// Example: 32 channels take the first branch and show every row, 8 hide the second rows
		// and the 16-split button, and 4 also hide Relative_ch_1st_2 and the 9-split button.
		if (AnViewer.viewer.m_ChNum >= 16) {
        	Log.d("PLAY", "16-MULTI" );
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_1)).setVisibility(View.VISIBLE);	
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_2)).setVisibility(View.VISIBLE);	
			((RelativeLayout)findViewById(R.id.Relative_ch_1st_2)).setVisibility(View.VISIBLE);
		}		
		else if(AnViewer.viewer.m_ChNum == 8) {
        	Log.d("PLAY", "8-MULTI" );			
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_1)).setVisibility(View.INVISIBLE);
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_2)).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(R.id.split_pb_16)).setVisibility(View.INVISIBLE);
		} else {
        	Log.d("PLAY", "4-MULTI" );
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_1)).setVisibility(View.INVISIBLE);
			((RelativeLayout)findViewById(R.id.Relative_ch_2nd_2)).setVisibility(View.INVISIBLE);
			((RelativeLayout)findViewById(R.id.Relative_ch_1st_2)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.split_pb_16)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.split_pb_9)).setVisibility(View.INVISIBLE);		
		}
		
		set_ch_btn_enable();		
		
		// Arms channel_button_led. With old_pb[4] at -1 the first frame in the same hour repaints
		// every button.
		b_btn_led_check = true;
		old_pb[4] = -1;
		
		// The 17 ~ 32 shift button is hidden below 32 channels.
		if(AnViewer.viewer.m_ChNum < 32) {
			((Button) findViewById(R.id.Ch_Shift_32)).setVisibility(View.INVISIBLE);
		}
		
		n_play_ch_shift = 0;

		((Button) pPlayCtrl.findViewById(R.id.Ch_Shift_32)).setText("17 ~ 32" + " \u25B6");		
		Set32ChShift();
		
        // Setting single mode first makes the later setPlaySplitMode(0) call single_to_multi(1)
        // with no change, so it skips SetPlayChChange and the icon update.
        AnViewer.viewer.m_SplitMode = 1;
		
		Handler mHandler = new Handler();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				// A push start stores a channel number that is one higher than the index used
				// here, hence the minus one. The normal path uses nPbCh as is and consumes the
				// push flag so a later start is not treated as a push.
				if(AnViewer.b_push_play) {
					m_SingleView.SetChannel(AnViewer.nPushCh - 1);
					AnViewer.b_push_play = false;
				}
				else { 
					m_SingleView.SetChannel(AnViewer.nPbCh);				
				}
				m_SingleView.Clear();
		    	Log.d("PLAY", "create" );
		        // Clearing PlayStop lets ShowImageWh queue data and lets the decode and Add loops
		        // run.
		        AnViewer.PlayStop = 0;
				AnViewer.m_Sel_Cur_Ch = AnViewer.nPbCh;
				setPlaySplitMode(0);     
				    				
				ResizeAll_Play();
			}
		}, 100);
				
		((TextView) findViewById(R.id.text_title_play_client)).setText("\t" + AnViewer.connect_name + " (" + AnViewer.connect_ip + ":" + AnViewer.connect_port+")");		
		((TextView) findViewById(R.id.play_dateView)).setText(Search.year+"/"+new DecimalFormat("00").format(Search.month)+"/"+new DecimalFormat("00").format(Search.day)+"  "+ new DecimalFormat("00").format(Search.hour)+":"+ new DecimalFormat("00").format(Search.min) + ":00");
		((ToggleButton) pPlayCtrl.findViewById(R.id.toggle_iFrame)).setChecked((AnViewer.viewer.n_cur_i_frame_pb == 1) ? false:true);
		// Code 99 only syncs the play_hq button and clears both position flags, so no stale
		// position is resent.
		b_network_pb = true;
		setplaybutton(99);
		
		Log.d("PLAY VIEW", "CHECK " + AnViewer.viewer.m_Active + " " + AnViewer.viewer.m_DvrMode + " " + AnViewer.PlayStop);
				
		// b_network_pb is set to true and then flipped to false by setplaybutton(7). If a position
		// is already stored, its packet goes out with byte 1 equal to 1. The current I-frame
		// setting is then sent again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				b_network_pb = true;
				setplaybutton(7);

		        SendCmd_Iframe_pb(AnViewer.viewer.n_cur_i_frame_pb);
			}
		}, 100);
    }
	
	/**
	 * Only logs. Stopping playback and releasing the codec happen in the close paths.
	 */
	public void onDestroy() {
    	super.onDestroy();
    	Log.d("PLAY", "destroy" );
    }
	
	@Override
    protected void onResume() {        
        super.onResume();
     }
 
    @Override
    protected void onPause() {        
       super.onPause();
    }
    
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        	play_home_key_close();
    }

	void SetMainViewer(AnViewer AnViewer) {
	}
	
    /**
     * Asks the device to resume from the position the decoder last stored in m_play_pos_data, and
     * does nothing when no position is stored. With g_h4_model equal to 1 it sends packet 0x75 (20
     * of the 32 bytes) holding the quality flag and the 7 raw position bytes, and sets
     * m_wait_new_data so the decoder discards what is queued. Otherwise it sends NET_PLAY_POS.
     */
    void play_new() {    	
    	if(AnViewer.m_play_pos_exist == 1) {
			byte buf[];
			buf = new byte[32];
			
			if (AnViewer.g_h4_model == 1) {
				buf[0] = 0;
				if (b_network_pb) {										
					buf[1] = 0;
				} 
				else {
					buf[1] = 1;
				}
				
				System.arraycopy(AnViewer.m_play_pos_data, 0, buf, 2, 7);		
				
				AnViewer.SendPkt((byte)0x75, buf, 20);
			
				AnViewer.m_wait_new_data = 1;
				AnViewer.m_play_pos_exist = 0;
			} else {
				// The block index is read from position bytes 1..4 and the GOP index from bytes
				// 5..6 through the client_wh helpers.
				long blk_index = AnViewer.client_wh.byte_to_long(AnViewer.m_play_pos_data, 1);
				long gop_index = AnViewer.client_wh.byte_to_short(AnViewer.m_play_pos_data, 5);
		
				buf[0] = 1;
				buf[1] = AnViewer.m_play_pos_data[0];
				// Each index is written low byte first and cut to 16 bits. For example, a block
				// index of 0x1234 gives buf[2]=0x34 and buf[3]=0x12.
				buf[3] = (byte)((blk_index & 0xff00) >> 8);
				buf[2] = (byte)(blk_index & 0xff);
				buf[5] = (byte)((gop_index & 0xff00) >> 8);
				buf[4] = (byte)(gop_index & 0xff);
		
				AnViewer.SendPkt(AnViewer.NET_PLAY_POS, buf, 32);
			}
    	}
    }
    
    /**
     * Resizes first so the view that is about to be shown gets current sizes. Split mode reuses
     * the last split layout (m_old_split_mode) and asks for playback to restart at the stored
     * position.
     */
    public void setPlaySplitMode(int nSplit) {
    	ResizeAll_Play();
    	if (nSplit == 0) {			// Normal Mode
    		m_SplitView.setVisibility(View.INVISIBLE);
    		m_SingleView.setVisibility(View.VISIBLE);    		
    		single_to_multi(1);    		
    	} else {					// Split Mode
    		m_SplitView.setVisibility(View.VISIBLE);
    		m_SingleView.setVisibility(View.INVISIBLE);
    		single_to_multi(AnViewer.m_old_split_mode);
    		play_new();
    	}
	}
    
	/**
	 * Acts only when the mode really changes. Returning to single reselects the remembered
	 * channel, while entering a split resets the current channel to 0 on both viewer and client
	 * before selecting it.
	 */
	void single_to_multi(int nSplit) {

		if (nSplit != AnViewer.viewer.m_SplitMode)
		{
			AnViewer.viewer.m_SplitMode = nSplit;
			if (nSplit == 1) {
				SetPlayChChange(AnViewer.m_Sel_Cur_Ch);
			} else {
					AnViewer.viewer.m_CurCh = 0;		
					AnViewer.client_wh.SelectChannel(0L);				
					SetPlayChChange(0);
			}			
			split_btn_icon_state(nSplit);

		}
	}
	
	/**
	 * Exactly the button matching nSplit is selected. A value outside 1, 4, 9 and 16 deselects all
	 * four.
	 */
	void split_btn_icon_state(int nSplit) {

		((ImageButton) pPlayCtrl.findViewById(R.id.split_pb_16)).setSelected(nSplit == 16);
		((ImageButton) pPlayCtrl.findViewById(R.id.split_pb_9)).setSelected(nSplit == 9);
		((ImageButton) pPlayCtrl.findViewById(R.id.split_pb_4)).setSelected(nSplit == 4);
		((ImageButton) pPlayCtrl.findViewById(R.id.split_pb_single)).setSelected(nSplit == 1);
	}
	
	public void set_ch_btn_enable() {
	}
    
	/**
	 * Button codes: 0 pause, 1 play forward, 2 play reverse, 3 fast forward, 4 fast reverse, 5
	 * hide the panel, 6 I-frame toggle, 7 quality toggle and reposition, 99 initial sync. Control
	 * packets are 4 bytes: [0] play flag, [1] speed, [3] direction, and [2] left 0. Every path
	 * ends by refreshing the status text.
	 */
	public void setplaybutton(int nbtn)	{
		// Captured before the branches change m_PlayDir, so buttons 3 and 4 can tell a direction
		// change from a repeated press.
		int old_dir = m_PlayDir;
		
		int old_play = m_Play;
		
		byte buf[];

		if(nbtn == 0)
		{
			m_Play = 0;
			m_PlayFast = 0;
			
			// The pause packet goes out only when playback was running. A second pause therefore
			// sends nothing.
			if (old_play == 1) {
				buf = new byte[4];
				buf[0] = (byte)m_Play;
				buf[1] = (byte)m_PlayFast;
				buf[3] = (byte)m_PlayDir;
				AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
			}
				
			((ImageButton) pPlayCtrl.findViewById(R.id.play_buttonPlayFast)).setBackgroundResource(R.layout.play_ctrl_still);
			((ImageButton) pPlayCtrl.findViewById(R.id.play_buttonBackFast)).setBackgroundResource(R.layout.play_ctrl_rstill);

		}
		else if(nbtn == 1)
		{
			m_PlayDir = AnViewer.PLAY_DIR_FW;
			m_Play = 1;
			m_PlayFast = 0;
			    			
			buf = new byte[4];
			buf[0] = (byte)m_Play;
			buf[1] = (byte)m_PlayFast;
			buf[3] = AnViewer.PLAY_DIR_FW;
			AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
		
			ImageButton btn1 = ((ImageButton) pPlayCtrl.findViewById(R.id.play_buttonPlayFast));
			btn1.setBackgroundResource(R.layout.play_ctrl_ff);
			
			btn1 = ((ImageButton) pPlayCtrl.findViewById(R.id.play_buttonBackFast));
			btn1.setBackgroundResource(R.layout.play_ctrl_rew);
			
		}
		else if(nbtn == 2)		// play reverse
		{
			m_PlayDir = AnViewer.PLAY_DIR_BW;
			m_Play = 1;
	    	m_PlayFast = 0;

			buf = new byte[4];
			buf[0] = (byte)m_Play;
			buf[1] = (byte)m_PlayFast;
			buf[3] = AnViewer.PLAY_DIR_BW;
			AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
		
			ImageButton btn1 = (ImageButton) pPlayCtrl.findViewById(R.id.play_buttonPlayFast);
			btn1.setBackgroundResource(R.layout.play_ctrl_ff);
			
			btn1 = (ImageButton) pPlayCtrl.findViewById(R.id.play_buttonBackFast);
			btn1.setBackgroundResource(R.layout.play_ctrl_rew);
		}
		else if(nbtn == 3) {
			
			m_PlayDir = AnViewer.PLAY_DIR_FW;
				// Same direction while playing doubles the speed: 0 gives 2, 2 gives 4, ..., 64
				// gives 128, and 128 wraps back to 2. After a direction change the current fast
				// speed is kept, or 2 is used when it was normal, so x8 forward followed by fast
				// reverse plays x8 in reverse.
				if(m_Play == 1) {
					// play or play_fast
					if(old_dir == m_PlayDir) {
						if(m_PlayFast > 0 && m_PlayFast < 128) {
							m_PlayFast = m_PlayFast * 2;
						} else {
							m_PlayFast = 2;
						}
					} else {
						if(m_PlayFast == 0)
							m_PlayFast = 2;
					}
					
					buf = new byte[4];
					buf[0] = (byte)m_Play;
					buf[1] = (byte)m_PlayFast;
					buf[3] = AnViewer.PLAY_DIR_FW;
					AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
					
				} else {
					// While paused, this sends a play command at speed 0 (buf[1] stays 0 in the
					// new array) but keeps m_Play at 0. m_PlayStep=1 makes the decoder show one
					// frame, and SetPlayText shows the step icon.
					buf = new byte[4];
					buf[0] = (byte)1;	// PLAY
					buf[3] = (byte) m_PlayDir;
					AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
					m_PlayStep = 1;
				}
		}
		else if(nbtn == 4)	// play reverse fast
		{
			m_PlayDir = AnViewer.PLAY_DIR_BW;
			
				if(m_Play == 1) {
					// play or play_fast
					if(old_dir == m_PlayDir) {
						if(m_PlayFast > 0 && m_PlayFast < 128) {
							m_PlayFast = m_PlayFast * 2;
						} else
							m_PlayFast = 2;
					} else {
						if(m_PlayFast == 0)
							m_PlayFast = 2;
					}
					
					buf = new byte[4];
					buf[0] = (byte)m_Play;
					buf[1] = (byte)m_PlayFast;
					buf[3] = AnViewer.PLAY_DIR_BW;
					AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
				} else {
					buf = new byte[4];
					buf[0] = 1;	// PLAY
					buf[3] = (byte) m_PlayDir;
					AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
					
					m_PlayStep = 1;
				}						
		}
		else if(nbtn == 5)	// exit
		{
			Log.d("PLAY", "button Dead Exit" );
			// Only hides the control panel. No packet is sent and the playback state is unchanged.
			pPlayCtrl.setVisibility(View.INVISIBLE);

			Log.d("PLAY", "button Dead Exit Ok" );
		}
		else if (nbtn == 6) { // i frame
			// Checked sends 0 and unchecked sends 1, the inverse mapping of the one used in
			// onCreate.
			SendCmd_Iframe_pb((((ToggleButton) pPlayCtrl.findViewById(R.id.toggle_iFrame)).isChecked()) ? 0 : 1);
		} else if (nbtn == 7) {
			// Flips the quality choice and, when a position is stored, resends it at once in a
			// 20-byte buffer whose bytes 9..19 stay 0.
			b_network_pb = !b_network_pb;
			((ImageButton) pPlayCtrl.findViewById(R.id.play_hq)).setSelected(b_network_pb);
			Log.d("PLAY COPY", "7DATA " + (int)AnViewer.m_play_pos_exist);
    		if(AnViewer.m_play_pos_exist == 1) {
    			buf = new byte[20];
    			buf[0] = 0;
    			if (b_network_pb) {										
    				buf[1] = 0;
    			} else {
    				buf[1] = 1;
    			}
    			
    			System.arraycopy(AnViewer.m_play_pos_data, 0, buf, 2, 7);      			    		
			
    			Log.d("PLAY COPY", "DATA "+(int)buf[0]+" "+(int)buf[1]+" "+(int)buf[2]+" "+(int)buf[3]+" "+(int)buf[4]
    												+" "+(int)buf[5]+" "+(int)buf[6]+" "+(int)buf[7]+" "+(int)buf[8]
    												+" "+(int)buf[9]+" "+(int)buf[10]+" "+(int)buf[11]+" "+(int)buf[12]
    												+" "+(int)buf[13]+" "+(int)buf[14]+" "+(int)buf[15]+" "+(int)buf[16]
    												+" "+(int)buf[17]+" "+(int)buf[18]+" "+(int)buf[19]);
    			AnViewer.SendPkt((byte)0x75, buf, 20);
    			
    			// While this stays 1, the decoder empties every queue on each active pass. The
    			// stored position is consumed so it is not sent twice.
    			AnViewer.m_wait_new_data = 1;
    			AnViewer.m_play_pos_exist = 0;
    		}
		} else if(nbtn == 99) {
			((ImageButton) pPlayCtrl.findViewById(R.id.play_hq)).setSelected(b_network_pb);
			AnViewer.m_wait_new_data = 0;
    		AnViewer.m_play_pos_exist = 0;
		}
				
		SetPlayText();
		
	}
	
	/**
	 * Maps the state to an icon and label. Paused with a step pending shows the step icon for the
	 * current direction, paused alone shows pause, playing fast shows "x" plus the speed
	 * (m_PlayFast 4 gives "x 4"), and anything else shows play.
	 */
	public void SetPlayText()
	{
		if(m_Play == 0)
		{
			if(m_PlayStep > 0)
			{
				if (m_PlayDir == AnViewer.PLAY_DIR_FW) {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_play_step);
					((TextView)findViewById(R.id.play_cur_info)).setText(getString(R.string.still));
				} else {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_reverse_step);
					((TextView)findViewById(R.id.play_cur_info)).setText(getString(R.string.still));
				}
			}
			else
			{
				((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_pause_d);
				((TextView)findViewById(R.id.play_cur_info)).setText(getString(R.string.pause));
			}
		}
		else
		{
			if(m_PlayFast > 0) {
				if (m_PlayDir == AnViewer.PLAY_DIR_FW) {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_play_fast_d);
					((TextView)findViewById(R.id.play_cur_info)).setText("x "+m_PlayFast );
				} else {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_reverse_fast);
					((TextView)findViewById(R.id.play_cur_info)).setText("x "+m_PlayFast );
				}
			}
			else
			{
				if (m_PlayDir == AnViewer.PLAY_DIR_FW) {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_play_d);
					((TextView)findViewById(R.id.play_cur_info)).setText(getString(R.string.play));
				} else {
					((ImageView)findViewById(R.id.play_ctrl_img)).setBackgroundResource(R.drawable.ps_reverse_d);
					((TextView)findViewById(R.id.play_cur_info)).setText(getString(R.string.play));
				}
			}
		}
	}
    
	 /**
	  * Resets the local state to normal forward play without sending a packet. Single mode
	  * remembers the channel, shows RealCh shifted by n_play_ch_shift, and asks the decoder to
	  * drop queued frames. m_CurCh is stored one higher, so channel 0 becomes 1.
	  */
	 public void SetPlayChChange(int RealCh)
	 {
		m_PlayDir = AnViewer.PLAY_DIR_FW;
		
		m_Play = 1;
		m_PlayFast = 0;
		
		if (AnViewer.viewer.m_SplitMode == 1) {
			AnViewer.m_Sel_Cur_Ch = RealCh;
			m_SingleView.SetChannel(n_play_ch_shift + RealCh);
			m_SingleView.Clear();
			
			g_need_clear = 1;

		} else {
			m_SplitView.SelectChannel(n_play_ch_shift + RealCh);
			m_SplitView.Clear();
		}
		AnViewer.viewer.m_CurCh = RealCh+1;
		
	}
	
	/**
	 * Handles the split buttons. Pressing the single button while already single cycles to the
	 * next channel and wraps, so with 4 channels channel 3 goes to 0. Leaving a split restores the
	 * remembered channel. multi_split_seq is the 1-based first channel of the visible page.
	 */
	public void Change_pb_Multi(int nSplit) {

		if (nSplit == 1) {
			if (AnViewer.viewer.m_SplitMode != 1) {
				AnViewer.m_old_split_mode = 1;
				AnViewer.viewer.m_CurCh = AnViewer.m_Sel_Cur_Ch + 1;
				if (AnViewer.b_hw_gpu_use)	m_SplitView.SelectChannel(AnViewer.m_Sel_Cur_Ch);
				AnViewer.viewer.SetPage(0);
			} else {
				if (AnViewer.m_Sel_Cur_Ch < AnViewer.viewer.m_ChNum - 1)
					AnViewer.m_Sel_Cur_Ch++;
				else
					AnViewer.m_Sel_Cur_Ch = 0;
			}
			SetPlayChChange(AnViewer.m_Sel_Cur_Ch);
		} else if (nSplit == 4) {
			if (AnViewer.viewer.m_SplitMode == 1 && AnViewer.m_old_split_mode == 4) {
				AnViewer.m_old_split_mode = 4;
				AnViewer.viewer.SetPage(1);
				AnViewer.multi_split_seq = 1;
			} else if (AnViewer.m_old_split_mode != 4 && AnViewer.viewer.m_SplitMode == 1) {
				AnViewer.m_old_split_mode = 4;
				AnViewer.viewer.m_CurCh = 0;
				AnViewer.viewer.SetPage(1);
				AnViewer.multi_split_seq = 1;
				m_SplitView.DoSplit(4);
			} else if (AnViewer.m_old_split_mode != 4 && AnViewer.viewer.m_SplitMode > 1) {
				AnViewer.m_old_split_mode = 4;
				AnViewer.viewer.m_CurCh = 0;
				AnViewer.multi_split_seq = 1;
				m_SplitView.DoSplit(4);
			} else {
				AnViewer.viewer.m_CurCh = 0;
				// Repeated 4-split presses page by four and wrap. With 16 channels the page starts
				// go 1, 5, 9, 13, then 13+4=17 exceeds 16 and the start returns to 1.
				if (AnViewer.multi_split_seq + 4 > AnViewer.viewer.m_ChNum)
					AnViewer.multi_split_seq = 1;
				else
					AnViewer.multi_split_seq += 4;
				m_SplitView.DoSplit(4);
			}
		} else if (nSplit == 9) {
			// The 9 split needs more than 4 channels. Repeated presses alternate the page start
			// between 1 and 8, except with exactly 8 channels, where it stays at 1.
			if (AnViewer.viewer.m_ChNum > 4) {
				if (AnViewer.viewer.m_SplitMode == 1 && AnViewer.m_old_split_mode == 9) {
					AnViewer.m_old_split_mode = 9;
					AnViewer.viewer.SetPage(1);
					AnViewer.multi_split_seq = 1;
				} else if (AnViewer.m_old_split_mode != 9 && AnViewer.viewer.m_SplitMode == 1) {
					AnViewer.m_old_split_mode = 9;
					AnViewer.viewer.m_CurCh = 0;
					AnViewer.viewer.SetPage(1);
					AnViewer.multi_split_seq = 1;
					m_SplitView.DoSplit(9);
				} else if (AnViewer.m_old_split_mode != 9) {
					if (AnViewer.viewer.m_ChNum == 4)
						return;
					AnViewer.m_old_split_mode = 9;
					AnViewer.viewer.m_CurCh = 0;
					AnViewer.multi_split_seq = 1;
					m_SplitView.DoSplit(9);
				} else {
					AnViewer.viewer.m_CurCh = 0;
					if (AnViewer.viewer.m_ChNum == 8)
						AnViewer.multi_split_seq = 1;
					else
						AnViewer.multi_split_seq = (AnViewer.multi_split_seq == 1) ? 8 : 1 ;
					m_SplitView.DoSplit(9);
				}
				
			}
		} else if (nSplit == 16) {
			// The 16 split needs more than 9 channels. Repeated presses alternate between 1 and 17
			// only above 16 channels. m_CurCh is set to -1 before SetCurChannel is called with it.
			if (AnViewer.viewer.m_ChNum > 9) {
				if (AnViewer.viewer.m_SplitMode == 1 && AnViewer.m_old_split_mode == 16) {
					AnViewer.m_old_split_mode = 16;
					AnViewer.viewer.SetPage(1);
				} else if (AnViewer.m_old_split_mode != 16 && AnViewer.viewer.m_SplitMode == 1) {
					AnViewer.m_old_split_mode = 16;
					AnViewer.viewer.m_CurCh = 0;
					AnViewer.viewer.SetPage(1);
					AnViewer.multi_split_seq = 1;
					m_SplitView.DoSplit(16);
				} else {
					if (AnViewer.m_old_split_mode != 16 && AnViewer.viewer.m_SplitMode == 4) {
			        	Log.d("TOOL", "Split 16 -2 >> " );
					}
					AnViewer.m_old_split_mode = 16;
					AnViewer.viewer.m_CurCh = -1;
					if (AnViewer.viewer.m_ChNum <= 16)
						AnViewer.multi_split_seq = 1;
					else
						AnViewer.multi_split_seq = (AnViewer.multi_split_seq == 1) ? 17 : 1 ;

					m_SplitView.DoSplit(16);
					AnViewer.viewer.SetCurChannel(AnViewer.viewer.m_CurCh);
				}
			}
		}
		// Runs for every call, including the cases above that changed nothing.
		split_btn_icon_state(nSplit);
	}
	
	/**
	 * Labels the 16 channel buttons from n_play_ch_shift+1 upward. A shift of 0 gives 1..16 and a
	 * shift of 16 gives 17..32.
	 */
	public void Set32ChShift() {
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_1)).setText(Integer.toString(n_play_ch_shift+1));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_2)).setText(Integer.toString(n_play_ch_shift+2));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_3)).setText(Integer.toString(n_play_ch_shift+3));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_4)).setText(Integer.toString(n_play_ch_shift+4));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_5)).setText(Integer.toString(n_play_ch_shift+5));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_6)).setText(Integer.toString(n_play_ch_shift+6));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_7)).setText(Integer.toString(n_play_ch_shift+7));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_8)).setText(Integer.toString(n_play_ch_shift+8));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_9)).setText(Integer.toString(n_play_ch_shift+9));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_10)).setText(Integer.toString(n_play_ch_shift+10));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_11)).setText(Integer.toString(n_play_ch_shift+11));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_12)).setText(Integer.toString(n_play_ch_shift+12));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_13)).setText(Integer.toString(n_play_ch_shift+13));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_14)).setText(Integer.toString(n_play_ch_shift+14));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_15)).setText(Integer.toString(n_play_ch_shift+15));
		((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_16)).setText(Integer.toString(n_play_ch_shift+16));
	}

	/**
	 * Runs on the UI thread through send_pb_title with the decoded frame's date array, whose index
	 * 3 is compared with Search.hour and index 4 selects the column in Search.m_ch_data. A
	 * different hour paints every visible button with btn_led[0] once and disarms the check, so
	 * later calls do nothing until onCreate rearms it. Otherwise the buttons are repainted only
	 * when index 4 changes.
	 */
	static void channel_button_led(int[] pb_time) {
		if (b_btn_led_check) {
			if( Search.hour != pb_time[3]) {
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_1)).setBackgroundResource(btn_led[0]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_2)).setBackgroundResource(btn_led[0]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_3)).setBackgroundResource(btn_led[0]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_4)).setBackgroundResource(btn_led[0]);
				// 4, 8 or 16 buttons are painted depending on m_ChNum. Buttons hidden by onCreate
				// are not touched.
				if(AnViewer.viewer.m_ChNum > 4) {
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_5)).setBackgroundResource(btn_led[0]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_6)).setBackgroundResource(btn_led[0]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_7)).setBackgroundResource(btn_led[0]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_8)).setBackgroundResource(btn_led[0]);
					if(AnViewer.viewer.m_ChNum > 8) {
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_9)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_10)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_11)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_12)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_13)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_14)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_15)).setBackgroundResource(btn_led[0]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_16)).setBackgroundResource(btn_led[0]);
					}
				}
				// Keeps the caller's array itself, not a copy. The decoder builds a new array for
				// every frame.
				old_pb = pb_time;
				b_btn_led_check = false;
			} else if(old_pb[4] != pb_time[4]) {
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_1)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 0][pb_time[4]])]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_2)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 1][pb_time[4]])]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_3)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 2][pb_time[4]])]);
				((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_4)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 3][pb_time[4]])]);
				if(AnViewer.viewer.m_ChNum > 4) {
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_5)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 4][pb_time[4]])]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_6)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 5][pb_time[4]])]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_7)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 6][pb_time[4]])]);
					((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_8)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 7][pb_time[4]])]);
					if(AnViewer.viewer.m_ChNum > 8) {
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_9)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 8][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_10)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 9][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_11)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 10][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_12)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 11][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_13)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 12][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_14)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 13][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_15)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 14][pb_time[4]])]);
						((Button) pPlayCtrl.findViewById(R.id.play_ch_btn_16)).setBackgroundResource(btn_led[(Search.m_ch_data[n_play_ch_shift + 15][pb_time[4]])]);
					}
				}
				old_pb = pb_time;
			}
		}
	}
	
	/**
	 * In landscape, Back first hides the control panel if it is shown. Otherwise it leaves
	 * playback the same way as the back-to-search button. Other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	 
		boolean result = true;
    	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(pPlayCtrl.isShown() && (deviceWidth > deviceHeight)) {
    			pPlayCtrl.setVisibility(View.INVISIBLE);
    		} else {
    			play_back_SearchClick(findViewById(R.id.btn_play_pre));
    		}
    	}else
    		result = super.onKeyDown(keyCode, event);
			
		return result;
    }
	
	public void play_home_key_close() {
		// PlayStop is raised first so the decoder loop and any waiting Add stop before the codec
		// is released. The 4 zero bytes send play 0, speed 0 and direction 0.
		AnViewer.PlayStop = 1;

		byte buf[];
		buf = new byte[4];

		AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
		
		b_network_pb = true;
		// The first call sends another pause packet only if m_Play was still 1. The repeat further
		// down finds m_Play at 0 and sends nothing.
		setplaybutton(0);
		
		// When no codec was ever created (software decoding), codec.stop() throws and the catch
		// ends the block with dec_thread already null.
		try {
			dec_thread = null;
			codec.stop();
			codec.release();
			codec = null;
		} catch (Exception e) {
		}
		
		if (AnViewer.b_hw_gpu_use) {
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);
		} else {
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);
		}
		
		b_network_pb = true;
		setplaybutton(0);
		
		Handler mHandler = new Handler();
		
		// finish runs 500 ms later on the UI thread, and close_type 3 marks this exit to the
		// calling activity.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {			
				Intent i = new Intent();
				i.putExtra("close_type", 3);
				setResult(RESULT_CANCELED, i);
				
				finish();
			}
		}, 500);
	}
	
	/**
	 * Same stop sequence as the home-key close. It also resets the selected channel to 0, clears
	 * both views, returns the split page to 1, and reports close_type 1.
	 */
	public void play_back_SearchClick(View v)
	{
		AnViewer.PlayStop = 1;

		byte buf[];
		buf = new byte[4];

		AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
		
		b_network_pb = true;
		setplaybutton(0);
		
		try {
			dec_thread = null;
			codec.stop();
			codec.release();
			codec = null;
		} catch (Exception e) {
		}
		
		if (AnViewer.b_hw_gpu_use) {
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);
		} else {
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);
		}
		
		b_network_pb = true;
		setplaybutton(0);
		
		AnViewer.m_Sel_Cur_Ch = 0;
		m_SingleView.Clear();
		m_SplitView.Clear();
		AnViewer.multi_split_seq = 1;
		
		Handler mHandler = new Handler();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {			
				Intent i = new Intent();
				i.putExtra("close_type", 1);
				setResult(RESULT_CANCELED, i);
				
				finish();
			}
		}, 500);
	}
	
	/**
	 * Stops like the other close paths but clears the views before releasing the codec, removes
	 * every child from both containers, resets Search.m_Level to 0, and reports close_type 2.
	 */
	public void play_buttonCloseClick(View v)
	{
		AnViewer.PlayStop = 1;

		byte buf[];
		buf = new byte[4];

		AnViewer.SendPkt(AnViewer.NET_PLAY_CTRL, buf, 4);
		
		b_network_pb = true;
		setplaybutton(0);
		
		AnViewer.m_Sel_Cur_Ch = 0;
		m_SingleView.Clear();
		m_SplitView.Clear();
		AnViewer.multi_split_seq = 1;
		

		try {
			dec_thread = null;
			codec.stop();
			codec.release();
			codec = null;
		} catch (Exception e) {
		}
		
		if (AnViewer.b_hw_gpu_use) {
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_hw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);
		} else {
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_left)).setVisibility(View.VISIBLE);
			((ImageButton) m_SingleView.m_ch_sw.findViewById(R.id.single_ch_right)).setVisibility(View.VISIBLE);		
		}
		
		((RelativeLayout)findViewById(R.id.play_view_linearLayout2)).removeAllViews();
		((RelativeLayout)findViewById(R.id.play_view_loading)).removeAllViews();
		
		Handler mHandler = new Handler();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Search.m_Level = 0;
				Intent i = new Intent();
				i.putExtra("close_type", 2);
				setResult(RESULT_CANCELED, i);

				finish();
			}
		}, 500);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Portrait hides the live toolbar and docks the control panel in the lower area. Landscape
		// shows the toolbar and puts the panel, hidden, over the video. Both then resize.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	Log.d("PLAY", "=== Configuration.ORIENTATION_PORTRAIT !!! ===" );
	    	pLiveTool.setVisibility(View.INVISIBLE);
	    	ShowCtrlPopup(1);
		} else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			pLiveTool.setVisibility(View.VISIBLE);
	    	Log.d("PLAY", "=== Configuration.ORIENTATION_LANDSCAPE !!! ===" );
	    	ShowCtrlPopup(0);
		} 
		
		ResizeAll_Play();
	}
	
	/**
	 * Landscape gives the video the whole screen and sets main_mg to 0. Portrait shows the title
	 * and control rows and sets main_mg to the top margin plus half of the remaining height. Both
	 * containers get the same LayoutParams object, and both views are resized to the width by
	 * height minus main_mg.
	 */
	public void ResizeAll_Play() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
				
		deviceWidth = dm.widthPixels;
		deviceHeight = dm.heightPixels;
		
		if(m_TopMargin == -1) {
			// getHeight is 0 before the first layout pass. The measured margin is cached after the
			// first call even if it is 0.
			int m_TitleH = ((LinearLayout) findViewById(R.id.linear_play_title)).getHeight() + ((LinearLayout) findViewById(R.id.play_tap_line)).getHeight();
			int m_CtrlH = ((LinearLayout) findViewById(R.id.play_linearLayout1)).getHeight();
			
			m_TopMargin = m_TitleH+m_CtrlH;
		}
		RelativeLayout pRelView = (RelativeLayout)findViewById(R.id.play_view_loading);
		RelativeLayout pRelBaseView = (RelativeLayout)findViewById(R.id.play_view_linearLayout2);
		
		ViewGroup.LayoutParams lp = pRelView.getLayoutParams();
		pRelBaseView.getLayoutParams();
		
		if( (deviceWidth > deviceHeight)) {	
			((LinearLayout)findViewById(R.id.linear_play_title)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.play_tap_line)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.play_linearLayout1)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.play_view_loading)).setVisibility(View.GONE);
			
			AnViewer.main_mg = 0;
    		((LinearLayout) pLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.GONE);
			((ImageButton) pLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.VISIBLE);			

			lp.width = deviceWidth;
			lp.height =deviceHeight;
			
		} else {
	        ((LinearLayout)findViewById(R.id.linear_play_title)).setVisibility(View.VISIBLE);
	        ((LinearLayout)findViewById(R.id.play_tap_line)).setVisibility(View.VISIBLE);
	        ((LinearLayout)findViewById(R.id.play_linearLayout1)).setVisibility(View.VISIBLE);
	        ((RelativeLayout)findViewById(R.id.play_view_loading)).setVisibility(View.VISIBLE);
		
	        // Example: a height of 1920 and a margin of 300 give main_mg = 1620/2 + 300 = 1110,
	        // leaving 810 pixels for the play area.
	        AnViewer.main_mg = ( (deviceHeight - m_TopMargin)/2) + m_TopMargin;
			((LinearLayout) pLiveTool.findViewById(R.id.linear_toolbar)).setVisibility(View.GONE);
			((ImageButton) pLiveTool.findViewById(R.id.tool_btn_spread)).setVisibility(View.GONE);

			lp.width = deviceWidth;
			lp.height = deviceHeight - AnViewer.main_mg;
		}
	
		pRelView.setLayoutParams(lp);
		pRelBaseView.setLayoutParams(lp);
				
		this.m_SingleView.ResizeAll(deviceWidth, deviceHeight - AnViewer.main_mg);
		
		this.m_SplitView.ResizeAll(deviceWidth, deviceHeight - AnViewer.main_mg);
	
		Log.d("PLAY", "Dead 88");
	}
	
	/**
	 * The panel is removed from both possible parents first, because addView throws when the view
	 * still has a parent. Mode 0 places it over the video with its close button and leaves it
	 * GONE. Mode 1 docks it below and shows it.
	 */
	public void ShowCtrlPopup(int mode) {
		((RelativeLayout) findViewById(R.id.play_view_linearLayout2)).removeView(pPlayCtrl);
		((RelativeLayout) findViewById(R.id.play_view_loading)).removeView(pPlayCtrl);
		
		pPlayCtrl.setVisibility(View.GONE);
		
		if(mode == 0) {
			pPlayCtrl.findViewById(R.id.ImgBtnPlayClose).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.play_view_linearLayout2)).addView(pPlayCtrl);
		} else {
			pPlayCtrl.findViewById(R.id.ImgBtnPlayClose).setVisibility(View.INVISIBLE);		
			((RelativeLayout) findViewById(R.id.play_view_loading)).addView(pPlayCtrl);
			pPlayCtrl.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Byte 0 carries the previous setting and byte 1 the new one, and the new value is stored only
	 * after sending. For example, switching from 1 to 0 sends {1, 0} and turns b_iFrame_skip on.
	 */
	public void SendCmd_Iframe_pb(int flag) {
		b_iFrame_skip = (flag == 0) ? true : false; 
    		
    	byte[] buf = new byte[20];
    			    	
    	buf[0] = (byte)AnViewer.viewer.n_cur_i_frame_pb;
    	buf[1] = (byte) flag;		    	  	
    	    
		AnViewer.SendPkt(AnViewer.client_wh.NET_I_ONLY, buf, 20);
    		
		AnViewer.viewer.n_cur_i_frame_pb = flag;
	}
	
	/**
	 * True when the 0-based CurCh lies on the visible split page, meaning from multi_split_seq-1
	 * up to but not including multi_split_seq-1+m_Split. With a page start of 5 and m_Split 4,
	 * channels 4..7 pass.
	 */
	boolean split_decode_check(int split_mode, int CurCh) {
		if( ((m_SplitView.m_Split+AnViewer.multi_split_seq-1) > CurCh) && (AnViewer.multi_split_seq-1 <= CurCh) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Called with each received buffer. Data is ignored while PlayStop is 1, and the decode thread
	 * is created and started on first use. Add runs on the caller's thread and may sleep in 100 ms
	 * steps while that channel's queue is full. Its exceptions are swallowed.
	 */
	public void ShowImageWh(byte[] buf, int size) {
		if (AnViewer.PlayStop != 1) {
			if (dec_thread == null) {
				dec_thread = new CDecThread();
				dec_thread.start();
			}
			
			try {
				dec_thread.Add(buf, 0, size);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Per-channel ring queues plus the decode loop. Add writes at g_dec_front and run reads at
	 * g_dec_rear. One slot always stays empty to tell full from empty, so each channel holds at
	 * most 2 buffers. The constructor allocates 16 x 3 x 1,560,576 = 74,907,648 bytes at once.
	 */
	class CMyRunnable implements Runnable {
		/**
		 * Counts Add calls currently in progress. It is only incremented and decremented here.
		 */
		int m_running = 0;
		final int MAX_DEC_QUEUE_CNT = 3;
		final int MAX_DEC_SIZE = 1560576;
		
		byte g_dec_data[][][];	
		int g_dec_len[][];
		int g_dec_front[];
		int g_dec_rear[];	
		
		/**
		 * Per slot: how many frames have been consumed and the byte offset, past the 512-byte
		 * block header, of the next frame. Add resets both to 0 when it fills a slot.
		 */
		int g_gop_index[][];
		int g_gop_offset[][];
		
		public CMyRunnable() {
			g_dec_len = new int[MAX_CH][MAX_DEC_QUEUE_CNT];
			g_dec_data = new byte[MAX_CH][MAX_DEC_QUEUE_CNT][MAX_DEC_SIZE];
			g_gop_index = new int[MAX_CH][MAX_DEC_QUEUE_CNT];
			g_gop_offset = new int[MAX_CH][MAX_DEC_QUEUE_CNT];
			
			g_dec_front = new int[MAX_CH];
			g_dec_rear = new int[MAX_CH];

			for(int i=0; i<MAX_CH; i++) {
				g_dec_front[i] = 0;
				g_dec_rear[i] = 0;
			}
		}
		
		/**
		 * The channel comes from byte 8, 1-based. Values outside 1..MAX_CH, and channels not on
		 * screen in single mode, drop the buffer. A full queue is retried every 100 ms while
		 * PlayStop is 0. A buffer of MAX_DEC_SIZE bytes or more is dropped, and when PlayStop is
		 * not 0 the loop never runs, so nothing is stored.
		 */
		public void Add(byte[] buf, int offset, int len) {
			m_running++;
			
			while (AnViewer.PlayStop == 0) {
				Log.d("PB Add", "run 1 : ");

				if(buf[8] < 1 || buf[8] > MAX_CH)
					return;
				
				byte ch;
				ch = (byte) (buf[8] - 1);
				
				Log.d("PB Add", "run 2 : " + ch + " Font : " + g_dec_front[ch]  + " CNT : " + MAX_DEC_QUEUE_CNT + " Rear : " + g_dec_rear[ch]);
				
				if (AnViewer.viewer.m_SplitMode > 1 || (AnViewer.viewer.m_SplitMode == 1 && ch == AnViewer.m_Sel_Cur_Ch)) {			
					try {
						// Full test: with front 2 and rear 0, (2+1)%3 equals 0, so the writer
						// waits.
						if ((g_dec_front[ch] + 1) % MAX_DEC_QUEUE_CNT != g_dec_rear[ch]) {
							if (len < MAX_DEC_SIZE) {		
								
								System.arraycopy(buf, offset, g_dec_data[ch][g_dec_front[ch]], 0, len);
											
								g_gop_index[ch][g_dec_front[ch]] = 0;
								g_gop_offset[ch][g_dec_front[ch]] = 0;
								g_dec_len[ch][g_dec_front[ch]] = len;
								
								if (g_dec_front[ch] < MAX_DEC_QUEUE_CNT - 1) {
									g_dec_front[ch]++;
								} else {
									g_dec_front[ch] = 0;
								}
							}
							
							break;								
						} else {
							// queue full: wait for the decoder to catch up
							Thread.sleep(100, 0);
						}
						
					} catch (Exception e) {
					}
				} else
					break;
			}

			m_running--;
		}

	
		
		/**
		 * Orders two counters with a wrap window of 0x7fff: 1 when old is ahead, -1 when new is
		 * ahead, 0 when equal. For example, old 10 and new 5 give 1, but old 0x10000 and new 0
		 * differ by more than the window and give -1.
		 */
		int cmp_dt(long old_dt, long new_dt) {
			int ret_val;
			
			ret_val = 0;
			if(old_dt == new_dt) {
				ret_val = 0;
			} else if(old_dt > new_dt) {
				if(old_dt - new_dt < 0x7fff)
					ret_val = 1;
				else
					ret_val = -1;
			} else {
				if(new_dt - old_dt <= 0x7fff)
					ret_val = -1;
				else
					ret_val = 1;
			}
			
			return ret_val;
		}
		
		/**
		 * Each pass measures the elapsed milliseconds and subtracts them from every channel's
		 * wait. While paused with no step pending it just sleeps. Otherwise it flushes queues on
		 * request, checks whether any queue holds a frame, and decodes one frame from each channel
		 * whose wait has run out. The loop ends only when PlayStop leaves 0.
		 */
		public void run() {
			long ms_new, ms_old, ms_interval;
			
			int dcnt = 0;
			
			long wait_interval[] = new long[32];

	    	for(int i=0; i<32; i++) {
	    		wait_interval[i] = 0;
	    	}	    	
			// With ms_old at 0 the first interval is the whole clock value, so every wait goes
			// negative and is clamped to 0 when that channel is next due.
			ms_old = 0;
			
			byte[] r_buf;
	    	
			while (AnViewer.PlayStop == 0) {			
				Log.d("PB Add", "run 444 - " + m_Play + "," + m_PlayStep );
					
				ms_new = System.currentTimeMillis();
				
				ms_interval = ms_new - ms_old;
				ms_old = ms_new;
				
				try {
	        		Log.d("PB Add", "run 5");

					if (m_Play == 0 && m_PlayStep == 0) {
						Thread.sleep(10, 0);
					} else {			
						if (AnViewer.m_wait_new_data == 1 || g_need_clear == 1) {
							for (int i = 0; i < MAX_CH; i++) {
								g_dec_front[i] = 0;
								g_dec_rear[i] = 0;
							}
							
							g_need_clear = 0;
						}
						
						int direction = m_PlayDir;
						int ch = -1;
						
						long old_dt;
						long old_ts;
								
						// The starting bound lets the first non-empty channel win. Forward play
						// looks for the smallest dt (then ts) and reverse for the largest, which
						// is why reverse starts from 0.
						old_dt = 0x0fffffff;
			            old_ts = 0x0fffffff;
						
			            if(direction == AnViewer.PLAY_DIR_BW) {
			            	old_dt = 0;
			            	old_ts = 0;
			            }
			            
			            // pick the channel whose next frame comes first in play direction
						for (int i = 0; i < MAX_CH; i++) {
							wait_interval[i] -= ms_interval;
							if (g_dec_front[i] != g_dec_rear[i]) {
								r_buf = g_dec_data[i][g_dec_rear[i]];
								
								// Each frame record starts at 512 plus the slot's offset. The loop
								// reads dt at +12 and ts at +16, and later reads the payload size
								// at +8 and the payload from +20.
								int offset = 512 + g_gop_offset[i][g_dec_rear[i]];

								long dt = AnViewer.client_wh.byte_to_long(r_buf, offset + 12);
								long ts = AnViewer.client_wh.byte_to_long(r_buf, offset + 16);
								
								if (direction == AnViewer.PLAY_DIR_FW) {
									if (old_dt < dt) {
										Log.d("PB CH", "CH " + i + ",1st");
										continue;
									} else if (old_dt == dt) {
										if (old_ts < ts) {
											Log.d("PB CH", "CH " + i + ",2nd");
											continue;
										}
									}
								} else {
									if (old_dt > dt) {
										Log.d("PB CH", "CH " + i + ",3rd");
										continue;
									} else if (old_dt == dt) {
										if (old_ts > ts) {
											Log.d("PB CH", "CH " + i + ",4th");
											continue;
										}
									}
								}																

								// ch only needs to end up non-negative here. The decode loop below
								// walks every channel and reuses ch for the channel it is
								// decoding.
								ch = i;
								
								old_dt = dt;
								old_ts = ts;			
							}
						}
						
						if (ch == -1) {
							dcnt++;
							if(dcnt > 100) {
								dcnt = 0;
								if (AnViewer.viewer.m_SplitMode == 4) {
								} else if (AnViewer.viewer.m_SplitMode == 9) {
								} else if (AnViewer.viewer.m_SplitMode == 16) {
								}
							}
			            	Log.d("PB Add", "run 6");
							// No channel has queued data, so the loop sleeps 10 ms before polling
							// again.
							Thread.sleep(10, 0);

						} else {
							// 여기에 "wait_interval" 로  Frame_Time 읽어서 "minus 밑으로 안넘어 가게 "
							dcnt = 0;
							
							for (int i = 0; i < MAX_CH; i++) {
								// A channel is due once its wait has reached 0 or below. Clamping
								// to 0 stops overshoot from piling up.
								if (wait_interval[i] <= 0) {
									wait_interval[i] = 0;
									
									if (g_dec_front[i] != g_dec_rear[i]) {
										int w, h;
						            	
						            	w = 1920;	h = 1080;
											
										r_buf = g_dec_data[i][g_dec_rear[i]];
										ch = i;
															
										r_buf = g_dec_data[i][g_dec_rear[i]];
										
										int[] dt = new int[10];
										// Date fields come straight from header bytes 9..15 as
										// signed bytes. dt[0] combines two of them as first*100 +
										// second, so 12 and 34 give 1234.
										dt[0] = (r_buf[9] * 100) + r_buf[10];
										dt[1] = r_buf[11];
										dt[2] = r_buf[12];
										dt[3] = r_buf[13];
										dt[4] = r_buf[14];
										dt[5] = r_buf[15];
										
										// The 7 bytes at 498 of the buffer being shown are kept as
										// the resume position that play_new and button 7 send.
										System.arraycopy(g_dec_data[i][g_dec_rear[i]], 498, AnViewer.m_play_pos_data, 0, 7);
										AnViewer.m_play_pos_exist = 1;

										// The frame count at byte 379 is clamped to 1..30, so 0
										// becomes 1 and 45 becomes 30. It bounds how many frames
										// are taken from the buffer and sets the normal wait of
										// 1000/frame_cnt ms, for example 66 ms at 15.
										int frame_cnt = g_dec_data[i][g_dec_rear[i]][379];
										
										int offset = 512 + g_gop_offset[i][g_dec_rear[i]];

										if (frame_cnt > 30)
											frame_cnt = 30;
										else if (frame_cnt < 1)
											frame_cnt = 1;

										int fsize = (int) AnViewer.client_wh.byte_to_long(g_dec_data[i][g_dec_rear[i]],offset + 8);
						            	
										// When the 20-byte record header plus payload would run
										// past the stored length, nothing is decoded and the index
										// is set to frame_cnt, so the increment below moves on to
										// the next slot.
										if(fsize < 0 || offset + 20 + fsize > g_dec_len[i][g_dec_rear[i]])
										{
							            	Log.d("PB Add", "run 8");
							            	fsize = 0;
							            	g_gop_index[i][g_dec_rear[i]] = frame_cnt;
										} else {
											// dt[6] and dt[7] are 16-bit values stored low byte
											// first at +4 and +6. They are the same numbers used
											// as the hardware width and height before rounding.
											dt[6] = (r_buf[offset + 5] & 0xff) * 256 + (r_buf[offset + 4] & 0xff);
											dt[7] = (r_buf[offset + 7] & 0xff) * 256 + (r_buf[offset + 6] & 0xff);
											dt[8] = r_buf[offset + 1];
											
											// Holds here until play resumes, a step is requested,
											// or playback stops.
											while (m_Play == 0 && m_PlayStep == 0 && AnViewer.PlayStop == 0)
												;
											
											if (AnViewer.PlayStop == 1)
												break;
											
											// A pending step is consumed here. At a reversal the
											// direction is recorded, the date is copied to m_dt,
											// and the channel loop is left without advancing the
											// queue, so the same frame is handled on a later pass.
											if (m_PlayStep == 1 || m_PlayFast <= 4) {
												m_PlayStep = 0;
												if (m_PlayDir != m_OldDir) {
													m_OldDir = m_PlayDir;
													m_SkipCnt = 8;
													
													System.arraycopy(dt, 0, m_dt, 0, 6);
													break;
												}
											} else {
												if (m_PlayDir != m_OldDir) {
													m_OldDir = m_PlayDir;
												}
											}
													
											// The hardware decoder is used only in single mode
											// with b_hw_gpu_use set. Other cases use the software
											// routine further down.
											if(AnViewer.b_hw_gpu_use == true && (AnViewer.viewer.m_SplitMode == 1 || false)) {			
												int nCh;
												if (AnViewer.viewer.m_SplitMode == 1)
													nCh = AnViewer.m_Sel_Cur_Ch;
												else
													nCh = ch;
												
												w = (r_buf[offset + 5] & 0xff) * 256 + (r_buf[offset + 4] & 0xff);
												h = (r_buf[offset + 7] & 0xff) * 256 + (r_buf[offset + 6] & 0xff);
			
												// round up to a multiple of 16
												if ((w % 16) != 0)
													w = (w / 16 + 1) * 16;
												// Example: 1080 becomes 1088 because 1080 % 16 is 8.
												// 1920 is already a multiple and stays.
												if ((h % 16) != 0)
													h = (h / 16 + 1) * 16;
												
												SetText("" + w + "," + h +","+ ch +"," + fsize);
												
												// b_hw_single_init forces a rebuild even with the
												// same size and channel, and it is cleared here once
												// used.
												if (old_w != w || old_h != h || old_ch != ch || AnViewer.b_hw_single_init) {
													AnViewer.b_hw_single_init = false;
													old_ch = ch;
													old_w = w;
													old_h = h;
													
													try {
														if(codec != null) {
															codec.stop();
															codec.release();
															codec = null;
														}
													} catch (Exception e) {
														codec.release();
														codec = null;
														e.printStackTrace();
													}								
												}
												
												// A new AVC decoder is built at the rounded size and
												// renders to the single view's surface. If configure
												// or start fails, continue moves to the next channel
												// without advancing this queue, so the frame is
												// retried on a later pass.
												if (codec == null) {
													format = MediaFormat.createVideoFormat("video/avc", w, h);
								
													codec = MediaCodec.createDecoderByType("video/avc");
													
													surface = m_SingleView.m_ch_hw.m_Surface;
													
													try {
														codec.configure(format, surface, null, 0);
														
														try {
															codec.start();
														} catch (Exception e) {
															codec.release();
															codec = null;
															continue;
														}
													} catch (Exception e) {
											            Log.d("PLAY", "Codec cfg fail >>>>>>> " );
											            
											            surface = null;	
											            AnViewer.m_SingleView.m_ch_hw.m_Surface = null;
											            codec.reset();
											            codec.release();
											            codec = null;
														continue;
													}				
												}				
												
												// Waits up to 10 ms (the timeout is in
												// microseconds). When no input buffer is free, this
												// frame is not fed but the queue still advances past
												// it below.
												int inputBufferIndex = codec.dequeueInputBuffer(10000);
												SetText("input:" + inputBufferIndex);
												if (inputBufferIndex >= 0) {
													ByteBuffer b = codec.getInputBuffers()[inputBufferIndex];
													
													// Copies fsize payload bytes from offset+20 into the
													// codec buffer, with presentation time 0 and no
													// flags.
													b.rewind();
													b.put(r_buf, offset + 20, fsize);
													b.rewind();
									
													codec.queueInputBuffer(inputBufferIndex, 0, fsize, 0, 0);
												}								
										
												MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
												int outIndex = codec.dequeueOutputBuffer(info, 10000);
												SetText("out:" + outIndex);
												
												// No output within 10 ms shows the loading cover and
												// progress bar on the UI thread and sleeps 100 ms.
												// The first real output hides them again.
												if(outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
									    			runOnUiThread(new Runnable() {
													@Override
													public void run() {
									    				((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
														m_SingleView.m_ch_hw.m_ImgCover.setVisibility(View.VISIBLE);
													}
									    			});
													is_cover_loading = true;
													
													Thread.sleep(100);
										    	}
			                	
												switch (outIndex) {
												case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
													Log.d("mc", "INFO_OUTPUT_BUFFERS_CHANGED");
													break;
												
												case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
										        	Log.d("mc", "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat().toString());
										        	
													// When the output format carries "image-data", the
													// codec is torn down and continue skips to the next
													// channel. The codec is rebuilt on the next pass and
													// the frame is retried.
													if(codec.getOutputFormat().getByteBuffer("image-data") != null) {
														try {
										                	Log.d("Codec", "Image-Data try>>>>>>> " );
								            				codec.stop();	
															codec.release();
															codec = null;
							    						} catch (Exception e) {
							    						}
														
														continue;
													}
										        	break;
												case MediaCodec.INFO_TRY_AGAIN_LATER:
													Log.d("mc", "INFO_TRY_AGAIN_LATER");
													break;
												default:			
													if(is_cover_loading == true) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
															((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.INVISIBLE);
															m_SingleView.m_ch_hw.m_ImgCover.setVisibility(View.GONE);
													}});
									    	    		is_cover_loading = false;
									    	    	}
													
													// The title and channel LEDs are updated on the UI
													// thread with this frame's date before the frame is
													// rendered.
													send_pb_title(ch, dt);
													
													ByteBuffer b = codec.getOutputBuffers()[outIndex];
													
													// A codec configured with a surface hands out no buffer to read, only one to render.
													if (b != null || surface != null) {
										                Log.d("PLAY", "Codec release >>>>>>> " );
														codec.releaseOutputBuffer(outIndex, true);
													} else {
														codec.releaseOutputBuffer(outIndex, false);
													}
												}
											} else {
												//********* 기존 화면 디코딩 루틴 *************
												if (AnViewer.viewer.m_SplitMode == 1) {
													if (AnViewer.m_Sel_Cur_Ch == ch) {
														AnViewer.viewer.DecodeFunc(3,AnViewer.m_NtPal, ch % 32, r_buf,AnViewer.m_rgb_data, offset, 10000, w, h);
														
														if ( bmp2[32]== null)
															bmp2[32] = Bitmap.createBitmap(w, h,	Bitmap.Config.RGB_565);
			
														bmp2[32].copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.m_rgb_data));
														bmp = Bitmap.createScaledBitmap(bmp2[32], AnViewer.viewer.deviceWidth, AnViewer.viewer.deviceHeight, true);
														m_SingleView.draw_image(bmp,ch,dt);
													}
												} else {												
													if (split_decode_check( AnViewer.viewer.m_SplitMode, ch)) {
														
														AnViewer.viewer.DecodeFunc(3,AnViewer.m_NtPal, ch % 32, r_buf,AnViewer.m_rgb_data, offset, 10000, w, h);
														
														if (bmp2[ch] == null)
															bmp2[ch] = Bitmap.createBitmap(w, h,Bitmap.Config.RGB_565);
			
														bmp2[ch].copyPixelsFromBuffer(ByteBuffer.wrap(AnViewer.m_rgb_data));
														bmp = Bitmap.createScaledBitmap(bmp2[ch], AnViewer.viewer.deviceWidth / 2, AnViewer.viewer.deviceHeight / 2, true);
														m_SplitView.draw_image(bmp,ch,dt);
													}
												}
											}
											Log.d("PLAY", "decode3");									
										}

										// Normal forward play shows one frame every 1000/frame_cnt
										// ms. Reverse or fast play consumes the whole buffer at
										// once and waits 1000/m_PlayFast ms (x8 gives 125 ms) or
										// 1000 ms for normal reverse.
										wait_interval[i] = 1000 / frame_cnt;
										
										if(m_PlayDir == AnViewer.PLAY_DIR_BW || m_PlayFast > 0) {
											g_gop_index[i][g_dec_rear[i]] = frame_cnt;

											if(m_PlayFast > 0) {
												wait_interval[i] = 1000 / m_PlayFast;
											} else
												wait_interval[i] = 1000;
											
										} 
										
										if(!b_iFrame_skip) {
											// With I-frame skipping off, normal-speed play also
											// takes one frame per buffer and then waits a full
											// second.
											if(m_Play == 1 && m_PlayFast == 0) {
												g_gop_index[i][g_dec_rear[i]] = frame_cnt;
												wait_interval[i] = 1000;
											}
										}																				
										
										// Skips past this record's 20-byte header and payload.
										// Once the index reaches frame_cnt, the rear moves to the
										// next slot, which frees the old slot for Add.
										g_gop_offset[i][g_dec_rear[i]] += 20;
										g_gop_offset[i][g_dec_rear[i]] += fsize;			
										
										g_gop_index[i][g_dec_rear[i]]++;
										
										if (g_gop_index[i][g_dec_rear[i]] >= frame_cnt) {
											if (g_dec_rear[i] < (MAX_DEC_QUEUE_CNT - 1)) {
												g_dec_rear[i]++;
											} else {
												g_dec_rear[i] = 0;
											}
										}
									}
								}
							}
							
							// The 10 ms sleep per pass sets the timing granularity that the waits
							// are counted against.
							Thread.sleep(10, 0);
						}
					}					
				} catch (Exception e) {
					// Any exception in a pass, including an interrupted sleep, is swallowed and
					// the loop carries on.
					SetText("Decode Error");
				}
			}
		}

		public void SetText(String m_Text) {
		}	
		
		/**
		 * Widget updates and the static channel_button_led must run on the UI thread, so they are
		 * posted there with the channel and date array captured.
		 */
		public void send_pb_title(final int ch, final int[] dt){			
			runOnUiThread(new Runnable(){
				public void run(){
					if (AnViewer.b_hw_gpu_use) {
						m_SingleView.m_ch_hw.single_title_info(ch,dt);
					}
					channel_button_led(dt);
				}
			});
		}		
	}
	
	/**
	 * Pairs one CMyRunnable with the thread that runs it. start must be called only once, since
	 * Thread.start throws on a second call. ShowImageWh creates a new pair only while dec_thread
	 * is null.
	 */
	public class CDecThread {
		CMyRunnable myr = new CMyRunnable();
		Thread t = new Thread(myr);
		
		public void Add(byte[] buf, int offset, int len){
			myr.Add(buf, offset, len);
		}
		
		public void start() {
			t.start();
		}
	}
}
