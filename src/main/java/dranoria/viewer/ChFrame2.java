/*
 * Builds one camera channel tile: a title text, a second info text, a cover image and a
 * ZoomableTextureView placed into an inflated layout. The host AnViewer activity drives the tile
 * through SetChannel, SelectChannel, Resize and single_title_info. Touches on the tile write back
 * into AnViewer's shared static state, such as m_Sel_Cur_Ch, the split mode to return to, and the
 * shown page. Resize always ends in ClearImage, which resets the title and the texture view's
 * sizing. single_title_info posts its view updates to the UI thread, whatever thread calls it.
 */
package dranoria.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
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

/**
 * Registers itself as the SurfaceTexture listener of m_texture in init; the SurfaceHolder
 * callbacks below only log or do nothing.
 */
public class ChFrame2 extends LinearLayout implements TextureView.SurfaceTextureListener,SurfaceHolder.Callback
{
	SurfaceHolder mSurfaceHolder;
	SurfaceView mSurfaceView;				
	private GestureDetector mGestureDetector;
	SurfaceTouch m_SurView;
	
	/**
	 * Zero-based channel index; the title shows it as CAM-(m_channel+1), so index 2 reads CAM-3.
	 */
	int m_channel = 0;
	int m_PtzFlag = 0;
	int m_preset  = 0;
	/**
	 * Last value passed to ClearImage: 1 when Resize runs in split mode 1, 0 otherwise and after
	 * init.
	 */
	int m_zoom = 0;
	
	
	SurfaceTexture m_Surtexture;
	ZoomableTextureView m_texture = null;
	LinearLayout l1 ;
	TextView m_TextView;
	ImageView m_ImgCover;
	
	AnViewer m_viewer;
	/**
	 * Defaults of 200x100 hold until the non-anx branch of Resize overwrites them.
	 */
	int m_width = 200;
	int m_height = 100;
	
	/**
	 * Set back to 1 when dt[8] is 0 and incremented on every other title update.
	 */
	int frame_cnt = 0;
	int wait = 0;
	
	
	/**
	 * Replaced with a new Surface each time the texture becomes available.
	 */
	Surface m_Surface;
	RelativeLayout ptz;
	
	View.OnClickListener preset_click_listener;
	View.OnClickListener ptz_click_listener;
	View.OnTouchListener ptz_touch_listener;
	

	/**
	 * Both constructors cast the context to AnViewer, so the frame must be created from that
	 * activity or the cast throws.
	 */
	public ChFrame2(Context context) 
	{
		super(context);
		m_viewer = (AnViewer)context;
		init();
	}

	public ChFrame2(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		m_viewer = (AnViewer)context;
		init();
	}
	
	
	public void SetPtzFlag(int flag)
	{
		m_PtzFlag = flag;		
	}
	
	public void SetChannel(int ch)
	{
		m_channel = ch;		
	}
	
