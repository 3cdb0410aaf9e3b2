/*
 * Shows a pushed text message in a small popup sized from the screen width, turning the screen on
 * and showing over the lock screen. Touching the popup either launches the app or sends the
 * running AnViewer to its push alarm screen. A background thread also closes the popup after five
 * seconds. Both the touch path and the timer clear AnViewer.pushalarm_msg before finishing.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PushAlarmMsg extends Activity implements Runnable
{
	private final int windowWidth = 300;// Popup 창의 전체 Layout넓이 
	private static final int windowHeight = 400;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_alarm_msg);
		
		// The thread runs run() below, so the five-second timer starts here, before the layout is
		// sized.
		new Thread(this).start();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int deviceWidth = displaymetrics.widthPixels;
		RelativeLayout ll = (RelativeLayout)findViewById(R.id.LayoutPushAlarm);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll.getLayoutParams();
		// Integer division happens before multiplying: a 1080-pixel-wide screen gives 216*3 = 648
		// wide and 108*2 = 216 high.
		params.width = ((deviceWidth/5)*3);
		params.height = ((deviceWidth/10)*2);
		ll.setLayoutParams(params);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	
		// The message comes from the "push" extra of the starting intent.
		String msg = getIntent().getExtras().getString("push");
		TextView tt = (TextView)findViewById(R.id.textViewPushAlarm);
		tt.setText(msg);
		
		ll.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event)
			{
				// With no AnViewer instance, the app is launched through its package launch intent
				// with from_flag set to 1. Otherwise an open connection is closed first, then the
				// viewer switches to its push alarm view.
				if(AnViewer.viewer == null)
				{
					AnViewer.from_flag = 1;
					Intent viewerIntent = PushAlarmMsg.this.getPackageManager().getLaunchIntentForPackage("dranoria.viewer");
					PushAlarmMsg.this.startActivity(viewerIntent);
				}
				else
				{
					if(AnViewer.viewer.m_connected)
						AnViewer.viewer.DisconnectClick(AnViewer.viewer.findViewById(R.id.buttonClose));
					AnViewer.viewer.PushAlarmButtonClick(1);
				}
				AnViewer.pushalarm_msg = null;
				PushAlarmMsg.this.finish();
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.push_alarm_msg, menu);
		return true;
	}

	// Closes the popup automatically after 5 seconds
	@Override
	public void run()
	{
		try { Thread.sleep(5000); } catch(Exception e) {}
		AnViewer.pushalarm_msg = null;
		this.finish();
	}
}
