/*
 * Sets AnViewer.from_flag to 1, starts AnViewer and finishes at once, so it never shows a screen
 * of its own.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushRunActivity extends Activity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AnViewer.from_flag = 1;
		startActivity(new Intent(this,AnViewer.class));
		finish();
	}
}
