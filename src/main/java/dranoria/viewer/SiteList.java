package dranoria.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;

public class SiteList extends Activity 
{
	// UI Object
	AnViewer	m_viewer;
	
	EditText txtSearch;
	ArrayList<String> items;
	ArrayList<String> SiteListStr;
	ArrayAdapter<String> adapter;
	ListView list;
	int del_idx;
	
	public static final boolean PUSH_ALARM = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		AnViewer.actList.add(this);
		AnViewer.m_siteList = this;
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setContentView(R.layout.sitelist);
		
		findViewById(android.R.id.list).setOnTouchListener(vt_keybaord2);
		
		SiteListStr = new ArrayList<String>();
		items = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(SiteList.this, R.layout.my_list_view, items);
        list = (ListView) findViewById(android.R.id.list);
        
        txtSearch = (EditText) findViewById(R.id.listSearch);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        GetSiteList();
        
		// add text watcher functions
        txtSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            	// show match items
                if(s.toString().equals("")) GetSiteList();
                else SearchItem(s.toString());
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int pos, long arg3) 
			{
				Log.d("long", "LongClickEvent : " + pos + "," + arg3); 
				((ListView) findViewById(android.R.id.list)).setItemChecked(pos, true);   
				site_buttonConnectClick(arg1);
				return false;
			}
		});	
        
        Button btn = (Button)findViewById(R.id.Edit_dvr_listtap);
        btn.setSelected(true);
	}
	
	/**
	 * Rebuilds the visible items from every stored record whose raw CSV line contains the text, so
	 * a match may come from any field, not just the name. Display indices then no longer equal
	 * SiteListStr indices.
	 */
	public void SearchItem(String txtToSearch)
    {
        items.clear();
 
        for(String item : SiteListStr)
        {
            if(item.contains(txtToSearch))
            {
            	Log.d("LIST " + txtToSearch," - " + item);
            	// Records are comma separated lines, shown as GetSiteList shows them.
            	String[] str = item.split(",");  
            	items.add(SiteLabel(str));
            }
        }
        adapter.notifyDataSetChanged();
    }
	
	/**
	 * Returns 1 when use_list is 1. Otherwise it returns the SiteListStr index of the record shown
	 * checked: with no filter the checked row itself, else the record whose name (field 0) equals the
	 * checked row's text before its first "(", or -1 when no row is checked or none matches. That
	 * maps a filtered selection back to the full list.
	 */
	public int SearchToInit(int use_list)
	{
		int idx = -1;
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus() can be null when no view has focus, and this call then throws.
		imm.hideSoftInputFromWindow(SiteList.this.getCurrentFocus().getWindowToken(), 0);
		
		if(use_list == 1) return 1;
		
		int pos = list.getCheckedItemPosition();
		if(txtSearch.getText().length() == 0) return pos;
		String txtName = (pos >= 0 && pos < items.size()) ? items.get(pos).split("\\(")[0] : "";
		
		if(txtName != null && !txtName.equals(""))
		{
			for(int i=0; i <SiteListStr.size(); i++)
			{
				String[] str = SiteListStr.get(i).split(",");
				if(str[0].equals(txtName))
				{
					idx = i;
					Log.d("SELECT " + txtName,"Index : " + idx + " " + str[0]);
					return idx;
				}
			}
		}
		
		return idx;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		String s;
		String[] str;
		ListView ouList;
		
		Log.d("List", "Result " + resultCode + " " + requestCode);
		
		{
			// Only a RESULT_OK return carries a record in the "data" extra.
			if (resultCode == Activity.RESULT_OK)  // 넘어온 결과값이 정상적일때만 작동한다.
			{  	    
				Bundle extras = intent.getExtras(); 
				s = extras.getString("data");
				str = s.split(",");
				
				// Request code 1 comes from the New button and appends a record. Request code 2
				// comes from Edit and replaces the record shown checked, in the checked row.
				if(requestCode == 1)
        		{
					SiteListStr.add(s);    		       		
					items.add(str[0] + "( "  + str[1] + ", " + str[2] + ", " + str[5] + " )");
        		}
				else if(requestCode == 2)
    			{  		    		       		
    				ouList = (ListView) findViewById(android.R.id.list);
    				int idx = SearchToInit(0);
    				if(idx != -1)
            		{
	    				SiteListStr.set(idx, s);
		    			items.set(ouList.getCheckedItemPosition(), str[0] + "( "  + str[1] + ", " + str[2] + ", " + str[5] + " )");
    				}
    			}
				adapter.notifyDataSetChanged();
				// Every change is written back to the file right away, so the file and SiteListStr
				// stay in step.
				SaveSiteList();
			}	
		}
	}
	
	
	public void site_ConnectClick(View v)
	{
		AnViewer.viewer.ResizeAll();
		
		finish();
		AnViewer.viewer.GotoQuickView(1);	
	}
		
	public void site_PushAlarm(View v)
	{	
		finish();
		AnViewer.viewer.PushAlarmButtonClick(1);
	}
	
	public void site_buttonNewClick(View v)
	{
		// Argument 1 only hides the keyboard; the returned index is not used.
		SearchToInit(1);
		
		Intent intent = new Intent(this, SiteEdit.class);
		intent.putExtra("data", "new");
		this.startActivityForResult(intent, 1); 
	}
	
	public void site_buttonEditClick(View v)
	{
		int idx = SearchToInit(0);
		
		Intent intent = new Intent(this, SiteEdit.class);
		
		Log.d("tt","Select : " + String.valueOf(idx));
		
		if(idx != -1)
		{
			intent.putExtra("data", SiteListStr.get(idx));
			this.startActivityForResult(intent, 2); 
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back does not return to a previous screen: it ends the whole process.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			moveTaskToBack(true);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void site_buttonCloseClick(View v)
	{
		System.gc();
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public void site_buttonMenuClick(View v)
	{
        int idx = SearchToInit(0);
		
		// A record of fewer than six fields has no web port, so it opens no page.
		if(idx != -1 && SiteListStr.get(idx).split(",").length >= 6)
		{
			// Record layout as read here: field 1 is the address, field 5 is the web port, and
			// field 8, when present, is a "true" or "false" flag that selects the DDNS host form.
			String[] str = SiteListStr.get(idx).split(",");  
			int http_port = Integer.parseInt(str[5]);
			String url;
			
			// When the flag is set, characters 6 to 11 of field 1 go into the host name; a record
			// without the flag, or with field 1 shorter than 12 characters, opens field 1 itself.
			if(str.length >= 9 && str[8].equals("true") && str[1].length() >= 12)
				url = "http://0" + str[1].substring(6,12) + ".ns.ddns-service.example:" + http_port;
			else
				url = "http://" + str[1] + ':' + http_port;
			
			AnViewer.viewer.dvr_list_idx = idx;
			
	    	Intent clsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	startActivity(clsIntent);
		}
	}
	
	public void site_buttonConnectClick(View v)
	{
        int idx = SearchToInit(0);
		
		// A record of fewer than six fields lacks fields read below, so it does not connect.
		if(idx != -1 && SiteListStr.get(idx).split(",").length >= 6)
		{
			String[] str = SiteListStr.get(idx).toString().split(",");  
			
			// A record flagged "true" needs field 1 to be 12 characters with no dot; otherwise the
			// connect is silently skipped. Records shorter than 9 fields skip this check.
			if(str.length >= 9 && str[8].equals("true") && (str[1].length() != 12 || str[1].contains(".")))
			{
				Log.d("DVR List", "MAC Connection Fail");
				return;
			}

			AnViewer.connect_ip = str[1];
			AnViewer.connect_name = str[0];
			AnViewer.connect_port = str[2];
			AnViewer.connect_user = str[3];
			AnViewer.connect_web_port = str[5];
			
			// Fields 9 to 12 hold stream settings. When they are missing or not numeric, the
			// defaults below depend on GPU use and on the "ko_KR" locale.
			if(str.length > 9)	
			{
				try
				{
					AnViewer.viewer.n_cur_single_res = Integer.parseInt(str[9]);
					AnViewer.viewer.n_cur_single_qual = Integer.parseInt(str[10]);
					AnViewer.viewer.n_cur_multi_res = Integer.parseInt(str[11]);
					AnViewer.viewer.n_cur_multi_qual = Integer.parseInt(str[12]);
				} catch(Exception e)
				{
					if(AnViewer.b_hw_gpu_use)
					{
						if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
						{
							AnViewer.viewer.n_cur_single_res = 3;
							AnViewer.viewer.n_cur_single_qual = 0;
							AnViewer.viewer.n_cur_multi_res = 1;
							AnViewer.viewer.n_cur_multi_qual = 0;
						}
						else
						{
							AnViewer.viewer.n_cur_single_res = 1;
							AnViewer.viewer.n_cur_single_qual = 0;
							AnViewer.viewer.n_cur_multi_res = 0;
							AnViewer.viewer.n_cur_multi_qual = 0;
						}
					}
					else
					{
						if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
						{
							AnViewer.viewer.n_cur_single_res = 1;
							AnViewer.viewer.n_cur_single_qual = 0;
							AnViewer.viewer.n_cur_multi_res = 0;
							AnViewer.viewer.n_cur_multi_qual = 0;
						}
						else
						{
							AnViewer.viewer.n_cur_single_res = 0;
							AnViewer.viewer.n_cur_single_qual = 0;
							AnViewer.viewer.n_cur_multi_res = 0;
							AnViewer.viewer.n_cur_multi_qual = 0;
						}
					}
				}
			}
			else
			{
				if(AnViewer.b_hw_gpu_use)
				{
					if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
					{
						AnViewer.viewer.n_cur_single_res = 3;
						AnViewer.viewer.n_cur_single_qual = 0;
						AnViewer.viewer.n_cur_multi_res = 1;
						AnViewer.viewer.n_cur_multi_qual = 0;
					}
					else
					{
						AnViewer.viewer.n_cur_single_res = 1;
						AnViewer.viewer.n_cur_single_qual = 0;
						AnViewer.viewer.n_cur_multi_res = 0;
						AnViewer.viewer.n_cur_multi_qual = 0;
					}
				}
				else
				{
					if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
					{
						AnViewer.viewer.n_cur_single_res = 1;
						AnViewer.viewer.n_cur_single_qual = 0;
						AnViewer.viewer.n_cur_multi_res = 0;
						AnViewer.viewer.n_cur_multi_qual = 0;
					}
					else
					{
						AnViewer.viewer.n_cur_single_res = 0;
						AnViewer.viewer.n_cur_single_qual = 0;
						AnViewer.viewer.n_cur_multi_res = 0;
						AnViewer.viewer.n_cur_multi_qual = 0;
					}
				}
			}
			
			// temp_cfg mirrors the four current settings in order: single resolution, single
			// quality, multi resolution, multi quality.
			AnViewer.viewer.temp_cfg[0] = AnViewer.viewer.n_cur_single_res;
			AnViewer.viewer.temp_cfg[1] = AnViewer.viewer.n_cur_single_qual;
			AnViewer.viewer.temp_cfg[2] = AnViewer.viewer.n_cur_multi_res;
			AnViewer.viewer.temp_cfg[3] = AnViewer.viewer.n_cur_multi_qual;
		
			// Field 13 is optional and defaults to 0 when absent; a non-numeric value throws here
			// because this parse is outside the try.
			if(str.length < 14)
				AnViewer.viewer.n_cur_i_frame = 0;
			else
				AnViewer.viewer.n_cur_i_frame = Integer.parseInt(str[13]);
			
			AnViewer.client_wh.hw_codec = 1;
			AnViewer.client_wh.hw_codec_num = 1;
			
			AnViewer.cur_idx = idx;
			AnViewer.b_list_connecting = true;
			AnViewer.viewer.dvr_list_idx = idx;
			
			// The caller receives cmd "connect" plus the full raw record.
			Intent intent = new Intent();
			intent.putExtra("cmd", "connect");
			intent.putExtra("data", SiteListStr.get(idx));
			setResult(Activity.RESULT_OK, intent);

			AnViewer.m_SingleView.Clear();
			AnViewer.m_SplitView.Clear();
			finish();
		}
	}
	
	/** A record's row: fields 0, 1, 2 and 5, or its name alone when it has fewer than six fields. */
	static String SiteLabel(String[] str)
	{
		return str.length < 6 ? str[0] : str[0] + "( "  + str[1] + ", " + str[2] + ", " + str[5] + " )";
	}
	
	/**
	 * Reloads both lists from AnViewer.lst, one record per line, so a row's index is its line's; a
	 * line of fewer than six fields is shown by its name. A missing or unreadable file leaves both
	 * lists empty, and the exception is swallowed.
	 */
	public void GetSiteList()
	{
		try
		{
			SiteListStr.clear();
		    items.clear();
			
			FileInputStream fi = openFileInput("AnViewer.lst");
			FileReader fr = new FileReader(fi.getFD());
			BufferedReader in = new BufferedReader(fr);
			String s;
			String[] str;
			
			while((s = in.readLine())!=null) 
			{
				SiteListStr.add(s);
				str = s.split(",");  
				items.add(SiteLabel(str));
				Log.d("file", s);	
			}
			
			in.close();
			fr.close();  
			fi.close();
			
			if(SiteListStr.size() > 0)
			{
				// Keeps the last chosen row checked, falling back to row 0; an index past the end
				// of the list is not clamped.
				if(AnViewer.viewer.dvr_list_idx < 0)
					AnViewer.viewer.dvr_list_idx = 0;
				((ListView) findViewById(android.R.id.list)).setItemChecked(AnViewer.viewer.dvr_list_idx, true);
			}
		}
		catch(Exception e){}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Overwrites the file with CRLF-terminated lines, so the order of SiteListStr is preserved.
	 * Write errors are ignored, but the push alarm info is still sent.
	 */
	public void SaveSiteList()
	{
		try
		{
			FileOutputStream fo = openFileOutput("AnViewer.lst",Context.MODE_PRIVATE);
			FileWriter fw = new FileWriter(fo.getFD());
			
			for(int i=0; i <SiteListStr.size(); i++)
			{
				String s = SiteListStr.get(i);
				fw.write(s + "\r\n");
			}

			fw.close();
			fo.close();
		}
		catch(Exception e){}
		
		// Android refuses network use on the UI thread, so the push alarm info goes from a thread.
		new Thread(new Runnable() {
			public void run() {
				AnViewer.viewer.SendPushAlarmInfo();
			}
		}).start();
	}
	
	public void site_buttonDeleteClick(View v)
	{
		this.del_idx = SearchToInit(0);
		
		Log.d("tt","Select : " + String.valueOf(this.del_idx));
		
		if(this.del_idx != -1)
		{
			new AlertDialog.Builder(SiteList.this)   
	        .setIcon(android.R.drawable.ic_dialog_alert)   
	        .setTitle(getString(R.string.delet))   
	        .setMessage(getString(R.string.del_msg))   
	        .setPositiveButton("Yes",new DialogInterface.OnClickListener()   
	        {        
	        	@Override        
	        	public void onClick(DialogInterface dialog,int which)        
	        	{
	        		// del_idx is a field because the dialog callback runs later; the shown row is
	        		// the checked one, which equals del_idx only when no filter is active.
	        		SiteListStr.remove(del_idx);
					items.remove(list.getCheckedItemPosition());
					list.clearChoices();
	    			adapter.notifyDataSetChanged();
	    			SaveSiteList();
	    			
	    			// After a delete, the first row is selected, or -1 marks an empty list.
	    			if(SiteListStr.size() > 0)
					{
	    				AnViewer.viewer.dvr_list_idx = 0;
						((ListView) findViewById(android.R.id.list)).setItemChecked(AnViewer.viewer.dvr_list_idx, true);
					}
	    			else
	    				AnViewer.viewer.dvr_list_idx = -1;
	        	}
	        })
	        .setNegativeButton("No", null)
	        .show();			
		}
	}
	
	/**
	 * A touch on the list hides the keyboard but returns false, so normal list handling still
	 * runs.
	 */
	public View.OnTouchListener vt_keybaord2 = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(SiteList.this.getCurrentFocus().getWindowToken(), 0);
	
			return false;
		}   	
	};
	
}
