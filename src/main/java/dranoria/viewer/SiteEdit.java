/*
 * Edits one DVR connection site in a form and hands it back to the calling activity as one
 * comma-separated line in the "data" extra with RESULT_OK. onCreate either fills the form with
 * defaults, when the incoming "data" extra is "new", or splits the given site line into the fields
 * and into the resolution, quality and I-frame values held on AnViewer.viewer. The save handler
 * requires every text field to be filled and the name to be free in AnViewer.m_siteList, then
 * builds the line. With the push box checked it first asks the DVR for its MAC over a socket on a
 * worker thread; otherwise, or when that fails, it takes the MAC field from the address text. The
 * P2P box shows a QR scan button whose result can fill the name and address, and touching the
 * listed views hides the soft keyboard.
 */
package dranoria.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Locale;

public class SiteEdit extends Activity { 
	
	 public static final boolean PUSH_ALARM = true;
	 SiteList g_list_view;
	 
	 String model_type = "";   
	 
	 /**
	  * Written only by SetRadioCheck: 0 labels the address field as IP/DDNS, and any other value
	  * labels it as a MAC.
	  */
	 int m_ConnectType = 0;
	 /**
	  * Both are set by onCreate; orig_name keeps the loaded name so that check_duplicate_name lets
	  * an edited site keep its own name without a clash.
	  */
	 boolean new_state = false;
	 String orig_name = "";
	 
