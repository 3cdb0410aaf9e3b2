/*
 * Builds the PTZ control panel from the ptz_popup layout and turns its button presses into 4-byte
 * NET_PTZ packets sent through AnViewer.SendPkt. Direction, focus, zoom, light and power buttons
 * send a command while held and code 0x00 on release. Set and Move send the preset number held in
 * m_preset, which the preset arrows step through 0 to 255 and show in textPreset. The capture
 * button saves the frame on screen as a JPEG through SaveToFile_Ptz. Both constructors inflate the
 * layout before Init attaches the listeners, because Init finds the buttons by id inside that
 * inflated layout.
 */
package dranoria.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PtzControl extends LinearLayout 
{
	/**
	 * Owning activity, cast from the constructor's context; it supplies dialogs, strings, the
	 * split mode and the folder refresh after a capture.
	 */
	AnViewer m_viewer;
	ImgViewTouch m_MyView;

	int m_channel = 0;
	int m_PtzFlag = 0;
	/**
	 * Preset number, kept in 0..255 by preset_click_listener and sent in byte 2 by Set and Move;
	 * when cast, values above 127 keep their low 8 bits, so 200 goes out as the byte 0xC8.
	 */
	int m_preset = 0;
	int m_zoom = 0;

	ImageButton ImgbtnCapture;
	ImageButton ImgbtnClose;
	
	/**
	 * Static, so one base name is shared by every PtzControl; capture uses it as the JPEG name
	 * without extension and shows a failure dialog instead while it is still the initial empty
	 * string.
	 */
	static String m_FileName = "";

    /**
     * Press-and-hold control: ACTION_DOWN sends the button's command code and ACTION_UP (or a
     * cancelled touch) sends code 0x00 for the same channel. Each press is therefore followed by a second packet, and dropping
     * the UP packet would leave the last command running.
     */
    public OnTouchListener ptz_touch_listener = new OnTouchListener()
    {
    	@Override
        public boolean onTouch( View v, MotionEvent event) 
    	{
            ImageButton iPtzBtn = (ImageButton)v;
    		byte [] buf = new byte[4];

    		// Byte 0 is the current channel made zero-based, so m_CurCh 3 becomes 2; bytes 2 and 3
    		// stay 0 for these commands.
    		buf[0] = (byte) (AnViewer.viewer.m_CurCh - 1);
    		// Default command, which the Up button and any id not listed in the switch keep; the
    		// other listed ids overwrite it.
    		buf[1] = 0x01;
    		
            
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
            	Log.d("PTZ POPUP", "DOWN ACTION");
            	// Each button id maps to its own command byte; an id in this switch sends nothing
            	// unless Init also registers this listener on it.
            	switch( iPtzBtn.getId() )
            	{
                  case R.id.ImageButtonPtzLeftUp:
                      buf[1] = 0x02;
                      break;
                  case R.id.ImageButtonPtzUp:
                      buf[1] = 0x01;
                      break;
                  case R.id.ImageButtonPtzRightUp:
                	  buf[1] = 0x08;
                      break;
                  case R.id.ImageButtonPtzLeft:
                	  buf[1] = 0x03;
                      break;
                  case R.id.ImageButtonPtzRight:
                	  buf[1] = 0x07;
                      break;
                  case R.id.ImageButtonPtzLeftDown:
                	  buf[1] = 0x04;
                      break;
                  case R.id.ImageButtonPtzDown:
                	  buf[1] = 0x05;
                      break;
                  case R.id.ImageButtonPtzRightDown:
                	  buf[1] = 0x06;
                      break;
                  case R.id.ImageButtonPtzFocusPlus:
                	  buf[1] = 0x0b;
                      break;
                  case R.id.ImageButtonPtzFocusMinus:
                	  buf[1] = 0x0c;
                      break;
                  case R.id.ImageButtonPtzZoomPlus:
                	  buf[1] = 0x09;
                      break;                      
                  case R.id.ImageButtonPtzZoomMinus:
                	  buf[1] = 0x0a;
                      break;
                  case R.id.ImageButtonPtzLight:
                	  buf[1] = 0x0d;
                      break;                
                  case R.id.ImageButtonPtzPower:
                	  buf[1] = 0x0e;
                      break;  
                      
                  default:
                	  break;
            	}

        		Log.d("PTZ", "> CH " + buf[0] + " " + buf[1]);

        		AnViewer.SendPkt(AnViewer.NET_PTZ, buf, 4);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
            	Log.d("ptz", "popup onTouch up");
            	// Release code for the channel computed for this event, sent for a normal lift and
            	// for a cancelled gesture, so an interrupted touch also ends the command.
            	buf[1] = 0x00;
        		Log.d("PTZ", ">" + buf[1]);

        		AnViewer.SendPkt(AnViewer.NET_PTZ, buf, 4);
            }
            // Returning false leaves the event to the button's own touch handling, such as its
            // pressed state, rather than consuming it here.
            return false;
    	}
    };
    
    public OnClickListener ptz_click_listener = new OnClickListener()
    {
    	@Override
        public void onClick( View v) 
    	{
    		byte [] buf = new byte[4];
    		// Same zero-based channel byte as the hold buttons use.
    		buf[0] = (byte) (AnViewer.viewer.m_CurCh - 1);

    		Button PtzBtn = (Button)v;
    		Log.d("PTZ MOVE/SET", "CLICK ACTION");
    		switch( PtzBtn.getId() )
    		{
    		// Set sends 0x0f and Move sends 0x10, each carrying the preset shown on screen in byte
    		// 2.
    		case R.id.buttonSet:
    			buf[1] = 0x0f;
    			buf[2] = (byte) m_preset;
    			break;
    		case R.id.buttonMove:
    			buf[1] = 0x10;
    			buf[2] = (byte) m_preset;
    			break;
    		default:
    			break;
    		}
    		AnViewer.SendPkt(AnViewer.NET_PTZ, buf, 4);
    	}
    };

    public OnClickListener preset_click_listener = new OnClickListener()
    {
    	@Override
        public void onClick( View v) 
    	{
            ImageButton iPtzBtn = (ImageButton)v;
            
    		// Any id other than buttonPresetUp counts as the down arrow.
    		if( iPtzBtn.getId() == R.id.buttonPresetUp )
    		{
    			// Wraps at both ends: up from 255 gives 0 and down from 0 gives 255, so the value
    			// never leaves the byte range.
    			if( m_preset < 255 )
    			{
    				m_preset++;
    			}
    			else
    			{
    				m_preset = 0;
    			}
    		}
    		else
    		{
    			if( m_preset > 0 )
    			{
    				m_preset--;
    			}
    			else
    			{
    				m_preset = 255;
    			}
    		}
    		
    		Log.d("PTZ PRESET", "CLICK ACTION");
    		TextView tv = (TextView)findViewById(R.id.textPreset);
    		// Zero-padded to three digits, so 7 shows as 007.
    		tv.setText(String.format("%03d", m_preset));
    	}
    };
    
    public OnClickListener capture_click_listener = new OnClickListener()
    {
    	@Override
        public void onClick( View v) 
    	{
        	Button PtzBtn = (Button)v;

        	if( PtzBtn.getId() == R.id.ImageButtonPtzCapture )
        	{
                Log.d("ptz", "popup onTouch capture");
        		
        		// Captures go into a PocketViewer folder on external storage, created together
        		// with any missing parent folders on first use.
        		String filename = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PocketViewer";

                Log.d("MULTI", "CALL : " + m_viewer.m_SplitMode);

                File dir = new File(filename);
                if( !dir.isDirectory() )
                {
                	dir.mkdirs();
                }
                Log.d("MULTI", "CAPTURE CALL: " + AnViewer.m_Sel_Cur_Ch);
                // With a base name set, the path is built from it; base cam1 gives
                // .../PocketViewer/cam1.jpg, otherwise the user gets a capture failure dialog with
                // the no-image text.
                if( m_FileName != "" )
                {
                	filename = filename + "/";
                	filename = filename + m_FileName;
                	filename = filename + ".jpg";
                	SaveToFile_Ptz(filename);
                }
                else
                {
                    new AlertDialog.Builder(m_viewer)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(m_viewer.getString(R.string.capture))
                    .setMessage(m_viewer.getString(R.string.fail)+": "+m_viewer.getString(R.string.no_img))
                    .setPositiveButton("OK", null)        
                    .show();
                }
        	}
    	}
    };

    public OnClickListener close_click_listener = new OnClickListener()
    {
    	@Override
        public void onClick( View v) 
    	{
            ImageButton iPtzBtn = (ImageButton)v;
        	if( iPtzBtn.getId() == R.id.ImgPtzClose )
        	{
        		Log.d("aa", "bb");
               	// Hides the panel held in AnViewer.PtzCtrl rather than removing it, so its preset
               	// value and listeners are still there when it is shown again.
               	AnViewer.PtzCtrl.setVisibility(View.INVISIBLE);
        	}
    	}
    };
    
    public PtzControl(Context context) 
    {
        super(context);

        // The cast means this view can only be created with an AnViewer activity as its context;
        // any other context throws ClassCastException.
        m_viewer = (AnViewer)context;
        
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);

        // With attachToRoot true, the layout's views become children of this LinearLayout, which
        // is what lets Init find them with findViewById.
        li.inflate(R.layout.ptz_popup, this, true);

        Log.d("ptz","popup init");
        // Must come after the inflate, since before it every lookup in Init would return null.
        Init();			
         
    }

    public PtzControl(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        m_viewer = (AnViewer)context;
        
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(infService);
        li.inflate(R.layout.ptz_popup, this, true);

        Init();
    }
    

    
    public void Init()
    {
        // Hold-type buttons get the touch listener so both press and release are seen; Set, Move,
        // the preset arrows, capture and close only need clicks.
        ImageButton iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzLeftUp);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzUp);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzRightUp);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzLeft);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzRight);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzLeftDown);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzDown);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzRightDown);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzFocusMinus);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzFocusPlus);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzZoomMinus);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzZoomPlus);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzLight);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.ImageButtonPtzPower);
        iPtzBtn.setOnTouchListener(ptz_touch_listener);

        Button Btn = (Button)findViewById(R.id.buttonSet);
        Btn.setOnClickListener(ptz_click_listener);
        Btn = (Button)findViewById(R.id.buttonMove);
        Btn.setOnClickListener(ptz_click_listener);
        
        iPtzBtn = (ImageButton)findViewById(R.id.buttonPresetUp);
        iPtzBtn.setOnClickListener(preset_click_listener);
        iPtzBtn = (ImageButton)findViewById(R.id.buttonPresetDown);
        iPtzBtn.setOnClickListener(preset_click_listener);
        
        // The capture id is cast to Button here and again in capture_click_listener, so the view
        // it names must be a Button or a subclass of it.
        Btn = (Button)findViewById(R.id.ImageButtonPtzCapture);
        Btn.setOnClickListener(capture_click_listener);
        
        iPtzBtn = (ImageButton)findViewById(R.id.ImgPtzClose);
        iPtzBtn.setOnClickListener(close_click_listener);
    }

    /**
     * Writes the frame currently on screen to filename as a JPEG at quality 90, then reports
     * success or the error text in a dialog either way.
     */
    public void SaveToFile_Ptz( String filename )
    {
        File file  = new File(filename);
        String msg;

        try
        {
        	// createNewFile makes an empty file if none exists; the stream opened next replaces
        	// any existing content.
        	file.createNewFile();
        	OutputStream fout  = new FileOutputStream(file);

        	Log.d("MULTI", "SPLIT : " + m_viewer.m_SplitMode);
        	// Split modes above 1 save the selected tile of the split view; otherwise the single
        	// view is used, reading its texture when b_hw_gpu_use is set and its image view's
        	// drawable when not.
        	if( m_viewer.m_SplitMode > 1 )
        	{
            	Log.d("MULTI", "CAPTURE : " + AnViewer.m_Sel_Cur_Ch);
        		BitmapDrawable bd = (BitmapDrawable) AnViewer.m_SplitView.m_ch[AnViewer.m_Sel_Cur_Ch].m_MyView.getDrawable();
        		bd.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, fout);
        	}
        	else
        	{
        		if( AnViewer.b_hw_gpu_use )
        		{
        			Bitmap bitmap = AnViewer.m_SingleView.m_ch_hw.m_texture.getBitmap();
        			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
        		}
        		else
        		{
            		BitmapDrawable bd = (BitmapDrawable) AnViewer.m_SingleView.m_ch_sw.m_MyView.getDrawable();
            		bd.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, fout);
        		}
        	}

        	fout.close();
        	// Reached only after compress and close succeed; RefreshFolder then gets the new
        	// file's path.
        	msg = "Success : "+filename;
        	
        	m_viewer.RefreshFolder(filename);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	// Any failure, including a failed cast or a missing source image, ends up here, and
        	// its message goes into the same dialog.
        	msg = filename+"-"+e.getMessage();
        }
        new AlertDialog.Builder(m_viewer)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(m_viewer.getString(R.string.capture))
        .setMessage(msg)
        .setPositiveButton("OK", null)        
        .show();
    }
}
