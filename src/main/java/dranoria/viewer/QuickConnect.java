/*
 * Quick-connect form where the user enters host, port, user and password; the layout and the
 * fields used depend on the model_type string resource ("anx", "wh" or any other). onCreate fills
 * the form from the last values saved as one comma-separated line in the private file
 * "AnViewer.quick", or from defaults when that file can't be read. Connect copies the values into
 * AnViewer's static connection fields and viewer settings. It then saves the line back to the
 * file, returns the values in a result intent with cmd "quick", clears both views and finishes.
 * The other buttons kill the process or hand control to the viewer's site list or push alarm
 * screen.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class QuickConnect extends Activity
{
	/**
	 * Set in onCreate; it picks the layout and which of the saved fields are applied.
	 */
	String model_type = "";
	
	/**
	 * 0 means the host box holds an IP/DDNS address, 1 means a MAC; it changes only through
	 * SetRadioCheck.
	 */
	int m_ConnectType = 0;
	/**
	 * Holds the address of the other kind while the host box shows one kind; it starts empty, so
	 * the first switch empties the box.
	 */
	String m_OldDvrAddress = "";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AnViewer.actList.add(this);
		super.onCreate(savedInstanceState);
		
		model_type = getString(R.string.model_type);
		
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// sp stays null except with the generic layout, so the saved user position is applied only
		// there.
		Spinner sp = null;
		if (model_type.equals("anx"))
		{
			setContentView(R.layout.quickconnect_anx);
			
			EditText et = (EditText) findViewById(R.id.EditTextUserId);
			et.setVisibility(View.INVISIBLE);
			
			RadioButton radio = (RadioButton) findViewById(R.id.quick_radioButton_IpDdns);
			radio.setOnClickListener(radio_listener);
			
			radio = (RadioButton) findViewById(R.id.quick_radioButton_Mac);
			radio.setOnClickListener(radio_listener);
		}
		else if (model_type.equals("wh"))
		{
			setContentView(R.layout.quickconnect_wh);
			
			// Each of these views hides the soft keyboard when touched, without consuming the
			// touch.
			findViewById(R.id.quick_tap_menu).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_buttonConnect).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_buttonList).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_PushAlarm).setOnTouchListener(vt_keybaord);
			findViewById(R.id.auick_buttonClose).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_tap_line).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_scroll).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_con_body).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_textView1).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_textView3).setOnTouchListener(vt_keybaord);
			findViewById(R.id.quick_textView_UserId).setOnTouchListener(vt_keybaord);
			findViewById(R.id.TextView01).setOnTouchListener(vt_keybaord);
			findViewById(R.id.Button02).setOnTouchListener(vt_keybaord);
			findViewById(R.id.textView1).setOnTouchListener(vt_keybaord);
			findViewById(R.id.imageView1).setOnTouchListener(vt_keybaord);
		}
		else
		{
			setContentView(R.layout.quickconnect);
			
			EditText et = (EditText) findViewById(R.id.EditTextUserId);
			et.setVisibility(View.INVISIBLE);
			
			sp = (Spinner) findViewById(R.id.spinner1);
			ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this,
						R.array.user, android.R.layout.simple_spinner_item);
			sp.setAdapter(ad);
		}
		
		try
		{
			// The line has seven fields in the order quick_buttonConnectClick writes them: host,
			// port, user, password, IP server, connect type, user position.
			FileInputStream fi = openFileInput("AnViewer.quick");
			java.io.FileReader fr = new java.io.FileReader(fi.getFD());
			java.io.BufferedReader in = new java.io.BufferedReader(fr);
			String s = in.readLine();
			in.close();
			fr.close();
			fi.close();
			Log.d("TT", "quick connect settings loaded");
			// For example, "h,9000,ADMIN,pw,no,0,2" gives str[0] = "h" through str[6] = "2".
			String [] str = s.split(",");
			
			EditText et = (EditText) findViewById(R.id.EditTextHostName);
			et.setText(str[0]);
			
			et = (EditText) findViewById(R.id.EditTextPortNum);
			et.setText(str[1]);
			
			et = (EditText) findViewById(R.id.EditTextUserId);
			et.setText(str[2]);
			
			et = (EditText) findViewById(R.id.EditTextPassword);
			et.setText(str[3]);
			
			if (model_type.equals("anx"))
			{
				EditText editIp = (EditText) findViewById(R.id.quick_editIpServer);
				editIp.setText(str[4]);
				
				int connect_type = Integer.parseInt(str[5]);
				// SetRadioCheck sets the label and m_ConnectType first. setChecked does not fire
				// the radio's click listener, so no address swap happens during loading.
				SetRadioCheck(connect_type);
				
				RadioButton radio;
				if (connect_type == 0)
					radio = (RadioButton) findViewById(R.id.quick_radioButton_IpDdns);
				else
					radio = (RadioButton) findViewById(R.id.quick_radioButton_Mac);
				radio.setChecked(true);
			}
			
			if (sp != null)
			{
				// The seventh field is the spinner index saved from getSelectedItemPosition.
				sp.setSelection(Integer.parseInt(str[6]));
			}
		}
		catch (FileNotFoundException e)
		{
			// Defaults are an empty host and password, port 9000 and user ADMIN. For "anx" the
			// port becomes 5400, the IP server box gets its default value and IP/DDNS is checked.
			EditText et = (EditText) findViewById(R.id.EditTextHostName);
			et.setText("");

			et = (EditText) findViewById(R.id.EditTextPortNum);
			et.setText("9000");

			et = (EditText) findViewById(R.id.EditTextUserId);
			et.setText("ADMIN");

			et = (EditText) findViewById(R.id.EditTextPassword);
			et.setText("");
			
			if (model_type.equals("anx"))
			{
				et = (EditText) findViewById(R.id.EditTextPortNum);
				et.setText("5400");
				
				EditText editIp = (EditText) findViewById(R.id.quick_editIpServer);
				editIp.setText("203.0.113.10");
				RadioButton radio = (RadioButton) findViewById(R.id.quick_radioButton_IpDdns);
				radio.setChecked(true);
			}
		}
		catch (IOException e)
		{
			// A read error falls back to the same defaults as a missing file.
			EditText et = (EditText) findViewById(R.id.EditTextHostName);
			et.setText("");

			et = (EditText) findViewById(R.id.EditTextPortNum);
			et.setText("9000");

			et = (EditText) findViewById(R.id.EditTextUserId);
			et.setText("ADMIN");

			et = (EditText) findViewById(R.id.EditTextPassword);
			et.setText("");
			
			if (model_type.equals("anx"))
			{
				et = (EditText) findViewById(R.id.EditTextPortNum);
				et.setText("5400");
				
				EditText editIp = (EditText) findViewById(R.id.quick_editIpServer);
				editIp.setText("203.0.113.10");
				RadioButton radio = (RadioButton) findViewById(R.id.quick_radioButton_IpDdns);
				radio.setChecked(true);
			}
		}
		Button bt = (Button) findViewById(R.id.quick_buttonConnect);
		bt.setSelected(true);
	}
	
	/**
	 * 0 labels the host box for IP/DDNS; any other value labels it for MAC.
	 */
	public void SetRadioCheck(int type)
	{
		if(type==0)
			((TextView)findViewById(R.id.quick_textView1)).setText("DVR IP/DDNS");
		else
			((TextView)findViewById(R.id.quick_textView1)).setText("DVR MAC");
		m_ConnectType = type;
	}

	View.OnClickListener radio_listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			RadioGroup radio = (RadioGroup)findViewById(R.id.quick_radioGroup1);
			int type = (radio.getCheckedRadioButtonId()==R.id.quick_radioButton_IpDdns)?0:1;
			
			// Swap the address field between the IP/DDNS and MAC entries
			if(m_ConnectType!=type)
			{
				String tmp = ((EditText) findViewById(R.id.EditTextHostName)).getText().toString();
				SetRadioCheck(type);
				((EditText) findViewById(R.id.EditTextHostName)).setText(m_OldDvrAddress);
				m_OldDvrAddress = tmp;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sends the task to the background, finishes and kills this process.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quick_buttonCloseClick(View view)
	{
		System.gc();
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void quick_buttonListClick(View view)
	{
		// The form closes first; the site list opens only if an AnViewer instance exists.
		finish();
		if (AnViewer.viewer != null)
			AnViewer.viewer.GotoSiteListView(1);
	}

	public void quick_buttonPushClick(View view)
	{
		finish();
		if(AnViewer.viewer != null)
			AnViewer.viewer.PushAlarmButtonClick(1);
	}

	public void quick_buttonConnectClick(View view)
	{
		// UserPos stays 0 for "anx" and "wh", which have no user spinner.
		int UserPos = 0;

		if (!model_type.equals("anx") && !model_type.equals("wh"))
		{
			EditText et1 = (EditText) findViewById(R.id.EditTextUserId);
			// The spinner's item text is copied into the hidden user box, so user_id read below is
			// the spinner choice.
			et1.setText((CharSequence) ((Spinner) findViewById(R.id.spinner1)).getSelectedItem());

			Spinner sp = (Spinner) findViewById(R.id.spinner1);
			UserPos = sp.getSelectedItemPosition();
		}

		int ConnectType = 0;
		if (model_type.equals("anx"))
		{
			RadioGroup radio = (RadioGroup) findViewById(R.id.quick_radioGroup1);
			// ConnectType stays 0 unless the model is "anx" and MAC is checked.
			ConnectType = (radio.getCheckedRadioButtonId() == R.id.quick_radioButton_IpDdns) ? 0 : 1;
		}
		
		String host = ((EditText) findViewById(R.id.EditTextHostName)).getText().toString();
		String port = ((EditText) findViewById(R.id.EditTextPortNum)).getText().toString();
		String user_id = ((EditText) findViewById(R.id.EditTextUserId)).getText().toString();
		String password = ((EditText) findViewById(R.id.EditTextPassword)).getText().toString();
		// The IP server box's value for "anx", which alone has the box; others write "no" there.
		String ip_server = model_type.equals("anx") ? ((EditText) findViewById(R.id.quick_editIpServer)).getText().toString() : "no";

		AnViewer.connect_ip = host;
		AnViewer.connect_name = "Quick";
		AnViewer.connect_port = port;
		AnViewer.connect_user = user_id;
		AnViewer.connect_web_port = "80";		
		// The locale string must equal "ko_KR" exactly. Then single and multi resolution become 3,
		// and 0 otherwise; both qualities are 0 either way.
		if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
		{
			AnViewer.viewer.n_cur_single_res = 3;
			AnViewer.viewer.n_cur_single_qual = 0;
			AnViewer.viewer.n_cur_multi_res = 3;
			AnViewer.viewer.n_cur_multi_qual = 0;
		}
		else
		{
			AnViewer.viewer.n_cur_single_res = 0;
			AnViewer.viewer.n_cur_single_qual = 0;
			AnViewer.viewer.n_cur_multi_res = 0;
			AnViewer.viewer.n_cur_multi_qual = 0;
		}
		// temp_cfg[0..3] mirror, in order, single resolution, single quality, multi resolution and
		// multi quality.
		AnViewer.viewer.temp_cfg[0] = AnViewer.viewer.n_cur_single_res;
		AnViewer.viewer.temp_cfg[1] = AnViewer.viewer.n_cur_single_qual;
		AnViewer.viewer.temp_cfg[2] = AnViewer.viewer.n_cur_multi_res;
		AnViewer.viewer.temp_cfg[3] = AnViewer.viewer.n_cur_multi_qual;
		AnViewer.viewer.n_cur_i_frame = 0;
		AnViewer.client_wh.hw_codec = 0;
		AnViewer.client_wh.hw_codec_num = 0;
		
		AnViewer.b_list_connecting = true;

		try
		{
			// MODE_PRIVATE replaces the old line. Any exception is swallowed, so the connection
			// still goes ahead when saving fails.
			FileOutputStream fo = openFileOutput("AnViewer.quick", Context.MODE_PRIVATE);
			java.io.FileWriter fw = new java.io.FileWriter(fo.getFD());
			fw.write(host + "," +
					port + "," +
					user_id + "," +
					password + "," +
					ip_server + "," +
					 ConnectType + "," +
					UserPos);
			fw.close();
			fo.close();
		}
		catch (Exception e)
		{
		}
		AnViewer.viewer.ResizeAll();

		// The caller reads these extras by key; ConnectType is an int extra and UserPos is not
		// sent.
		Intent intent = new Intent();
		intent.putExtra("cmd", "quick");
		intent.putExtra("HostName", host);
		intent.putExtra("PortNum", port);
		intent.putExtra("UserId", user_id);
		intent.putExtra("Password", password);
		intent.putExtra("IpServer", ip_server);
		intent.putExtra("ConnectType", ConnectType);

		Log.d("Quick", "Intent " + intent.getPackage());

		setResult(RESULT_OK, intent);

		// Both views are cleared before the form finishes, so the next connection starts from
		// empty views.
		AnViewer.m_SingleView.Clear();
		AnViewer.m_SplitView.Clear();

		finish();
	}
	
	public View.OnTouchListener vt_keybaord = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// Hides the keyboard of whichever view has focus; returning false lets the touched
			// view still handle its own click.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if (focus != null)
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			return false;
		}
	};
}