	 String m_OldDvrAddress = "";
	 // The record being saved and the MAC fetched for it; fields, as the thread that fetches
	 // the MAC sets them.
	 String str_add = "";
	 String mac_str = "";
	 @Override
	 public void onCreate(Bundle savedInstanceState) 
	 {
		 // Adds this activity to the shared AnViewer.actList before the window is built.
		 AnViewer.actList.add(this);
		 super.onCreate(savedInstanceState);
		 
		 model_type = getString(R.string.model_type);
		 
		 // Window features must be requested before setContentView, which Android enforces, so
		 // this order cannot change.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.siteedit_wh);
		 
		 ((CheckBox) findViewById(R.id.checkBox2)).setVisibility(View.GONE);
		 ((CheckBox) findViewById(R.id.checkBox2)).setChecked(true);
		 
		 //KEY_BOARD Touch Action
		 findViewById(R.id.linearLayout1).setOnTouchListener(vt_keybaord);
		 // Each of these views hides the soft keyboard on touch through vt_keybaord, and the touch
		 // still reaches the view.
		 findViewById(R.id.site_edit_body).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.LinearLayout02).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.LinearLayout01).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.LinearLayout011).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.siteedit_buttonSave).setOnTouchListener(vt_keybaord);
		 
		 findViewById(R.id.siteedit_buttonSave).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.siteedit_buttonClose).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.TextView01).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.siteedit_TextView03).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.siteedit_TextView06).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.TextView05).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.TextView02).setOnTouchListener(vt_keybaord);
		 findViewById(R.id.Txt_Edit_empty).setOnTouchListener(vt_keybaord);
		 
		 Log.d("tt", "aaa");
		 Bundle extra = getIntent().getExtras();
		 String data_str = extra.getString("data");     //"new" 또는 콤마로 구분된 사이트 정보
		 
		 Log.d("tt",data_str);
		 // A new site starts with port 9000, HTTP port 80, user ADMIN, empty name, address and
		 // password, and every checkbox off.
		 if(data_str.equals("new"))
		 {
			 new_state = true;
			 
			 //DVR name.
			 ((EditText) findViewById(R.id.siteedit_editDvrName)).setText("");
			 
			 //DVR Address
			 ((EditText) findViewById(R.id.siteedit_editDvrAddress)).setText("");
			 
			 //DVR Port Number 9000
			 ((EditText) findViewById(R.id.siteedit_editPortNumber)).setText("9000");
			 
			 //Http Port Number 80
			 ((EditText) findViewById(R.id.siteedit_editHttpPort)).setText("80");
			 
			 //DVR User Id 
			 ((EditText) findViewById(R.id.siteedit_editUserId)).setText("ADMIN");
			 
			 //PassWord
			 ((EditText) findViewById(R.id.siteedit_editPassword)).setText("");
			 
			 ((CheckBox) findViewById(R.id.checkBox1)).setChecked(false);
			 
				((CheckBox)findViewById(R.id.ckbox_p2p)).setChecked(false);
				((CheckBox)findViewById(R.id.checkBox2)).setChecked(false);
				
				// With P2P off the QR button is hidden and both port fields stay editable.
				DrawQrBtn(false);
				
				// Defaults depend on the decoder flag and locale: GPU in ko_KR gives single 3 and
				// multi 1, GPU elsewhere gives single 1 and multi 0, no GPU in ko_KR gives single
				// 1 and multi 0, otherwise both are 0; every quality is 0.
				if(AnViewer.b_hw_gpu_use == true)
				{
					// Locale.toString() yields language_country, so only exactly ko_KR matches;
					// plain ko or en_US takes the else branch.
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
				else if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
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
		 else
		 {
			Log.d("LOAD","1st");
			 // Fields by index: 0 name, 1 address, 2 port, 3 user, 4 password, 5 HTTP port, 6 push
			 // flag, 7 MAC or "null" (never read here), 8 P2P flag, 9 to 12 single res, single
			 // qual, multi res, multi qual, 13 I-frame, 14 second checkbox flag.
			 String[] str = data_str.split(",");
			 
			 try {
				 
				 Log.d("LOAD","2nd ");
				 new_state = false;
				 orig_name = str[0];
				 
				 //DVR name.
				 ((EditText) findViewById(R.id.siteedit_editDvrName)).setText(str[0]);
				 
				 //DVR Address
				 ((EditText) findViewById(R.id.siteedit_editDvrAddress)).setText(str[1]);
				 
				 //DVR Port Number
				 ((EditText) findViewById(R.id.siteedit_editPortNumber)).setText(str[2]);

				 //DVR User Id
				 ((EditText) findViewById(R.id.siteedit_editUserId)).setText(str[3]);

				 //PassWord
				 ((EditText) findViewById(R.id.siteedit_editPassword)).setText(str[4]); 
				 
				 //Http Port Num
				 ((EditText) findViewById(R.id.siteedit_editHttpPort)).setText(str[5]); 
				 
				 ((CheckBox) findViewById(R.id.checkBox1)).setChecked(str[6].equals("true"));

				// A line of eight or fewer fields leaves P2P off and the ports editable.
				if(str.length >= 9)
				{
					Log.d("LOAD","P2P "+str[8]+" "+((CheckBox)findViewById(R.id.checkBox1)).isChecked());
					((CheckBox)findViewById(R.id.ckbox_p2p)).setChecked(str[8].equals("true"));
					DrawQrBtn(str[8].equals("true")?true:false);
				}
				else
				{
					((CheckBox)findViewById(R.id.ckbox_p2p)).setChecked(false);
					DrawQrBtn(false);
				}
					
				
				
				// More than nine fields is taken to mean all four values at 9 to 12 exist; a line
				// of 10 to 12 fields throws on the first missing index and lands in the catch with
				// the viewer values only partly replaced.
				if(str.length > 9)
				{
					Log.d("SITE","HQ VALUE EXIST");
					
					AnViewer.viewer.n_cur_single_res = Integer.parseInt(str[9]);
					AnViewer.viewer.n_cur_single_qual = Integer.parseInt(str[10]);
					
					AnViewer.viewer.n_cur_multi_res = Integer.parseInt(str[11]);
					AnViewer.viewer.n_cur_multi_qual = Integer.parseInt(str[12]);
				}
				else
				{
					Log.d("SITE","HQ VALUE NONE");
					
					
					//GPU DECODER
					if(AnViewer.b_hw_gpu_use == true)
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
					else if(Locale.getDefault().toString().compareTo("ko_KR") == 0)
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
				
				// A line of 13 fields or fewer resets the I-frame value to 0 rather than keeping
				// the previous site's value.
				if(str.length < 14)
				{
					AnViewer.viewer.n_cur_i_frame = 0;
				}
				else
				{
					AnViewer.viewer.n_cur_i_frame = Integer.parseInt(str[13]);
				}
				
				if(str.length < 15)
				{
					((CheckBox) findViewById(R.id.checkBox2)).setChecked(false);
				}
				else
				{
					((CheckBox) findViewById(R.id.checkBox2)).setChecked(str[14].equals("true"));
				}
				
			 } 
			 catch (Exception e) 
			 {
				 // A missing index or a non-numeric number stops the load here; later fields keep
				 // what they held, so the hidden checkBox2 stays checked from the setChecked(true)
				 // above.
				 Log.d("LOAD","3th");
			 }
				
		 }	
	 }
	 
	 /**
	  * Only relabels the address field and stores the type; no other shown code reads
	  * m_ConnectType.
	  */
	 public void SetRadioCheck(int n_type)
	 {	
		 if(n_type==0)	
		 {
			 ((TextView) findViewById(R.id.TextView01)).setText("DVR IP/DDNS");
		 }
		 else
		 {
			 ((TextView) findViewById(R.id.TextView01)).setText("DVR MAC");
		 }
		 
		 m_ConnectType = n_type;
	 }
	 
	 // Save Button Click Event Define ===========
	 public void siteedit_buttonSaveClick(View view) 
	 {		 
		 // Fields are checked in form order, and the first one that is blank after trimming ends
		 // the save with no message; the password must be filled too.
		 String temp = ((EditText) findViewById(R.id.siteedit_editDvrName)).getText().toString();
		 
		 if(temp.trim().length() > 0)
		 {
			 if(((EditText) findViewById(R.id.siteedit_editDvrAddress)).getText().toString().trim().length() > 0)
			 {
				 if(((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString().trim().length() > 0)
				 {
					 if(((EditText) findViewById(R.id.siteedit_editHttpPort)).getText().toString().trim().length() > 0)
					 {				 
						 if(((EditText) findViewById(R.id.siteedit_editUserId)).getText().toString().trim().length() > 0)
						 {
							 if(((EditText) findViewById(R.id.siteedit_editPassword)).getText().toString().trim().length() > 0)
							 {
								 Intent intent = new Intent();
								 
								 str_add = ((EditText) findViewById(R.id.siteedit_editDvrName)).getText().toString();
								 
								 // check_duplicate_name shows its own toast when it refuses, and
								 // the activity stays open.
								 if(check_duplicate_name(str_add))
								 {
									str_add += ("," + ((EditText) findViewById(R.id.siteedit_editDvrAddress)).getText().toString());
									//Address  
									
									str_add += ("," + ((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString());
									//Port Number
							
									str_add += ("," + ((EditText) findViewById(R.id.siteedit_editUserId)).getText().toString());
									// Logon Id
							
									str_add += ("," + ((EditText) findViewById(R.id.siteedit_editPassword)).getText().toString());
									// Logon Password
									
									str_add += ("," + ((EditText) findViewById(R.id.siteedit_editHttpPort)).getText().toString());
									//HttpPort
									
									str_add += ("," + ((CheckBox) findViewById(R.id.checkBox1)).isChecked());  
									
									//push Alarm Option
									Log.d("SAVE","PUSH "+str_add+ " "+((CheckBox) findViewById(R.id.checkBox1)).isChecked());
									
									// Name to push flag are seven fields; a comma in one would
									// shift every later field of the saved line, so the save is
									// refused.
									if(str_add.split(",", -1).length != 7)
									{
										Toast.makeText(getApplicationContext(), "Comma Not Allowed", Toast.LENGTH_SHORT).show();
										return;
									}
									
									String temp_str = ((EditText) findViewById(R.id.siteedit_editDvrAddress)).getText().toString();
									// Parsed before either branch because the worker thread needs
									// it as the DVR's TCP port for the MAC request.
									int port = Integer.parseInt(((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString());
									
									
									// With the push box checked the MAC must come from the DVR
									// itself; with it clear the MAC field is derived from the
									// address text.
									if(((CheckBox) findViewById(R.id.checkBox1)).isChecked())
									{
										mac_str = "";
										
										//MAC 을 구하기 위해 DVR 과 Socket 접속을 해서 MAC 를 요청해서 가져와야 함
										// Android refuses network use on the UI thread, so the fetch
										// runs on a thread of its own, which the save waits for.
										Thread mac_thread = new Thread(new Runnable()
										{
											public void run()
											{
												// Created outside the try so the catch can still
												// close it after a failed connect or read.
												Socket m_sock = new Socket();
												try
												{
													InetSocketAddress addr = new InetSocketAddress(temp_str, port);
											
													Log.d("bb","step 11");
													// Connect waits at most 3000 ms, and the save
													// waits with it.
													m_sock.connect(addr, 3000);
													Log.d("bb","step 22");
											
													if(m_sock.isConnected())
													{
														// The request is the four bytes of MACA with no
														// terminator, and the reply is taken from a single
														// read, so only six bytes arriving together count as
														// a MAC.
														byte[] buf = "MACA".getBytes();
														m_sock.getOutputStream().write(buf,0,buf.length);
												
														byte[] r_buf = new byte[6];
														int recv_len = m_sock.getInputStream().read(r_buf, 0, r_buf.length);
														if(recv_len == 6)
														{
															// %02X prints a byte as unsigned two-digit hex, so a
															// byte of -1 prints FF and 10 prints 0A, giving for
															// example 00:1A:FF:00:0A:10.
															mac_str = String.format("%02X:%02X:%02X:%02X:%02X:%02X", r_buf[0],r_buf[1],r_buf[2],r_buf[3],r_buf[4],r_buf[5]);
															Log.d("IDX", "recv : "+recv_len + "-"+mac_str);
													
													
															//MAC 어드레스를 Socket 접속을 통해서 가져 왔으면 적용해줌
															str_add += ("," + mac_str);
															// Fields 8 to 14 follow in the same order as the
															// other branches write them, so every saved line has
															// 15 fields.
															str_add += ("," + ((CheckBox)findViewById(R.id.ckbox_p2p)).isChecked());
															str_add += ("," + AnViewer.viewer.n_cur_single_res);  //MainRes
															str_add += ("," + AnViewer.viewer.n_cur_single_qual); //MainQual
															str_add += ("," + AnViewer.viewer.n_cur_multi_res);   //SubRes
															str_add += ("," + AnViewer.viewer.n_cur_multi_qual);  //SubQual
													
															//I-FRAME 추가
															str_add += ("," + AnViewer.viewer.n_cur_i_frame);
													
															str_add += ("," + ((CheckBox) findViewById(R.id.checkBox2)).isChecked());
															Log.d("tt",str_add);
														}
														else
														{
															// mac_str stays empty, which sends the save down the
															// rebuild path after the join.
															Log.d("tt","Recv Len Error : "+recv_len);
														}
												
														m_sock.close();
													}
													else
													{
														Log.d("tt","Connect Fail");
													}
												}
												catch(Exception e)
												{
													Log.d("bb","step error "+e.toString());
													// Any connect, write or read error lands here and
													// also leaves mac_str empty.
													try { m_sock.close(); } catch(Exception e2) {}
												}
											}
										});
										mac_thread.start();
										// The UI thread waits here, so mac_str and str_add are
										// read after the thread has written them; an interrupt
										// ends the wait early.
										try { mac_thread.join(); } catch(InterruptedException e) {}
										
										
										// An empty mac_str means no six-byte reply came, and
										// str_add may hold only the seven base fields, so the line
										// is built again from the form.
										if(mac_str.equals(""))
										{
											String str_add2 = ((EditText) findViewById(R.id.siteedit_editDvrName)).getText().toString();
											// The name check runs a second time on the same name;
											// if it refuses now, nothing is returned and the
											// activity stays open.
											if(check_duplicate_name(str_add2))
											{
												 str_add2 += ("," + ((EditText) findViewById(R.id.siteedit_editDvrAddress)).getText().toString());
												//Address  
												
												 str_add2 += ("," + ((EditText) findViewById(R.id.siteedit_editPortNumber)).getText().toString());
												//Port Number
										
												 str_add2 += ("," + ((EditText) findViewById(R.id.siteedit_editUserId)).getText().toString());
												// Logon Id
										
												 str_add2 += ("," + ((EditText) findViewById(R.id.siteedit_editPassword)).getText().toString());
												// Logon Password
												
												 str_add2 += ("," + ((EditText) findViewById(R.id.siteedit_editHttpPort)).getText().toString());
												//HttpPort
												
												 str_add2 += ("," + ((CheckBox) findViewById(R.id.checkBox1)).isChecked());  
												 
												 if(((CheckBox) findViewById(R.id.ckbox_p2p)).isChecked())
												 {
													 // Under P2P the address text is itself a
													 // 12-character MAC, so it is reformatted with
													 // colons; any other length gives "null".
													 str_add2  += ("," + get_pushalarm_mac_p2p());
												 }
												 else
												 {
													 str_add2  += ("," + "null");
												 }
												 
												 str_add2 += ("," + ((CheckBox)findViewById(R.id.ckbox_p2p)).isChecked());
												 str_add2 += ("," + AnViewer.viewer.n_cur_single_res);
												 str_add2 += ("," + AnViewer.viewer.n_cur_single_qual);
												 str_add2 += ("," + AnViewer.viewer.n_cur_multi_res);
												 str_add2 += ("," + AnViewer.viewer.n_cur_multi_qual);
												 
												//I-FRAME 추가
												 str_add2 += ("," + AnViewer.viewer.n_cur_i_frame);
												 
												 str_add2 += ("," + ((CheckBox) findViewById(R.id.checkBox2)).isChecked());
												 
												 Log.d("bb",str_add2);
												 
												 intent.putExtra("data", str_add2);		   
												 setResult(RESULT_OK, intent);
												 finish();
												 
											}
										}
										else
										{
											// str_add already carries the fetched MAC and all 15
											// fields.
											intent.putExtra("data", str_add);
											setResult(RESULT_OK, intent);
											finish();
										}
									}
									else
									{	
										Log.d("aa","step 11");
										// Same tail as the fallback path: MAC from the address
										// under P2P, else the literal "null", then fields 8 to 14.
										if(((CheckBox) findViewById(R.id.ckbox_p2p)).isChecked())
										{
											str_add += ("," + get_pushalarm_mac_p2p());
										}
										
										else
										{
											str_add += ("," + "null");
										}
										
										
										str_add += ("," + ((CheckBox) findViewById(R.id.ckbox_p2p)).isChecked());
										str_add += ("," + AnViewer.viewer.n_cur_single_res);
										str_add += ("," + AnViewer.viewer.n_cur_single_qual);
										str_add += ("," + AnViewer.viewer.n_cur_multi_res);
										str_add += ("," + AnViewer.viewer.n_cur_multi_qual);
										
										//I-FRAME 추가
										str_add += ("," + AnViewer.viewer.n_cur_i_frame);
										
										str_add += ("," + ((CheckBox) findViewById(R.id.checkBox2)).isChecked());
										
										Log.d("aa",str_add);
										
										intent.putExtra("data", str_add);		   
										setResult(RESULT_OK, intent);
										
										finish(); // Activity 종료~~~
									}
								 }
							 }
						 }
					 }
				 }
			}
		}
	 }
	 
	 // Close Button Click Event Define ==========
	 public void siteedit_buttonCloseClick(View view) 
	 {	
		Log.d("Edit","Save & cancel");
		// finish without setResult leaves the caller with RESULT_CANCELED, so the site list is not
		// changed.
		finish(); // Activity 종료~~~
	 }
	 
	 /**
	  * Runs on each tap of the P2P box, keeping the QR button and port fields in step with its new
	  * state.
	  */
	 public void siteedit_p2p(View view)
	 {
		 CheckBox ckbox = (CheckBox)findViewById(R.id.ckbox_p2p);
		 DrawQrBtn(ckbox.isChecked());
	 }
	 
	 /**
	  * INVISIBLE keeps the button's layout space, so the form does not shift; disabled port fields
	  * still keep their text, which the save must find non-blank.
	  */
	 public void DrawQrBtn(boolean b_show)
	 {
		 ((ImageButton)findViewById(R.id.siteedit_buttonQR)).setVisibility(b_show?View.VISIBLE:View.INVISIBLE);
		 ((EditText) findViewById(R.id.siteedit_editPortNumber)).setEnabled(!b_show);
		 ((EditText) findViewById(R.id.siteedit_editHttpPort)).setEnabled(!b_show);
	 }
	 
	 public void siteedit_buttonQRClick(View view)
	 {
		Log.d("Edit","QR CODE SCAN");
		//QR 코드 스캔 화면 띄우기
		new IntentIntegrator(this).initiateScan();
	 }
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	 {
		 Log.d("ddd","QR Result");
		 // parseActivityResult gives null for a request code that is not the scanner's, which the
		 // check below skips.
		 IntentResult Scanresult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		 
		 // Any non-zero result code that brings contents is treated as a scan; a QR payload must
		 // be "woody,address,name,..." to fill the fields.
		 if (resultCode != RESULT_CANCELED && Scanresult != null && Scanresult.getContents() != null) 
		 {
			 String buf = Scanresult.getContents();
			 
			 String[] str = buf.split(",");
			 // For example "woody,001122AABBCC,Shop" sets the address to 001122AABBCC and the name
			 // to Shop; fields after the third and all other form fields are left alone.
			 if(str.length >= 3 && str[0].equals("woody"))
			 {
				 ((EditText) findViewById(R.id.siteedit_editDvrName)).setText(str[2]);
				 ((EditText) findViewById(R.id.siteedit_editDvrAddress)).setText(str[1]);
			 }
		 }	 
	}
	 
	 //DVR 주소 12자리를 MAC 형식(XX:XX:XX:XX:XX:XX)으로 변환, 아니면 "null"
	 public String get_pushalarm_mac_p2p()
	 {
		String mac_str = ((EditText) findViewById(R.id.siteedit_editDvrAddress)).getText().toString(); //Mac 주소 추출
		
		String str_return;
		
		// For example "001122AABBCC" becomes "00:11:22:AA:BB:CC"; the characters are not checked
		// to be hex, only the length.
		if(mac_str.length()==12)
		{
			str_return = mac_str.substring(0, 2)+":"+mac_str.substring(2, 4)+":"+mac_str.substring(4, 6)+":"+mac_str.substring(6, 8)+":"+mac_str.substring(8, 10)+":"+mac_str.substring(10, 12);
			Log.d("P2P MAC ","string : "+str_return);
		}
		else
		{
			str_return = "null";
		}

		return str_return;
	 }
	 
	 /**
	  * Returns true when the name may be saved: a new site or a renamed one needs a non-blank name
	  * that no listed site already uses, while an edit that keeps orig_name passes at once.
	  */
	 public boolean check_duplicate_name(String str_name)
	 {
		 boolean b_res = false;
		 					
			if(new_state == true || !str_name.equals(orig_name))
			{
				if(str_name.trim().equals(""))
				{
					Toast.makeText(getApplicationContext(), "Empty Connection Name", Toast.LENGTH_SHORT).show();
				}
				else
				{
					try
					{
						boolean b_exist = false;
						// The names come from the open site list, AnViewer.m_siteList; if it
						// cannot be read, the catch treats the name as free.
						Iterator<String> iterator = AnViewer.m_siteList.SiteListStr.iterator();
						while(iterator.hasNext())
						{
							// Only field 0 of each stored line is compared, exactly and with case,
							// so "Shop" and "shop" count as different names.
							String[] temp = iterator.next().split(",");
							String str_name_org = temp[0];
							
							if(str_name_org.equals(str_name))
							{
								b_exist = true;
								break;
							}
						}
						
						if(b_exist == true)
						{
							Toast.makeText(getApplicationContext(), "Exist Connection Name", Toast.LENGTH_SHORT).show();
						}
						else
						{
							b_res = true;
						}
					}
					catch(Exception e)
					{
						//목록을 확인할 수 없으면 사용 가능한 이름으로 처리
						b_res = true;
					}
				}
			}
			else
			{
				b_res = true;
			}
		 
		 return b_res;
	 }
	 
	 //KEY_BOARD Touch Lis 를 위해서
	 public  View.OnTouchListener vt_keybaord = new View.OnTouchListener()
	 {
		 @Override
			public boolean onTouch(View v, MotionEvent event) 
			{
			    // Closes the soft keyboard for the focused view, and returning false lets the
			    // touch go on to the view, so buttons still receive their clicks.
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			    return false;
			}	
	 };
}
