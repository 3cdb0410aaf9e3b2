/*
 * Shows received push alarms as a single-choice list of their Message texts and lets the user act
 * on the checked alarm. Each alarm is kept twice, as its raw JSON line in AlarmListStr and as its
 * message in items, and the connect and play handlers use the checked row's index to get the JSON
 * back. Both handlers match the alarm's MacAddress against field 7 of the comma-separated site
 * lines in AnViewer.lst. They copy the matching site's address, port, user and other fields into
 * AnViewer's static state, then hand control back to the viewer. AnViewer.pushalarmlist points at
 * this screen while it is open, and the exits defined here clear it.
 */
package dranoria.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAlarmList extends Activity 
{
	/**
	 * Message texts the adapter displays; row i here is the same alarm as row i of AlarmListStr.
	 */
	ArrayList<String> items;
    ArrayAdapter<String> adapter;
    /**
     * Raw JSON line for each row, newest first; the connect and play handlers parse it again to
     * get the alarm's fields.
     */
    ArrayList<String> AlarmListStr ;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_push_alarm_list);

		// Finishes each activity recorded in AnViewer.actList before adding this one, so this
		// screen takes the place of whatever was open.
		for (int i = 0; i < AnViewer.actList.size(); i++)
		{
			AnViewer.actList.get(i).finish();
		}
		AnViewer.actList.add(this);
		AlarmListStr = new ArrayList<String>();
		items = new ArrayList<String>();
        // The adapter wraps items directly, so ReadPushAlarmList changes the shown rows by editing
        // that list and calling notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this,R.layout.my_list_view, items);
		ListView list = (ListView)findViewById(R.id.pushalarmList);
        list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Loaded only once the adapter is attached; the first row, the newest alarm, is then
		// checked so Connect and Play work without a tap.
		ReadPushAlarmList();
		if( items.size() > 0 )
		{
			list.setItemChecked(0, true);
		}
		else
		{
			Log.d("PUSH", "Push List Empty >>>>");
		}
		
      
        // Lets other code reach this open screen, such as to call RefreshList.
        AnViewer.pushalarmlist = this;//PushList Activity has been executed
        
		Button btn = (Button) findViewById(R.id.push_PushAlarm);;
		btn.setSelected(true);
		
		ProgressBar pb = (ProgressBar) findViewById(R.id.push_progress);
		// The progress bar starts hidden; only pushalarm_buttonPlay shows it.
		pb.setVisibility(View.GONE);
	}
	
	public void RefreshList()
	{
	    // Reloads on the UI thread because the adapter's backing list and its change notification
	    // belong to that thread; callers on any thread can use this.
	    this.runOnUiThread(new Runnable(){
		     public void run() 
		     {
		    	 ReadPushAlarmList();
		     }
		});		
	}
	
	/**
	 * Rebuilds AlarmListStr and items together, so the same index refers to the same entry in both.
	 * Each line is inserted at the front, which reverses file order and puts newer lines first.
	 * Once the count passes 100, the oldest entry at the end is dropped from both lists.
	 */
	public void ReadPushAlarmList()
	{
		AlarmListStr.clear();
		items.clear();

        // PushAlarm2.lst is read first, so after inserting at the front, the lines of
        // PushAlarm.lst end up ahead of it in the list.
        String [] fname = { "PushAlarm2.lst", "PushAlarm.lst" };
		        
		int i;
        for( i = 0; i < fname.length; i++ )
        {
	        // A missing or unreadable file throws and is skipped, so it simply adds no rows.
	        try
	        {
	        	FileInputStream fi   = openFileInput(fname[i]);
	        	FileReader      fr   = new FileReader(fi.getFD());
	        	BufferedReader  in   = new BufferedReader(fr);
	        	
	        	String strLine;        	
	        	
	        	while(( strLine = in.readLine() ) != null)        	
	        	{ 
	        		// The raw line is stored once it has parsed, so both lists stay in step. If
	        		// parsing or the "Message" lookup throws, the rest of that file is skipped.
	        		JSONObject obj = new JSONObject(strLine);
	        		
	        		String strMessge = obj.getString("Message");
	        		AlarmListStr.add(0, strLine);
	        		items.add(0, strMessge);
	        		// Worked case: 80 lines in PushAlarm2.lst and 30 in PushAlarm.lst reach 110,
	        		// and the 10 removals take the first 10 lines of PushAlarm2.lst.
	        		if( items.size() > 100 )
	        		{
	        			AlarmListStr.remove(AlarmListStr.size()-1);
	        			items.remove(items.size()-1);
	        		}
	        	}
	            in.close();
	            fr.close();
	            fi.close();
	        }
	        catch(Exception e1)
	    	{
	    	}
        }
    	// Called once after both files are read, so the view redraws only with the final lists.
    	adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.push_alarm_list, menu);
		return true;
	}

	public void pushalarm_buttonConnectClick(View v)
	{
		ListView list = (ListView)findViewById(R.id.pushalarmList);
		// With no row checked this is INVALID_POSITION and the button does nothing.
		int idx = list.getCheckedItemPosition();
		if( idx != ListView.INVALID_POSITION )
		{
			String str = "";
			String data_str = "";
			String play_ch = "";
			
			try 
			{
				// If a field is missing, the exception is only printed and the affected strings
				// keep their empty starting values.
				JSONObject json = new JSONObject(AlarmListStr.get(idx));
				str = json.getString("MacAddress");
				play_ch = json.getString("Channel");
				
			} 
			catch (JSONException e1) 
			{
				e1.printStackTrace();
			}

	        String [] fname = { "AnViewer.lst" };
	        int i;
	        for( i = 0; i < fname.length; i++ )
        	{
		        try
				{
					FileInputStream fi   = this.openFileInput(fname[i]);
					FileReader      fr   = new FileReader(fi.getFD());
					BufferedReader  in   = new BufferedReader(fr);

					String strLine;
					
					// Counts every line read, matched or not, so cur_idx is the matching line's
					// position in the file; a match on the third line gives 2.
					int select_idx = 0;
					while(( strLine = in.readLine() ) != null )
					{
						String [] str_tmp = strLine.split(",");

				    	// A line with fewer than 8 comma-separated fields has no MAC and is passed over.
				    	if( str_tmp.length > 7 && str.equalsIgnoreCase( str_tmp[7]) == true )
				    	{
				    		// There is no break, so when several lines share the MAC, the last one
				    		// wins.
				    		data_str = strLine;
				    		AnViewer.cur_idx = select_idx;
				    		Log.d("PUSH", "Find List Index " + AnViewer.cur_idx);
				    	}
				    	select_idx++;
					}
				    in.close();
				    fr.close();
				    fi.close();
				}
				catch( Exception e )
				{
					
				}
	        }
	        if( data_str != "" )
	        {
	        	Log.d("PUSH","data " + data_str);
	        	// Channel must be a decimal number here, or NumberFormatException leaves this
	        	// handler.
	        	AnViewer.nPushCh = Integer.parseInt(play_ch);
	        	
	        	String [] s_tmp;
	        	s_tmp = data_str.split(",");
	        	
	        	// Site line fields used here: 0 name, 1 IP, 2 port, 3 user, 5 web port.
	        	AnViewer.connect_ip = s_tmp[1];
	        	AnViewer.connect_name = s_tmp[0];
	        	AnViewer.connect_port = s_tmp[2];
	        	AnViewer.connect_user = s_tmp[3];

	        	AnViewer.connect_web_port = s_tmp[5];		//webport

		    	// Longer lines carry the single and multi resolution and quality settings in
		    	// fields 9 to 12; shorter lines reset all four to 0.
		    	if(s_tmp.length > 9)
		    	{
		    		Log.d("SITE","HQ VALUE EXIST");
		    		AnViewer.viewer.n_cur_single_res = Integer.parseInt(s_tmp[9]);
		    		AnViewer.viewer.n_cur_single_qual = Integer.parseInt(s_tmp[10]);
		    		AnViewer.viewer.n_cur_multi_res = Integer.parseInt(s_tmp[11]);
		    		AnViewer.viewer.n_cur_multi_qual = Integer.parseInt(s_tmp[12]);
		    	}
		    	else
		    	{
		    		Log.d("SITE","HQ VALUE NONE");
		    		AnViewer.viewer.n_cur_single_res = 0;
		    		AnViewer.viewer.n_cur_single_qual = 0;
		    		AnViewer.viewer.n_cur_multi_res = 0;
		    		AnViewer.viewer.n_cur_multi_qual = 0;
		    	}
		    	
		    	// Field 13, when present, sets n_cur_i_frame; otherwise it becomes 0.
		    	if( s_tmp.length < 14 )
		    	{
		    		AnViewer.viewer.n_cur_i_frame = 0;
		    	}
		    	else
		    	{
		    		AnViewer.viewer.n_cur_i_frame = Integer.parseInt(s_tmp[13]);
		    	}
  
	        	AnViewer.b_list_connecting = true;
	        	
	        	AnViewer.b_push_live = true;
	        	AnViewer.viewer.SetPage(0);
	            if (AnViewer.viewer != null)
	            {
	            	Intent intent = new Intent();
	            	intent.putExtra("cmd", "push_live");
	            	intent.putExtra("data", data_str);
	            	// Returns the site line to the calling activity with cmd push_live, clearing
	            	// the static reference before finishing.
	            	setResult( RESULT_OK, intent );
	            	AnViewer.pushalarmlist = null;
	            	
	            	finish();
	            }
	            else
	            {
	            	AnViewer.pushalarmlist = null;
	            	// With no viewer, a new AnViewer is started with the site line in its data
	            	// extra.
	            	Intent newIntent = new Intent(this, AnViewer.class);
	            	newIntent.putExtra("data", data_str );
	            	startActivity(newIntent);
	            }
	        }
	        else
	        {
            	// No site line matched the alarm's MAC, so the dialog names the address that was
            	// not found.
            	String msg = "No DVR List - MacAddres("+str+")";
                    new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(AnViewer.app_name.subSequence(0, AnViewer.app_name.length()))
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
	        }
		}
	}

	public void pushalarm_buttonPlay(View v)
	{
		ListView list = (ListView)findViewById(R.id.pushalarmList);
		int idx = list.getCheckedItemPosition();
		
		if( idx != ListView.INVALID_POSITION )
		{
			ProgressBar pb = (ProgressBar) findViewById(R.id.push_progress);
			// Shown before the lookup and hidden again only when no site matches; on a match it
			// stays visible while the connection is made.
			pb.setVisibility(View.VISIBLE);
			
			String data_str = "";
			String play_time = "";
			String play_ch = "";
			String mac_str = "";
			String hdd_id = "";
			String blk_idx = "";
			String gop_idx = "";
			
			
			try 
			{
				JSONObject json = new JSONObject(AlarmListStr.get(idx));
				
				Log.d("SELECT", "STRING " + json.toString() );

				mac_str = json.getString("MacAddress");
				play_ch = json.getString("Channel");
				// Playback needs the alarm's DateTime and the BlkIndex, HddId and GopIndex fields
				// as well as MAC and channel.
				play_time = json.getString("DateTime");
				blk_idx = json.getString("BlkIndex");
				hdd_id = json.getString("HddId");
				gop_idx = json.getString("GopIndex");
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
		
            String [] s_tmp;
            String [] fname = { "AnViewer.lst" };
            int i;
			for( i = 0; i < fname.length; i++)
			{
				try
	        	{
	        		FileInputStream fi   = this.openFileInput(fname[i]);
	        		FileReader      fr   = new FileReader(fi.getFD());
	        		BufferedReader  in   = new BufferedReader(fr);
        	
	        		String strLine;
	        		while(( strLine = in.readLine() ) != null )
	        		{	        	
	        			s_tmp = strLine.split(",");
	        			// 0 site name
	        			// 1 ip
	        			// 2 port
	        			// 3 user
	        			// 4 pw
	        			// 5 web port
	        			// 7 mac
	        			// a line with fewer than 8 fields has no mac and is passed over
	        			if( s_tmp.length > 7 && mac_str.equalsIgnoreCase( s_tmp[7]) == true )
	        			{
	        				// Again with no break, so the last line with this MAC is the one used.
	        				data_str = strLine;
	        			}
	        		}
	        		in.close();
	        		fr.close();
	        		fi.close();
	        	}
	        	catch( Exception e )
	        	{
 
	        	}
			}
	        if( data_str != "" )
	        {
	        	AnViewer.nPushCh = Integer.parseInt(play_ch);
	        
        		// DateTime is cut at fixed positions: year 0–3, month 5–6, day 8–9, hour 11–12,
        		// minute 14–15, second 17–18; the characters between are skipped, and a string
        		// shorter than 19 characters throws.
        		String yy = play_time.substring(0,4);
        		String mon = play_time.substring(5,7);
        		String dd = play_time.substring(8,10);
        		String hh = play_time.substring(11,13);
        		String mm = play_time.substring(14,16);
        		String ss = play_time.substring(17,19);

	        	// nPushtime holds the six parts in the order year, month, day, hour, minute,
	        	// second.
	        	AnViewer.nPushtime[0] = Integer.parseInt(yy);
	        	AnViewer.nPushtime[1] = Integer.parseInt(mon);
	        	AnViewer.nPushtime[2] = Integer.parseInt(dd);
	        	AnViewer.nPushtime[3] = Integer.parseInt(hh);
	        	AnViewer.nPushtime[4] = Integer.parseInt(mm);
	        	AnViewer.nPushtime[5] = Integer.parseInt(ss);
	        	
	        	AnViewer.play_hdd_id = Integer.parseInt(hdd_id);
	        	// BlkIndex and GopIndex must fit a short, -32768 to 32767, or parseShort throws.
	        	AnViewer.play_blk_index = Short.parseShort(blk_idx);
	        	AnViewer.play_gop_index = Short.parseShort(gop_idx);

	        	AnViewer.b_push_play = true;
        		final String [] str = data_str.split(",");

	        	AnViewer.connect_ip = str[1];
	        	AnViewer.connect_name = str[0];
	        	AnViewer.connect_port = str[2];
	        	AnViewer.connect_user = str[3];
	        	
	        	AnViewer.connect_web_port = str[5];		//webport
	        	
	        	AnViewer.nP2p = 0;
	        	// Field 8, when present, sets nP2p to 1 only for the exact lowercase text true;
	        	// any other value, or a line without that field, gives 0.
	        	if( str.length >= 9)
	        	{
	        		AnViewer.nP2p = str[8].equals("true") ? 1 : 0;
	        	}
	        	
        		final Timer timer = new Timer();
        		// Scheduled once with a 100 ms delay so the blocking Connect call stays off the UI
        		// thread.
        		timer.schedule( 
        				new TimerTask() 
        				{
        					@Override
        					public void run() 
        					{
        						Log.d("tt","connecting.....in pushlist");

        						// Runs on the timer thread. str is final so the TimerTask can
        						// capture it, and field 4 holds the password. The timer then
        						// ends its thread.
        						AnViewer.viewer.m_connected =  AnViewer.client_wh.Connect(str[1], Integer.parseInt(str[2]), str[3], str[4], AnViewer.nP2p );
        						timer.cancel();
        					}
        				}, 
        				100 ); 
	        }
	        else
	        {
            	ProgressBar pbar = (ProgressBar) findViewById(R.id.push_progress);
            	pbar.setVisibility(View.GONE);
            	String msg = "No DVR List - MacAddres("+mac_str+")";
	    
                    new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(AnViewer.app_name.subSequence(0, AnViewer.app_name.length()))
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
	        }
		}
	}
	
	/**
	 * Hands playback to the viewer: with a viewer open it returns cmd pushpb as the result and
	 * finishes, otherwise it starts AnViewer with a data extra.
	 */
	public void PushPlay()
	{
        Log.d("tt","Live connected.....");
        if (AnViewer.viewer != null)
        {
        		Log.d("tt","PUSH ACTIVITY EXIST.....");
        		Intent intent = new Intent(this, AnViewer.class);
        		intent.putExtra("cmd", "pushpb");
        		intent.putExtra("data", "push live" );
            
        		setResult( RESULT_OK, intent);
        		AnViewer.pushalarmlist = null;
        		finish();
        }
        else
        {
        	AnViewer.pushalarmlist = null;
        	Intent newIntent = new Intent(this, AnViewer.class);
        	newIntent.putExtra("data", "push play" );
        	startActivity(newIntent);
        }
	}
	
	/**
	 * Deletes both alarm files and reloads the list, which leaves it empty with no row checked.
	 */
	public void pushalarm_ListClear( View v )
	{
        String [] fname = { "PushAlarm2.lst", "PushAlarm.lst" };
        // deleteFile returns false for a file that does not exist; the results are only logged.
        boolean b_1st = this.deleteFile( fname[0] );
        boolean b_2nd = this.deleteFile( fname[1] );
        
        Log.d("PUSH","LIST CLEAR" + b_1st + b_2nd );
        ReadPushAlarmList();
        ((ListView)findViewById(R.id.pushalarmList)).clearChoices();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back ends the whole app, not just this screen: killProcess stops the process, so the
		// super call below matters only for other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			AnViewer.pushalarmlist = null;
			{
				moveTaskToBack(true);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    public void quick_buttonQuickClick(View v)
    {
        AnViewer.pushalarmlist = null;
    	finish();
    	// Finishes first, then asks the viewer to open its quick view; AnViewer.viewer must be
    	// set, or the call throws.
    	AnViewer.viewer.GotoQuickView(1);
    }
    
    public void push_buttonListClick(View v)
    {
        AnViewer.pushalarmlist = null;
    	finish();
    	// Same pattern as the quick view button, but opens the site list.
    	AnViewer.viewer.GotoSiteListView(1);
    }

	public void pushalarm_buttonCloseClick(View v)
	{
		// Same shutdown as the Back key, with a gc request made before the process is killed.
		System.gc();

		AnViewer.pushalarmlist = null;
		{
			moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
