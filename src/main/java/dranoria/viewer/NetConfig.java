/*
 * Network settings panel with two close buttons and two seek bars. Either button hides the shared
 * AnViewer.NetConfig panel. The seek bars' touch listener stores progress on press and release and
 * calls SetNetCofnigData when a value differs. Only the one-argument constructor inflates the
 * layout and wires the listeners.
 */
package dranoria.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class NetConfig extends LinearLayout
{  	
	AnViewer m_viewer;
	public NetConfig(Context context) 
	{
		super(context); 
		m_viewer = (AnViewer)context;		
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// XML Layout을 Inflation 한다.

		li.inflate(R.layout.netconfig, this, true);	
		
		((ImageButton) findViewById(R.id.ImgNetClose)).setOnClickListener(net_close_listener);
		((ImageButton) findViewById(R.id.ImgNetExit)).setOnClickListener(net_close_listener);
	
		((SeekBar) findViewById(R.id.seekBar1)).setOnTouchListener(net_touch_listener);
		((SeekBar) findViewById(R.id.seekBar2)).setOnTouchListener(net_touch_listener);
	}
	
	/**
	 * This constructor only stores the viewer; it inflates nothing and sets no listeners.
	 */
	public NetConfig(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		m_viewer = (AnViewer)context;
	}
	
 	int n_seek1_old = 0;
 	int n_seek2_old = 0;
 	int n_seek1_new = 0;
 	int n_seek2_new = 0;
 	
 	/**
 	 * Field initializers run before the constructor body, so both listeners exist when the
 	 * constructor attaches them.
 	 */
 	public OnClickListener net_close_listener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			final ImageButton btn = (ImageButton) v;
			if (btn.getId() == R.id.ImgNetClose || btn.getId() == R.id.ImgNetExit)
			{
				Log.d("aa","bb");
				AnViewer.NetConfig.setVisibility(View.INVISIBLE);	
			}
		}
	};
	
	public OnTouchListener net_touch_listener = new OnTouchListener() 
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			SeekBar m_net_seek = (SeekBar) v;
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				switch (m_net_seek.getId()) 
				{
				case R.id.seekBar1: n_seek1_old = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();break;
				case R.id.seekBar2: n_seek2_old = ((SeekBar)findViewById(R.id.seekBar2)).getProgress();break;
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				switch (m_net_seek.getId()) 
				{
					case R.id.seekBar1: n_seek1_new = ((SeekBar)findViewById(R.id.seekBar1)).getProgress();break;
					case R.id.seekBar2: n_seek2_new = ((SeekBar)findViewById(R.id.seekBar2)).getProgress();break;
				}
				
				// One call is made when either bar's stored press and release values differ. For
				// example, pressing at 10 and releasing at 12 triggers it.
				if( (n_seek1_old != n_seek1_new) || (n_seek2_old != n_seek2_new) )
					m_viewer.SetNetCofnigData();
			}	
				
			// Returning false leaves the touch to the SeekBar itself, so dragging still moves it.
			return false;
		}
	};
}