	/**
	 * Picks one of two selected/unselected colour pairs depending on app_name, and gives both text
	 * views the same colour so the title and info line read as one bar.
	 */
	public void SelectChannel(boolean sel)
	{
		if (AnViewer.app_name.equals("OnCueViewer"))
		{
			if(sel) 
			{
				m_TextView.setBackgroundColor(0xFF58853D);
				((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF58853D);
			}
			else 		
			{
				m_TextView.setBackgroundColor(0xFF214F16);
				((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF214F16);
			}
		}
		else
		{
			if(sel) 	
			{
				m_TextView.setBackgroundColor(0xFF224369);
				((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF224369);
			}
			else 		
			{
				m_TextView.setBackgroundColor(0xFF252E3C);
				((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF252E3C);
			}
		}
			
	}
	
	private void init() 
	{
		LayoutInflater infalInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view is what lets every findViewById below
		// resolve, so this call must come first.
		infalInflater.inflate(R.layout.chframe_wh2, this, true);
		l1 = (LinearLayout)findViewById(R.id.ch_linearLayout1);			
		ptz = (RelativeLayout) findViewById(R.id.relativeLayout2);
	
		// The listener is set before the view is added to the layout, so onSurfaceTextureAvailable
		// reaches this frame once the texture exists.
		m_texture = new ZoomableTextureView(m_viewer);
		m_texture.setSurfaceTextureListener(this);
		m_texture.initView();
		
		// The detector's only override is onSingleTapUp, which always returns true.
		mGestureDetector = new GestureDetector(new SimpleGestureListener());
		
		
		((ImageButton) findViewById(R.id.single_ch_right)).setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The arrows act only in split mode 1, and stepping wraps around. For example,
				// with m_ChNum 4, index 3 goes to 0 on the right arrow, and index 0 goes to 3 on
				// the left.
				if(m_viewer.m_SplitMode == 1)
				{
					m_viewer.hw_single_cover(View.VISIBLE);
					if(AnViewer.m_Sel_Cur_Ch < m_viewer.m_ChNum-1)
						AnViewer.m_Sel_Cur_Ch++;
					else
						AnViewer.m_Sel_Cur_Ch = 0;
					
					// The split view's selection and the single view's channel are moved together,
					// and then the single view is cleared.
					AnViewer.m_SplitView.SelectChannel(AnViewer.m_Sel_Cur_Ch);
					AnViewer.m_SingleView.SetChannel(AnViewer.m_Sel_Cur_Ch);

					AnViewer.m_SingleView.Clear();
				}
			}
		});
		
		((ImageButton) findViewById(R.id.single_ch_left)).setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if(m_viewer.m_SplitMode == 1)
				{
					m_viewer.hw_single_cover(View.VISIBLE);
					if(AnViewer.m_Sel_Cur_Ch > 0)
						AnViewer.m_Sel_Cur_Ch--;
					else
						AnViewer.m_Sel_Cur_Ch = m_viewer.m_ChNum-1;
					
					AnViewer.m_SplitView.SelectChannel(AnViewer.m_Sel_Cur_Ch);
					AnViewer.m_SingleView.SetChannel(AnViewer.m_Sel_Cur_Ch);	
					AnViewer.m_SingleView.Clear();
				}
			}
		});

		
		((LinearLayout)findViewById(R.id.ch_linearLayout1)).addView(m_texture);
		
		m_TextView = (TextView) findViewById(R.id.textView1);
		m_ImgCover = (ImageView) findViewById(R.id.img_no_cover);
 		m_ImgCover.setVisibility(View.GONE);
 		
		m_texture.setOnTouchListener(new OnTouchListener() 
		{
			// Every touch event, not only a tap, marks this tile's channel as the current one and
			// tells the viewer. The gesture detector's result decides whether the event counts as
			// handled.
			public boolean onTouch(View v, MotionEvent event) 
			{
				Log.d("HW", "onTouch Tap >> " );
				
				AnViewer.m_Sel_Cur_Ch = m_channel;		
				
				Log.d("SELECTED","CH : " + m_channel + "Current CH : " + AnViewer.m_Sel_Cur_Ch );
				{	
					m_viewer.SelectChannel(m_channel);
				}			
			
				
				if(m_viewer.m_SplitMode == 1)
				{
					// In single-channel mode, a touch also hides the configuration popup if it is
					// showing.
					if(AnViewer.vConfPopup.isShown()) {
						AnViewer.vConfPopup.setVisibility(View.INVISIBLE);
					}					
				}
						
				return mGestureDetector.onTouchEvent(event);
			}
		});
	
		m_ImgCover.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// A cover click in split mode 1 is ignored in landscape while the PTZ or network
				// panel is showing. Otherwise it records the split layout to return to: 4 channels
				// map to 4, 8 map to 9, and 16 or more map to 16. Other counts leave
				// m_old_split_mode unchanged, and then page 1 is shown.
				if(m_viewer.m_SplitMode ==1)
				{				
					if( m_viewer.deviceWidth > m_viewer.deviceHeight && (AnViewer.PtzCtrl.isShown() || AnViewer.NetConfig.isShown()) )
					{
						Log.d("가로보기", "터치입력 패스");		
					}
					else
					{
					Log.d("HW", "No Video Single Tap >> 22" );
					if(m_viewer.m_ChNum == 4) AnViewer.m_old_split_mode = 4;
					else if(m_viewer.m_ChNum == 8) AnViewer.m_old_split_mode = 9;
					else if(m_viewer.m_ChNum >= 16) AnViewer.m_old_split_mode = 16;
				
					m_viewer.SetPage(1);
					}
				}
			}
		});
			
		m_TextView.setTextColor(Color.WHITE);	
		// Starts with the unselected colours that SelectChannel uses for the same app_name.
		if (AnViewer.app_name.equals("OnCueViewer"))
		{
			m_TextView.setBackgroundColor(0xFF214F16);
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF214F16);
		}
		else
		{
			m_TextView.setBackgroundColor(0xFF252E3C);				
			((TextView) findViewById(R.id.textView2)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.textView2)).setBackgroundColor(0xFF252E3C);
		}
		setPadding(2,2,2,2);
		// Runs last, because ClearImage writes into m_TextView, which is only looked up above.
		ClearImage(0);
	}
	

	/**
	 * Sizes the texture, this frame and relativeLayout1 to the given box, then clears the image.
	 */
	public void Resize(int width,int height)
	{		
		ViewGroup.LayoutParams imageParams = m_texture.getLayoutParams();

		if(AnViewer.model_type.equals("anx"))
		{
			// For "anx" the video keeps a 3:2 ratio; e.g. width 300, height 600 gives 300x200,
			// while width 900, height 400 gives height 386 and width 579. In this branch
			// m_width/m_height are not updated.
			if( width*2 < height*3 )
			{
				imageParams.width = width;
				imageParams.height = imageParams.width*2/3;
			}
			else
			{	
				imageParams.height = height - 14;
				imageParams.width = imageParams.height*3/2;
			}		
		}
		else
		{			
			// Both b_fullScale branches give the same result: full width, and height minus the
			// title's current height. For example, 400x300 with a 20 px title gives 400x280. The
			// title height is 0 until it has been laid out.
			if(AnViewer.b_fullScale)
			{
				imageParams.width = width  ;
				imageParams.height = height - m_TextView.getHeight();				
			}
			else
			{
				imageParams.width = width ;
				imageParams.height = height - m_TextView.getHeight();				
			}
			m_width =width;
			m_height = height;
		}
		Log.d("N_SINGLE","Touch Img size  " + m_width +"x"+ imageParams.height+"-"+m_TextView.getHeight());
		m_texture.setLayoutParams(imageParams);
		
		// Needs this frame to already have layout params, which it gets once it is added to a
		// parent.
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		this.setLayoutParams(layoutParams);
		
		// This local l1 is relativeLayout1, a different view from the field l1 (ch_linearLayout1).
		RelativeLayout l1 = (RelativeLayout)findViewById(R.id.relativeLayout1);		
		ViewGroup.LayoutParams frameParams = l1.getLayoutParams();
		frameParams.width = width;
		frameParams.height = height;
		l1.setLayoutParams(frameParams);
		
		Log.d("ChFrame2","Resize : "+m_viewer.m_SplitMode);
		if(m_viewer.m_SplitMode != 1)
		{
			ClearImage(0);
		}
		else
		{
			ClearImage(1);
		}
	}

	/**
	 * Resets the title to CAM-n followed by the no_img string, refreshes the texture view's video
	 * dimensions from its current size, re-runs initView, and stores zoom.
	 */
	public void ClearImage(int zoom)
	{
		m_TextView.setText("CAM-"+ (m_channel+1) + m_viewer.getString(R.string.no_img));
		Log.d("AA2","ClearImage : "+(m_channel+1));
		
		m_texture.updateVideoDimens(m_texture.getHeight(), m_texture.getWidth());
		m_texture.initView();
		m_zoom = zoom;
	}	
	public void draw_image(Bitmap bitmap,int ch,int[] dt)
	{
	}	
	
	public Bitmap drawBitmap()
	{
		return null;
	}
	
	/**
	 * Writes the frame as a JPEG at quality 90 and asks the viewer to refresh the folder. Whatever
	 * the outcome, it ends with a dialog showing the result message.
	 */
	public void SaveToFile(String path)
	{
		String msg = "Fail";
		File copyFile = new File(path);
		OutputStream out;
				
		Bitmap bm =drawBitmap();

		// If drawBitmap gives null, nothing is written and the dialog shows "Fail".
		if(bm!=null)
		{
			try 	
			{
				copyFile.createNewFile();
				out = new FileOutputStream(copyFile);			
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();					
				msg="Success : "+path;				
				m_viewer.RefreshFolder(path);
			}
			catch (Exception e) 
			{
				e.printStackTrace();				
				// On any exception, the message becomes the path followed by the exception
				// message.
				msg = path+"-"+e.getMessage();
			}
		}
		
		new AlertDialog.Builder(m_viewer).setIcon(android.R.drawable.ic_dialog_alert).setTitle(m_viewer.getString(R.string.capture)).setMessage(msg).setPositiveButton("OK", null).show();		
	}
	
	public void SetPlayInfo(String str)
	{
		((TextView) findViewById(R.id.textView2)).setText(str);
	}
	
	  @Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		// A new Surface wraps each available texture, and any earlier m_Surface is replaced.
		m_Surface = new Surface(surfaceTexture);	
		
		  Log.d("TTT","sufaceTexture Created "+surfaceTexture);
		  // Beyond making the Surface, this only logs when connected in play mode.
		  if(m_viewer.m_connected)
		    {
			    if(m_viewer.m_DvrMode!= AnViewer.MODE_LIVE) 
			    {
			    	if(m_viewer.m_DvrMode == AnViewer.MODE_PLAY)
			    	{
			    		Log.d("TTT","sufaceTexture Play BackStep "+AnViewer.m_PlayView.codec);
			    	}
			    }	
		    }
			
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		Log.d("NET ","Codec Changed >>>>>>>>>>>>");
	}	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.d("NET ","Codec Kill >>>>>>>>>>>>");
		// Returning true lets the TextureView release the SurfaceTexture itself after this
		// callback.
		return true;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) 
	{
		Log.d("TTT","sufaceCreated");
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) { 		
		Log.d("TTT","sufaceChanged");
		return;	
	}  
	
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {		
	}
	
	/**
	 * Reads dt as year, month, day, hour, minute and second in dt[0..5], the received width and
	 * height in dt[6] and dt[7], and a frame flag in dt[8], so dt needs at least 9 entries. A null
	 * dt is ignored.
	 */
	public void single_title_info(final int ch,final int dt[])
	{
		if(dt==null) return;
		
		m_viewer.runOnUiThread(new Runnable(){
			public void run() {
				
				// The connection is checked when the runnable runs on the UI thread, not when it
				// is posted.
				if(m_viewer.m_connected)
				{
					if(dt[8]==0) frame_cnt=1;
					else frame_cnt++;
					// In live mode the title uses the globally selected channel; in other modes it
					// uses ch. The capture file name always uses the selected channel.
					if(m_viewer.m_DvrMode==AnViewer.MODE_LIVE)	m_TextView.setText(String.format("CAM-%d  %04d/%02d/%02d %02d:%02d:%02d",AnViewer.m_Sel_Cur_Ch+1,dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]));
					else {m_TextView.setText(String.format("CAM-%d  %04d/%02d/%02d %02d:%02d:%02d",ch+1,dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]));}
					
					PtzControl.m_FileName = String.format("CAM%d_%04d%02d%02d_%02d%02d%02d",AnViewer.m_Sel_Cur_Ch+1,dt[0],dt[1],dt[2],dt[3],dt[4],dt[5]);
					
					m_texture.Rev_width = dt[6];
					m_texture.Rev_height = dt[7];
				}
			}
		});
	}
	
	private final class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener 
	{		 
	        @Override
	        public boolean onSingleTapUp( MotionEvent e ) 
	        {
	            return true;
	        }
	}
}
