/*
 * A horizontally scrolling view that holds a single channel frame and passes channel selection,
 * image drawing, clearing and play text on to it. The frame is either a ChFrame2 or a ChFrame,
 * chosen by AnViewer.b_hw_gpu_use. Every constructor calls Init, which reads the display width,
 * derives a height from the viewer's war/har ratio and sizes the layout and frame through
 * ResizeAll. Only the frame picked by the flag is created, so each method that reads the flag
 * expects it to be unchanged since construction; otherwise it reaches a null field.
 */
package dranoria.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SingleView extends HorizontalScrollView {

	LinearLayout	m_Layout;
	Object			m_ch;
	ChFrame2		m_ch_hw;
	ChFrame			m_ch_sw;
 	int deviceWidth, deviceHeight;
	/**
	 * -1 means no channel is fixed, so draw_image accepts frames from every channel.
	 */
	int m_channel=-1;
	int m_zoom=0;
	boolean zoommode=false;

	
	public SingleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Init();
	}
  
	public SingleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init();
	}
  
	public SingleView(Context context) {
		super(context);
		Init();
	}
	
	public void SetZoom(int zoom){ m_zoom = zoom; }
	
	public void SetChannel(int ch)
	{
		// The frame and the viewer are only told when the channel actually changes; repeating the
		// current channel just reassigns it.
		if (m_channel != ch)
		{
			if (AnViewer.b_hw_gpu_use)
				m_ch_hw.SetChannel(ch); 
			else
				m_ch_sw.SetChannel(ch);
			AnViewer.viewer.SetCurChannel(ch);
		}

		m_channel = ch;
	}
	 
	public void ReInit()
	{
	}
	
	public void Init() 
	{
		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);

		m_Layout = new LinearLayout(AnViewer.viewer);
		
		DisplayMetrics	metrics = new DisplayMetrics();
		AnViewer.viewer.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		deviceWidth=metrics.widthPixels;
		// Height follows the ratio: with width 1080, war 3 and har 4 this gives 810, truncated by
		// integer division.
		deviceHeight=deviceWidth*AnViewer.viewer.war/AnViewer.viewer.har;
		
		if (AnViewer.b_hw_gpu_use)
		{
			m_ch_hw = new ChFrame2(AnViewer.viewer);
			m_ch_hw.SelectChannel(true);
			m_ch_hw.SetPtzFlag(1);
			m_Layout.addView(m_ch_hw);
		}
		else
		{
			m_ch_sw = new ChFrame(AnViewer.viewer);
			m_ch_sw.SelectChannel(true);
			m_ch_sw.SetPtzFlag(1);
			m_Layout.addView(m_ch_sw);
		}

		addView(m_Layout);
		if (AnViewer.b_hw_gpu_use)
		{
			m_ch_hw.Resize(deviceWidth, deviceWidth*AnViewer.viewer.war/AnViewer.viewer.har+m_ch_hw.m_TextView.getHeight());
			m_ch_hw.findViewById(R.id.single_ch_left).setVisibility(View.VISIBLE);
			m_ch_hw.findViewById(R.id.single_ch_right).setVisibility(View.VISIBLE);
            deviceHeight=deviceWidth*AnViewer.viewer.war/AnViewer.viewer.har+m_ch_hw.m_TextView.getHeight();

		}
		else
		{
			// This sizing is replaced by ResizeAll at the end of Init, which resizes the frame
			// again.
			m_ch_sw.Resize(deviceWidth, deviceWidth*AnViewer.viewer.war/AnViewer.viewer.har+17+ m_ch_sw.m_TextView.getHeight()); 
			m_ch_sw.findViewById(R.id.single_ch_left).setVisibility(View.VISIBLE);
			m_ch_sw.findViewById(R.id.single_ch_right).setVisibility(View.VISIBLE);
            deviceHeight=deviceWidth*AnViewer.viewer.war/AnViewer.viewer.har+m_ch_sw.m_TextView.getHeight();
		}

        ResizeAll(deviceWidth,deviceHeight);
	}
	
	public void ResizeAll(int width , int height)
	{
		ViewGroup.LayoutParams pa=m_Layout.getLayoutParams();
		pa.width = width;	
		// Both branches set the same height, so the layout always takes the requested height.
		if (width > height)
			pa.height = height;
		else
			pa.height = height;

		// Gravity depends on the stored dimensions of the live viewer or PlayView, not on the
		// width and height passed in.
		if(AnViewer.viewer.m_DvrMode==AnViewer.MODE_LIVE){
	        if(AnViewer.viewer.deviceWidth>AnViewer.viewer.deviceHeight)
	             m_Layout.setGravity(Gravity.CENTER);
	        else
	        	m_Layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}else{
	        if(PlayView.deviceWidth>PlayView.deviceHeight)
	             m_Layout.setGravity(Gravity.CENTER);
	        else
	        	m_Layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		}
		
		m_Layout.setLayoutParams(pa);

		if (AnViewer.b_hw_gpu_use)
		{
			// Only landscape with b_fullScale stretches to the given height. Every other case
			// derives the height from the width, for example width 1920 with war 9 and har 16
			// gives 1080.
			if (width > height)
			{
				if(AnViewer.b_fullScale)	m_ch_hw.Resize(width , height);
				else				m_ch_hw.Resize(width , AnViewer.viewer.war*width/AnViewer.viewer.har);	// 화면 고정
			}
			else  
				m_ch_hw.Resize(width , AnViewer.viewer.war*width/AnViewer.viewer.har);	// 화면 고정

			m_ch_hw.setPadding(0, 0, 0 ,0 );
		}
		else
		{ 
			if (width > height)
			{
				if(AnViewer.b_fullScale)	m_ch_sw.Resize(width , height); // 영상채움
				else				m_ch_sw.Resize(width , AnViewer.viewer.war*width/AnViewer.viewer.har); // 화면 고정
			}
			else 
				m_ch_sw.Resize(width, AnViewer.viewer.war*width/AnViewer.viewer.har); // 화면 고정
			m_ch_sw.setPadding(0, 0, 0 ,0 );

		}

		// Records the requested size, not the size the frame was given.
		deviceWidth = width;
		deviceHeight = height;
	}
	
	public void Clear()
	{
		if (AnViewer.b_hw_gpu_use)
			m_ch_hw.ClearImage(1);
		else
			m_ch_sw.ClearImage(1); 
	}
	
	public int getTemp()
	{
		if (AnViewer.b_hw_gpu_use)
			return m_ch_hw.getHeight();
		return m_ch_sw.getHeight(); 
	}
	
	
	public void draw_image(Bitmap bitmap, int ch, int[] dt)
	{
		// A frame is drawn when no channel is fixed or when it belongs to the selected channel.
		if ((m_channel == -1) || (m_channel == ch ))
		{
			if (AnViewer.b_hw_gpu_use)
				m_ch_hw.draw_image(bitmap,  ch,  dt);
			else
				m_ch_sw.draw_image(bitmap,  ch, dt); 
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// Touch events are only logged and consumed. Because the superclass handler is never
		// called, touch does not scroll this view.
		Log.d("sc", "TouchEvent:" + ev.getAction() + " - " + m_zoom );

		return true;
	}
	
	
	void SetPlayText(String str)
	{
		if (AnViewer.b_hw_gpu_use)
			m_ch_hw.SetPlayInfo(str);
		else
			m_ch_sw.SetPlayInfo(str); 
	}

	void single_text(String str){
		// Any failure, such as the text view not being found, is silently ignored.
		try{
			TextView txtView = (TextView)findViewById(R.id.textView3);
			txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txtView = (TextView)findViewById(R.id.textView3);
			txtView.setText(str);
		}catch(Exception e){}
	}
}
