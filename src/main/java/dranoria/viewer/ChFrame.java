/*
 * Shows one camera channel as a tile: it inflates a layout chosen by AnViewer.model_type, adds an
 * ImgViewTouch for frames and uses two caption labels. The constructor casts the Context to
 * AnViewer, so the tile must be created inside that activity. draw_image can be called from any
 * thread and posts the bitmap and caption updates onto the UI thread. Touching the image writes
 * this tile's channel into the shared static AnViewer.m_Sel_Cur_Ch, and the gesture detector turns
 * taps into page switches. Resize sizes the image and frame, then resets the tile to the
 * placeholder picture.
 */
package dranoria.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ChFrame extends LinearLayout {

	/**
	 * Zero-based channel index; captions and file names show it plus one.
	 */
	int m_channel=0;
	int m_PtzFlag=0;
	int m_preset=0;	
	/**
	 * Set only through ClearImage; when it is 1, draw_image switches to MATRIX scaling once the
	 * frame size changes.
	 */
	int m_zoom=0;

	/**
	 * Hold the size from the latest Resize and keep these defaults until it is first called.
	 */
	int m_width=200;
	int m_height=100;
	int frame_cnt=0;
	int wait=0;
	int wait_count=0;

	TextView m_TextView;
	RelativeLayout ptz;
	LinearLayout l1;
	ImgViewTouch m_MyView;
	AnViewer m_viewer;
    private GestureDetector mGestureDetector;
	
	View.OnClickListener preset_click_listener;
	View.OnTouchListener ptz_touch_listener;
	View.OnClickListener ptz_click_listener;

	public ChFrame(Context context) {
		super(context);
		// Throws ClassCastException if the context is not an AnViewer.
		m_viewer=(AnViewer)context;
		init();
	}
	public ChFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_viewer=(AnViewer)context;
		init();
	}
	public void SetPtzFlag(int flag){
		m_PtzFlag=flag;		
	}		
	public void SetChannel(int ch){
		m_channel=ch;
	}
	
	/**
	 * Both caption labels take the highlight or the normal colour, and the palette is picked by
	 * app_name.
	 */
	public void SelectChannel(boolean sel){
		if(AnViewer.app_name.equals("OnCueViewer")){
			m_TextView.setBackgroundColor(sel?0xff58853d:0xff214f16);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(!sel?0xff214f16:0xff58853d);			
		}else{
			m_TextView.setBackgroundColor(sel?0xff224369:0xff252e3c);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(!sel?0xff252e3c:0xff224369);
		}		
	}	
	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each of the three layouts must define every id looked up below, or findViewById returns
		// null and the calls that follow fail.
		if(AnViewer.model_type.equals("anx")) li.inflate(R.layout.chframe_anx, this, true);
		else if(AnViewer.model_type.equals("wh")) li.inflate(R.layout.chframe_wh, this, true);
		else li.inflate(R.layout.chframe, this, true);
		l1 = (LinearLayout) findViewById(R.id.ch_linearLayout1);		
		ptz = (RelativeLayout) findViewById(R.id.relativeLayout2);
		
		// Receives events only from the image view's touch listener below, not from the frame
		// itself.
		mGestureDetector = new GestureDetector(new SimpleGestureListener());

		ImageButton button_start = (ImageButton) findViewById(R.id.single_ch_right);
		button_start.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(m_viewer.m_SplitMode==1){
					// The arrows cycle channels only in single view, with wraparound: with m_ChNum
					// 4 and channel 3 selected, right moves to 0.
					if(AnViewer.m_Sel_Cur_Ch<m_viewer.m_ChNum-1) AnViewer.m_Sel_Cur_Ch++;
					else AnViewer.m_Sel_Cur_Ch=0;
					AnViewer.m_SingleView.SetChannel(AnViewer.m_Sel_Cur_Ch);
					AnViewer.m_SingleView.Clear();
				}
			}
		});
		button_start = (ImageButton) findViewById(R.id.single_ch_left);
		button_start.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(m_viewer.m_SplitMode==1){
					// Left from 0 wraps to m_ChNum-1, for example to 3 with four channels.
					if(AnViewer.m_Sel_Cur_Ch>0) AnViewer.m_Sel_Cur_Ch--;
					else AnViewer.m_Sel_Cur_Ch=m_viewer.m_ChNum-1;	
					AnViewer.m_SingleView.SetChannel(AnViewer.m_Sel_Cur_Ch);
					AnViewer.m_SingleView.Clear();
				}
			}});
		
		m_MyView=new ImgViewTouch(m_viewer);
		m_MyView.init();
		((LinearLayout) findViewById(R.id.ch_linearLayout1)).addView(m_MyView);
		m_TextView=(TextView) findViewById(R.id.textView1);
		
		m_MyView.setOnLongClickListener(new View.OnLongClickListener() {				
			@Override
			public boolean onLongClick(View v) {	
				return false;
			}});
		m_MyView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event, including moves, reselects this channel before the gesture
				// detector sees it; the listener reports the event as consumed only when the
				// detector handles it.
				AnViewer.m_Sel_Cur_Ch=m_channel;
				Log.d("SELECTED", "CH : "+m_channel+" Current CH : "+AnViewer.m_Sel_Cur_Ch);
				m_viewer.SelectChannel(m_channel);				
				if(m_viewer.m_SplitMode==1 && AnViewer.vConfPopup.isShown()) AnViewer.vConfPopup.setVisibility(View.INVISIBLE);
				return mGestureDetector.onTouchEvent(event);
			}
		});	
		m_TextView.setTextColor(Color.WHITE);		
		if(AnViewer.app_name.equals("OnCueViewer")){
			m_TextView.setBackgroundColor(0xff214f16);		
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xff214f16);			
		}else{
			m_TextView.setBackgroundColor(0xff252e3c);
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xff252e3c);			
		}
		setPadding(2, 2, 2, 2);		
		// Starts the tile on the placeholder image with zoom off.
		ClearImage(0);
	}
	public void Resize(int width,int height) {	
		ViewGroup.LayoutParams imageParams =
			    m_MyView.getLayoutParams();	
		if(AnViewer.model_type.equals("anx")){
			// The image is fitted at a 3:2 ratio. For 300x300, 600<900, so it becomes 300x200; for
			// 600x200 it becomes 279x186 after 14 pixels are taken from the height.
			if(width*2<height*3){
				imageParams.width = width;
				imageParams.height = imageParams.width*2/3;
			}else{
				imageParams.height = height-14;
				imageParams.width = imageParams.height*3/2;
			}
		}else{
			// All four branches set full width and the height minus the caption height;
			// getHeight() is 0 before the caption has been laid out.
			if(AnViewer.viewer.m_SplitMode>1){
				if(AnViewer.b_fullScale){
					imageParams.width = width;
					imageParams.height = height-m_TextView.getHeight();
				}
				else{
					imageParams.width = width;
					imageParams.height = height-m_TextView.getHeight();
				}
			}else{
				if(AnViewer.b_fullScale){
					imageParams.width = width;
					imageParams.height = height-m_TextView.getHeight();
				}
				else{
					imageParams.width = width;
					imageParams.height = height-m_TextView.getHeight();
				}
			}
		}
		m_width=width;
		m_height=height;
		Log.d("N_SPLIT","Size : "+height+"x"+imageParams.height);
		m_MyView.setLayoutParams(imageParams);		
	
		// This local shadows the l1 field and refers to relativeLayout1, not ch_linearLayout1.
		RelativeLayout l1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
		ViewGroup.LayoutParams frameParams = l1.getLayoutParams();		
		frameParams.width = m_width;
		frameParams.height = height;
		l1.setLayoutParams(frameParams);
		Log.d("ChFrame","Resize : "+m_viewer.m_SplitMode);
		// Every resize drops the current frame; the zoom flag becomes 1 only in single-split mode.
		if(m_viewer.m_SplitMode!=1)
			ClearImage(0);
		else ClearImage(1);
	}
	
	public void ClearImage(int zoom){
		m_TextView.setText("CAM-"+(m_channel+1)+m_viewer.getString(R.string.no_img));
		// The placeholder is stretched with FIT_XY to fill the view.
		m_MyView.setImageBitmap(((BitmapDrawable)this.getResources().getDrawable(R.drawable.no_video_anx)).getBitmap());
		m_MyView.setScaleType(ImageView.ScaleType.FIT_XY);
		Log.d("AA","ClearImage : "+(m_channel+1));
		m_zoom=zoom;
	}
	public void draw_image(final Bitmap bitmap,final int ch,final int dt[]){
		// The two runnables are queued on the UI thread in order, so the image is set before the
		// caption changes.
		m_viewer.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				if(m_viewer.m_connected){
					// The view is re-initialised only when the new bitmap's size differs from the
					// drawable shown now, such as the placeholder.
					int w=m_MyView.getDrawable().getIntrinsicWidth();
					int h=m_MyView.getDrawable().getIntrinsicHeight();
					if(w!=bitmap.getWidth() || h!=bitmap.getHeight()){
						m_MyView.setImageBitmap(bitmap);
						if(m_zoom==1) m_MyView.setScaleType(ImageView.ScaleType.MATRIX);
						m_MyView.init();
					}else {
						m_MyView.setImageBitmap(bitmap);
					}
				}else{
					// While disconnected, incoming frames blank the view.
					m_MyView.setImageBitmap(null);
				}
			}
		});		
		if(dt!=null){	
			m_viewer.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					if(m_viewer.m_connected){
						// Multi-split shows only dt[3..5] as time, e.g. 9,5,7 on channel 1 gives
						// "CAM-2  09:05:07"; single view also shows dt[0..2] as a date. Only
						// non-live mode also updates the playback channel LEDs.
						if(m_viewer.m_DvrMode==AnViewer.MODE_LIVE){
							if(m_viewer.m_SplitMode>1){
								m_TextView.setText(String.format("CAM-%d  %02d:%02d:%02d",ch+1,dt[3],dt[4],dt[5]));
							}else{
								m_TextView.setText(String.format("CAM-%d  %04d/%02d/%02d %02d:%02d:%02d",ch+1,dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]));
							}
						}else{
							if(m_viewer.m_SplitMode>1){
								m_TextView.setText(String.format("CAM-%d  %02d:%02d:%02d",ch+1,dt[3],dt[4],dt[5]));
							}else{
								m_TextView.setText(String.format("CAM-%d  %04d/%02d/%02d %02d:%02d:%02d",ch+1,dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]));
							}
							PlayView.channel_button_led(dt);
						}			
						// Uses the shared selected channel rather than ch, so any tile that draws
						// with a timestamp overwrites this name.
						PtzControl.m_FileName=String.format("CAM%d_%04d%02d%02d_%02d%02d%02d",AnViewer.m_Sel_Cur_Ch+1, dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]);
					}
				}
			});			
		}
	}
	/**
	 * Writes the current drawable as JPEG at quality 90, and shows a dialog with the success or
	 * the exception message either way.
	 */
	public void SaveToFile(String path){
		String msg=null;
		try{
			File copyFile= new File(path);
			// An existing file is not an error; FileOutputStream truncates it.
			copyFile.createNewFile();
			OutputStream out = new FileOutputStream(copyFile);
			((BitmapDrawable)m_MyView.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);		
			out.close();
			msg="Success : "+path;
			// Called only after the stream is closed, so the refresh sees the complete file.
			m_viewer.RefreshFolder(path);
		}catch(Exception e){
			e.printStackTrace();
			msg=path+"-"+e.getMessage();
		}
		new AlertDialog.Builder(m_viewer)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(m_viewer.getString(R.string.capture))
		.setMessage(msg).setPositiveButton("OK", null)
		.show();
	}
	
	/**
	 * The second label carries playback info, separate from the channel caption.
	 */
	public void SetPlayInfo(String info){
		((TextView) findViewById(R.id.textView2)).setText(info);
	}
	private final class SimpleGestureListener extends
	GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	// in landscape, taps are ignored while the PTZ or network panel is open
    	if( AnViewer.viewer.deviceWidth > AnViewer.viewer.deviceHeight && (AnViewer.PtzCtrl.isShown() || AnViewer.NetConfig.isShown())){
    		return true;
    	}
        Log.d("Single Tap", "Tap Up >>>> ");
        // In single-split mode a tap goes to page 1; otherwise it sets b_hw_single_init and goes
        // to page 0.
        if(m_viewer.m_SplitMode==1){
        	m_viewer.SetPage(1);
        }else{
        	AnViewer.b_hw_single_init=true;
    		m_viewer.SetPage(0);
        }
        return true;
    }

    public boolean onSingleTapComfimed(MotionEvent e) {
        Log.d("Single Tap", "Comfirmed >>>> ");        
        return true;
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
    	Log.d("TT", "Double Tap");        
        return true;
    }
	}
}
