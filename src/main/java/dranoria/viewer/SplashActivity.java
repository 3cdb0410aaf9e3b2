/*
 * Shows a splash screen chosen by the app_name string resource and then leaves it. One name closes
 * it after a timed wait and opens the site list, and the other closes it on the first touch and
 * opens the quick view.
 */
package dranoria.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

public class SplashActivity extends Activity implements Runnable {
	static String model_type = "";
	static String app_name= "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		AnViewer.actList.add(this);
		super.onCreate(savedInstanceState);
		
		model_type = getString(R.string.model_type);
		app_name = getString(R.string.app_name);
		
		if(app_name.equals("PocketViewer"))
		{
			Log.d("SPLASH","vendor intro Image show >>>>>");
			setContentView(R.layout.splash_wh);
			new Thread(this).start();
		}
		else if(app_name.equals("SHOWCOP HD"))
		{
			setContentView(R.layout.splash);
		}
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN&&app_name.equals("SHOWCOP HD"))
		{
			finish();
			AnViewer.viewer.GotoQuickView(1);
		}
		return super.onTouchEvent(event);
	}
	
	public void run() {
		try {
			// This runs on the thread started in onCreate, so the 1500 ms wait does not block the
			// UI thread; an interrupt just ends the wait early.
			Thread.sleep(1500);
		} catch (Exception e) {
		}
		finish();
		
		AnViewer.viewer.GotoSiteListView(1);
	}
}
